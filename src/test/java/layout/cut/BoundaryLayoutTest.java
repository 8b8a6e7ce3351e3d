package layout.cut;

import static org.junit.Assert.*;

import app.geom.Point;
import app.geom.Polyline;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.layout.Graph;
import org.junit.Test;

import java.util.Vector;

public class BoundaryLayoutTest {

	/**
	 * 10x10 nodes A at (0,0), B at (40,0), C at (20,40); edge A->B bends at (25,-20), edge C->A at (-10,30).
	 * Hull from the leftmost point: (-10,30), C(20,50), (30,50), B(50,10), (50,0), (25,-20), A(0,0).
	 * Box x -10..50, y -20..50. C goes to side maxy, B to side maxx, A (met after the walk turned) to side minx.
	 */
	@Test
	public void addBoundaryRingsHullAndRemoveBoundaryUndoesIt() {
		Graph g = new Graph();
		Node a = node(g, 0, 0), b = node(g, 40, 0), c = node(g, 20, 40);
		bend(g, g.createEdge(a, b), 25, -20);
		bend(g, g.createEdge(c, a), -10, 30);

		BoundaryLayout bl = new BoundaryLayout();
		bl.addBoundary(g);

		// ring nodes 3..9: for C, B, A, then corners (minx,maxy) (maxx,maxy) (maxx,miny) (minx,miny)
		double[][] centers = {{20, 100}, {100, 10}, {-60, 0}, {-60, 100}, {100, 100}, {100, -70}, {-60, -70}};
		Node[] nodes = g.getNodeArray();
		// 3 nodes plus 3 ring nodes and 4 corners.
		assertEquals(10, nodes.length);
		for (int i = 0; i < centers.length; i++) {
			Node r = nodes[3 + i];
			assertEquals(new Point(centers[i][0], centers[i][1]), g.getCenter(r));
			assertEquals(1., g.getWidth(r), 0.);
			assertEquals(1., g.getHeight(r), 0.);
		}
		// links to C, B, A, then the closed ring minx side, maxy side, maxx side, miny side
		assertEquals("0>1 2>0 3>2 4>1 5>0 9>5 5>6 6>3 3>7 7>4 4>8 8>9", edges(g));
		// Links end on the node's hull point, not on its centre.
		assertEquals(new Point(20, 50), g.getTargetPointAbs(nodes[3].firstOutEdge()));
		assertEquals(new Point(50, 10), g.getTargetPointAbs(nodes[4].firstOutEdge()));
		assertEquals(new Point(0, 0), g.getTargetPointAbs(nodes[5].firstOutEdge()));

		bl.removeBoundary(g);
		assertEquals(3, g.nodeCount());
		assertEquals("0>1 2>0", edges(g));
		// The bend of A->B survives the round trip.
		assertEquals(new Point(25, -20), g.getPoints(a.firstOutEdge()).cursor().current());
	}

	private static Node node(Graph g, double x, double y) {
		Node n = g.createNode();
		g.setSize(n, 10, 10);
		g.setLocation(n, new Point(x, y));
		return n;
	}

	private static void bend(Graph g, Edge e, double x, double y) {
		Vector v = new Vector();
		v.add(new Point(x, y));
		g.setPoints(e, new Polyline(v));
	}

	private static String edges(Graph g) {
		StringBuilder sb = new StringBuilder();
		for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			sb.append(sb.length() > 0 ? " " : "").append(e.source().index()).append('>').append(e.target().index());
		}
		return sb.toString();
	}
}
