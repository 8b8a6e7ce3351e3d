/*
 * Checks NodeWarper, which moves the node centers of a Graph by radial or per-axis distance warps
 * that are queued on an instance and run in order by doLayout, or applied at once by static
 * helpers.
 */
package layout.transform;

import static org.junit.Assert.*;

import app.geom.Point;
import app.graph.Node;
import app.layout.Graph;

import java.awt.geom.Point2D;

import org.junit.Test;

public class NodeWarperTest {
	private final Graph g = new Graph();

	private Node node(double cx, double cy) {
		Node n = g.createNode();
		g.setCenter(n, cx, cy);
		return n;
	}

	private void assertCenter(double x, double y, Node n) {
		assertEquals(x, g.getCenterX(n), 1e-9);
		assertEquals(y, g.getCenterY(n), 1e-9);
	}

	// inner 10, outer 30, slope 3: r < 10 -> 3r, r 20 -> 55, r 40 -> 80
	@Test
	public void radialWarp() {
		// a lies at distance 5, inside the inner limit, so its distance triples to 15 along the
		// same direction, giving (9,12); d sits on the warp center and stays put.
		Node a = node(3, 4), b = node(20, 0), c = node(0, -40), d = node(0, 0);
		NodeWarper w = new NodeWarper();
		w.addRadialWarp(Point.ORIGIN, 10, 30, 3);
		w.doLayout(g);
		assertCenter(9, 12, a);
		assertCenter(55, 0, b);
		assertCenter(0, -80, c);
		assertCenter(0, 0, d);
		// 55 is past the outer limit: 70 + 55 - 30
		NodeWarper.applyRadialWarp(g, 0, 0, 10, 30, 3);
		assertCenter(95, 0, b);
	}

	// x and y warped apart; y distance doubled first: 10 -> 20 -> 60 - 5 = 55
	@Test
	public void axisWarp() {
		Node a = node(5, 10), b = node(0, 10), c = node(-40, -2);
		NodeWarper w = new NodeWarper();
		w.addAxisWarp(new Point(0, 0), 10, 30, 2, 3);
		w.doLayout(g);
		assertCenter(15, 55, a);
		assertCenter(0, 55, b);
		assertCenter(-80, -12, c);
		// With limits 100 and 200, both of a's coordinates lie inside the inner limit, so each one
		// just doubles.
		NodeWarper.applyAxisWarp(g, 0, 0, 100, 200, 1, 2);
		assertCenter(30, 110, a);
	}

	@Test
	public void warpsRunInOrder() {
		Node a = node(2, 0);
		NodeWarper w = new NodeWarper();
		w.addRadialWarp(Point.ORIGIN, 10, 30, 3);
		w.addRadialWarp(new Point(10, 0), 10, 30, 2);
		w.doLayout(g);
		// 2 -> 6, then 4 left of (10,0) -> 8 left
		assertCenter(2, 0, a);
		// A custom PointWarp edits the point it is given; here x grows by 1.
		NodeWarper.applyWarp(g, new NodeWarper.PointWarp() {
			public void apply(Point2D.Double p) {
				p.x += 1;
			}
		});
		assertCenter(3, 0, a);
	}
}
