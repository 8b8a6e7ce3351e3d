package app.layout.flow;

import app.geom.Polyline;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.Graph;
import app.layout.cut.CutGraph;

import java.awt.Point;
import java.util.Vector;

/**
 * Prepares a cut graph for the placement and writes the placement back.
 */
class Preprocessor {

	private CutGraph graph;
	private Node root;

	Preprocessor(CutGraph graph) {
		this.graph = graph;
	}

	/**
	 * Chooses the root: of the nodes without in-edges, the first one with the
	 * most out-edges (after a cut that turns the tree edges away from the roots,
	 * the root of a tree).
	 */
	void run() {
		root = null;
		NodeCursor nc = getGraph().nodes();
		while (nc.ok()) {
			Node v = nc.node();
			// Strict > keeps the first node among those tied for most out-edges.
			if (v.inDegree() == 0 && (root == null || v.outDegree() > root.outDegree())) {
				root = v;
			}
			nc.next();
		}
		// No node lacks in-edges, as in a cycle, so the first node becomes the root.
		if (root == null) {
			root = getGraph().firstNode();
		}
	}

	Graph getGraph() {
		return graph.getGraph();
	}

	Node getRoot() {
		return root;
	}

	/**
	 * Centres every node on its grid point (a java.awt.Point in positions),
	 * gridSize apart, and routes every edge from centre to centre with the bend
	 * of the given mode (see EdgePlacer.bend).
	 */
	void applyPositions(int gridSize, short mode, NodeMap positions) {
		Graph g = getGraph();
		NodeCursor nc = g.nodes();
		while (nc.ok()) {
			// Grid point times gridSize: point (2, 3) with gridSize 10 centres the node at (20,
			// 30).
			Point p = (Point) positions.get(nc.node());
			g.setCenter(nc.node(), p.x * gridSize, p.y * gridSize);
			nc.next();
		}
		EdgeCursor ec = g.edges();
		while (ec.ok()) {
			Edge e = ec.edge();
			// Both ends sit at the node centres, so they line up with a bend computed between grid
			// points.
			g.setSourcePointRel(e, app.geom.Point.ORIGIN);
			g.setTargetPointRel(e, app.geom.Point.ORIGIN);
			Vector bends = new Vector();
			Point b = EdgePlacer.bend((Point) positions.get(e.source()), (Point) positions.get(e.target()), mode);
			// A null bend leaves a straight edge with an empty point list.
			if (b != null) {
				bends.add(new app.geom.Point(b.x * gridSize, b.y * gridSize));
			}
			g.setPoints(e, new Polyline(bends));
			ec.next();
		}
	}
}
