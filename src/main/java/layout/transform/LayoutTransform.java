package layout.transform;

import app.geom.ConvexHull;
import app.geom.Point;
import app.geom.Polyline;
import app.geom.Size;
import app.graph.CellList;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.PointCursor;
import app.layout.AbstractLayouter;
import app.layout.EdgeLayout;
import app.layout.Graph;
import app.layout.NodeLayout;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Performs simple affine transformations on an existing Layout. This layouter is not capable of
 * generating a new Layout, i.e. it can only modify an already set layout information.
 * If no layout information is present, the layout is left unchanged.
 * <br>
 * Usage:
 * <pre>
 * ...
 * given: LayoutGraph graph2d
 * <br>
 * LayoutTransform transform = new LayoutTransform();
 * transform.setMode(LayoutTransform.MODE_FLIP_HORIZONTAL);
 * transform.doLayout(graph2d);
 * ...
 * </pre>
 *
 */
public class LayoutTransform extends AbstractLayouter {
	
	/** Flip the Layout above the horizontal axis of the bounding box of the Layout. */
	public static final int MODE_FLIP_VERTICAL = 0;
	
	/** Flip the Layout above the vertical axis of the bounding box of the Layout. */
	public static final int MODE_FLIP_HORIZONTAL = 1;
	
	/** Rotate the Layout for the given rotation angle. 
	 * The rotation angle can be specified with the <code>setRotationAngle(...)</code> method. */
	public static final int MODE_ROTATE = 2;
	
	/** Scale the Layout horizontal and vertical for the given scaling factors. <br>
	 * The scaling factors can be specified with the <code>setScale(...)</code> method.
	 * The coordinates of the Graph are transformed around the center point of the Graphs 
	 * bounding box. <br>
	 * The size of the nodes will also be changed according to the scaling factors if
	 * this option is set (it is not set by default).
	 * @see LayoutTransform#setResizeNodes(boolean)
	 */
	public static final int MODE_SCALE = 3;
	
	/**
	 * Scale mode with both factors 1 leaves the layout unchanged until configured.
	 */
	private int mode = MODE_SCALE;
	private double rotationAngle = 0;
	private boolean resizeNodes = false;
	private double scaleX = 1;
	private double scaleY = 1;
	
	private boolean rotationEnabled = false;
	private double offsetX;
	private double offsetY;
	
	public LayoutTransform() {
		// This layouter only moves existing coordinates, so the label, self-loop and parallel-edge
		// stages are switched off.
		setLabelLayouterEnabled(false);
		setSelfLoopLayouterEnabled(false);
		setParallelEdgeLayouterEnabled(false);
	}
	
	/**
	 * Sets the transformation mode.
	 * @param mode LayoutTransform mode.
	 * @see LayoutTransform#MODE_FLIP_HORIZONTAL
	 * @see LayoutTransform#MODE_FLIP_VERTICAL
	 * @see LayoutTransform#MODE_ROTATE
	 * @see LayoutTransform#MODE_SCALE
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if(mode != MODE_ROTATE) {
			rotationEnabled = false;
		}
	}
	
	/**
	 * Returns the LayoutTransform mode.
	 * @return LayoutTransform mode
	 * @see LayoutTransform#setMode(int)
	 */
	public int getMode() {
		return mode;
	}
	
	/**
	 * Sets the rotation angle (in degrees) to be used when the LayoutTransform mode is
	 * set to <code>MODE_ROTATE</code>.
	 * @param angle rotation angle in degrees
	 * @see LayoutTransform#setMode(int)
	 * @see LayoutTransform#getRotationAngle()
	 */
	public void setRotationAngle(double angle) {
		rotationAngle = angle;
	}
	
	/**
	 * Returns the rotation angle (in degrees).
	 * @return rotation angle in degrees
	 * @see LayoutTransform#setRotationAngle(double)
	 */
	public double getRotationAngle() {
		return rotationAngle;
	}
	
