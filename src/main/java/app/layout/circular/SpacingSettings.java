package app.layout.circular;

import app.algo.TreeHelper;
import app.graph.EdgeCursor;
import app.graph.EdgeVisitor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import app.layout.Graph;
import app.layout.settings.LayoutSettings;

import java.util.Vector;

/**
 * The spacing of the circular layouter: the least free distance between two
 * nodes of a cluster and between two clusters. applyGroups puts the subnodes of
 * each cluster on a circle and turns the edge angles and the cluster sizes into
 * cluster centres.
 */
public class SpacingSettings implements LayoutSettings {
	
	private double value = 20;
	private EdgeVisitor edgeAngles;
	
	public void setValue(int d) {
		value = d;
	}
	
	public double getValue() {
		return value;
	}
	
	/**
	 * Takes the edge angles that applyGroups spreads. An edge angle is measured,
	 * against the turn of the coordinate angles, from the direction back to the
	 * parent (for the root, from the middle of its largest free gap), so 180
	 * points straight away from it.
	 * The incoming angles need no change: a child is turned to face its parent
	 * wherever it is placed.
	 */
	public void applyAngles(EdgeVisitor edgeAngles, NodeMap inAngles) {
		this.edgeAngles = edgeAngles;
	}
	
	/**
	 * Puts the subnodes of each cluster evenly on a circle around the origin, in
	 * the order they had, and sizes the cluster to the square around that circle.
	 * Then places the clusters from the root out: each child on the ray of its
	 * edge angle, as close to its parent as the spacing to every cluster placed
	 * before allows, so no two clusters overlap.
	 */
	public void applyGroups(ClusterCollapser collapser) {
		Graph graph = (Graph)collapser.graph;
		NodeMap radius = collapser.createNodeMap();
		for(NodeCursor cursor = collapser.nodes();cursor.ok();cursor.next()) {
			Node n = cursor.node();
			// Each cluster node becomes a square of side 2r around the disc that holds its
			// subnodes.
			double r = arrangeCircle(graph, collapser.getCluster(n));
			radius.setDouble(n, r);
			collapser.setSize(n, 2*r, 2*r);
		}
		
		// THE DIRECTION FROM ITS PARENT TO EACH PLACED CLUSTER
		NodeMap direction = collapser.createNodeMap();
		Vector placed = new Vector();
		// The root comes first; clusters of other components become roots of their own.
		Vector starts = new Vector();
		Node root = TreeHelper.pickRoot(collapser);
		if (root != null) starts.add(root);
		for(NodeCursor cursor = collapser.nodes();cursor.ok();cursor.next())
			starts.add(cursor.node());
		for(int s=0;s<starts.size();s++) {
			Node n = (Node)starts.get(s);
			// A non-null direction marks a cluster as placed, so each later start that is already
			// placed is skipped.
			if (direction.get(n) != null) continue;
			// A root goes to the first free place right of the origin.
			place(collapser, n, 0, 0, 0, radius, placed);
			direction.setDouble(n, 0);
			Vector queue = new Vector();
			queue.add(n);
			while(!queue.isEmpty()) {
				Node p = (Node)queue.remove(0);
				// Angles must be spread before the children read them below. Only the start node
				// gets the whole circle.
				spreadAngles(p, p == n);
				double px = collapser.getCenterX(p);
				double py = collapser.getCenterY(p);
				for(EdgeCursor ec = p.edges();ec.ok();ec.next()) {
					Node c = ec.edge().target();
					if (direction.get(c) != null) continue;
					// The parent's direction + 180 points back towards its own parent, and the
					// edge angle turns against it. For example, direction 0 and edge angle 180
					// give 0, straight on.
					double dir = direction.getDouble(p) + 180 - edgeAngles.getDouble(ec.edge());
					place(collapser, c, px, py, dir, radius, placed);
					direction.setDouble(c, dir);
					queue.add(c);
				}
			}
		}
		collapser.disposeNodeMap(radius);
		collapser.disposeNodeMap(direction);
	}
	
