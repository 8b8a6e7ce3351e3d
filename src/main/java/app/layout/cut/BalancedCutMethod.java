package app.layout.cut;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import graph.shortest.DegreeCounter;

/**
 * Roots each tree at a centre of its component (least eccentricity), so the
 * trees are as shallow as possible. Rounds of swaps then balance the number
 * of children: a node moves to another parent on the same level, over one of
 * its cut edges, when that parent has at least two children fewer. With
 * allowReverse the tree edges are turned to point away from the root until
 * revert().
 */
public class BalancedCutMethod extends CutMethod {

	private int maxRounds = -1;
	private boolean allowSwap = true;
	private boolean allowReverse = true;
	private int swapCount;
	private int reverseCount;
	private int roundCount;
	private EdgeList reversed = new EdgeList();

	/** Sets the maximum number of swap rounds, -1 for no limit. */
	public void setMaxRounds(int maxRounds) {
		this.maxRounds = maxRounds;
	}

	public void setAllowSwap(boolean allow) {
		allowSwap = allow;
	}

	public void setAllowReverse(boolean allow) {
		allowReverse = allow;
	}

	public int getSwapCount() {
		return swapCount;
	}

	public int getReverseCount() {
		return reverseCount;
	}

	public int getRoundCount() {
		return roundCount;
	}

	public void apply() {
		swapCount = 0;
		reverseCount = 0;
		roundCount = 0;
		// super.apply picks the roots, builds the tree, runs improve and cuts. Reversal then
		// touches only the remaining tree edges.
		super.apply();
		if (allowReverse) {
			Graph g = graph.getGraph();
			for (int i = 0; i < parentEdge.length; i++) {
				Edge e = parentEdge[i];
				// A tree edge should point at node i, its child. One whose target is the parent is
				// turned and recorded for revert.
				if (e != null && e.target().index() != i) {
					g.reverseEdge(e);
					reversed.add(e);
					reverseCount++;
				}
			}
		}
	}

	public void revert() {
		EdgeCursor ec = reversed.edges();
		while (ec.ok()) {
			graph.getGraph().reverseEdge(ec.edge());
			ec.next();
		}
		reversed.clear();
		super.revert();
	}

	protected Node selectRoot(Node v) {
		Graph g = graph.getGraph();
		NodeMap level = g.createNodeMap();
		// The levels from v cover its whole component. The level map is reused as scratch by every
		// later call.
		Path[] component = DegreeCounter.levels(g, new Path(v), false, level);
		Node best = v;
		int bestEcc = Integer.MAX_VALUE;
		for (int k = 0; k < component.length; k++) {
			NodeCursor nc = component[k].nodes();
			while (nc.ok()) {
				// eccentricity: the number of breadth-first levels from the node, minus 1
				int ecc = DegreeCounter.levels(g, new Path(nc.node()), false, level).length - 1;
				// Strict comparison, so on equal eccentricity the first node found stays the root.
				if (ecc < bestEcc) {
					bestEcc = ecc;
					best = nc.node();
				}
				nc.next();
			}
		}
		g.disposeNodeMap(level);
		return best;
	}

	protected void improve() {
		Node[] nodes = graph.getGraph().getNodeArray();
		// Counts the children each node has in the tree from the search.
		int[] children = new int[nodes.length];
		for (int i = 0; i < nodes.length; i++) {
			if (parentEdge[i] != null) {
				children[parentEdge[i].opposite(nodes[i]).index()]++;
			}
		}
		boolean changed = true;
		// A negative maxRounds means no limit, and 0 means no round. The loop stops after a round
		// without a swap.
		while (allowSwap && changed && (maxRounds < 0 || roundCount < maxRounds)) {
			roundCount++;
			changed = false;
			EdgeCursor ec = graph.getGraph().edges();
			while (ec.ok()) {
				Edge e = ec.edge();
				Node c = e.source();
				Node q = e.target();
				// Orients the edge so that c is the deeper end.
				if (depth[c.index()] < depth[q.index()]) {
					c = e.target();
					q = e.source();
				}
				// Only an edge to a node one level up can become c's parent edge, which keeps the
				// depths improve must preserve.
				if (depth[c.index()] == depth[q.index()] + 1 && parentEdge[c.index()] != e) {
					Node p = parentEdge[c.index()].opposite(c);
					// A gap of at least two makes each swap narrow it, for example 3 and 1 become
					// 2 and 2, so no pair swaps back and forth. A parallel edge to the same parent
					// never passes.
					if (children[p.index()] > children[q.index()] + 1) {
						parentEdge[c.index()] = e;
						children[p.index()]--;
						children[q.index()]++;
						swapCount++;
						changed = true;
					}
				}
				ec.next();
			}
		}
	}
}