	/**
	 * Sets whether the size of the nodes is modified by the scaling factors
	 * or not. The size of the nodes will not 
	 * change by default.
	 * @param resizeNodes If <code>true</code> the node sizes will be multiplied
	 * by the scaling factors.
	 * @see LayoutTransform#setScale(double, double)
	 */
	public void setResizeNodes(boolean resizeNodes) {
		this.resizeNodes = resizeNodes;
	}
	
	/**
	 * Checks if resizing of the nodes will be done when scaling the Layout.
	 * @return <code>true</code> if node scaling is enabled, <code>false</code> otherwise
	 */
	public boolean isResizeNodes() {
		return resizeNodes;
	}
	
	/**
	 * Specifies a uniform scaling factor for the horizontal and vertical 
	 * scaling factors.
	 * @param scale The scaling factor to be used for vertical and 
	 * horizontal scaling.
	 */
	public void setUniformScale(double scale) {
		scaleY = scale;
		scaleX = scale;
	}
	
	/**
	 * Specifies separate scaling factors for horizontal and vertical scaling.
	 * @param scalex The scaling factor for horizontal scaling.
	 * @param scaley The scaling factor for vertical scaling.
	 */
	public void setScale(double scalex, double scaley) {
		scaleX = scalex;
		scaleY = scaley;
	}
	
	/**
	 * Returns the vertical scaling factor.
	 * @return vertical scaling factor
	 * @see LayoutTransform#setScale(double, double)
	 */
	public double getScaleY() {
		return scaleY;
	}
	
	/**
	 * Returns the horizontal scaling factor.
	 * @return horizontal scaling factor
	 * @see LayoutTransform#setScale(double, double)
	 */
	public double getScaleX() {
		return scaleX;
	}

	/**
	 * Returns always <code>true</code>.
	 */
	public boolean canLayoutCore(Graph graph) {
		return true;
	}

	/**
	 * Applies the transformation selected by the mode.
	 */
	public void doLayoutCore(Graph graph) {
		// Every mode works relative to this box, taken once before any node moves.
		Rectangle boundingBox = graph.getBoundingBox();
		// maybe no layout information set
		if(boundingBox.getWidth() <= 0 || boundingBox.getHeight() <= 0) {
			// no usable information
			return;
		}
		// A mode value matching no case changes nothing.
		switch (mode) {
			case MODE_FLIP_HORIZONTAL: {
				// relayout nodes
				for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
					Node v = c.node();
					graph.setCenter(v, mirrorX(graph.getCenter(v), boundingBox));
				}
				
				// relayout edges
				Point endPoint;
				Vector points = new Vector();
				Edge e;
				for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
					e = ec.edge();
					endPoint = graph.getSourcePointRel(e);
					// Edge end points are offsets from the node centers, so mirroring only negates
					// their x part. Bend points are absolute and are mirrored across the box.
					graph.setSourcePointRel(e, new Point(-endPoint.getX(), endPoint.getY()));
					endPoint = graph.getTargetPointRel(e);
					graph.setTargetPointRel(e, new Point(-endPoint.getX(), endPoint.getY()));
					
					points.clear();
					for (PointCursor pc = graph.getPoints(e).cursor(); pc.ok(); pc.next()) {
						points.add(mirrorX((Point) pc.current(), boundingBox));
					}
					graph.setPoints(e, new Polyline(points));
				}

				break;
			}
			case MODE_FLIP_VERTICAL : {
				// relayout nodes
				for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
					Node v = c.node();
					graph.setCenter(v, mirrorY(graph.getCenter(v), boundingBox));
				}
				
				// relayout edges
				Point endPoint;
				Vector points;
				Edge e;
				for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
					e = ec.edge();
					endPoint = graph.getSourcePointRel(e);
					// These are offsets from the node centers, so only y is negated.
					graph.setSourcePointRel(e, new Point(endPoint.getX(), -endPoint.getY()));
					endPoint = graph.getTargetPointRel(e);
					graph.setTargetPointRel(e, new Point(endPoint.getX(), -endPoint.getY()));
					
