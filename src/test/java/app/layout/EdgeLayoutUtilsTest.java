/*
 * Exercises the static helpers of EdgeLayoutUtils on one shared Graph. The helpers cover node
 * distances and edge lengths, clearing bends, translation, clipped routes and trimming, rounding,
 * parallel and self-loop routes, swapped ends, row and grid packing of rectangles, and text dumps.
 * Each test builds its nodes through node and its bend lists through line, then reads back
 * centres, ports and bends to compare them with worked numbers.
 */
package app.layout;

import static org.junit.Assert.*;

import app.geom.Point;
import app.geom.Polyline;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.Path;

import java.awt.geom.Rectangle2D;
import java.util.Vector;

import org.junit.Test;

public class EdgeLayoutUtilsTest {
	private final Graph g = new Graph();

	/**
	 * Gives a w by h node centred on (cx, cy). The size is set first, then the centre.
	 */
	private Node node(double cx, double cy, double w, double h) {
		Node n = g.createNode();
		g.setSize(n, w, h);
		g.setCenter(n, cx, cy);
		return n;
	}

	/**
	 * Reads xy as x, y pairs, one Point per pair. An odd count makes xy[i + 1] run past the end of
	 * the array.
	 */
	private static Polyline line(double... xy) {
		Vector v = new Vector();
		for (int i = 0; i < xy.length; i += 2) v.add(new Point(xy[i], xy[i + 1]));
		return new Polyline(v);
	}

	private static void assertPoint(double x, double y, Point p) {
		assertEquals(x, p.getX(), 1e-9);
		assertEquals(y, p.getY(), 1e-9);
	}

	@Test
	public void lengthAndDistance() {
		Node a = node(0, 0, 10, 10), b = node(30, 40, 10, 10);
		Edge e = g.createEdge(a, b);
		// The centres (0, 0) and (30, 40) form a 3-4-5 triangle, so they are 50 apart. The edge
		// has no bends yet, so its length is the same.
		assertEquals(50, EdgeLayoutUtils.distanceBetweenNodes(g, a, b), 1e-9);
		assertEquals(50, EdgeLayoutUtils.edgeLength(g, e), 1e-9);
		g.setPoints(e, line(30, 0));
		// With a bend at (30, 0) the route is 30 across to the bend, then 40 down to b, giving 70.
		assertEquals(70, EdgeLayoutUtils.edgeLength(g, e), 1e-9);
	}

	@Test
	public void clearBendsAndEndPoints() {
		Node a = node(0, 0, 10, 10), b = node(100, 0, 10, 10);
		Edge e = g.createEdge(a, b);
		g.setPoints(e, line(50, 50));
		g.setSourcePointRel(e, new Point(5, 0));
		// With false, only the bends go and the source port (5, 0) stays. clearAllEdgeBends below
		// also puts the ports back at the centre (0, 0).
		EdgeLayoutUtils.clearEdgeBends(g, false);
		assertEquals(0, g.getPoints(e).size());
		assertPoint(5, 0, g.getSourcePointRel(e));
		g.setPoints(e, line(50, 50));
		EdgeLayoutUtils.clearAllEdgeBends(g);
		assertEquals(0, g.getPoints(e).size());
		assertPoint(0, 0, g.getSourcePointRel(e));
	}

