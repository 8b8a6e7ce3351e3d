package layout.cut;

import static org.junit.Assert.*;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.Path;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class PathCutFinderTest {

	private Graph g;
	private Node[] n;
	private EdgeVisitor cost;

	/** Nodes 0..k-1 on the path in this order; edge {u, v, cost}. */
	private Edge[] build(int k, int[][] edges) {
		g = new Graph();
		cost = g.createEdgeMap();
		n = new Node[k];
		for (int i = 0; i < k; i++) {
			n[i] = g.createNode();
		}
		Edge[] e = new Edge[edges.length];
		for (int i = 0; i < edges.length; i++) {
			e[i] = g.createEdge(n[edges[i][0]], n[edges[i][1]]);
			cost.setDouble(e[i], edges[i][2]);
		}
		return e;
	}

	private PathCutFinder find() {
		PathCutFinder pcf = new PathCutFinder(g, cost);
		Path p = new Path();
		int[] order = new int[n.length];
		for (int i = 0; i < n.length; i++) {
			p.add(n[i]);
			order[i] = i + 1;
		}
		pcf.findCuts(p, order);
		return pcf;
	}

	private static HashSet set(Object... o) {
		return new HashSet(Arrays.asList(o));
	}

	private static HashSet set(EdgeCursor ec) {
		HashSet s = new HashSet();
		for (; ec.ok(); ec.next()) {
			s.add(ec.edge());
		}
		return s;
	}

	/**
	 * Path a..e, no a-e edge. Arcs ac(3) [1,3], bd(2) [2,4], ce(1) [3,5], ad(3) [1,4]; crossing: ac/bd, bd/ce, ce/ad.
	 * Heaviest crossing-free set: {ac, ad} = 6 (over {ad, bd} = 5, {ac, ce} = 4). Of bd and ce, which cross, bd wins.
	 */
	@Test
	public void findCutsSplitsTwoPagesAndDropsTemporaryEdge() {
		Edge[] e = build(5, new int[][] {{0, 2, 3}, {1, 3, 2}, {2, 4, 1}, {0, 3, 3}});
		PathCutFinder pcf = find();

		assertEquals(set(e[0], e[3]), new HashSet(pcf.getFirstCut()));
		assertEquals(set(e[1]), new HashSet(pcf.getSecondCut()));
		// ce crosses ad on the first page and bd on the second, so it fits neither and becomes a
		// cut edge.
		assertEquals(set(e[2]), set(pcf.getCutEdges().edges()));
		// ce leaves the graph along with the temporary a-e edge: 4 built, 1 cut edge removed, 3
		// left.
		assertEquals(set(e[0], e[1], e[3]), set(g.edges()));
		assertNull(n[0].findEdge(n[4]));
		assertEquals(3, g.edgeCount());
	}

	/**
	 * Path a..d with the edge d->a. Under it ac(2) and bd(1) cross: the first cut is {ac}; the existing
	 * s-t edge stays in the second cut with bd, and no edge is left over.
	 */
	@Test
	public void existingReverseEdgeStaysInSecondCut() {
		Edge[] e = build(4, new int[][] {{3, 0, 1}, {0, 2, 2}, {1, 3, 1}});
		PathCutFinder pcf = find();

		assertEquals(set(e[1]), new HashSet(pcf.getFirstCut()));
		assertEquals(set(e[0], e[2]), new HashSet(pcf.getSecondCut()));
		// With the existing d->a as the s-t edge nothing is added or dropped, and every built edge
		// remains.
		assertTrue(pcf.getCutEdges().isEmpty());
		assertEquals(set((Object[]) e), set(g.edges()));
	}
}