					points = new Vector();
					for (PointCursor pc = graph.getPoints(e).cursor(); pc.ok(); pc.next()) {
						points.add(mirrorY((Point) pc.current(), boundingBox));
					}
					graph.setPoints(e, new Polyline(points));
				}

				break;
			}
			case MODE_ROTATE : {
				rotateLayout(graph, rotationAngle, boundingBox);
				break;
			}
			
			case MODE_SCALE : {
				// The steps apply right to left: move the box center to the origin, scale, move
				// back. Center (50, 50) with scaleX 2 takes (60, 50) to (70, 50).
				AffineTransform transform = new AffineTransform();
				double cx = boundingBox.getX() + boundingBox.getWidth()/2.0;
				double cy = boundingBox.getY() + boundingBox.getHeight()/2.0;
				Point2D p = new Point2D.Double();
				
				transform.translate(cx, cy);
				transform.scale(this.scaleX, this.scaleY);
				transform.translate(-cx, -cy);
				
				// relayout nodes
				for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
					Node v = c.node();
					p.setLocation(graph.getCenterX(v), graph.getCenterY(v));
					transform.transform(p, p);
					if(resizeNodes) {
						// Resized before setCenter, so the node ends centered on the transformed
						// point whatever setSize keeps fixed.
						graph.setSize(v, graph.getWidth(v)*scaleX, graph.getHeight(v)*scaleY);
					}
					graph.setCenter(v, p.getX(), p.getY());
				}
				
				// relayout edges
				Vector points = new Vector();
				Edge e;
				Point np;
				for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
					e = ec.edge();
					
					points.clear();
					for (PointCursor pc = graph.getPoints(e).cursor(); pc.ok(); pc.next()) {
						np = (Point) pc.current();
						p.setLocation(np.getX(), np.getY());
						transform.transform(p, p);
						points.add(new Point(p.getX(), p.getY()));
					}
					graph.setPoints(e, new Polyline(points));
				}

				break;
			}
		}
	}

	
	/*
	 * Applies the rotation described by rotationAngle 
	 * to the given Graph.
	 */
	private static void rotateLayout(Graph graph, double rotationAngle, Rectangle boundingBox) {
		AffineTransform transform = new AffineTransform();
		double cx = boundingBox.getX() + boundingBox.getWidth()/2.0;
		double cy = boundingBox.getY() + boundingBox.getHeight()/2.0;
		Point2D p = new Point2D.Double();
		
		// Rotates about the box center. In the y-down coordinates of Java2D, a positive angle
		// turns clockwise on screen.
		transform.translate(cx, cy);
		transform.rotate(Math.toRadians(rotationAngle));
		transform.translate(-cx, -cy);
		
		// relayout nodes
		for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
			Node v = c.node();
			p.setLocation(graph.getCenterX(v), graph.getCenterY(v));
			transform.transform(p, p);
			graph.setCenter(v, p.getX(), p.getY());
		}
		
		// relayout edges
		Vector points = new Vector();
		Edge e;
		Point np;
		// End point offsets are not rotated; only node centers and bend points move.
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			e = ec.edge();
			
			points.clear();
			for (PointCursor pc = graph.getPoints(e).cursor(); pc.ok(); pc.next()) {
				np = (Point) pc.current();
				p.setLocation(np.getX(), np.getY());
				transform.transform(p, p);
				points.add(new Point(p.getX(), p.getY()));
			}
			graph.setPoints(e, new Polyline(points));
		}

	}
	
	/*
	 * Maps the given point to its vertical mirror image in the given bounding box.
	 */
	private static Point mirrorY(Point p, Rectangle boundingBox) {
		// Reflects across the box's horizontal midline: box y 10, height 40 and y 20 map to 40.
		return new Point(p.getX(), 2*boundingBox.getY() + boundingBox.getHeight() - p.getY());
	}

	/*
	 * Maps the given point to its horizontal mirror image in the given bounding box.
	 */
	private static Point mirrorX(Point p, Rectangle boundingBox) {
		// Reflects across the vertical midline: x' = 2*boxX + width - x.
		return new Point(2*boundingBox.getX() + boundingBox.getWidth() - p.getX(), p.getY());
	}

	public static double rotateOptimally(Graph graph, double targetWidth, double targetHeight) {
		double angle = findBestAngle(graph, targetWidth, targetHeight);
		// Rotates about the center of the current bounding box.
		rotateLayout(graph, angle, graph.getBoundingBox());
		return angle;
	}

	/*
	 * Searches for the angle (in steps of 10 degrees) that optimizes the node layout
	 * within the given screen bounds. The Layout is thought to be rotated optimally
	 * when the aspect ratio of its rotated extent best matches the target bounds.
	 */
	public static double findBestAngle(Graph G, double w, double h) {
		// With zero or one node no rotation is chosen.
		if(G.nodeCount() > 1) {
			// The extent at any angle depends only on the hull, so fewer points are rotated 36
			// times. Only node centers count; node sizes are not included.
			CellList points = collectPoints(G);
			double min = Double.MAX_VALUE;
			double value;
			double angle;
			double bestAngle = 0;
			Size ext;
			for (angle = 0; angle < 360; angle+=10) {
				ext = computeExtent(points, angle);
				// Cross-multiplied form of comparing ext.width/ext.height with w/h. It is zero on
				// an exact match and never divides by a zero height. An extent of 100 x 50 for a
				// target of 200 x 100 gives 0.
				value = Math.abs(ext.getWidth()*h - w*ext.getHeight());
				// The strict comparison keeps the smallest angle on ties.
				if(value < min) {
					min = value;
					bestAngle = angle;
				}
			}
			return bestAngle;
		}
		else {
			return 0;
		}
	}
	
	public static double[] fitToBounds(Graph graph, Rectangle bounds) {
		double[] scales = new double[2];

		// For an empty graph both factors are 0 and nothing moves.
		if(graph.nodeCount() == 0) return scales;
		// determine bounding box of layout
		Node minXNode = null;
		Node maxXNode = null;
		Node minYNode = null;
		Node maxYNode = null;
		
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		NodeLayout nl;
		Node t;
		for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
			t = c.node();
			nl = graph.getLayout(t);
			if(nl.getX() < minX) {
				minX = nl.getX();
				minXNode = t;
			}
			if(nl.getX() + nl.getWidth() > maxX) {
				maxX = nl.getX() + nl.getWidth();
				maxXNode = t;
			}
			if(nl.getY() < minY) {
				minY = nl.getY();
				minYNode = t;
			}
			if(nl.getY() + nl.getHeight() > maxY) {
				maxY = nl.getY() + nl.getHeight();
				maxYNode = t;
			}
		}
		
		// Spans the centers of the extreme nodes, not their outer edges; the half sizes are
		// handled next.
		Rectangle layoutBox = new Rectangle((int)graph.getCenterX(minXNode), (int)graph.getCenterY(minYNode), 
				(int)(graph.getCenterX(maxXNode) - graph.getCenterX(minXNode)), (int)(graph.getCenterY(maxYNode) - graph.getCenterY(minYNode)));
		
		// adjust bounds to take the radius of the corner nodes into account
		double minXHalfWidth = graph.getWidth(minXNode)/2.0;
		double maxXHalfWidth = graph.getWidth(maxXNode)/2.0;
		double minYHalfHeight = graph.getHeight(minYNode)/2.0;
		double maxYHalfHeight = graph.getHeight(maxYNode)/2.0;
		// Shrinks the target by half the size of the extreme nodes so they fit inside.
		// Horizontally, centers 0 to 100, bounds width 220 and half widths 10 and 10 give width
		// 200 and scaleX 2.
		Rectangle effectiveBounds = new Rectangle((int)(bounds.getX() + minXHalfWidth), (int)(bounds.getY() + maxXHalfWidth),
				(int)(bounds.getWidth() - minXHalfWidth - maxXHalfWidth),
				(int)(bounds.getHeight() - minYHalfHeight - maxYHalfHeight));
		
		// compute scaling factors
		if(layoutBox.getWidth() > 1 && layoutBox.getHeight() > 1) {
			double scaleX = effectiveBounds.getWidth()/layoutBox.getWidth();
			double scaleY = effectiveBounds.getHeight()/layoutBox.getHeight();
			scales[0] = scaleX;
			scales[1] = scaleY;
			
			// relayout nodes
			for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
				Node v = c.node();
				// Scales about the origin, not the box center; the translation below moves the
				// result to the top-left corner of bounds. Node sizes and end point offsets stay
				// unchanged.
				graph.setCenter(v, graph.getCenterX(v)*scaleX, graph.getCenterY(v)*scaleY);
			}
			
			// relayout edges
			Vector points = new Vector();
			Edge e;
			Point np;
			for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
				e = ec.edge();
				
				points.clear();
				for (PointCursor pc = graph.getPoints(e).cursor(); pc.ok(); pc.next()) {
					np = (Point) pc.current();
					points.add(new Point(np.getX()*scaleX, np.getY()*scaleY));
				}
				graph.setPoints(e, new Polyline(points));
			}
			
			Rectangle boundingBox = graph.getBoundingBox();
			double diffX = bounds.getX() - boundingBox.getX();
			double diffY = bounds.getY() - boundingBox.getY();
			translateLayout(graph, diffX, diffY);
		}
		else {
			scales[0] = 1;
			scales[1] = 1;
		}
		
		return scales;
	}
	
	
	/**
	 * Translates an existing layout
	 * 
	 * @param graph The graph whose layout should be changed
	 * @param diffX The movement in x-direction
	 * @param diffY The movement in y-direction
	 */
	public static void translateLayout(Graph graph, double diffX, double diffY) {
		// relayout nodes
		for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
			Node v = c.node();
			graph.setCenter(v, graph.getCenterX(v) + diffX, graph.getCenterY(v) + diffY);
		}
		
		// relayout edges
		Vector points = new Vector();
		// End point offsets are relative to the node centers and follow the nodes unchanged; only
		// bend points are shifted.
		Edge e;
		Point np;
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			e = ec.edge();
			
			points.clear();
			for (PointCursor pc = graph.getPoints(e).cursor(); pc.ok(); pc.next()) {
				np = (Point) pc.current();
				points.add(new Point(np.getX() + diffX, np.getY() + diffY));
			}
			graph.setPoints(e, new Polyline(points));
		}
	}
	
	/*
	 * Collects all points related to the given Graph: node centers and edge bend points,
	 * and returns their convex hull.
	 */
	private static CellList collectPoints(Graph graph) {
		CellList points = new CellList();
		NodeLayout nl;
		Point np;
		for (NodeCursor c = graph.nodes(); c.ok(); c.next()) {
			nl = graph.getLayout(c.node());
			// Center from the node's upper-left corner and size.
			np = new Point(nl.getX() + nl.getWidth()/2.0, nl.getY() + nl.getHeight()/2.0);
			points.add(np);
		}
		
		EdgeCursor ec = graph.edges();
		EdgeLayout el;
		for (; ec.ok(); ec.next()) {
			el = graph.getLayout(ec.edge());
			for(int i=0; i < el.size(); i++) {
				points.add(el.get(i));
			}
		}
		
		return ConvexHull.compute(points);
	}

	/*
	 * Computes the bounding box of the given points (in a CellList) after
	 * a rotation by the given angle.
	 */
	private static Size computeExtent(CellList points, double angle) {
		double alpha = Math.toRadians(angle); 
		// Starting at the extremes lets the first point set all four bounds.
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		double x;
		double y;
		Point p;
		double cos = Math.cos(alpha);
		double sin = Math.sin(alpha);
		for (PointCursor pc = points.cursor(); pc.ok(); pc.next()) {
			p = (Point)pc.current();
			// Plain rotation about the origin; the extent's width and height do not depend on the
			// point rotated about.
			x = p.getX()*cos - p.getY()*sin;
			y = p.getX()*sin + p.getY()*cos;
			
			if(x < minX) {
				minX = x;
			}
			if(y < minY) {
				minY = y;
			}
			if(x > maxX) {
				maxX = x;
			}
			if(y > maxY) {
				maxY = y;
			}
		}
		return new Size(maxX - minX, maxY - minY);
	}

}
