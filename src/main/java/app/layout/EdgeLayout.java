package app.layout;

import app.geom.Point;

import java.util.Vector;

/**
 * The geometry of one edge: its bends (absolute, without the end points) and
 * its source and target points relative to the centers of its end nodes.
 * The record is live, the layout graph keeps it.
 */
public class EdgeLayout {
	/**
	 * Package-private because Graph.setPoints and Graph.setPath replace this vector directly. It
	 * holds Points only.
	 */
	Vector bends = new Vector();
	/**
	 * ORIGIN puts the end point on the node's center.
	 */
	private Point source = Point.ORIGIN;
	private Point target = Point.ORIGIN;

	EdgeLayout() {
	}

	/** Returns the number of bends. */
	public int size() {
		return bends.size();
	}

	public Point get(int i) {
		return (Point)bends.elementAt(i);
	}

	public void clear() {
		bends.clear();
	}

	public void add(double x, double y) {
		bends.addElement(new Point(x, y));
	}

	public void set(int i, double x, double y) {
		// Stores a new Point rather than changing the old one, so a Point returned earlier by get
		// keeps its values.
		bends.setElementAt(new Point(x, y), i);
	}

	/** Source point, relative to the source node's center. */
	public Point getSource() {
		return source;
	}

	public void setSource(Point p) {
		source = p;
	}

	/** Target point, relative to the target node's center. */
	public Point getTarget() {
		return target;
	}

	public void setTarget(Point p) {
		target = p;
	}

	/** Extra space kept free left of the edge (x used); none in this model. */
	public Point leftSpacing() {
		return Point.ORIGIN;
	}

	/** Extra space kept free right of the edge (x used); none in this model. */
	public Point rightSpacing() {
		return Point.ORIGIN;
	}
}
