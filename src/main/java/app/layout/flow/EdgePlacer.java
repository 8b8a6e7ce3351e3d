package app.layout.flow;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.grid.model.LayoutGraph;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Places the nodes of the grid model on grid points and routes every edge
 * along grid lines with at most one bend, in the row of its parent first.
 * Each level is a row (a column in MODE_SECOND, where the drawing grows to
 * the right). A node's children follow each other in the next row: strategy 3
 * puts them left to right, strategy 2 alternates them right and left of the
 * first child (right first in start mode 0).
 * The columns x minimise the sum of w * |x(parent) - x(child)| (w = 2 for a
 * first child, which pulls it under its parent, else 1) subject to
 * x(b) - x(a) >= gap for row neighbours a, b, and to x(b) - x(c) >= 1,
 * x(d) - x(a) >= 1 for the last child c of a and the first child d of b, which
 * keep nodes off the edges; tree edges then never cross. The gap is 1 with
 * compaction, else the distance of a and b in the plain tree layout that gives
 * every leaf a column. The dual of this program is a minimum cost flow (tree
 * edge: two opposite arcs of capacity w and cost 0; constraint x(b) - x(a) >= k:
 * arc b->a of cost -k and a capacity never used up), whose node potentials are
 * the columns.
 */
class EdgePlacer {

	private LayoutGraph lgraph;
	private boolean compaction = false;
	private Node root;
	private short mode = GridFlowLayouter.MODE_FIRST;
	private short startMode = 0;
	private int strategy = 3;

	/**
	 * Set by measure at the end of computePositions, and zero before it runs.
	 */
	private int bendCount, crossingCount, width, height, edgeLength, maxEdgeLength, rowCount, columnCount;

	EdgePlacer(LayoutGraph lgraph) {
		this.lgraph = lgraph;
	}

	void setCompaction(boolean compaction) {
		this.compaction = compaction;
	}

	/** The root's tree comes first (leftmost) in the top row. */
	void setRoot(Node root) {
		this.root = root;
	}

	/** MODE_FIRST puts the rows top down, MODE_SECOND from left to right. */
	void setMode(short mode) {
		this.mode = mode;
	}

	void setStartMode(short startMode) {
		this.startMode = startMode;
	}

	void setStrategy(int strategy) {
		this.strategy = strategy;
	}

