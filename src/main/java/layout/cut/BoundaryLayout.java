/*
 * Surrounds a laid-out graph with a rectangular frame of small helper nodes. addBoundary takes the
 * convex hull of all node box corners and edge bend points and walks it. Each original node met on
 * the hull gets one frame node, pushed past the hull's bounding box onto the nearest of four sides
 * and joined to the node by an edge ending at the hull corner. Four corner nodes close the sides,
 * and the nodes along each side are chained by edges. removeBoundary deletes the created nodes
 * again, so it must follow addBoundary on the same instance.
 */
package layout.cut;

import app.layout.Graph;
import app.geom.ConvexHull;
import app.geom.Point;
import app.graph.CellList;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.EdgeCursor;
import app.graph.Path;
import app.graph.PointCursor;

import java.util.HashMap;

/*
 * Adding boundary around graph
 */
public class BoundaryLayout {

	/**
	 * Every node created by the last addBoundary call, side and corner nodes alike; removeBoundary
	 * deletes exactly these.
	 */
	private Path boundaryNodes;

	public void addBoundary(Graph g) {
		PointCursor pc;
		CellList pnts;
		Point p;
		double lx,rx,uy,dy;
		// d is the width and height of each frame node; offset is how far frame nodes sit outside
		// the hull's bounding box.
		double d = 1.;
		double offset = 50.;
		Node n;
		double minx,maxx,miny,maxy;
		ListCell lc;
		Path[] sides;
		double oldx,oldy;
		int state, side;
		NodeCursor nc;
		HashMap nodeMap = new HashMap();
		Node boundaryNode, previous;

		pnts = new CellList();
		boundaryNodes = new Path();

		nc = g.nodes();

		while (nc.ok()) {
			n = nc.node();
			lx = g.getX(n);
			rx = g.getX(n) + g.getWidth(n);
			uy = g.getY(n);
			dy = g.getY(n) + g.getHeight(n);

			p = new Point(lx,uy);
			pnts.add(p);
			// Corner points are mapped to their node so hull points can be traced back; bend
			// points added below get no entry.
			nodeMap.put(p, n);

			p = new Point(lx,dy);
			pnts.add(p);
			nodeMap.put(p, n);

			p = new Point(rx,uy);
			pnts.add(p);
			nodeMap.put(p, n);

			p = new Point(rx,dy);
			pnts.add(p);
			nodeMap.put(p, n);

			nc.next();
		}

		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			PointCursor bp = g.getPoints(ec.edge()).cursor();
			while (bp.ok()) {
				pnts.add(bp.current());
				bp.next();
			}
			ec.next();
		}

		pnts = ConvexHull.compute(pnts);

		minx = Double.MAX_VALUE;
		maxx = -Double.MAX_VALUE;
		miny = Double.MAX_VALUE;
		maxy = -Double.MAX_VALUE;

		pc = pnts.cursor();
		while (pc.ok()) {
			p = (Point)pc.current();
			if (p.getX() < minx) {
				minx = p.getX();
			}
			if (p.getX() > maxx) {
				maxx = p.getX();
			}
			if (p.getY() < miny) {
				miny = p.getY();
			}
			if (p.getY() > maxy) {
				maxy = p.getY();
			}
			pc.next();
		}

		sides = new Path[4];
		for (int i=0; i<4; i++) {
			sides[i] = new Path();
		}

		boolean[] visited = new boolean[g.nodeCount()];

		// state only moves forward (0, then 1 or 2, then 3) as x or y starts to fall or rise;
		// starting old values just below the minimum keeps the first point from reading as a
		// decrease.
		state = 0;
		side = 0;
		oldx = minx-1.;
		oldy = miny-1.;

		Path firstPath = new Path();