	@Test
	public void translateNodesAndEdges() {
		Node a = node(10, 10, 20, 20), b = node(50, 10, 20, 20), c = node(90, 10, 20, 20);
		Edge ab = g.createEdge(a, b), bc = g.createEdge(b, c);
		g.setPoints(ab, line(30, 0));
		g.setPoints(bc, line(70, 0));
		Path ns = new Path(a);
		ns.add(b);
		// Only a and b move. ab has both ends in the set, so its bend moves by (5, 5) too. bc
		// leaves the set, so its bend stays where it was.
		EdgeLayoutUtils.translateNodesAndInternalEdges(g, ns.nodes(), 5, 5);
		assertPoint(15, 15, g.getCenter(a));
		assertPoint(55, 15, g.getCenter(b));
		assertPoint(90, 10, g.getCenter(c));
		assertPoint(35, 5, g.getLayout(ab).get(0));
		assertPoint(70, 0, g.getLayout(bc).get(0));
		EdgeList es = new EdgeList();
		es.add(bc);
		// This moves bc's bend and both of its end nodes by -5 in x. ab's bend stays at (35, 5)
		// even though b, one of its ends, moved.
		EdgeLayoutUtils.translateEdgesAndEndpoints(g, es.edges(), -5, 0);
		assertPoint(50, 15, g.getCenter(b));
		assertPoint(85, 10, g.getCenter(c));
		assertPoint(65, 0, g.getLayout(bc).get(0));
		assertPoint(35, 5, g.getLayout(ab).get(0));
	}

	@Test
	public void clippedRouteBlockingAndTrimming() {
		Node a = node(10, 10, 20, 20), b = node(110, 10, 20, 20);
		Edge e = g.createEdge(a, b);
		// The boxes span x 0..20 and 100..120 on the line y 10. The clipped route therefore runs
		// from a's right side to b's left side.
		Vector route = EdgeLayoutUtils.computeEdgeRoute(g, e).toVector();
		assertEquals(2, route.size());
		assertPoint(20, 10, (Point)route.get(0));
		assertPoint(100, 10, (Point)route.get(1));
		// true when the route leaves both boxes
		assertTrue(EdgeLayoutUtils.isRouteBlocked(g, e));
		Node c = node(110, 10, 4, 4);
		// c lies inside b's box, with the same centre.
		assertFalse(EdgeLayoutUtils.isRouteBlocked(g, g.createEdge(b, c)));
		g.removeNode(c);
		// nodes on one spot: the route is empty and the edge is left as it is
		Edge hidden = g.createEdge(a, node(10, 10, 20, 20));
		// e's ports become the clipped ends relative to each centre: +10 on a's right side and -10
		// on b's left side. Its bends are cleared. The edge between coincident nodes has an empty
		// route and keeps its (0, 0) port.
		EdgeLayoutUtils.trimEdgeEndpoints(g);
		assertPoint(10, 0, g.getSourcePointRel(e));
		assertPoint(-10, 0, g.getTargetPointRel(e));
		assertEquals(0, g.getPoints(e).size());
		assertPoint(0, 0, g.getSourcePointRel(hidden));
	}

	@Test
	public void rounding() {
		Node a = g.createNode(), b = node(100, 0, 10, 10);
		g.setSize(a, 10.5, 9.4);
		g.setLocation(a, new Point(0.4, 1.6));
		Edge e = g.createEdge(a, b);
		g.setPoints(e, line(1.5, 2.49));
		g.setSourcePointRel(e, new Point(0.5, -0.5));
		// Halves round up: bend x 1.5 becomes 2 and port y -0.5 becomes 0. Bend y 2.49 becomes 2.
		EdgeLayoutUtils.roundLayout(g);
		// size 11 x 9 around center (5.65, 6.3), corner (0.15, 1.8) rounded
		assertPoint(0, 2, g.getLocation(a));
		assertEquals(11, g.getWidth(a), 0);
		assertEquals(9, g.getHeight(a), 0);
		assertPoint(2, 2, g.getLayout(e).get(0));
		assertPoint(1, 0, g.getSourcePointRel(e));
	}