	/** Stores the grid point (a java.awt.Point) of every node in positions. */
	void computePositions(NodeMap positions) {
		Graph g = lgraph.getGraph();
		int n = g.nodeCount();
		LinkedList[] children = new LinkedList[n];
		Node[] first = new Node[n];
		ArrayList rows = new ArrayList();
		ArrayList top = new ArrayList();
		rows.add(top);
		List order = lgraph.getOrder();
		// order must list every parent before its children, since children[p] is created when p
		// comes up.
		for (int i = 0; i < order.size(); i++) {
			Node v = (Node) order.get(i);
			children[v.index()] = new LinkedList();
			Node p = lgraph.getParent(v);
			if (p == null) {
				// The root goes to the front of the top row even if it comes late in order.
				top.add(v == root ? 0 : top.size(), v);
			} else if (first[p.index()] == null) {
				first[p.index()] = v;
				children[p.index()].add(v);
			} else if (strategy == 2 && (children[p.index()].size() % 2 == 1) != (startMode == 0)) {
				children[p.index()].addFirst(v);
			} else {
				children[p.index()].addLast(v);
			}
		}
		// rows grows inside this loop. Each new row lists the children in the order of their
		// parents.
		for (int r = 0; r < rows.size(); r++) {
			ArrayList next = new ArrayList();
			List row = (List) rows.get(r);
			for (int i = 0; i < row.size(); i++) {
				next.addAll(children[((Node) row.get(i)).index()]);
			}
			if (!next.isEmpty()) {
				rows.add(next);
			}
		}

		// plain tree layout: every leaf its own column, a parent above its first child
		int[] leaves = new int[n];
		int[] left = new int[n];
		int[] plain = new int[n];
		for (int r = rows.size() - 1; r >= 0; r--) {
			List row = (List) rows.get(r);
			for (int i = 0; i < row.size(); i++) {
				Node v = (Node) row.get(i);
				List c = children[v.index()];
				int sum = 0;
				for (int j = 0; j < c.size(); j++) {
					sum += leaves[((Node) c.get(j)).index()];
				}
				// A leaf counts as one column. Rows run bottom up, so the children are already
				// counted.
				leaves[v.index()] = Math.max(1, sum);
			}
		}
		for (int r = 0; r < rows.size(); r++) {
			List row = (List) rows.get(r);
			int start = 0;
			for (int i = 0; i < row.size(); i++) {
				Node v = (Node) row.get(i);
				// Top-row trees lie side by side, and each child gets a block as wide as its leaf
				// count.
				if (r == 0) {
					left[v.index()] = start;
					start += leaves[v.index()];
				}
				int cs = left[v.index()];
				List c = children[v.index()];
				for (int j = 0; j < c.size(); j++) {
					left[((Node) c.get(j)).index()] = cs;
					cs += leaves[((Node) c.get(j)).index()];
				}
			}
		}
		for (int r = rows.size() - 1; r >= 0; r--) {
			List row = (List) rows.get(r);
			for (int i = 0; i < row.size(); i++) {
				Node v = (Node) row.get(i);
				Node f = first[v.index()];
				// A parent takes its first child's column. For example, children with 2 and 1
				// leaves at left 0 sit at 0 and 2, and the parent sits at 0.
				plain[v.index()] = f == null ? left[v.index()] : plain[f.index()];
			}
		}

		// the dual network; node i of net stands for the node with index i
		Graph net = new Graph();
		Node[] nn = new Node[n];
		for (int i = 0; i < n; i++) {
			nn[i] = net.createNode();
		}
		EdgeVisitor cap = net.createEdgeMap();
		EdgeVisitor cost = net.createEdgeMap();
		int weights = 0;
		for (int i = 0; i < order.size(); i++) {
			Node v = (Node) order.get(i);
			Node p = lgraph.getParent(v);
			if (p != null) {
				// Weight 2 for the first child pulls it under its parent.
				int w = first[p.index()] == v ? 2 : 1;
				arc(net, cap, cost, nn[p.index()], nn[v.index()], w, 0);
				arc(net, cap, cost, nn[v.index()], nn[p.index()], w, 0);
				// The sum of all tree arc capacities, used to size the row arcs.
				weights += 2 * w;
			}
		}
		// no flow through a row arc can exceed the tree arc capacities together
		for (int r = 0; r < rows.size(); r++) {
			List row = (List) rows.get(r);
			for (int i = 1; i < row.size(); i++) {
				Node a = (Node) row.get(i - 1);
				Node b = (Node) row.get(i);
				// Cost −k enforces x(b) − x(a) ≥ k. For example, plain columns 0 and 3 give −3.
				// With compaction, k is 1.
				arc(net, cap, cost, nn[b.index()], nn[a.index()], weights + 1, compaction ? -1 : plain[a.index()] - plain[b.index()]);
				if (!children[a.index()].isEmpty()) {
					// Keeps b right of a's last child.
					arc(net, cap, cost, nn[b.index()], nn[((Node) children[a.index()].getLast()).index()], weights + 1, -1);
				}
				if (!children[b.index()].isEmpty()) {
					// Keeps b's first child right of a.
					arc(net, cap, cost, nn[((Node) children[b.index()].getFirst()).index()], nn[a.index()], weights + 1, -1);
				}
			}
		}
		// no supplies: the flow only circulates, its potentials are what counts
		NodeMap potential = net.createNodeMap();
		new MinCostFlow().computeFlow(net, cap, cost, net.createNodeMap(), net.createEdgeMap(), potential);

		for (int r = 0; r < rows.size(); r++) {
			List row = (List) rows.get(r);
			for (int i = 0; i < row.size(); i++) {
				Node v = (Node) row.get(i);
				int x = potential.getInt(nn[v.index()]);
				// MODE_SECOND swaps the axes, so the row index becomes x.
				positions.set(v, mode == GridFlowLayouter.MODE_SECOND ? new Point(r, x) : new Point(x, r));
			}
		}
		measure(g, positions);
	}

