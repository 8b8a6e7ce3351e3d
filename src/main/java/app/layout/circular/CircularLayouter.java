package app.layout.circular;

import app.util.Log;
import app.util.EdgeRouter;
import app.geom.Point;
import app.layout2.ForceDirectedLayouter;
import app.layout.settings.LayoutSettings;
import app.layout.AbstractLayouter;
import app.layout.EdgeLayoutUtils;
import app.graph.Edge;
import app.graph.EdgeList;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import app.graph.EdgeCursor;
import app.algo.TreeHelper;

import java.awt.Rectangle;
import java.util.Comparator;

/**
 * CircularLayouter is a layout algorithm which arranges nodes into
 * a circle or other shapes based on clustering the graph into 
 * a tree structure of clusters.
 */
public class CircularLayouter extends AbstractLayouter {
	
	public static byte STYLE_CYCLE = 0;
	public static byte STYLE_RADIAL = 1; 
	public static byte STYLE_ORGANIC = 2; 
	
	private byte layoutStyle = STYLE_CYCLE;
	private app.layout.Graph graph;
	private ForceDirectedLayouter organicLayouter;
	private SpacingSettings spacingSettings;
	
	public CircularLayouter() {
		organicLayouter = new ForceDirectedLayouter();
		spacingSettings = new SpacingSettings();
	}
	
	public void setSpacing(int d) {
		spacingSettings.setValue(d);
	}
	
	public int getSpacing() {
		return(int)spacingSettings.getValue();
	}
	
	public void setLayoutStyle(byte style) {
		layoutStyle = style;
	}
	
	public byte getLayoutStyle() {
		return layoutStyle;
	}
	
	public ForceDirectedLayouter getOrganicLayouter() {
		return organicLayouter;
	}
	
	public LayoutSettings getSpacingSettings() {
		return spacingSettings;
	}
	
	public boolean canLayoutCore(app.layout.Graph g) {
		return true;
	}
	
	/**
	 * Executes the layout algorithm. 
	 */
	public void doLayoutCore(app.layout.Graph g) {
		// Fewer than two nodes need no layout.
		if (g.nodeCount()<2) return;
		graph = g;
		
		if (getLayoutStyle() == STYLE_ORGANIC) {		
			organicLayouter.doLayout(graph);
			return;
		} else {
			doCircularLayout();
		}
	}

