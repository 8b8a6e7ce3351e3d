/*
 * Runs GridFlowLayouter on a 3 by 3 grid, a small tree and a cycle, then checks the drawing and
 * the LayoutReport from getResult. Nodes must land on distinct multiples of the grid size, the
 * same source and target pairs must exist after layout, and the report's counts must match values
 * recomputed from the drawn routes and node centres. Further cases cover cut, swap, reversal and
 * round counts in balanced and simple mode, a graph without edges, and refusing a grid size below
 * one.
 */
package app.layout.flow;

import static org.junit.Assert.*;

import app.geom.Point;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.PointCursor;
import app.layout.Graph;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class GridFlowLayouterTest {

	/**
	 * edges holds flat source, target index pairs into the node array.
	 */
	private static Graph graph(int n, int[] edges) {
		Graph g = new Graph();
		for (int i = 0; i < n; i++) {
			g.createNode();
		}
		Node[] ns = g.getNodeArray();
		for (int i = 0; i < edges.length; i += 2) {
			g.createEdge(ns[edges[i]], ns[edges[i + 1]]);
		}
		return g;
	}

	private static Graph grid3x3() {
		return graph(9, new int[] {0,1, 1,2, 3,4, 4,5, 6,7, 7,8, 0,3, 3,6, 1,4, 4,7, 2,5, 5,8});
	}

	// 0 -> 1, 2, 3; 1 -> 4; 5 -> 1 (points to the root); 3 -> 6
	private static Graph tree() {
		return graph(7, new int[] {0,1, 0,2, 0,3, 1,4, 5,1, 3,6});
	}

	// cycle 0-1-2-3-0, and 0 has degree four with 4 and 5; 4 -> 6
	private static Graph cycle() {
		return graph(7, new int[] {0,1, 1,2, 2,3, 3,0, 0,4, 5,0, 4,6});
	}

	/**
	 * The sorted "source>target" strings make edge lists comparable regardless of order, so a
	 * lost, added or reversed edge shows up.
	 */
	private static List edgeEnds(Graph g) {
		List l = new ArrayList();
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			l.add(ec.edge().source() + ">" + ec.edge().target());
		}
		java.util.Collections.sort(l);
		return l;
	}

	@Test
	public void nodesLandOnDistinctGridPointsAndCutEdgesReturn() {
		Graph[] gs = {grid3x3(), tree(), cycle()};
		// grid: 12 - 9 + 1 = 4; tree: 6 - 7 + 1 = 0; cycle: 7 - 7 + 1 = 1.
		int[] cuts = {4, 0, 1}; // edges - nodes + 1
		// k % 3 picks the graph. The bits 4, 8, 16 and 32 of k switch the simple, alternate,
		// compaction and mode options.
		for (int k = 0; k < 48; k++) {
			Graph g = gs[k % 3];
			List ends = edgeEnds(g);
			GridFlowLayouter l = new GridFlowLayouter();
			l.setGridSize(40);
			l.setSimple((k & 4) != 0);
			l.setAlternate((k & 8) != 0);
			l.setCompaction((k & 16) != 0);
			l.setMode((k & 32) != 0 ? GridFlowLayouter.MODE_SECOND : GridFlowLayouter.MODE_FIRST);
			l.doLayout(g);
			HashSet points = new HashSet();
			for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
				Point c = g.getCenter(nc.node());
				assertEquals(0, c.getX() % 40, 0);
				assertEquals(0, c.getY() % 40, 0);
				points.add(c);
			}
			// Every node must get its own grid point.
			assertEquals("run " + k, g.nodeCount(), points.size());
			assertEquals(ends, edgeEnds(g));
			assertEquals(cuts[k % 3], l.getResult().cutCount);
			assertEquals(g.nodeCount(), l.getResult().orderSize);
		}
	}

	@Test
	public void reportMatchesTheDrawing() {
		Graph g = tree();
		GridFlowLayouter l = new GridFlowLayouter();
		l.setCompaction(true);
		l.doLayout(g);
		LayoutReport r = l.getResult();
		// segments of the drawn routes in grid units: {x1, y1, x2, y2}
		List segs = new ArrayList();
		List owner = new ArrayList();
		int bends = 0, length = 0, maxLength = 0;
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			bends += g.getPoints(e).size();
			Point prev = null;
			int len = 0;
			for (PointCursor pc = g.getPath(e).cursor(); pc.ok(); pc.next()) {
				Point p = (Point) pc.current();
				if (prev != null) {
					// Coordinates are divided by 50, the default grid size, to get grid units.
					// Every segment must then be horizontal or vertical.
					int[] s = {(int) prev.getX() / 50, (int) prev.getY() / 50, (int) p.getX() / 50, (int) p.getY() / 50};
					assertTrue("grid lines only", s[0] == s[2] || s[1] == s[3]);
					segs.add(s);
					owner.add(e);
					len += Math.abs(s[0] - s[2]) + Math.abs(s[1] - s[3]);
				}
				prev = p;
			}
			length += len;
			maxLength = Math.max(maxLength, len);
		}
		int crossings = 0;
		// Horizontal segment i and vertical segment j of different edges count as a crossing only
		// when each passes strictly inside the other's span. Fixing which role each segment plays
		// counts each crossing once.
		for (int i = 0; i < segs.size(); i++) {
			for (int j = 0; j < segs.size(); j++) {
				int[] h = (int[]) segs.get(i), v = (int[]) segs.get(j);
				if (owner.get(i) != owner.get(j) && h[1] == h[3] && v[0] == v[2]
						&& Math.min(h[0], h[2]) < v[0] && v[0] < Math.max(h[0], h[2])
						&& Math.min(v[1], v[3]) < h[1] && h[1] < Math.max(v[1], v[3])) {
					crossings++;
				}
			}
		}
		HashSet xs = new HashSet(), ys = new HashSet();
		for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
			xs.add(Double.valueOf(g.getCenterX(nc.node())));
			ys.add(Double.valueOf(g.getCenterY(nc.node())));
		}
		assertEquals(bends, r.bendCount);
		assertEquals(crossings, r.crossingCount);
		assertEquals(length, r.edgeLength);
		assertEquals(maxLength, r.maxEdgeLength);
		assertEquals(xs.size(), r.columnCount);
		assertEquals(3, r.rowCount); // root 0, then 1 2 3, then 4 5 6
		assertEquals(3, ys.size());
		assertEquals(2, r.height);
		assertEquals((int) (g.getBoundingBox().getWidth() - 30) / 50, r.width);
		assertEquals(r.width * r.height, r.area);
	}

	@Test
	public void balancedCutReportsSwapsReversalsAndRounds() {
		// r=0 -> p=1, q=2; p -> a=3, c=5; b=4 -> p; q -> c. The tree from r first hangs a, b, c
		// from p; c then moves to q (p has 3 children, q none), in round 1; round 2 finds nothing.
		// b -> p is turned towards b; p -> c is cut.
		int[] edges = {0,1, 0,2, 1,3, 4,1, 1,5, 2,5};
		GridFlowLayouter l = new GridFlowLayouter();
		l.doLayout(graph(6, edges));
		LayoutReport r = l.getResult();
		assertEquals(1, r.cutCount);
		assertEquals(1, r.swapCount);
		assertEquals(1, r.reverseCount);
		assertEquals(2, r.roundCount);

		// Simple mode cuts the same single edge but does no swaps, reversals or rounds.
		l.setSimple(true);
		l.doLayout(graph(6, edges));
		r = l.getResult();
		assertEquals(1, r.cutCount);
		assertEquals(0, r.swapCount + r.reverseCount + r.roundCount);
	}

	@Test
	public void graphWithoutEdgesOnlyGetsHalfCellSizes() {
		Graph g = graph(2, new int[0]);
		Node[] ns = g.getNodeArray();
		g.setCenter(ns[1], 120, 70);
		GridFlowLayouter l = new GridFlowLayouter();
		l.setGridSize(10);
		l.doLayout(g);
		// With no edges there is no report. The node is only resized to half the grid size, 10 / 2
		// = 5, and its centre is kept.
		assertEquals(5, g.getWidth(ns[1]), 0);
		assertEquals(5, g.getHeight(ns[1]), 0);
		assertEquals(new Point(120, 70), g.getCenter(ns[1]));
		assertNull(l.getResult());
	}

	@Test
	public void gridSizeBelowOneIsRefused() {
		GridFlowLayouter l = new GridFlowLayouter();
		try {
			l.setGridSize(0);
			fail();
		} catch (IllegalArgumentException e) {
			// The refused value leaves the default grid size of 50 in place.
			assertEquals(50, l.getGridSize());
		}
	}
}
