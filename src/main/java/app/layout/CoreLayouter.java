package app.layout;

/**
 * Computes a layout for a layout graph, in place.
 */
public interface CoreLayouter {
	/** Returns whether doLayout can run on the graph. */
	boolean canLayout(Graph graph);

	/** Lays out the graph. */
	void doLayout(Graph graph);
}
