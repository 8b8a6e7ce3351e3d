package app.layout.flow;

import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.grid.model.LayoutGraph;

/**
 * Orders the nodes of the grid model breadth-first over the edges in both
 * directions: first from the root, then from every node not yet reached, in
 * index order. Each node hangs from the node it was reached from.
 */
class NodeOrdering {

	private LayoutGraph lgraph;
	private Node root;

	NodeOrdering(LayoutGraph lgraph) {
		this.lgraph = lgraph;
	}

	void setRoot(Node root) {
		this.root = root;
	}

	void compute() {
		Graph g = lgraph.getGraph();
		// Indexed by node index, so indices must lie in [0, nodeCount). It is shared by all
		// searches, so no node is ordered twice.
		boolean[] reached = new boolean[g.nodeCount()];
		// Without a root, the first unreached node in index order starts the first search.
		if (root != null) {
			search(root, reached);
		}
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			if (!reached[nc.node().index()]) {
				search(nc.node(), reached);
			}
			nc.next();
		}
	}

	/** Returns the number of nodes ordered. */
	int getOrderSize() {
		return lgraph.getOrder().size();
	}

	private void search(Node start, boolean[] reached) {
		// A node is marked before it is queued, so it is queued at most once and nodeCount slots
		// always suffice.
		Node[] queue = new Node[reached.length];
		int head = 0, tail = 0;
		queue[tail++] = start;
		reached[start.index()] = true;
		// Each search start hangs from null, so every component gets exactly one root in the
		// order.
		lgraph.add(start, null);
		while (head < tail) {
			Node v = queue[head++];
			EdgeCursor ec = v.incidentEdges();
			while (ec.ok()) {
				Node w = ec.edge().opposite(v);
				if (!reached[w.index()]) {
					reached[w.index()] = true;
					lgraph.add(w, v);
					queue[tail++] = w;
				}
				ec.next();
			}
		}
	}
}
