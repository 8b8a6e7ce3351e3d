package app.layout.cut;

import app.geom.Polyline;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.layout.Graph;

/**
 * Wraps a layout graph while a cut method hides some of its edges. The cut
 * edges are kept here until restore() puts them back.
 */
public class CutGraph {

	private Graph graph;
	private EdgeList cutEdges = new EdgeList();

	public CutGraph(Graph graph) {
		this.graph = graph;
	}

	public Graph getGraph() {
		return graph;
	}

	/** Returns the number of edges cut and not yet restored. */
	public int getCutCount() {
		return cutEdges.size();
	}

	/**
	 * Hides e until restore(). Its old bends are dropped, so it comes back as a
	 * straight line between its end points.
	 */
	public void cut(Edge e) {
		// Bends are cleared before hiding, since the end nodes may move while the edge is away.
		graph.setPoints(e, new Polyline());
		graph.hide(e);
		cutEdges.add(e);
	}

	/** Puts every cut edge back into the graph. */
	public void restore() {
		// Unhides in cut order and then clears the list, so a second restore does nothing.
		EdgeCursor ec = cutEdges.edges();
		while (ec.ok()) {
			graph.unhide(ec.edge());
			ec.next();
		}
		cutEdges.clear();
	}
}
