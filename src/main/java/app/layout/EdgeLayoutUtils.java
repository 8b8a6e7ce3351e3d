package app.layout;

import app.geom.Point;
import app.geom.Polyline;
import app.geom.Ray;
import app.geom.Segment;
import app.geom.Size;
import app.graph.CellList;
import app.graph.PointCursor;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class EdgeLayoutUtils {    
	/**
	 * Alignment codes for packRows. ALIGN_NONE and any value not listed leave every row flush left
	 * at x = 0.
	 */
	public final static int ALIGN_NONE    = 1;
	public final static int ALIGN_RIGHT   = 2;
	public final static int ALIGN_JUSTIFY = 3;
	public final static int ALIGN_CENTER  = 4;
	
	private final static double ROUND_OFFSET = 0.5;    

	/**
	 * Computes the Euclidean distances (as measured between node centers) 
	 * between two arbitrary nodes. */
	public static double distanceBetweenNodes(Graph g, Node v, Node w) {
		// Ignores node sizes and edge bends; two nodes with the same center give 0.
		return Point.distance(g.getCenterX(v), g.getCenterY(v), g.getCenterX(w), g.getCenterY(w));
	}
	
	/**
	 * Computes the length of a given edge, measured from its source point
	 * through all of its bendpoints to its target point.
	 */
	public static double edgeLength(Graph g, Edge e) {
		EdgeLayout el = g.getLayout(e);
		Point p = g.getSourcePointAbs(e);
		double d = 0.0;
		double xnow = p.getX();
		double ynow = p.getY();
		double xnext;
		double ynext;
		
		// Sums straight segments from the absolute source point through each bend to the absolute
		// target point. Source (0, 0), bend (3, 4), target (3, 10) gives 5 + 6 = 11; with no bends
		// it is the straight distance.
		for (int i = 0; i < el.size(); i++){
			p = el.get(i);
			xnext = p.getX();
			ynext = p.getY();
			d += Point.distance(xnow, ynow, xnext, ynext);
			xnow = xnext;
			ynow = ynext;
		}
		p = g.getTargetPointAbs(e);
		d += Point.distance(xnow, ynow, p.getX(), p.getY());
		
		return d;
	}
	
	/**
	 * Reverses the bendpoints for a given EdgeLayout in its points list,
	 *  and switches its source and target points. 
	 * @param el The edge layout to reverse.
	 */
	public static void reverseEdgeLayout(EdgeLayout el) {
		if (el.size() > 0) {
			// The reversed copy must be taken before clear empties the layout; points are added
			// back by their coordinates.
			Vector newPoints = new Vector(el.size());
			for (int i = el.size()-1; i >= 0; i--) {
				newPoints.add(el.get(i));
			}
			el.clear();
			for (int i = 0; i < newPoints.size(); i++) {
				Point pnt = (Point)newPoints.get(i);
				el.add(pnt.getX(), pnt.getY());
			}
		}
		// The endpoints are swapped even when there are no bends.
		Point srcOri = el.getSource();
		el.setSource(el.getTarget());
		el.setTarget(srcOri);
	}
	
	/**
	 * Resets the endpoints and bendpoints of all edges in 
	 * the layout to be empty.  Node positions are NOT affected.
	 */
	public static void clearAllEdgeBends(Graph g) {
		clearEdgeBends(g, true);
	}
	
	/** 
	 * Resets the edge bendpoints, and optionally, the edge endpoints to 
	 * be cleared.
	 * @param g The graph to clear edge bends over.
	 * @param clearEndpoints True if endpoints should also be cleared.
	 */
	public static void clearEdgeBends(Graph g, boolean clearEndpoints) {		
		if (clearEndpoints) {
			EdgeCursor edgeCursor = g.edges();
			Edge e = null;
			while (edgeCursor.ok()) {
				e = edgeCursor.edge();
				g.setSourcePointRel(e, ORIGIN);
				g.setTargetPointRel(e, ORIGIN);
				g.setPoints(e, EMPTY_POLYLINE);
				edgeCursor.next();
			}
		}
		else {
			// Clear all bendpoints (but leave endpoints the same)
			EdgeCursor edgeCursor = g.edges();
			while (edgeCursor.ok()) {
				Edge e = edgeCursor.edge();
				g.setPoints(e, EMPTY_POLYLINE);
				edgeCursor.next();
			}
		}
	}

	/** Resets the edge endpoints and bendpoints of a single edge. */
	public static void clearEdge(Graph g, Edge e) {
		g.setSourcePointRel(e, ORIGIN);
		g.setTargetPointRel(e, ORIGIN);
		g.setPoints(e, EMPTY_POLYLINE);
	}
	
	/** Translates the bendpoints of a single edge (but does not change endpoints!) */
	public static void translateEdge(Graph g, Edge e, double dx, double dy) {
		EdgeLayout el = g.getLayout(e);
		for (int i = el.size()-1; i >= 0; i--){
			Point p = el.get(i);
			el.set(i, p.getX() + dx, p.getY() + dy);
		}
	}	
	
	public static void translateNodes(Graph g, NodeCursor nc, double dx, double dy) {
		while(nc.ok()){
			NodeLayout nl = g.getLayout(nc.node());
			nl.setLocation(nl.getX() + dx, nl.getY() + dy);
			nc.next();
		}
	}
	
	public static void translateEdges(Graph g, EdgeCursor ec, double dx, double dy) {
		while(ec.ok()){
			EdgeLayout el = g.getLayout(ec.edge());
			for (int i = el.size()-1; i >= 0; i--){
				Point p = el.get(i);
				el.set(i, p.getX() + dx, p.getY() + dy);
			}		
			ec.next();
		}
	}
	
	public static void translateNode(Graph g, Node v, double dx, double dy) {
		NodeLayout nl = g.getLayout(v);
		nl.setLocation(nl.getX() + dx, nl.getY() + dy);
	}
	
	/** Translates the bendpoints of the given edges and all nodes they connect. */
	public static void translateEdgesAndEndpoints(Graph g, EdgeCursor ec, double dx, double dy) {
		// Collect list of all nodes impacted by this translation
		Set nodesTranslated = new HashSet();
		// The set moves each node once, even when it ends several of the edges or both ends of a
		// self-loop.
		while(ec.ok()){
			Edge curEdge = ec.edge();
			nodesTranslated.add(curEdge.source());
			nodesTranslated.add(curEdge.target());
			translateEdge(g, curEdge, dx, dy);
			ec.next();
		}
		
		// Now translate the nodes
		Iterator nodeIt = nodesTranslated.iterator();
		while (nodeIt.hasNext()) {
			Node n = (Node)nodeIt.next();
			translateNode(g, n, dx, dy);
		}		
	}
	
	/**
	 * Translates all nodes in the given cursor and the bendpoints of all edges
	 * whose source and target nodes are both among them.
	 */
	public static void translateNodesAndInternalEdges(Graph g, NodeCursor nc, double dx, double dy) {
		// Translate nodes first
		Set vSet = new HashSet();
		// A node the cursor yields twice is moved twice; the set only decides which edges count as
		// internal.
		while(nc.ok()){
			translateNode(g, nc.node(), dx, dy);
			vSet.add(nc.node());
			nc.next();
		}

		EdgeCursor ec = g.edges();
		// Edges with only one end among the nodes keep their bends where they are.
		while(ec.ok()){
			Edge curEdge = ec.edge();
			if (vSet.contains(curEdge.source()) && vSet.contains(curEdge.target()))
				translateEdge(g, curEdge, dx, dy);
			ec.next();
		}
	}
	
	/** Resets the relative endpoints of all edges in the layout to (0,0) (but does not reset bendpoints). */
	public static void clearEdgeEndpoints(Graph g) {
		Point zero = new Point(0.0, 0.0);
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			Edge curEdge = ec.edge();
			g.setSourcePointRel(curEdge, zero);
			g.setTargetPointRel(curEdge, zero);
			ec.next();
		}
	}
	
	public static Polyline computeRoute(EdgeLayout el, NodeLayout sl, NodeLayout tl) {
		return computeRoute(el, sl, tl, 0.0);
	}
	
	public static Polyline computeEdgeRoute(Graph g, Edge e) {
		return computeRoute(g.getLayout(e), g.getLayout(e.source()), g.getLayout(e.target()));
	}
	
	
	/**
	 * Computes the route of an edge clipped to the boxes of its source and target
	 * nodes, each box grown by margin on every side.
	 */
	public static Polyline computeRoute(EdgeLayout el, NodeLayout sl, NodeLayout tl, double margin) {
		Point sourceOrigin = new Point(sl.getX() - margin, sl.getY() - margin);
		Size sourceSize = new Size(sl.getWidth() + 2 * margin, sl.getHeight() + 2 * margin);
		Point targetOrigin = new Point(tl.getX() - margin, tl.getY() - margin);
		Size targetSize = new Size(tl.getWidth() + 2 * margin, tl.getHeight() + 2 * margin);
		
		Vector points = new Vector(el.size() + 2);
		// The relative source point is an offset from the center of the grown box, where the
		// margin cancels out. A node at x 10 and width 20 with margin 5 gives 5 + 30/2 = 20 = 10 +
		// 20/2.
		points.addElement(new Point(el.getSource().getX() + sourceOrigin.getX() + sourceSize.getWidth()/2, 
								  el.getSource().getY() + sourceOrigin.getY() + sourceSize.getHeight()/2));
		for (int i = 0; i < el.size(); i++) {
			points.addElement(el.get(i));
		}
		points.addElement(new Point(el.getTarget().getX() + targetOrigin.getX() + targetSize.getWidth()/2, 
								  el.getTarget().getY() + targetOrigin.getY() + targetSize.getHeight()/2));
		
		// Make sure the route starts inside the source box and ends inside the target box
		Point firstPoint = (Point)points.firstElement();
		Point lastPoint = (Point)points.lastElement();
		// With non-negative sizes the inserted center lies inside the box. The first point is then
		// inside the source box, and the skip loop below advances i at least once.
		if (!containsPoint(sourceOrigin, sourceSize, firstPoint)) {
			points.insertElementAt(new Point(sourceOrigin.getX() + sourceSize.getWidth()/2, sourceOrigin.getY() + sourceSize.getHeight()/2), 0);
		}
		if (!containsPoint(targetOrigin, targetSize, lastPoint)) {
			points.addElement(new Point(targetOrigin.getX() + targetSize.getWidth()/2, targetOrigin.getY() + targetSize.getHeight()/2));
		}
				
		Vector returnVect = new Vector();
		int i = 0;
				    
		do {
			// Skip over points that are contained in source box
			if (containsPoint(sourceOrigin, sourceSize, (Point)points.elementAt(i)))  {
				i++;
				if (i == points.size()) {
					// Every point lies inside the source box, e.g. when the nodes overlap, so no
					// part of the route is visible.
					return new Polyline();
				}
			}
			else break;
		}
		while (true);

		// Store the intersection with the source box, if any
		if (i > 0) returnVect.addElement(intersectSegmentWithBox(sourceOrigin, sourceSize, (Point)points.elementAt(i-1), (Point)points.elementAt(i)));
		// Points outside the target box are copied as they are. The first point inside it is
		// replaced by where the route enters that box, and the rest is dropped. A point inside
		// both boxes was already skipped as part of the source box.
		do {
			if (containsPoint(targetOrigin, targetSize, (Point)points.elementAt(i))) {
				// Clips from the inside point back towards the last stored point, giving the entry
				// into the target box. This needs a stored point; with non-negative sizes the
				// source exit point was added first.
				returnVect.addElement(intersectSegmentWithBox(targetOrigin, targetSize, (Point)points.elementAt(i), (Point)returnVect.lastElement()));				
				/* 
				 * Possible bug: if several points intersections with target box, then
				 * this code does not guarantee that previous intersections are correct
				 */ 
				return new Polyline(returnVect);
			} else {
				returnVect.addElement(points.elementAt(i));
				i++;
				if (i == points.size()) {
					return new Polyline(returnVect);
				}
			}
		} while (true); 
	}	

	public static boolean isRouteBlocked(Graph g, Edge e) {
		return isRouteBlocked(g.getLayout(e), g.getLayout(e.source()), g.getLayout(e.target()), 0.0);
	}

	/**
	 * Returns true if the route has points outside the source box and points
	 * outside the target box, each box grown by margin on every side.
	 */
	public static boolean isRouteBlocked(EdgeLayout el, NodeLayout sl, NodeLayout tl, double margin) {
		// Compute fictitious boxes around nodes
		Point sourceOrigin = new Point(sl.getX() - margin, sl.getY() - margin);
		Size sourceSize = new Size(sl.getWidth() + 2 * margin, sl.getHeight() + 2 * margin);
		Point targetOrigin = new Point(tl.getX() - margin, tl.getY() - margin);
		Size targetSize = new Size(tl.getWidth() + 2 * margin, tl.getHeight() + 2 * margin);
		
		Vector points = new Vector(el.size() + 2);
		points.addElement(new Point(el.getSource().getX() + sourceOrigin.getX() + sourceSize.getWidth()/2, 
								  el.getSource().getY() + sourceOrigin.getY() + sourceSize.getHeight()/2));
		for (int i = 0; i < el.size(); i++) {
			points.addElement(el.get(i));
		}
		points.addElement(new Point(el.getTarget().getX() + targetOrigin.getX() + targetSize.getWidth()/2, 
								  el.getTarget().getY() + targetOrigin.getY() + targetSize.getHeight()/2));
		
		// Make sure the route starts inside the source box and ends inside the target box
		Point firstPoint = (Point)points.firstElement();
		Point lastPoint = (Point)points.lastElement();
		if (!containsPoint(sourceOrigin, sourceSize, firstPoint)) {
			points.insertElementAt(new Point(sourceOrigin.getX() + sourceSize.getWidth()/2, sourceOrigin.getY() + sourceSize.getHeight()/2), 0);
		}
		if (!containsPoint(targetOrigin, targetSize, lastPoint)) {
			points.addElement(new Point(targetOrigin.getX() + targetSize.getWidth()/2, targetOrigin.getY() + targetSize.getHeight()/2));
		}
		
		int j;
		boolean bendpointNotContainedBySource = false;
		boolean bendpointNotContainedByTarget = false;
		// Checks every point, including the box centers added above. A route lying wholly inside
		// one box, as with overlapping nodes, yields false.
		for (j = 0; j < points.size(); j++) {
			Point curPoint = (Point)points.elementAt(j);
			if (!containsPoint(sourceOrigin, sourceSize, curPoint)) {
				bendpointNotContainedBySource = true;
			}
			if (!containsPoint(targetOrigin, targetSize, curPoint)) {
				bendpointNotContainedByTarget = true;
			}
		}

		// Route is non-blocked iff contains points outside source block
		// and contains points outside target block
		return bendpointNotContainedByTarget && bendpointNotContainedBySource;
	}

	public static void trimEdgeEndpoints(Graph g) {
		EdgeCursor edgeCursor = g.edges();
		while (edgeCursor.ok()) {
			Edge e = edgeCursor.edge();
			// The clipped route's first and last points become the absolute endpoints and the
			// points between them the new bends. A route of one point or none leaves the edge
			// unchanged.
			Vector pointVector = computeEdgeRoute(g, e).toVector();
			// A route hidden inside the source box (overlapping nodes) is empty: the edge stays as it is
			if (pointVector.size() > 1) {
				// Set endpoints to first and last elements
				g.setSourcePointAbs(e, (Point)pointVector.elementAt(0));
				g.setTargetPointAbs(e, (Point)pointVector.elementAt(pointVector.size()-1));
				// Now remove endpoints from list
				pointVector.removeElementAt(pointVector.size()-1);
				pointVector.removeElementAt(0);
				// reset bendpoints
				g.setPoints(e, new Polyline(pointVector));
			}
			edgeCursor.next();
		}
	}

	/** Creates a string listing the positions of all bendpoints of an edge. */
	public static String describeEdgePoints(Graph g, Edge e) {
		// One line per bend; an edge without bends gives an empty string.
		StringBuffer buf = new StringBuffer();
		PointCursor pc = (g.getPoints(e).cursor());
		while (pc.ok()) {
			Point p = (Point)pc.current();
			buf.append("X: " + p.getX() + " Y: " + p.getY() + "\n");	
			pc.next();
		}
		return buf.toString();
	}

	/** Set a node's location and size to be integer coordinate values */
	public static void normalizeNodeGeometry(Graph g, Node node) {
		g.setSize(node, roundSize(g.getSize(node)));
		g.setLocation(node, roundPoint(g.getLocation(node)));
	}

	/** Rounds all bendpoint and endpoint positions to integer values */
	public static void roundEdgeGeometry(Graph g, Edge e) {
		Vector v = g.getPoints(e).toVector();
		Vector rounded = new Vector(v.size());
		// round bendpoints
		for (int i = 0; i < v.size(); i++) {
			rounded.addElement(roundPoint((Point)v.elementAt(i)));
		}
		g.setPoints(e, new Polyline(rounded));
		// round endpoints
		g.setSourcePointRel(e, roundPoint(g.getSourcePointRel(e)));
		g.setTargetPointRel(e, roundPoint(g.getTargetPointRel(e)));
	}

	/** Rounds all node positions and edge bendpoints to integer positions */
	public static void roundLayout(Graph g) {
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			roundEdgeGeometry(g, ec.edge());
			ec.next();
		}	
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			normalizeNodeGeometry(g, nc.node());
			nc.next();
		}
	}

	/**
	 * Gives target a route that follows the path of source, offset by z units.
	 * If both edges start at the same node the route keeps the direction of source,
	 * otherwise the endpoints of target are swapped.
	 */
	public static void transferEdgeRoute(Graph g, Edge source, Edge target, double z) {
		Point[] pOri = new Point[g.getPath(source).size()];
		int i = 0;
		PointCursor pc = g.getPath(source).cursor();
		Point curPt;
		while (pc.ok()) {
			curPt = (Point)pc.current();
			// Consecutive duplicate points are dropped. The array keeps the full path length, so
			// pSize counts only the distinct points kept.
			if (!(i > 0 && curPt.equals(pOri[i-1]))) {
				pOri[i] = new Point(curPt.getX(), curPt.getY());
				i++;
			}
			pc.next();
		}
		int pSize = i;
		if (pSize < 2) return; // At least two distinct path points are needed
 
		// To compute approximate bendpoints for the target edge, intersect the
		// segments of the source offset by z units
		Vector pApprox = new Vector(pSize);
		Ray r = Ray.normalize(new Ray(pOri[1], pOri[0]));
		r.extend(z); // Add z units to the ray
		Point nextSource = Ray.offsetPoint(pOri[0], r);
		Point nextTarget = Ray.offsetPoint(pOri[1], r);
		// Side sSeg and tSeg are the line segments parallel to but offset from the ray r
		Segment sSeg;
		Segment tSeg = new Segment(nextSource, nextTarget); // Compute first segment
		// Each interior path point becomes the intersection of its two neighbouring offset
		// segments. When Segment.intersection returns null that bend is left out, so target can
		// get fewer bends than source has.
		for (int j = 1; j < pSize-1; j++) {
			sSeg = tSeg;
			r = Ray.normalize(new Ray(pOri[j+1], pOri[j]));
			r.extend(z); // Add z units to the ray
			Point segmentSource = Ray.offsetPoint(pOri[j], r);
			Point segmentTarget = Ray.offsetPoint(pOri[j+1], r);
			tSeg = new Segment(segmentSource, segmentTarget);
			
			// compute the intersection point of sSeg and tSeg, and add as a bendpoint
			Point nextPoint = Segment.intersection(sSeg, tSeg);
			if (nextPoint != null) {
				pApprox.addElement(new Point(nextPoint.getX(), nextPoint.getY()));
			}
		}
		r = Ray.normalize(new Ray(pOri[pSize-1], pOri[pSize-2]));
		r.extend(z); // Add z units to the ray
		Point lastEndpoint = Ray.offsetPoint(pOri[pSize-1], r);

		// Set approximate route on target
		Polyline approxRoute = new Polyline(pApprox);
		// Matching source nodes mean both edges run the same way. Otherwise the bends are reversed
		// and the two computed ends trade places.
		if (source.source().equals(target.source())) {
			g.setPoints(target, approxRoute);
			g.setEndPointsAbs(target, nextSource, lastEndpoint);
		}
		else { // edges point in opposite directions
			g.setPoints(target, approxRoute.reversed());
			g.setEndPointsAbs(target, lastEndpoint, nextSource);						
		}
	}

	/** Transfers the route of source to every edge in targetList,
	 *  using the offsets z, -z, 2z, -2z, 3z and so on.
	 */
	public static void distributeEdgeRoutes(Graph g, Edge source, EdgeList targetList, double z) {
		double offset = z;
		EdgeCursor ec = targetList.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			transferEdgeRoute(g, source, e, offset);
			// alternate offset signs 
			if (offset < 0.0) 
				offset -= z;	
			offset = -offset;
			ec.next();
		}
	}

	public static void createSelfLoop(Graph g, Edge e) {
		Vector bends = new Vector();
		Point thisPt = g.getLocation(e.source());
		Size thisSize = g.getSize(e.source());
		// Both ends sit a quarter of the node's width and height in from its top-left corner. The
		// bends run 20 units above, to the corner 20 units up and left, then 20 units left. For a
		// node at (100, 50) sized 40 by 20: anchor (110, 55), bends (110, 30), (80, 30), (80, 55).
		Point anchorPt = new Point(thisPt.getX() + thisSize.getWidth()/4, 
								   thisPt.getY() + thisSize.getHeight()/4);
		bends.addElement(new Point(thisPt.getX() + thisSize.getWidth()/4, thisPt.getY() - 20));
		bends.addElement(new Point(thisPt.getX() - 20, thisPt.getY() - 20));
		bends.addElement(new Point(thisPt.getX() - 20, thisPt.getY() + thisSize.getHeight()/4));
		g.setPoints(e, new Polyline(bends));
		g.setSourcePointAbs(e, anchorPt);
		g.setTargetPointAbs(e, anchorPt);
	}

	/** Gives e the bendpoints of source, with the source and target points of
	 * source swapped.
	 */
	public static void swapEdgeEnds(Graph g, Edge e, Edge source) {
		g.setSourcePointAbs(e, g.getTargetPointAbs(source));
		g.setTargetPointAbs(e, g.getSourcePointAbs(source));
		// The bends keep the order of source; only the two ends are exchanged.
		g.setPoints(e, g.getPoints(source).copy());
	}

	/* Describe node positions */
	public static String describeNodePositions(Graph g) {
		StringBuffer buf = new StringBuffer("Node Positions:\n");
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			buf.append(nc.node() + " "  + g.getLocation(nc.node()) + "\n" );
			nc.next();
		}
		return buf.toString();
	}

	/** Places all nodes at 0,0 and clears all edge bends and endpoints */
	public static void resetNodeLocations(Graph g) {
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			g.setLocation(nc.node(), new Point(0,0));
			nc.next();
		}
		clearAllEdgeBends(g);
	}
	
	/**
	 * Edges count as inside, so a point on the border is contained.
	 */
	private static boolean containsPoint(Point origin, Size size, Point p) {
		return (p.getX() >= origin.getX() && p.getY() >= origin.getY() &&
				p.getX() <= origin.getX() + size.getWidth() && p.getY() <= origin.getY() + size.getHeight());
	}

	// Returns the point where the segment from p towards q leaves the box
	// given by origin and size.
	private static Point intersectSegmentWithBox(Point origin, Size size, Point p, Point q) {
		Point2D.Double pt = computeBoxIntersection(origin.getX(), origin.getY(), size.getWidth(), size.getHeight(), p.getX(), p.getY(), q.getX(), q.getY(), null);
		return new Point(pt.x, pt.y);
	}
	
	private static Point2D.Double computeBoxIntersection(double x, double y, double width, double height, 
			double nx1, double ny1, double nx2, double ny2, Point2D.Double result) {
		//	Clips the line from (nx1, ny1) towards (nx2, ny2) with the rectangle
		//	(x, y, width, height), leaving the exit point in (result).
		if (result == null) result = new Point2D.Double();
		double dx, dy;

		// Only a start point inside or on the edge of the rectangle is clipped; any other start is
		// passed back as the result.
		if (!(nx1 >= x && ny1 >= y && nx1 <= x+width && ny1 <= y+height)) {
			// (nx1, ny1) outside rectangle, return it unchanged
			result.x = nx1;
			result.y = ny1;
			return result; 
		}

		dx = nx2 - nx1;
		dy = ny2 - ny1;
		if (dx == 0.0) {// vertical line
			if (dy < 0) {
				// off bottom of rectangle
				result.x = nx1;
				result.y = y; 	
			}
			else {
				// off top of rectangle
				result.x = nx1;
				result.y = y + height;					
			}	
			return result;
		}
		else if (dy == 0.0) {// horizontal line
			if (dx < 0) {
				// off left of rectangle
				result.x = x; 
				result.y = ny1;
			}
			else {
				// off right of rectangle
				result.x = x + width; 
				result.y = ny1;
			}	
			return result;
		}
		// Example: rectangle (0, 0, 10, 10), start (5, 5) towards (15, 10). The slope is 0.5 and
		// the right edge is met at y = 5 + 0.5 * 5 = 7.5, inside the rectangle, so the result is
		// (10, 7.5).
		double slope = dy/dx;
		if (dx > 0.0) { // try the right 
			double yedge = ny1 + slope * ((x + width) - nx1);
			// The line meets the side edge outside the rectangle's y range, so it leaves through
			// the y or y + height edge instead, with x solved from the slope.
			if (yedge < y) {
				result.x = nx1 + (y - ny1)/slope;
				result.y = y; // missed off the top
			}
			else if (yedge <= y + height) {
				result.x = x + width;
				result.y = yedge;
			}
			else {
				result.x = nx1 + ((y + height) - ny1)/slope;
				result.y = y + height; // missed off the bottom
			}
		}
		else { // try the left
			double yedge = ny1 + slope * (x - nx1);
			if (yedge < y) {
				result.x = nx1 + (y - ny1)/slope;
				result.y = y; // missed off the top
			}
			else if (yedge <= y + height) {
				result.x = x;
				result.y = yedge;
			}
			else {
				result.x = nx1 + ((y + height) - ny1)/slope;
				result.y = y + height; // missed off the bottom
			}
		}
		return result;
	}


	private static Point roundPoint(Point p) {
		return new Point(round(p.getX()), round(p.getY()));
	}

	private static Size roundSize(Size s) {
		return new Size(round(s.getWidth()), round(s.getHeight()));
	}

	private static double round(double d) {
		// Halves round towards positive infinity: 2.5 gives 3 and -2.5 gives -2.
		return Math.floor(d + ROUND_OFFSET);
	}
    
    // packs the cells into rows without alignment and returns the number of rows
    public static final int computeColumnCount( Rectangle2D[] cells, Rectangle2D frame, double prefAspect ) {
        return packRows( cells, frame, prefAspect, ALIGN_NONE );
        
    }
	// rectangle-based packer
    public static final Dimension gridLayout( Rectangle2D[] cells, Rectangle2D frame,
                    							 double prefAspect ) {
        if( (cells == null) || (cells.length < 1) ) {
            if( frame != null ) {
                frame.setFrame( 0, 0, 0, 0 );
            }
            return new Dimension( 0, 0 );
        }
        double maxw = 0.0, maxh = 0.0, area = 0.0;
        for( int i = 0; i < cells.length; i++ ) {
            Rectangle2D cell = cells[ i ];
            maxw = Math.max( maxw, cell.getWidth() );
            maxh = Math.max( maxh, cell.getHeight() );
        }
        area = maxw * maxh * cells.length;
        // Equals sqrt(area * prefAspect). For 6 cells of at most 10 by 10 and prefAspect 1.5: area
        // 600, width sqrt(900) = 30, so 3 columns and 2 rows.
        double width = area / Math.sqrt( area / prefAspect );
        int colCountA = Math.max( 1, (int)Math.floor( width / maxw ) );
        int colCountB = (int)Math.ceil( width / maxw );
        int rowCountA = (int)Math.ceil( (double)cells.length / colCountA );
        int rowCountB = (int)Math.ceil( (double)cells.length / colCountB );
        int columnCount, rowCount;
        double slotCountA = colCountA * rowCountA;
        double slotCountB = colCountB * rowCountB;
        // Takes the column count that leaves fewer empty slots; on a tie the rounded-up count
        // wins.
        if( slotCountA < slotCountB ) {
            columnCount = colCountA;
            rowCount = rowCountA;
        } else {
            columnCount = colCountB;
            rowCount = rowCountB;
        }
        int column = 0, row = 0;
        double rx = 0.0, ry = 0.0;
        // Wide cells fill row by row, tall or square cells fill column by column. Every cell sits
        // at the corner of its maxw by maxh slot and keeps its own size.
        if( maxw > maxh ) {
            for( int i = 0; i < cells.length; i++ ) {
                cells[ i ].setFrame( column * maxw, row * maxh, cells[ i ].getWidth(), cells[ i ].getHeight() );
                rx = Math.max( rx, cells[ i ].getMaxX() );
                ry = Math.max( ry, cells[ i ].getMaxY() );
                column++;
                if( column >= columnCount ) {
                    row++;
                    column = 0;
                }
            }
        } else {
            for( int i = 0; i < cells.length; i++ ) {
                cells[ i ].setFrame( column * maxw, row * maxh, cells[ i ].getWidth(), cells[ i ].getHeight() );
                rx = Math.max( rx, cells[ i ].getMaxX() );
                ry = Math.max( ry, cells[ i ].getMaxY() );
                row++;
                if( row >= rowCount ) {
                    column++;
                    row = 0;
                }
            }
        }
        if( frame != null ) {
            // The frame becomes the bounding box of the placed cells, which can be smaller than
            // the full slot grid.
            frame.setFrame( 0, 0, rx, ry );
        }
        // The Dimension is built as (rows, columns): its width field carries the row count and its
        // height the column count.
        return new Dimension( rowCount, columnCount );
    }

    // rectangle-based packer
    public static final int packRows( Rectangle2D[] cells, Rectangle2D frame,
                                          double prefAspect, int alignment ) {
        if( (cells == null) || (cells.length < 1) ) {
            if( frame != null ) {
                frame.setFrame( 0, 0, 0, 0 );
            }
            return 0;
        }
        double minW = cells[ 0 ].getWidth(), maxW = minW;
        double minH = cells[ 0 ].getHeight(), maxH = minH;
        for( int i = 1; i < cells.length; i++ ) {
            double w = cells[ i ].getWidth();
            minW = Math.min( minW, w );
            maxW = Math.max( maxW, w );
            double h = cells[ i ].getHeight();
            minH = Math.min( minH, h );
            maxH = Math.max( maxH, h );
        }
        // if all cells have nearly the same size
        if( ((minW / maxW) > 0.95) && ((minH / maxH) > 0.95) ) {
            // The width of the returned Dimension holds the grid's row count.
            return gridLayout( cells, frame, prefAspect ).width;
        }
        CellList heightOrder = new CellList();
        int area = 0;
        for (int i = 0; i < cells.length; i++) {
        	Rectangle2D r = cells[i];
        	heightOrder.add(cells[i]);
        	// area is an int, so each product is truncated as it is added: a 2.5 by 3 cell adds 7,
        	// not 7.5.
        	area += r.getWidth()*r.getHeight();
        }
        // sort by decreasing height, then by decreasing width
        heightOrder.sort( new Comparator() {
            public int compare( Object a, Object b ) {
                Rectangle2D na = (Rectangle2D)a, nb = (Rectangle2D)b;
                // Heights and widths are truncated to int before comparing, so heights 10.2 and
                // 10.9 tie and the order falls to the widths.
                int ha = (int)na.getHeight(), hb = (int)nb.getHeight();
                int result = hb - ha;
                if( result == 0 ) {
                    result = (int)nb.getWidth() - (int)na.getWidth();
                }
                return result;
            }
        } );
        double maxWidth = 0.0, maxHeight = 0.0;
        // Equals sqrt(area * prefAspect). For area 1200 and prefAspect 3 the ideal row is
        // sqrt(400) * 3 = 60 wide.
        int idealRowWidth = (int)(prefAspect * Math.sqrt(area / prefAspect));
        int idealSpareRowWidth = idealRowWidth;
        int currentRowWidth = 0, currentRowHeight = 0;
        int rowHeight = 0, accumulatedRowHeight = 0;
        int lastWinningSpareTryWidth = 0;
        CellList newTable = new CellList();
        
        do {
        	CellList row = new CellList();
        	newTable.add(row);
        	int widestRow = 0;
			// flow cells into rows and keep track of how much vertical space is used
			for (PointCursor cc = heightOrder.cursor(); cc.ok(); cc.next()) {
				Rectangle2D cell = (Rectangle2D)cc.current();
				// if row is too wide, then move to next row
				if ((currentRowWidth + cell.getWidth() > idealSpareRowWidth) && (row.size() > 0)) {
					widestRow = Math.max(widestRow, currentRowWidth);
					row = new CellList();
					row.add(cell);
					newTable.add(row);
					currentRowWidth = (int)cell.getWidth();
				} else {
					row.add(cell);
					currentRowWidth += cell.getWidth();
				}
				if (row.size() == 1) {
					// Adds only the height of the first cell of each row. Since cells are sorted
					// by decreasing height, that cell is the tallest in its row. The int sum drops
					// fractional heights.
					accumulatedRowHeight += ((Rectangle2D)row.first()).getHeight();
				}
			}

			widestRow = Math.max(widestRow, currentRowWidth);
			// Retries only while the rows are too tall for prefAspect and the last attempt changed
			// the widest row. Once widening no longer changes it, the loop ends with the current
			// table, which may still be too tall.
			if (prefAspect*accumulatedRowHeight > widestRow && lastWinningSpareTryWidth != widestRow) {
				newTable.clear();
				lastWinningSpareTryWidth = widestRow;
				accumulatedRowHeight = 0;
				currentRowWidth = 0;
				// idealSpareRowWidth is an int, so the growth truncates: 60 becomes 66, but 9
				// stays 9 because 9.9 truncates. The widest row then stays the same and the
				// retries stop.
				idealSpareRowWidth *= 1.1;
			}
        } while (newTable.isEmpty()); // retry with wider rows while the result is too tall

        // now place the cells row by row
        double x = 0.0, y = 0.0;
      for (PointCursor rc = newTable.cursor(); rc.ok(); rc.next()) {
            x = 0.0;
            CellList row = (CellList)rc.current();
            for (PointCursor cc = row.cursor(); cc.ok(); cc.next()) {
                Rectangle2D cell = (Rectangle2D)cc.current();
                cell.setFrame( x, y, cell.getWidth(), cell.getHeight() );
                x += cell.getWidth();
            }
            maxWidth = Math.max( maxWidth, x );
            // Rows stack by the height of their tallest cell, so cells are top-aligned within a
            // row.
            y += rowHeight( row );
            maxHeight = Math.max( maxHeight, y );
        }


        switch( alignment ) {
            case ALIGN_RIGHT: {
                for( PointCursor rc = newTable.cursor(); rc.ok(); rc.next() ) {
                    CellList row = (CellList)rc.current();
                    double deltaX = maxWidth - rowWidth( row );

                    for( PointCursor cc = row.cursor(); cc.ok(); cc.next() ) {
                        Rectangle2D cell = (Rectangle2D)cc.current();

                        cell.setFrame( cell.getX() + deltaX, cell.getY(), cell.getWidth(), cell.getHeight() );
                    }
                }
            }
            break;
            case ALIGN_JUSTIFY: {
                for( PointCursor rc = newTable.cursor(); rc.ok(); rc.next() ) {
                    // if only one item, leave alone
                    x = 0.0;
                    CellList row = (CellList)rc.current();
                    if( row.size() > 1 ) {
                        // Spreads the spare width over the gaps: with maxWidth 100 and a row of
                        // two 30-wide cells the gap is 40. The widest row gets a gap of 0.
                        double gap = (maxWidth - rowWidth( row )) / (row.size() - 1);
                        for( PointCursor cc = row.cursor(); cc.ok(); cc.next() ) {
                            Rectangle2D cell = (Rectangle2D)cc.current();

                            cell.setFrame( x, cell.getY(), cell.getWidth(), cell.getHeight() );
                            x += cell.getWidth() + gap;
                        }
                    }
                }
            }
            break;
            case ALIGN_CENTER: {
                for( PointCursor rc = newTable.cursor(); rc.ok(); rc.next() ) {
                    CellList row = (CellList)rc.current();
                    // Half the spare width, so a row 60 wide under maxWidth 100 moves right by 20.
                    double deltaX = (maxWidth - rowWidth( row )) / 2.0;

                    for( PointCursor cc = row.cursor(); cc.ok(); cc.next() ) {
                        Rectangle2D cell = (Rectangle2D)cc.current();

                        cell.setFrame( cell.getX() + deltaX, cell.getY(), cell.getWidth(), cell.getHeight() );
                    }
                }
            }
            break;
            default:
            break;
        }
        if( frame != null ) {
            frame.setFrame( 0, 0, maxWidth, maxHeight );
        }
        return newTable.size();
    }

    private static double rowHeight( CellList r ) {
        double rowHeight = 0.0;
        for( PointCursor cc = r.cursor(); cc.ok(); cc.next() ) {
            Rectangle2D cell = (Rectangle2D)cc.current();

            rowHeight = Math.max( cell.getHeight(), rowHeight );
        }
        return rowHeight;
    }

    private static double rowWidth( CellList r ) {
        double rowWidth = 0.0;
        for( PointCursor cc = r.cursor(); cc.ok(); cc.next() ) {
            Rectangle2D cell = (Rectangle2D)cc.current();

            rowWidth += cell.getWidth();
        }
        return rowWidth;
    }
	    
	private final static Polyline EMPTY_POLYLINE = new Polyline();
	private final static Point ORIGIN = new Point(0, 0);

}
