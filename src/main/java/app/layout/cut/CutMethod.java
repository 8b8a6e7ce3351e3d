package app.layout.cut;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;

import java.util.Arrays;

/**
 * Cuts a graph down to a spanning forest: every component keeps a
 * breadth-first tree from its root, every other edge (cycle edges, parallel
 * edges, self-loops) is cut. revert() restores every cut edge.
 */
public abstract class CutMethod {

	protected CutGraph graph;
	protected boolean recursive = false;
	// parentEdge[v]: tree edge from v towards the root of its component, null for roots
	protected Edge[] parentEdge;
	// depth[v]: number of tree edges between v and its root
	protected int[] depth;

	public void setGraph(CutGraph graph) {
		this.graph = graph;
	}

	/**
	 * If set, every component gets the root chosen by selectRoot; otherwise only
	 * the first one does, and the others start at their first node.
	 */
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}

	/** Cuts every edge that is not in the spanning forest. */
	public void apply() {
		Graph g = graph.getGraph();
		// Both arrays are indexed by node index, which must run from 0 to nodeCount − 1.
		parentEdge = new Edge[g.nodeCount()];
		depth = new int[g.nodeCount()];
		// A depth of -1 marks a node that no search has reached yet.
		Arrays.fill(depth, -1);
		boolean first = true;
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			Node v = nc.node();
			if (depth[v.index()] < 0) {
				// selectRoot must return a node of v's component, so that this search reaches v.
				search((first || recursive) ? selectRoot(v) : v);
				first = false;
			}
			nc.next();
		}
		// improve runs before the cut, so the tree it leaves decides which edges stay.
		improve();
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			// An edge stays only as the parent edge of one of its ends. Self-loops never are, and
			// of parallel edges only the one found first is.
			if (parentEdge[e.source().index()] != e && parentEdge[e.target().index()] != e) {
				graph.cut(e);
			}
			ec.next();
		}
	}

	/** Restores every cut edge. */
	public void revert() {
		graph.restore();
	}

	/** Returns the root for the component of v. */
	protected abstract Node selectRoot(Node v);

	/** Hook to change the tree (parentEdge) before the cut; depths must stay. */
	protected void improve() {
	}

	// breadth-first search over edges in both directions, fills parentEdge and depth
	protected void search(Node root) {
		Node[] queue = new Node[depth.length];
		int head = 0, tail = 0;
		// The depth is set before a node is queued, so each node enters once and the queue never
		// outgrows nodeCount.
		queue[tail++] = root;
		depth[root.index()] = 0;
		while (head < tail) {
			Node v = queue[head++];
			// Incident edges are followed in both directions, so the trees ignore edge direction.
			EdgeCursor ec = v.incidentEdges();
			while (ec.ok()) {
				Node w = ec.edge().opposite(v);
				if (depth[w.index()] < 0) {
					depth[w.index()] = depth[v.index()] + 1;
					parentEdge[w.index()] = ec.edge();
					queue[tail++] = w;
				}
				ec.next();
			}
		}
	}
}
