package app.layout;

import app.geom.Point;
import app.geom.Polyline;
import app.geom.Size;
import app.graph.CellList;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.PointCursor;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A graph with a layout: every node has a center and a size, every edge a
 * source and a target point (stored relative to the centers of its end nodes)
 * and a list of absolute bends. Bends never include the end points.
 * A node starts as a 30 x 30 box with its upper-left corner at (0,0); an edge
 * starts with both end points at the node centers and no bends.
 */
public class Graph extends app.graph.Graph {
	private static final double DEFAULT_SIZE = 30;

	private Map nodeLayouts = new HashMap();
	private Map edgeLayouts = new HashMap();

	public Graph() {
	}

	/** Returns the live layout record of n. */
	public NodeLayout getLayout(Node n) {
		NodeLayout nl = (NodeLayout)nodeLayouts.get(n);
		if (nl == null) {
			// Records are created on first access, so even a read stores a default record. This
			// class never removes records.
			nl = new NodeLayout(DEFAULT_SIZE, DEFAULT_SIZE);
			nodeLayouts.put(n, nl);
		}
		return nl;
	}

	/** Returns the live layout record of e. */
	public EdgeLayout getLayout(Edge e) {
		EdgeLayout el = (EdgeLayout)edgeLayouts.get(e);
		if (el == null) {
			el = new EdgeLayout();
			edgeLayouts.put(e, el);
		}
		return el;
	}

	public Point getCenter(Node n) {
		return new Point(getCenterX(n), getCenterY(n));
	}

	public double getCenterX(Node n) {
		NodeLayout nl = getLayout(n);
		// The center is the corner plus half the size. For example, x 0 and width 30 give 15.
		return nl.x + nl.width/2;
	}

	public double getCenterY(Node n) {
		NodeLayout nl = getLayout(n);
		return nl.y + nl.height/2;
	}

	public void setCenter(Node n, Point p) {
		setCenter(n, p.getX(), p.getY());
	}

	public void setCenter(Node n, double x, double y) {
		NodeLayout nl = getLayout(n);
		// The size stays fixed and the corner moves. For example, center 50 with width 30 puts x
		// at 35.
		nl.setLocation(x - nl.width/2, y - nl.height/2);
	}

	/** Upper-left x. */
	public double getX(Node n) {
		return getLayout(n).x;
	}

	/** Upper-left y. */
	public double getY(Node n) {
		return getLayout(n).y;
	}

	/** Upper-left corner. */
	public Point getLocation(Node n) {
		NodeLayout nl = getLayout(n);
		return new Point(nl.x, nl.y);
	}

	public void setLocation(Node n, Point p) {
		getLayout(n).setLocation(p.getX(), p.getY());
	}

	public double getWidth(Node n) {
		return getLayout(n).width;
	}

	public double getHeight(Node n) {
		return getLayout(n).height;
	}

	public Size getSize(Node n) {
		NodeLayout nl = getLayout(n);
		return new Size(nl.width, nl.height);
	}

	/** Resizes n, keeping its center. */
	public void setSize(Node n, Size s) {
		setSize(n, s.getWidth(), s.getHeight());
	}

	/** Resizes n, keeping its center. */
	public void setSize(Node n, double w, double h) {
		NodeLayout nl = getLayout(n);
		// The corner shifts by half the size change. For example, width 30 to 50 at x 0 moves x to
		// -10, and the center stays at 15.
		nl.x += (nl.width - w)/2;
		nl.y += (nl.height - h)/2;
		nl.width = w;
		nl.height = h;
	}