	void doCircularLayout() {
		// REMOVE EDGE BENDS FROM THE INPUT GRAPH
		EdgeLayoutUtils.clearAllEdgeBends(graph);
		EdgeLayoutUtils.clearEdgeEndpoints(graph);
		
		ClusterCollapser collapser = new ClusterCollapser(graph);
		// The style byte is passed on as the collapser mode: STYLE_CYCLE matches MODE_NODE_GROUP
		// and STYLE_RADIAL matches MODE_EDGE_GROUP.
		collapser.applyMode(layoutStyle);
		
		// Group edges must exist before the subnode layout so chained nodes are placed near each
		// other, and must be removed before the tree steps.
		collapser.createGroupEdges();
		collapser.buildClusters();

	   	//LAYOUT THE SUBNODES
		EdgeRouter router = new EdgeRouter(graph);
		router.init();
		for(NodeCursor cursor = collapser.nodes();cursor.ok();cursor.next()) {
			Node n = cursor.node();
			Path p = collapser.getCluster(n);
			
			if (p.size() > 1)
			{
				EdgeList el  = collapser.getNodeEdges(n);

				EdgeRouter.routeGroup(graph, el.edges());
				
				organicLayouter.doLayout(graph);
				// The cluster size comes from the bounding box of the routed group, which the graph
				// shows alone, after the organic layout.
				Rectangle r = graph.getBoundingBox();
				collapser.setSize(n,r.getWidth(),r.getHeight());
			}
			else if (p.size() == 1) {
				Node nx = p.first();
				collapser.setSize(n,graph.getSize(nx));
				// A single subnode is placed at the origin so the final offset puts it at the
				// cluster centre.
				graph.setCenter(nx,0,0);
			} else {
				// Empty clusters get a 1 by 1 size so later geometry has a nonzero box.
				collapser.setSize(n,1,1);
			}
			EdgeRouter.bendEdges(graph, graph.edges());
		}
		router.dispose();

		//REMOVE GROUP EDGES
		collapser.removeGroupEdges();
		//DETERMINE CENTER NODE
		Node centerNode = findCenterNode(collapser);
		if (centerNode == null) return; // no clusters: a graph without edges is left as it is

		//COMPUTE THE TREE STRUCTURE OF THE COLLAPSED GRAPH
		TreeHelper.markTree(collapser, centerNode);

		//GET ANGLES BETWEEN NODES BASED ON THE ORIGINAL EDGES
		NodeMap inAngles = collapser.createNodeMap();
		EdgeVisitor edgeAngles = collapser.createEdgeMap();
		assignAngles(collapser, edgeAngles, inAngles);
		
		//SORT THE EDGES ON A PER NODE BASIS BASED ON A CIRCULAR
		//SWEEP
		sortEdgesByAngle(collapser, edgeAngles);
		
		// Only the center node is given the free-gap rotation here.
		distributeAngles(collapser, centerNode, edgeAngles);
		
		//MODIFY THE ANGLES BASED ON SPACING REQUIREMENTS
		spacingSettings.applyAngles(edgeAngles, inAngles);

		//ADJUST THE NODES WITHIN GROUPINGS IF NECESSARY
		spacingSettings.applyGroups(collapser);
			
		//ROTATE THE CHILD CLUSTERS
		layoutChildren(collapser, centerNode, inAngles);
		
		//OFFSET THE SUBNODES BACK INTO THEIR PROPER POSITIONS
		for(NodeCursor cursor = collapser.nodes();cursor.ok();cursor.next()) {
			Node n = cursor.node();
			Point pn = collapser.getCenter(n);
			collapser.getSize(n);
			for(NodeCursor inner = collapser.getCluster(n).nodes();inner.ok();inner.next()) {
				Node o = inner.node();
				// Subnode coordinates are relative to the origin, so adding the cluster centre
				// gives absolute positions.
				graph.setCenter(o,pn.getX() + graph.getCenterX(o), pn.getY() + graph.getCenterY(o));
			}
		}
	}
	
	
	
	/**
	 * Picks the cluster with the most subnodes; ties keep the first found, and null is returned
	 * for an empty graph.
	 */
	Node findCenterNode(ClusterCollapser collapser) {
		int maxSubnodes = -1;
		Node n = null;
		for(NodeCursor cursor = collapser.nodes();cursor.ok();cursor.next()) {
			Node nx = cursor.node();
			if (collapser.getCluster(nx).size() > maxSubnodes){
				n = nx;
				maxSubnodes = collapser.getCluster(nx).size();
			}
		}
		return n;
	}
	
	void sortEdgesByAngle(Graph inputGraph, EdgeVisitor edgeAngles) { 
		AngleComparator angleComparator = new AngleComparator(edgeAngles);
		for(NodeCursor cursor = inputGraph.nodes();cursor.ok();cursor.next())
			cursor.node().sortOutEdges(angleComparator);
	}
	
	void assignAngles(ClusterCollapser collapser, EdgeVisitor edgeAngles, NodeMap inAngles) {
		int[] markup = new int[graph.nodeCount()];
		//MARK THE SUBNODES, ONE GROUP AT A TIME
		for(NodeCursor cursor = collapser.nodes();cursor.ok();cursor.next()) {
			Node n = cursor.node();
			Path p = collapser.getCluster(n);
			for(NodeCursor inner = p.nodes();inner.ok();inner.next())
				markup[inner.node().index()] = n.index();
		}
		
		//FIND THE ROOT NODE TO START THE ANGLE CALCULATION PROCESS
		Node root = TreeHelper.pickRoot(collapser);	
		
		//ASSIGN ANGLES, RECURSIVELY
		computeNodeAngles(collapser, root, markup, edgeAngles, inAngles);
	}
	