	@Test
	public void parallelRoutes() {
		Node a = node(0, 0, 10, 10), b = node(100, 100, 10, 10);
		Edge lead = g.createEdge(a, b), same = g.createEdge(a, b), back = g.createEdge(b, a);
		g.setPoints(lead, line(100, 0));
		// lead runs (0, 0), (100, 0), (100, 100). same gets that route 10 to one side, cut short
		// at the corner to (0, 10), (90, 10), (90, 100).
		EdgeLayoutUtils.transferEdgeRoute(g, lead, same, 10);
		assertPoint(0, 10, g.getSourcePointAbs(same));
		assertPoint(90, 10, g.getLayout(same).get(0));
		assertPoint(90, 100, g.getTargetPointAbs(same));
		// an edge running the other way gets the offset route reversed
		g.setPoints(lead, line(50, 0, 50, 100));
		// lead now runs (0, 0), (50, 0), (50, 100), (100, 100). Shifted by 10, that is (0, 10),
		// (40, 10), (40, 110), (100, 110). back runs from b, so it gets those points in reverse
		// order.
		EdgeLayoutUtils.transferEdgeRoute(g, lead, back, 10);
		assertPoint(100, 110, g.getSourcePointAbs(back));
		assertPoint(40, 110, g.getLayout(back).get(0));
		assertPoint(40, 10, g.getLayout(back).get(1));
		assertPoint(0, 10, g.getTargetPointAbs(back));
		// offsets z, -z, 2z on a straight route
		g.setPoints(lead, new Polyline());
		Node c = node(100, 0, 10, 10);
		Edge s = g.createEdge(a, c);
		EdgeList list = new EdgeList();
		for (int i = 0; i < 3; i++) list.add(g.createEdge(a, c));
		EdgeLayoutUtils.distributeEdgeRoutes(g, s, list, 10);
		double[] ys = {10, -10, 20};
		for (int i = 0; i < 3; i++) {
			// popFirst returns the edges in the order they were added, so edge i is matched with
			// offset ys[i].
			Edge t = (Edge)list.popFirst();
			assertPoint(0, ys[i], g.getSourcePointAbs(t));
			assertPoint(100, ys[i], g.getTargetPointAbs(t));
		}
	}

	@Test
	public void selfLoopAndSwappedEnds() {
		Node a = node(10, 10, 20, 20), b = node(50, 10, 20, 20);
		Edge loop = g.createEdge(a, a);
		// a's box is (0, 0) to (20, 20). The loop's ends lie halfway from the centre to the
		// top-left corner, and its bends lie 20 outside the box, at -20.
		EdgeLayoutUtils.createSelfLoop(g, loop);
		assertPoint(5, 5, g.getSourcePointAbs(loop));
		assertPoint(5, 5, g.getTargetPointAbs(loop));
		Vector bends = g.getPoints(loop).toVector();
		assertEquals(3, bends.size());
		assertPoint(5, -20, (Point)bends.get(0));
		assertPoint(-20, -20, (Point)bends.get(1));
		assertPoint(-20, 5, (Point)bends.get(2));
		Edge s = g.createEdge(a, b), e = g.createEdge(b, a);
		g.setEndPointsAbs(s, new Point(20, 10), new Point(40, 12));
		g.setPoints(s, line(30, 0));
		// e runs from b to a, so it takes s's ends swapped. Relative to b's centre (50, 10), s's
		// target (40, 12) becomes (-10, 2). Relative to a's centre (10, 10), s's source (20, 10)
		// becomes (10, 0). The single bend (30, 0) is kept.
		EdgeLayoutUtils.swapEdgeEnds(g, e, s);
		assertPoint(-10, 2, g.getSourcePointRel(e));
		assertPoint(10, 0, g.getTargetPointRel(e));
		assertPoint(30, 0, g.getLayout(e).get(0));
	}

	/**
	 * Returns new rectangles on each call, because packRows and computeColumnCount are given these
	 * arrays and packRows moves the cells it is given.
	 */
	private static Rectangle2D[] cells() {
		return new Rectangle2D[] {new Rectangle2D.Double(0, 0, 40, 20), new Rectangle2D.Double(0, 0, 10, 10),
			new Rectangle2D.Double(0, 0, 30, 20), new Rectangle2D.Double(0, 0, 20, 10)};
	}