		for (lc = pnts.firstCell(); lc != null; lc = lc.succ()) {
			p = (Point)lc.getInfo();

			n = (Node)nodeMap.get(p);
			// Bend points carry no node: they are dropped but still update the previous position,
			// so direction tracking follows the whole hull.
			if (n == null) {
				pnts.removeCell(lc);
				oldx = p.getX();
				oldy = p.getY();
				continue;
			}

			int ind = n.index();

			if ((state == 0) && (p.getX() - oldx < 0.)) {
				state = 2;
			}
			if ((state == 0) && (p.getY() - oldy < 0.)) {
				state = 1;
			}
			if ((state == 1) && (p.getY() - oldy > 0.)) {
				state = 3;
			}
			if ((state == 1) && (p.getX() - oldx < 0.)) {
				state = 2;
			}
			if ((state == 2) && (p.getY() - oldy > 0.)) {
				state = 3;
			}

			oldx = p.getX();
			oldy = p.getY();

			// Each state picks the nearer of two sides (0 minx, 1 maxy, 2 maxx, 3 miny); in state
			// 0 with minx 0 and maxy 100, point (10, 80) is 10 from the left but 20 from maxy, so
			// side 0.
			if (state == 0) {
				if ((p.getX() - minx) < (maxy - p.getY())) {
					side = 0;
				} else {
					side = 1;
				}
			}
			if (state == 1) {
				if ((maxx - p.getX()) < (maxy - p.getY())) {
					side = 2;
				} else {
					side = 1;
				}
			}
			if (state == 2) {
				if ((maxx - p.getX()) < (p.getY() - miny)) {
					side = 2;
				} else {
					side = 3;
				}
			}
			if (state == 3) {
				if ((p.getX() - minx) < (p.getY() - miny)) {
					side = 0;
				} else {
					side = 3;
				}
			}

			// A node can appear up to four times on the hull; only its first appearance makes a
			// frame node.
			if (!visited[ind]) {
				visited[ind] = true;
				boundaryNode = g.createNode();
				boundaryNodes.add(boundaryNode);
				g.setSize(boundaryNode, d, d);

				// Side-0 nodes seen before the walk leaves state 0 are held back and appended to
				// side 0 after those found at the end of the walk.
				if ((state==0) && (side==0)) {
					firstPath.add(boundaryNode);
				} else {
					sides[side].add(boundaryNode);
				}

				if (side==0) {
					g.setCenter(boundaryNode, minx-offset, p.getY());
				}
				if (side==1) {
					g.setCenter(boundaryNode, p.getX(), maxy+offset);
				}
				if (side==2) {
					g.setCenter(boundaryNode, maxx+offset, p.getY());
				}
				if (side==3) {
					g.setCenter(boundaryNode, p.getX(), miny-offset);
				}

				g.setTargetPointAbs(g.createEdge(boundaryNode, n), p);
			} else {
				pnts.removeCell(lc);
			}
		}

		PointCursor ppc = firstPath.cursor();
		while (ppc.ok()) {
			sides[0].add(ppc.current());
			ppc.next();
		}

		// Corner i ends side i and starts side (i+1) mod 4, so side 0 reads corner 3, its nodes,
		// corner 0, and every side holds at least two nodes.
		for (int i=0; i<4; i++) {
			boundaryNode = g.createNode();
			boundaryNodes.add(boundaryNode);
			g.setSize(boundaryNode, d, d);
			sides[i].add(boundaryNode);
			sides[(i+1)%4].addFirst(boundaryNode);
			if (i==0) {
				g.setCenter(boundaryNode, minx-offset, maxy+offset);
			}
			if (i==1) {
				g.setCenter(boundaryNode, maxx+offset, maxy+offset);
			}
			if (i==2) {
				g.setCenter(boundaryNode, maxx+offset, miny-offset);
			}
			if (i==3) {
				g.setCenter(boundaryNode, minx-offset, miny-offset);
			}
		}

		// The first node is read unchecked, which relies on each side holding at least two
		// corners.
		for (int i=0; i<4; i++) {
			nc = sides[i].nodes();
			boundaryNode = nc.node();
			nc.next();
			while (nc.ok()) {
				previous = boundaryNode;
				boundaryNode = nc.node();
				g.createEdge(previous, boundaryNode);
				nc.next();
			}
		}

	}

	public void removeBoundary(Graph g) {
		NodeCursor nc = boundaryNodes.nodes();
		while (nc.ok()) {
			g.removeNode(nc.node());
			nc.next();
		}
	}

}
