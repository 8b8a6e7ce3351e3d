/*
 * Checks that LayoutTransform moves node centers, edge bend points and relative edge end points of
 * a Graph as each mode expects. Each test builds a small layout, runs a transform through doLayout
 * or a static helper, and compares coordinates traced by hand around the bounding box center.
 */
package layout.transform;

import static org.junit.Assert.*;

import app.geom.Point;
import app.geom.Polyline;
import app.graph.Edge;
import app.graph.Node;
import app.layout.Graph;

import java.awt.Rectangle;
import java.util.Vector;

import org.junit.Test;

public class LayoutTransformTest {
	private final Graph g = new Graph();
	private Node a, b;
	private Edge e;

	private Node node(double cx, double cy, double w, double h) {
		Node n = g.createNode();
		g.setSize(n, w, h);
		g.setCenter(n, cx, cy);
		return n;
	}

	private static void assertPoint(double x, double y, Point p) {
		assertEquals(x, p.getX(), 1e-9);
		assertEquals(y, p.getY(), 1e-9);
	}

	// box (0,0,100,60), center (50,30)
	private void build() {
		a = node(10, 10, 20, 20);
		b = node(90, 50, 20, 20);
		e = g.createEdge(a, b);
		Vector v = new Vector();
		v.add(new Point(90, 10));
		g.setPoints(e, new Polyline(v));
		g.setSourcePointRel(e, new Point(5, 0));
		g.setTargetPointRel(e, new Point(0, -5));
	}

	/**
	 * Builds a fresh transform with only the mode set for each call; in flips the second run works
	 * on the graph the first run already flipped.
	 */
	private void run(int mode) {
		LayoutTransform t = new LayoutTransform();
		t.setMode(mode);
		t.doLayout(g);
	}

	@Test
	public void flips() {
		build();
		// x becomes 100 - x about the box center 50, so a goes from 10 to 90 and the source offset
		// (5,0) becomes (-5,0).
		run(LayoutTransform.MODE_FLIP_HORIZONTAL);
		assertPoint(90, 10, g.getCenter(a));
		assertPoint(10, 50, g.getCenter(b));
		assertPoint(10, 10, g.getLayout(e).get(0));
		assertPoint(-5, 0, g.getSourcePointRel(e));
		// The flipped layout keeps the box (0,0,100,60), so here y becomes 60 - y.
		run(LayoutTransform.MODE_FLIP_VERTICAL);
		assertPoint(90, 50, g.getCenter(a));
		assertPoint(10, 10, g.getCenter(b));
		assertPoint(10, 50, g.getLayout(e).get(0));
		assertPoint(0, 5, g.getTargetPointRel(e));
	}

	@Test
	public void rotate() {
		build();
		LayoutTransform t = new LayoutTransform();
		t.setMode(LayoutTransform.MODE_ROTATE);
		t.setRotationAngle(90);
		// Turning 90 degrees about (50,30) maps an offset (dx,dy) to (-dy,dx): a's offset
		// (-40,-20) becomes (20,-40), which gives (70,-10).
		t.doLayout(g);
		assertPoint(70, -10, g.getCenter(a));
		assertPoint(30, 70, g.getCenter(b));
		assertPoint(70, 70, g.getLayout(e).get(0));
		assertPoint(5, 0, g.getSourcePointRel(e));
	}

	@Test
	public void scale() {
		build();
		LayoutTransform t = new LayoutTransform();
		t.setScale(2, 0.5);
		// Offsets from (50,30) scale by 2 in x and 0.5 in y: a's (-40,-20) becomes (-80,-10),
		// which gives (-30,20); node sizes stay 20 while resizing is off.
		t.doLayout(g);
		assertPoint(-30, 20, g.getCenter(a));
		assertPoint(130, 40, g.getCenter(b));
		assertPoint(130, 20, g.getLayout(e).get(0));
		assertEquals(20, g.getWidth(a), 0);
		t.setUniformScale(2);
		t.setResizeNodes(true);
		// new box (-40,10,180,40), center (50,30)
		t.doLayout(g);
		assertPoint(-110, 10, g.getCenter(a));
		assertPoint(210, 50, g.getCenter(b));
		assertEquals(40, g.getWidth(a), 0);
		assertEquals(40, g.getHeight(b), 0);
	}

	@Test
	public void emptyBoundingBoxLeavesLayout() {
		// Zero-sized nodes on one horizontal line give a box of height 0, and the rotation is
		// expected to leave both centers unchanged.
		a = node(0, 0, 0, 0);
		b = node(10, 0, 0, 0);
		LayoutTransform t = new LayoutTransform();
		t.setMode(LayoutTransform.MODE_ROTATE);
		t.setRotationAngle(90);
		t.doLayout(g);
		assertPoint(0, 0, g.getCenter(a));
		assertPoint(10, 0, g.getCenter(b));
	}

	@Test
	public void rotateOptimally() {
		a = node(0, 0, 2, 2);
		b = node(100, 0, 2, 2);
		// a tall target wants the layout turned by 90 (or, the same extent, 270) degrees
		assertEquals(90, LayoutTransform.findBestAngle(g, 1, 100) % 180, 1e-9);
		LayoutTransform.rotateOptimally(g, 1, 100);
		assertEquals(50, g.getCenterX(a), 1e-9);
		assertEquals(50, g.getCenterX(b), 1e-9);
		assertEquals(100, Math.abs(g.getCenterY(a) - g.getCenterY(b)), 1e-9);
		assertEquals(0, g.getCenterY(a) + g.getCenterY(b), 1e-9);
		assertEquals(0, LayoutTransform.findBestAngle(new Graph(), 1, 100), 0);
	}

	@Test
	public void fitAndTranslate() {
		a = node(10, 10, 20, 20);
		b = node(110, 60, 20, 20);
		e = g.createEdge(a, b);
		Vector v = new Vector();
		v.add(new Point(110, 10));
		g.setPoints(e, new Polyline(v));
		// centers span 100 x 50; the bounds less half the end nodes leave 200 x 200
		double[] s = LayoutTransform.fitToBounds(g, new Rectangle(5, 5, 220, 220));
		// 200 / 100 gives 2 in x and 200 / 50 gives 4 in y; a lands at the corner of the bounds
		// plus half its size.
		assertArrayEquals(new double[] {2, 4}, s, 1e-9);
		assertPoint(15, 15, g.getCenter(a));
		assertPoint(215, 215, g.getCenter(b));
		assertPoint(215, 15, g.getLayout(e).get(0));
		assertEquals(new Rectangle(5, 5, 220, 220), g.getBoundingBox());
		g.setSourcePointRel(e, new Point(3, 0));
		LayoutTransform.translateLayout(g, 5, -5);
		assertPoint(20, 10, g.getCenter(a));
		assertPoint(220, 10, g.getLayout(e).get(0));
		assertPoint(3, 0, g.getSourcePointRel(e));
	}
}