	/**
	 * Recurses along outgoing edges; this assumes the collapsed graph is a tree below the root,
	 * else it does not end.
	 */
	void computeNodeAngles(ClusterCollapser collapser, Node node, int[] markup, 
							EdgeVisitor edgeAngles, NodeMap inAngles) {
		int id = node.index();
		
		//START AT 0 IF THERE IS NO INCOMING ANGLE
		double currentAngle = inAngles.getDouble(node);
		EdgeCursor cursor = node.edges();
		while(cursor.ok()) {
			Edge e = cursor.edge();
			
			//THE ORIGINAL EDGES BEHIND THIS EDGE
			EdgeList el  = collapser.getEdgeGroup(e);
			
			double xoff = 0;
			double yoff = 0;
			double xtotal = 0;
			double ytotal = 0;
			for(EdgeCursor inner = el.edges();inner.ok();inner.next())
			{
				Edge element = inner.edge();
				Node inN = null;
				Node outN = null;
				if (markup[element.source().index()] == id) 
				{
					inN = element.source();
					outN = element.target();
				}
				else
				{
					inN = element.target();
					outN = element.source();
				}
					
				// X is negated and Y kept, so summed offsets give an angle measured against that
				// axis convention.
				xoff -= graph.getCenterX(inN);
				yoff += graph.getCenterY(inN);
				xtotal -= graph.getCenterX(outN);
				ytotal += graph.getCenterY(outN);
			}

			// Edges whose offsets sum to zero keep their old angle, which is 0 unless set before.
			if ((xoff != 0.0) || (yoff != 0.0)) {
				//DETERMINE ANGLE
				double outAngle = Math.toDegrees(Math.atan2(yoff, xoff));
		
				//ADJUST RELATIVE TO CURRENT ANGLE
				outAngle -= currentAngle;

				//NORMALIZE THE ANGLE
				while(outAngle < 0) outAngle += 360.0;
				edgeAngles.setDouble(e, outAngle);
			}
			
			//ASSIGN THE INCOMING RELATIVE NEW ANGLE
			if ((xtotal != 0) || (ytotal != 0)) {
				double inAngle = Math.toDegrees(Math.atan2(ytotal, xtotal));
				if (inAngle < 0) inAngle += 360;
				inAngles.setDouble(e.target(), inAngle);
			}
			
			computeNodeAngles(collapser, e.target(), markup, edgeAngles, inAngles);
			cursor.next();
		}
	}
	
	void distributeAngles(ClusterCollapser collapser, Node node, EdgeVisitor edgeAngles) {
		if (collapser.getCluster(node).size()>1) {
			double lastAngle = 0;
			double maxGap = 0;
			double direction = 0;
			
			//FIND THE LARGEST BLANK REGION IN THIS SET OF ANGLES
			EdgeCursor cursor = node.edges();
			// The loop assumes edges are already sorted by angle, so differences of neighbours are
			// the gaps.
			while(cursor.ok()) {
				Edge e = cursor.edge();
				double angle = edgeAngles.getDouble(e);
				double diff = angle - lastAngle;
				if (diff > maxGap) { // THE LARGEST VALID BLANK SPACE
					maxGap = diff;
					direction = (lastAngle + angle) / 2.0;
				}
				lastAngle = angle;
				cursor.next();
			}

			// The wrap-around gap from the last angle to 360 is also checked; for angles 30 and 90
			// it is 270, giving direction 225.
			double diff = 360.0 - lastAngle;
			if (diff > maxGap) {
				direction = (360.0 + lastAngle) / 2.0;
			}
			
			// ROTATE
			rotateSubtree(collapser, node, direction);
			cursor = node.edges();
			//REBUILD THE ANGLE LISTING
			while(cursor.ok()) {
				Edge e = cursor.edge();
				double angle = edgeAngles.getDouble(e);
				// Angles are made relative to the new direction and put back into 0 to 360, then
				// re-sorted.
				angle -= direction;
				while (angle < 0) angle += 360.0;
				edgeAngles.setDouble(e, angle);
				cursor.next();
			}
			node.sortOutEdges(new AngleComparator(edgeAngles));
		}
	}
	