	/**
	 * Returns the smallest integer rectangle around all node boxes and all edge
	 * paths, or an empty rectangle at (0,0) if the graph has no nodes.
	 */
	public Rectangle getBoundingBox() {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		// -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double. This way
		// the first point sets every extreme.
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (NodeCursor nc = nodes(); nc.ok(); nc.next()) {
			NodeLayout nl = getLayout(nc.node());
			minX = Math.min(minX, nl.x);
			minY = Math.min(minY, nl.y);
			maxX = Math.max(maxX, nl.x + nl.width);
			maxY = Math.max(maxY, nl.y + nl.height);
		}
		for (EdgeCursor ec = edges(); ec.ok(); ec.next()) {
			for (PointCursor pc = getPath(ec.edge()).cursor(); pc.ok(); pc.next()) {
				Point p = (Point)pc.current();
				minX = Math.min(minX, p.getX());
				minY = Math.min(minY, p.getY());
				maxX = Math.max(maxX, p.getX());
				maxY = Math.max(maxY, p.getY());
			}
		}
		// The extremes stay inverted only when no node was seen, since every edge path has at
		// least its two end points.
		if (minX > maxX) {
			return new Rectangle();
		}
		// floor and ceil widen the box to whole units. For example, x from 0.5 to 30.2 gives x 0
		// and width 31.
		int x = (int)Math.floor(minX);
		int y = (int)Math.floor(minY);
		return new Rectangle(x, y, (int)Math.ceil(maxX) - x, (int)Math.ceil(maxY) - y);
	}

	/** Source point, relative to the source node's center. */
	public Point getSourcePointRel(Edge e) {
		return getLayout(e).getSource();
	}

	/** Target point, relative to the target node's center. */
	public Point getTargetPointRel(Edge e) {
		return getLayout(e).getTarget();
	}

	public void setSourcePointRel(Edge e, Point p) {
		getLayout(e).setSource(p);
	}

	public void setTargetPointRel(Edge e, Point p) {
		getLayout(e).setTarget(p);
	}

	public Point getSourcePointAbs(Edge e) {
		Point p = getSourcePointRel(e);
		// Absolute point = current center of the end node + stored offset. Moving a node moves its
		// edge ends but not the bends.
		return new Point(getCenterX(e.source()) + p.getX(), getCenterY(e.source()) + p.getY());
	}

	public Point getTargetPointAbs(Edge e) {
		Point p = getTargetPointRel(e);
		return new Point(getCenterX(e.target()) + p.getX(), getCenterY(e.target()) + p.getY());
	}

	public void setSourcePointAbs(Edge e, Point p) {
		// The offset is taken against the current center, so set the node position before the
		// absolute end points.
		setSourcePointRel(e, new Point(p.getX() - getCenterX(e.source()), p.getY() - getCenterY(e.source())));
	}

	public void setTargetPointAbs(Edge e, Point p) {
		setTargetPointRel(e, new Point(p.getX() - getCenterX(e.target()), p.getY() - getCenterY(e.target())));
	}

	public void setEndPointsAbs(Edge e, Point source, Point target) {
		setSourcePointAbs(e, source);
		setTargetPointAbs(e, target);
	}

	/** Returns the bends of e (absolute, without the end points). */
	public Polyline getPoints(Edge e) {
		return new Polyline(getLayout(e).bends);
	}

	/** Replaces the bends of e. */
	public void setPoints(Edge e, Polyline bends) {
		getLayout(e).bends = bends.toVector();
	}

	/** Returns the whole route of e: source point, bends, target point (absolute). */
	public Polyline getPath(Edge e) {
		// Copies the bends so that adding the end points leaves the stored bends unchanged.
		Vector v = new Vector(getLayout(e).bends);
		v.insertElementAt(getSourcePointAbs(e), 0);
		v.addElement(getTargetPointAbs(e));
		return new Polyline(v);
	}

	/**
	 * Sets the whole route of e from a list of Points: the first and the last
	 * are the absolute end points, those in between the bends.
	 */
	public void setPath(Edge e, CellList points) {
		Vector v = new Vector(points.size());
		for (PointCursor pc = points.cursor(); pc.ok(); pc.next()) {
			v.addElement(pc.current());
		}
		// An empty list leaves the edge unchanged.
		if (v.isEmpty()) {
			return;
		}
		setEndPointsAbs(e, (Point)v.firstElement(), (Point)v.lastElement());
		// With a single point, both ends go to it and there are no bends. The check below keeps
		// the remove off an empty vector.
		v.removeElementAt(0);
		if (!v.isEmpty()) {
			v.removeElementAt(v.size() - 1);
		}
		getLayout(e).bends = v;
	}
}