	// rows [40x20], [30x20], [20x10 10x10], 40 wide; cells[1] is 10x10, cells[2] 30x20, cells[3] 20x10
	@Test
	public void packRowsEachAlignment() {
		int[] align = {EdgeLayoutUtils.ALIGN_NONE, EdgeLayoutUtils.ALIGN_RIGHT, EdgeLayoutUtils.ALIGN_CENTER,
			EdgeLayoutUtils.ALIGN_JUSTIFY};
		// Row three holds 30 of 40 width: cells[3] at 0 and cells[1] at 20. Right alignment shifts
		// the row by 10, centring by 5, and justify pushes cells[1] to the right end at 30. Row
		// two's single 30-wide cell moves the same way, except under justify.
		double[][] xs = {{0, 20, 0, 0}, {0, 30, 10, 10}, {0, 25, 5, 5}, {0, 30, 0, 0}};
		for (int k = 0; k < 4; k++) {
			Rectangle2D[] c = cells();
			Rectangle2D frame = new Rectangle2D.Double();
			assertEquals(3, EdgeLayoutUtils.packRows(c, frame, 1.0, align[k]));
			assertEquals(new Rectangle2D.Double(0, 0, 40, 50), frame);
			// Row tops are 0, 20 and 40, since rows one and two are 20 high. Row three is 10 high,
			// so the frame height is 50.
			double[] ys = {0, 40, 20, 40};
			for (int i = 0; i < 4; i++) {
				assertEquals("align " + align[k] + " cell " + i, xs[k][i], c[i].getX(), 1e-9);
				assertEquals(ys[i], c[i].getY(), 1e-9);
			}
		}
		assertEquals(3, EdgeLayoutUtils.computeColumnCount(cells(), null, 1.0));
	}

	@Test
	public void gridLayoutAndUniformShortcut() {
		Rectangle2D[] c = new Rectangle2D[3];
		for (int i = 0; i < 3; i++) c[i] = new Rectangle2D.Double(0, 0, 20, 10);
		Rectangle2D frame = new Rectangle2D.Double();
		// grid of 3 rows and 1 column (3 slots beat 2 x 2 = 4)
		assertEquals(new java.awt.Dimension(3, 1), EdgeLayoutUtils.gridLayout(c, frame, 1.0));
		assertEquals(20, c[2].getY(), 0);
		assertEquals(new Rectangle2D.Double(0, 0, 20, 30), frame);
		// nearly equal cells go to the grid: 2 x 2, filled column by column
		c = new Rectangle2D[4];
		// The heights are 10, 9.9, 9.8 and 9.7.
		for (int i = 0; i < 4; i++) c[i] = new Rectangle2D.Double(0, 0, 10, 10 - i * 0.1);
		assertEquals(2, EdgeLayoutUtils.packRows(c, null, 1.0, EdgeLayoutUtils.ALIGN_RIGHT));
		// ALIGN_RIGHT shifts nothing here: c[1] fills the first column below c[0], at x 0.
		assertEquals(0, c[1].getX(), 0);
		assertEquals(10, c[1].getY(), 0);
		assertEquals(10, c[2].getX(), 0);
	}

	@Test
	public void describe() {
		Node a = node(5, 5, 10, 10), b = node(30, 5, 10, 10);
		Edge e = g.createEdge(a, b);
		g.setPoints(e, line(1, 2));
		// Each bend is listed on its own line, as "X: .. Y: ..".
		assertEquals("X: 1.0 Y: 2.0\n", EdgeLayoutUtils.describeEdgePoints(g, e));
		// Each node is followed by its top-left corner. b is centred at 30 and 10 wide, so its
		// corner is at x 25.
		assertEquals("Node Positions:\n" + a + " " + new Point(0, 0) + "\n" + b + " " + new Point(25, 0) + "\n",
			EdgeLayoutUtils.describeNodePositions(g));
	}
}