	void rotateSubtree(ClusterCollapser collapser, Node root, double direction) {
		double rads = Math.toRadians(direction);
		Path cluster = collapser.getCluster(root);
		// Rotates subnode positions about the origin; a single subnode sits there and needs no
		// rotation.
		if (cluster.size()>1) {
			NodeCursor cursor = cluster.nodes();
			while(cursor.ok()) {
				Node n = cursor.node();
				double x = graph.getCenterX(n);
				double y = graph.getCenterY(n);
				double cost = Math.cos(rads);
				double sint = Math.sin(rads);
				graph.setCenter(n, x*cost - sint*y, x*sint + cost*y);
				cursor.next();
			}
		}
	}
	
	void layoutChildren(ClusterCollapser collapser, Node currentNode, NodeMap inAngles) {
		Node p = currentNode;
		Point xp = collapser.getCenter(p);
		
		//SUBTRACT OFF THAT ANGLE FROM ALL CHILDREN AND EACH OF THE INCOMING ANGLES
		for(EdgeCursor cursor = p.edges();cursor.ok();cursor.next()) {
			Node n = cursor.edge().target();
			Point xn = collapser.getCenter(n);
			double xoff = xn.getX() - xp.getX();
			double yoff = xn.getY() - xp.getY();
			double angle = Math.toDegrees(Math.atan2(yoff,xoff));
			// Nodes without a stored incoming angle are rotated only by their direction from the
			// parent.
			if (inAngles.get(n)!=null) 
				angle += inAngles.getDouble(n);
			rotateSubtree(collapser, n, angle);
			layoutChildren(collapser, n, inAngles);	
		}
	}
	
	class AngleComparator implements Comparator {
		EdgeVisitor angles;
		
		AngleComparator(EdgeVisitor angles) {
			this.angles = angles;
		}
	
		public int compare(Object a, Object b) {
			Edge ea = (Edge)a;
			Edge eb = (Edge)b;
			double da = angles.getDouble(ea);
			double db = angles.getDouble(eb);
			double diff = da - db;
			// Comparing signs avoids the int overflow and precision loss of casting the
			// difference; NaN compares as equal.
			if (diff > 0) return 1;
			if (diff < 0) return -1;
			return 0;
		}
	}
	
	private void printAngles(Graph inputGraph, Object caption, 
							 EdgeVisitor edgeAngles, 
							 NodeMap nodeAngles) {
		Log.println(caption);
		Log.println("nodes: " + inputGraph.nodeCount());
		for(NodeCursor cursor = inputGraph.nodes();cursor.ok();cursor.next()) {
			Node n = cursor.node();
			Log.println(n + " inAngle: " + nodeAngles.get(n));
			for(EdgeCursor inner = n.edges();inner.ok();inner.next()) {
				Edge e = inner.edge();
				Node o = e.target();
				Log.println(" >edge to " + o + " outAngle: " + edgeAngles.get(e));
			}
		}
	}
	
	private void printGraph(Graph inputGraph, Object caption) {
		Log.println(caption);
		Log.println("nodes: " + inputGraph.nodeCount());
		for(NodeCursor cursor = inputGraph.nodes();cursor.ok();cursor.next()) {
			Log.println(cursor.node());
		}
		Log.println("edges: " + inputGraph.edgeCount());
		for(EdgeCursor cursor = inputGraph.edges();cursor.ok();cursor.next()) {
			Log.println(cursor.edge());
		}
	}
}
