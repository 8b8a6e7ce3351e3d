package app.layout.flow;

import static org.junit.Assert.*;

import app.graph.Edge;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.InvalidBoundsException;
import app.graph.Node;
import app.graph.NodeMap;

import org.junit.Test;

public class MinCostFlowTest {
	private Graph g = new Graph();
	private Node s = g.createNode(), a = g.createNode(), b = g.createNode(), t = g.createNode();
	/**
	 * The maps must exist before the edge fields below, because edge() writes into cap and cost.
	 */
	private EdgeVisitor cap = g.createEdgeMap(), cost = g.createEdgeMap(), flow = g.createEdgeMap();
	private NodeMap supply = g.createNodeMap();
	// s->a (2, cost 1), s->b (2, 3), a->b (1, 1), a->t (1, 4), b->t (3, 1)
	private Edge sa = edge(s, a, 2, 1), sb = edge(s, b, 2, 3), ab = edge(a, b, 1, 1), at = edge(a, t, 1, 4), bt = edge(b, t, 3, 1);

	private Edge edge(Node v, Node w, int c, int k) {
		Edge e = g.createEdge(v, w);
		cap.setInt(e, c);
		cost.setInt(e, k);
		return e;
	}

	private void assertFlow(int[] expected) {
		Edge[] es = {sa, sb, ab, at, bt};
		for (int i = 0; i < es.length; i++) {
			assertEquals(es[i].toString(), expected[i], flow.getInt(es[i]));
		}
	}

	@Test
	public void sendsSuppliesAtMinimumCost() {
		// 3 units: s-a-b-t costs 3 but a->b carries 1; then s-b-t (4) beats s-a-t (5): 3 + 2 * 4 = 11
		supply.setInt(s, 3);
		supply.setInt(t, -3);
		// Cost check: 1 + 2*3 + 1 + 0 + 3 = 11.
		assertEquals(11, new MinCostFlow().computeFlow(g, cap, cost, supply, flow, null));
		assertFlow(new int[] {1, 2, 1, 0, 3});
		// No helper edges stay in the graph.
		assertEquals(5, g.edgeCount());
	}

	@Test
	public void lowerBoundsPassTheCycleCheck() {
		// a->t must carry 1 (cost 5 on s-a-t), then s-a-b-t (3) and s-b-t (4): 12
		EdgeVisitor lower = g.createEdgeMap();
		lower.setInt(at, 1);
		supply.setInt(s, 3);
		supply.setInt(t, -3);
		MinCostFlow mcf = new MinCostFlow();
		mcf.setCheckCycles(true);
		// Cost check: 2 + 3 + 1 + 4 + 2 = 12.
		assertEquals(12, mcf.computeFlow(g, lower, cap, cost, supply, flow, null));
		assertFlow(new int[] {2, 1, 1, 1, 2});
	}

	@Test
	public void routesMaximumFlowAtMinimumCost() {
		cap.setInt(at, 2);
		cap.setInt(bt, 4);
		// the cut around s lets 4 units through; a passes 1 to t and 1 to b (b->t is cheaper than
		// a->t, a->b takes 1): 2 + 6 + 1 + 4 + 3 = 16, sending both through a->t would cost 18
		assertEquals(16, new MinCostFlow().computeFlowBetween(g, s, t, cap, cost, flow, g.createNodeMap()));
		assertFlow(new int[] {2, 2, 1, 1, 3});
	}

	@Test
	public void zeroCostsStillRouteTheFlow() {
		// artificial edges must not tie with ordinary paths of cost 0
		assertEquals(0, new MinCostFlow().computeFlowBetween(g, s, t, cap, g.createEdgeMap(), flow, null));
		assertEquals(4, flow.getInt(at) + flow.getInt(bt));
	}

	@Test
	public void infeasibleSuppliesThrowAndLeaveTheGraph() {
		supply.setInt(s, 5); // only 4 units can leave s
		supply.setInt(t, -5);
		try {
			new MinCostFlow().computeFlow(g, cap, cost, supply, flow, null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("no feasible flow"));
		}
		// A failed run must still leave the original five edges.
		assertEquals(5, g.edgeCount());
	}

	@Test
	public void badBoundsThrow() {
		EdgeVisitor lower = g.createEdgeMap();
		lower.setInt(bt, 4); // above its capacity 3
		try {
			new MinCostFlow().computeFlow(g, lower, cap, cost, supply, flow, null);
			fail();
		} catch (InvalidBoundsException e) {
			assertEquals("found lCap > uCap", e.getMessage());
		}
		// Without lower bounds, a negative capacity is reported on its own.
		cap.setInt(ab, -1);
		try {
			new MinCostFlow().computeFlow(g, cap, cost, supply, flow, null);
			fail();
		} catch (InvalidBoundsException e) {
			assertEquals("found negative capacity", e.getMessage());
		}
	}
}