	private static void arc(Graph net, EdgeVisitor cap, EdgeVisitor cost, Node from, Node to, int c, int k) {
		Edge e = net.createEdge(from, to);
		cap.setInt(e, c);
		cost.setInt(e, k);
	}

	/**
	 * Returns the bend of an edge between grid points s and t: none if they
	 * share a row or a column, else in the row of the upper end (MODE_FIRST)
	 * or in the column of the left end (MODE_SECOND), where the parent is.
	 */
	static Point bend(Point s, Point t, short mode) {
		if (s.x == t.x || s.y == t.y) {
			return null;
		}
		if (mode == GridFlowLayouter.MODE_SECOND) {
			// The bend is in the left end's column. For example, s (0,2) and t (3,5) give (0,5).
			return s.x < t.x ? new Point(s.x, t.y) : new Point(t.x, s.y);
		}
		// The bend is in the upper end's row. For example, s (2,0) and t (5,3) give (5,0).
		return s.y < t.y ? new Point(t.x, s.y) : new Point(s.x, t.y);
	}

	// bends, crossings, lengths and extent of the placed nodes and routed edges
	private void measure(Graph g, NodeMap positions) {
		// Reset so that a repeated run does not add to earlier counts.
		bendCount = crossingCount = edgeLength = maxEdgeLength = 0;
		ArrayList segments = new ArrayList(); // {edge index, x1, y1, x2, y2}
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			Point s = (Point) positions.get(e.source());
			Point t = (Point) positions.get(e.target());
			Point b = bend(s, t, mode);
			if (b == null) {
				segments.add(new int[] {e.index(), s.x, s.y, t.x, t.y});
			} else {
				bendCount++;
				segments.add(new int[] {e.index(), s.x, s.y, b.x, b.y});
				segments.add(new int[] {e.index(), b.x, b.y, t.x, t.y});
			}
			// With at most one bend, the routed length equals the Manhattan distance. For example,
			// (0,0) to (3,2) gives 5.
			int len = Math.abs(s.x - t.x) + Math.abs(s.y - t.y);
			edgeLength += len;
			maxEdgeLength = Math.max(maxEdgeLength, len);
			ec.next();
		}
		for (int i = 0; i < segments.size(); i++) {
			// Each pair crosses only as (horizontal, vertical), so a crossing counts once.
			// Touching ends and segments of the same edge never count.
			for (int j = 0; j < segments.size(); j++) {
				int[] h = (int[]) segments.get(i);
				int[] v = (int[]) segments.get(j);
				// a crossing lies inside a horizontal segment h and a vertical segment v
				if (h[0] != v[0] && h[2] == h[4] && v[1] == v[3]
						&& Math.min(h[1], h[3]) < v[1] && v[1] < Math.max(h[1], h[3])
						&& Math.min(v[2], v[4]) < h[2] && h[2] < Math.max(v[2], v[4])) {
					crossingCount++;
				}
			}
		}
		int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
		HashSet columns = new HashSet();
		HashSet rows = new HashSet();
		List order = lgraph.getOrder();
		for (int i = 0; i < order.size(); i++) {
			Point p = (Point) positions.get(order.get(i));
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
			minY = Math.min(minY, p.y);
			maxY = Math.max(maxY, p.y);
			columns.add(Integer.valueOf(p.x));
			rows.add(Integer.valueOf(p.y));
		}
		// Spans, not counts. Columns 0 to 4 give width 4 but up to 5 columns, and one row gives
		// area 0.
		width = maxX - minX;
		height = maxY - minY;
		rowCount = rows.size();
		columnCount = columns.size();
	}

	int getBendCount() {
		return bendCount;
	}

	int getCrossingCount() {
		return crossingCount;
	}

	int getWidth() {
		return width;
	}

	int getHeight() {
		return height;
	}

	int getArea() {
		return width * height;
	}

	int getEdgeLength() {
		return edgeLength;
	}

	int getMaxEdgeLength() {
		return maxEdgeLength;
	}

	int getRowCount() {
		return rowCount;
	}

	int getColumnCount() {
		return columnCount;
	}
}
