package app.layout;

/**
 * Keys of the edge data providers a layouter reads from the graph.
 */
public interface EdgeDataKeys {
	/** The provider's get(edge) gives the PortType of the edge's source end. */
	public static final Object SOURCE_PORT = "EdgeDataKeys.SOURCE_PORT";

	/** The provider's get(edge) gives the PortType of the edge's target end. */
	public static final Object TARGET_PORT = "EdgeDataKeys.TARGET_PORT";
}