	/**
	 * Centres the subnodes of a cluster on the origin, evenly on a circle in the
	 * angular order they had, the circle turned to fit their old angles best.
	 * Neighbours on the circle keep the spacing between their boxes.
	 * Returns the radius of the disc that holds all subnode boxes.
	 */
	double arrangeCircle(Graph graph, Path cluster) {
		int n = cluster.size();
		Node[] sub = new Node[n];
		double[] angle = new double[n];
		double cx = 0, cy = 0, diag = 0;
		int i = 0;
		for(NodeCursor cursor = cluster.nodes();cursor.ok();cursor.next(), i++) {
			sub[i] = cursor.node();
			cx += graph.getCenterX(sub[i]) / n;
			cy += graph.getCenterY(sub[i]) / n;
			// A circle with the largest box diagonal as its diameter holds any subnode box centred
			// on it.
			diag = Math.max(diag, Math.sqrt(graph.getWidth(sub[i])*graph.getWidth(sub[i]) + graph.getHeight(sub[i])*graph.getHeight(sub[i])));
		}
		// With fewer than two subnodes nothing is moved. The radius is half the largest diagonal,
		// or 0 for an empty cluster.
		if (n < 2) return diag/2;
		for(i=0;i<n;i++)
			angle[i] = Math.atan2(graph.getCenterY(sub[i]) - cy, graph.getCenterX(sub[i]) - cx);
		// SORT BY ANGLE
		for(i=1;i<n;i++)
			for(int j=i;j>0 && angle[j-1]>angle[j];j--) {
				double a = angle[j]; angle[j] = angle[j-1]; angle[j-1] = a;
				Node s = sub[j]; sub[j] = sub[j-1]; sub[j-1] = s;
			}
		double step = 2*Math.PI/n;
		// The rotation is a circular mean of the angle differences. Summing sines and cosines
		// avoids the jump at ±π.
		double sin = 0, cos = 0;
		for(i=0;i<n;i++) {
			sin += Math.sin(angle[i] - i*step);
			cos += Math.cos(angle[i] - i*step);
		}
		double offset = Math.atan2(sin, cos);
		// A chord between neighbours of at least one box diagonal plus the spacing keeps them apart.
		double r = (diag + value) / (2*Math.sin(Math.PI/n));
		for(i=0;i<n;i++)
			graph.setCenter(sub[i], r*Math.cos(offset + i*step), r*Math.sin(offset + i*step));
		// Adding half a diagonal makes the disc hold the whole boxes, not only their centres.
		return r + diag/2;
	}
	
	/**
	 * Spreads the angles of the out-edges of a node, which are sorted by angle,
	 * so neighbours are at least half their even share apart; away from the root
	 * they also keep that far from the direction back to the parent. Edges that
	 * all share one angle, as those of a single subnode do, are spread evenly.
	 */
	void spreadAngles(Node p, boolean isRoot) {
		int k = p.outDegree();
		if (k == 0) return;
		double[] a = new double[k];
		int i = 0;
		for(EdgeCursor ec = p.edges();ec.ok();ec.next())
			a[i++] = edgeAngles.getDouble(ec.edge());
		// Away from the root, one share is kept for the edge back to the parent. For example, k =
		// 3 gives a share of 90 and angles within [45, 315].
		double share = isRoot ? 360.0/k : 360.0/(k+1);
		double lo = isRoot ? a[0] : share/2;
		double hi = isRoot ? a[0] + 360 - share/2 : 360 - share/2;
		// Angles that nearly coincide are spread evenly. For example, three non-root edges get 90,
		// 180 and 270.
		if (a[k-1] - a[0] < share/2) {
			for(i=0;i<k;i++)
				a[i] = isRoot ? a[0] + i*share : (i+1)*share;
		} else {
			// The forward pass pushes neighbours half a share apart, and the backward pass pulls
			// them under hi. The range is wide enough that the backward pass never drops below lo.
			a[0] = Math.max(a[0], lo);
			for(i=1;i<k;i++) a[i] = Math.max(a[i], a[i-1] + share/2);
			a[k-1] = Math.min(a[k-1], hi);
			for(i=k-2;i>=0;i--) a[i] = Math.min(a[i], a[i+1] - share/2);
		}
		i = 0;
		for(EdgeCursor ec = p.edges();ec.ok();ec.next())
			edgeAngles.setDouble(ec.edge(), a[i++]);
	}
	
	/**
	 * Centres node n on the ray from (px,py) in direction dir (degrees), at the
	 * first distance where its disc keeps the spacing to the disc of every
	 * cluster placed before, and adds it to those.
	 */
	void place(ClusterCollapser collapser, Node n, double px, double py, double dir, NodeMap radius, Vector placed) {
		double ux = Math.cos(Math.toRadians(dir));
		double uy = Math.sin(Math.toRadians(dir));
		// The distance along the ray only grows from the parent's centre.
		double t = 0;
		boolean moved = true;
		while(moved) {
			moved = false;
			for(int i=0;i<placed.size();i++) {
				Node q = (Node)placed.get(i);
				// ON THE RAY, THE DISCS MEET WHERE |P + t*u - Q| = R
				double dx = px - collapser.getCenterX(q);
				double dy = py - collapser.getCenterY(q);
				double rr = radius.getDouble(n) + radius.getDouble(q) + value;
				double b = dx*ux + dy*uy;
				// Substituting d = P − Q, |d + t·u|² = rr² gives t² + 2bt + |d|² − rr² = 0. Its
				// roots are −b ± √disc. With disc ≤ 0 the ray never comes within rr of Q.
				double disc = b*b - (dx*dx + dy*dy - rr*rr);
				if (disc <= 0) continue;
				double t2 = -b + Math.sqrt(disc);
				// A t strictly between the roots overlaps Q, so it jumps to the far root. Passes
				// repeat because that jump can land inside another cluster's range.
				if (t < t2 && t > -b - Math.sqrt(disc)) {
					t = t2;
					moved = true;
				}
			}
		}
		collapser.setCenter(n, px + t*ux, py + t*uy);
		placed.add(n);
	}
}
