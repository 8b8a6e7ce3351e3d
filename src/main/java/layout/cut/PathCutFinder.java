/*
 * Splits a graph's edges along two paths between the first and last boundary nodes s and t.
 * findCuts numbers boundary nodes by position and makes sure an s-t edge exists. It runs
 * collectPaths from each boundary node downward, a dynamic program that stores for each edge a
 * path of maximal total cost ending in it. The path stored for s-t becomes the first cut; it is
 * hidden and the search repeated for the second. Afterwards only the two cuts are visible, and all
 * other edges are hidden and listed in cutEdges.
 */
package layout.cut;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PathCutFinder {

	private Graph graph;
	/**
	 * Per edge index, the best recorded path and its cost; altPaths and altWeights hold per-call
	 * candidates. Sized edgeCount+1 so an added s-t edge still has a slot.
	 */
	private ArrayList[] paths;
	private double[] pathWeights;
	private ArrayList[] altPaths;
	private double[] altWeights;
	/**
	 * Boundary nodes by 1-based position in the boundary path; slot 0 is unused.
	 */
	private Node[] orderNodes;
	/**
	 * Per node index: edges to higher-ordered neighbours (out) or to lower-or-equal ones (in),
	 * rebuilt by sortEdges.
	 */
	private ArrayList[] inEdges, outEdges;
	private ArrayList firstCut,secondCut;
	private EdgeList cutEdges;
	private EdgeVisitor cost;
	private DescendingOrderComparator reverseComparator;
	private AscendingOrderComparator forwardComparator;
	private OrderIndexComparator nodeComparator;

    /**
     Creates a finder for the given graph and edge costs.
     */
    public PathCutFinder(Graph graph, EdgeVisitor cost) {
        this.graph = graph;
        this.cost = cost;

        int n = graph.nodeCount();
        int m = graph.edgeCount()+1;

		paths = new ArrayList[m];
		pathWeights = new double[m];
		altPaths = new ArrayList[m];
		altWeights = new double[m];

		for (int i=0; i<m; i++) {
			paths[i] = new ArrayList(n);
			altPaths[i] = new ArrayList(n);
		}

		outEdges = new ArrayList[n];
		inEdges = new ArrayList[n];

		for (int i=0; i<graph.nodeCount(); i++) {
			outEdges[i] = new ArrayList(n);
			inEdges[i] = new ArrayList(n);
		}

		cutEdges = new EdgeList();
		orderNodes = new Node[graph.nodeCount()+1];

		reverseComparator = new DescendingOrderComparator();
		forwardComparator = new AscendingOrderComparator();
		nodeComparator = new OrderIndexComparator();

    }

	public void reset() {
	}

	public ArrayList getFirstCut() {
		return firstCut;
	}

	public ArrayList getSecondCut() {
		return secondCut;
	}

	public EdgeList getCutEdges() {
		return cutEdges;
	}

    /**
     * order must give each node's 1-based position in bndPath, since collectPaths reads orderNodes
     * at order values.
     */
    public void findCuts(Path bndPath, int[] order) {
		int bndSize = bndPath.size();

		EdgeList hidden = new EdgeList();

		// Fill orderNodes, starting at index 1

		int ind = 0;

		NodeCursor nc = bndPath.nodes();
		while (nc.ok()) {
			orderNodes[++ind] = nc.node();
			nc.next();
		}

		// Find edge s,t (s - first, t - last node of bnd path)
		cutEdges.clear();
		final Node s = bndPath.first();
		final Node t = bndPath.last();
		boolean createEdgeSt = false;

		Edge st = s.getEdgeTo(t);
		// The s-t edge may point either way; if none exists, one is created and removed before
		// returning.
		if (st == null) {
			st = t.getEdgeTo(s);
		}
		if (st == null) {
			createEdgeSt = true;
			st = graph.createEdge(s, t);
		}

		// First cut: the path collected for edge s,t

		for (int i=0; i<graph.edgeCount(); i++) {
			paths[i].clear();
			pathWeights[i] = 0.;
		}

		sortEdges(order);

		// Runs from the second-to-last boundary node down to the first, so paths from
		// higher-ordered nodes are stored before lower ones extend them.
		for (int i=bndSize - 1; i>0; i--) {
			final Node n = orderNodes[i];

			if (!outEdges[n.index()].isEmpty()) {
				collectPaths(n, orderNodes, paths, pathWeights, order);
			}
		}

		firstCut = new ArrayList(paths[st.index()]);
		firstCut.remove(st);

		for (int i=0; i<firstCut.size(); i++) {
			Edge e = (Edge)firstCut.get(i);
			hidden.add(e);
			graph.hide(e);
		}

		// Second cut: same search with the first cut hidden

		for (int i=0; i<graph.edgeCount(); i++) {
			paths[i].clear();
			pathWeights[i] = 0.;
		}

		sortEdges(order);

		for (int i=bndSize - 1; i>0; i--) {
			final Node n = orderNodes[i];

			if (!outEdges[n.index()].isEmpty()) {
				collectPaths(n, orderNodes, paths, pathWeights, order);
			}
		}

		secondCut = new ArrayList(paths[st.index()]);
		// A pre-existing s-t edge stays in the second cut; only a created one is dropped.
		if (createEdgeSt) {
			secondCut.remove(st);
		}

		for (int i=0; i<secondCut.size(); i++) {
			Edge e = (Edge)secondCut.get(i);
			hidden.add(e);
			graph.hide(e);
		}

		if (createEdgeSt) {
			graph.removeEdge(st);
		}

		// All remaining edges become cut edges; then the cut paths are restored
		EdgeCursor ec = graph.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			cutEdges.add(e);
			graph.hide(e);
			ec.next();
		}

		ec = hidden.edges();
		while (ec.ok()) {
			graph.unhide(ec.edge());
			ec.next();
		}
	}

	/**
	 * lo is ld's order and hi that of its farthest higher neighbour, the last out edge. Nodes
	 * adjacent to orderedNodes[lo..hi] with order in that range are visited in ascending order. At
	 * each, the best candidate among in edges from above lo is carried on as maxtmp with weight
	 * valtmp. An in edge straight from lo stores that path plus itself, at valtmp plus its cost.
	 * Out edges up to hi get candidates joining the carried path to their stored one.
	 */
	private void collectPaths(Node ld, Node[] orderedNodes, ArrayList[] edgePaths, double[] edgeWeights, int[] order) {
		int i,n;
		ArrayList ol = outEdges[ld.index()];
		ArrayList max = null;
		ArrayList edgePath;
		double val;
		Edge e;
		EdgeCursor ec;

		Edge re = (Edge)ol.get(ol.size() - 1);
		int hi = order[re.opposite(ld).index()];
		int lo = order[ld.index()];

		ArrayList maxtmp = new ArrayList();
		double valtmp = 0;

		Path pl = new Path();

		ec = graph.edges();
		while (ec.ok()) {
			Edge e1 = ec.edge();
			n = e1.index();
			altPaths[n].clear();
			altWeights[n] = 0.;

			ec.next();
		}

		// orderedNodes is indexed by order values, so those must be positions within orderNodes.
		for (int j=lo; j<=hi; j++) {
			Node n1 = orderedNodes[j];
			ec = n1.incidentEdges();

			while (ec.ok()) {
				Node n2 = ec.edge().opposite(n1);
				int oi = order[n2.index()];
				if ((oi <= hi) && (oi >= lo)){
					if (pl.find(n2) == null) {
						pl.add(n2);
					}
				}
				ec.next();
			}
		}

		nodeComparator.setOrder(order);
		pl.sort(nodeComparator);

		// calculate new paths for pl-nodes

		NodeCursor cc = pl.nodes();

		while (cc.ok()) {
			Node cn = cc.node();

			ol = null;
			val = 0.;

			ArrayList il = inEdges[cn.index()];

			// In edges come nearest lower neighbour first, so the loop stops at the first one
			// reaching down to lo or below.
			for (i=0; i<il.size(); i++) {
				e = (Edge)il.get(i);
				if (order[e.opposite(cn).index()] <= lo) {
					break;
				}
				n = e.index();
				if (val < altWeights[n]) {
					val = altWeights[n];
					ol = altPaths[n];
				}
			}

			// Keeps the best candidate seen so far across pl: with values 3 then 2, the path of
			// weight 3 is kept.
			if (val > valtmp) {
				valtmp = val;
				maxtmp = ol;
			}

			if (i < il.size()) {
				e = (Edge)il.get(i);

				if (order[e.opposite(cn).index()] == lo) {
					n = e.index();
					maxtmp.add(e);

					edgePath = edgePaths[n];
					edgePath.clear();
					edgePath.addAll(maxtmp);

					valtmp += cost.getDouble(e);
					edgeWeights[n] = valtmp;
				}
			}

			ol = outEdges[cn.index()];

			for (i=0; i<ol.size(); i++) {
				e = (Edge)ol.get(i);
				if (order[e.opposite(cn).index()] > hi) {
					break;
				}
				if (cn != pl.first()) {
					n = e.index();

					max = new ArrayList(maxtmp);
					max.addAll(edgePaths[n]);
					altPaths[n] = max;

					altWeights[n] = valtmp + edgeWeights[n];
				}
			}

			cc.next();
		}
    }

	private void sortEdges(int[] order) {

		reverseComparator.setOrder(order);
		forwardComparator.setOrder(order);

		NodeCursor nc = graph.nodes();
		EdgeCursor ec;

		while (nc.ok()) {
			Node n = nc.node();
			int nn = n.index();
			ArrayList il = inEdges[nn];
			il.clear();
			ArrayList ol = outEdges[nn];
			ol.clear();

			ec = n.incidentEdges();
			while (ec.ok()) {
				Edge e = ec.edge();
				// Equal orders count as in edges.
				if (order[n.index()] < order[e.opposite(n).index()]) {
					ol.add(e);
				} else {
					il.add(e);
				}
				ec.next();
			}

			// sort edges

	        reverseComparator.setNode(n);
	        // For a node at order 5 with lower neighbours at 2 and 4, the edge to 4 (gap 1)
	        // precedes the edge to 2 (gap 3); out edges likewise sort nearest first.
	        Collections.sort(il, reverseComparator);

	        forwardComparator.setNode(n);
	        Collections.sort(ol, forwardComparator);

			nc.next();

		}
	}

	/**
	 * Sorts edges at node by the gap below node's order, smallest first; setNode and setOrder must
	 * be called before sorting.
	 */
	class DescendingOrderComparator implements Comparator {
	    private Node node;
		private int[] order;

	    public void setNode(Node n) {
	        this.node = n;
	    }

		public void setOrder(int[] order) {
			this.order = order;
		}

	    public int compare(Object o1, Object o2) {
	        Edge e1 = (Edge)o1;
	        Edge e2 = (Edge)o2;
			int s = order[node.index()];
			int x1 = s - order[e1.opposite(node).index()];
			int x2 = s - order[e2.opposite(node).index()];

			if (x1 < x2) {
				return -1;
			} else if (x1 > x2) {
				return 1;
			}
			return 0;
	    }
	}

	/**
	 * Same for ends above node: smallest upward gap first.
	 */
	class AscendingOrderComparator implements Comparator {
	    private Node node;
		private int[] order;

	    public void setNode(Node n) {
	        this.node = n;
	    }

		public void setOrder(int[] order) {
			this.order = order;
		}

	    public int compare(Object o1, Object o2) {
	        Edge e1 = (Edge)o1;
	        Edge e2 = (Edge)o2;
			int s = order[node.index()];
			int x1 = order[e1.opposite(node).index()] - s;
			int x2 = order[e2.opposite(node).index()] - s;

			if (x1 < x2) {
				return -1;
			} else if (x1 > x2) {
				return 1;
			}
			return 0;
	    }
	}

	class OrderIndexComparator implements Comparator {
		private int[] order;

		public void setOrder(int[] order) {
			this.order = order;
		}

	    public int compare(Object o1, Object o2) {
	        Node n1 = (Node)o1;
	        Node n2 = (Node)o2;
			return order[n1.index()] - order[n2.index()];
	    }
	}

}
