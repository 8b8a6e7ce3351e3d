package app.util.event;

/**
 * A change of a graph, as passed to listeners such as MinCostFlow.invalidate.
 */
public class GraphEvent {
}
