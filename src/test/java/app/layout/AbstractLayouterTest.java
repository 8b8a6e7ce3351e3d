/*
 * Checks that AbstractLayouter.doLayout, after a subclass has placed the nodes, routes a self-loop
 * around a corner of its node and moves a second parallel edge beside the first. RowLayouter
 * supplies the fixed node boxes that the expected points are computed from.
 */
package app.layout;

import static org.junit.Assert.*;

import app.geom.Point;
import app.graph.Edge;
import app.graph.Node;

import java.util.Vector;

import org.junit.Test;

public class AbstractLayouterTest {
	// places node i at center (100 i, 0), 40 x 40
	static class RowLayouter extends AbstractLayouter {
		public boolean canLayoutCore(Graph graph) {
			return true;
		}

		public void doLayoutCore(Graph graph) {
			Node[] ns = graph.getNodeArray();
			for (int i = 0; i < ns.length; i++) {
				graph.setSize(ns[i], 40, 40);
				graph.setCenter(ns[i], 100 * i, 0);
			}
		}
	}

	private static void assertPoint(double x, double y, Point p) {
		assertEquals(x, p.getX(), 1e-9);
		assertEquals(y, p.getY(), 1e-9);
	}

	@Test
	public void stagesRouteSelfLoopAndParallelEdges() {
		Graph g = new Graph();
		Node a = g.createNode(), b = g.createNode();
		Edge loop = g.createEdge(a, a), p1 = g.createEdge(a, b), p2 = g.createEdge(a, b);
		// The loop's ends sit halfway between a's centre and its top-left corner, at (-10, -10);
		// its bends lie 20 outside the box, at -40.
		new RowLayouter().doLayout(g);
		// a's box is (-20,-20) 40 x 40
		assertPoint(-10, -10, g.getSourcePointAbs(loop));
		assertPoint(-10, -10, g.getTargetPointAbs(loop));
		Vector bends = g.getPoints(loop).toVector();
		assertEquals(3, bends.size());
		assertPoint(-10, -40, (Point)bends.get(0));
		assertPoint(-40, -40, (Point)bends.get(1));
		assertPoint(-40, -10, (Point)bends.get(2));
		// the first edge keeps its route, the second runs 10 beside it
		assertPoint(0, 0, g.getSourcePointAbs(p1));
		assertPoint(100, 0, g.getTargetPointAbs(p1));
		// p2 gets p1's straight route from (0, 0) to (100, 0), shifted down by 10.
		assertPoint(0, 10, g.getSourcePointAbs(p2));
		assertPoint(100, 10, g.getTargetPointAbs(p2));
	}
}
