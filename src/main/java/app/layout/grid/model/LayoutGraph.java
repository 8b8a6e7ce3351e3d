package app.layout.grid.model;

import app.graph.Graph;
import app.graph.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid model of a graph: its nodes in placement order, each hanging from
 * a parent node (null for a root).
 */
public class LayoutGraph {

	private Graph graph;
	private Node[] parent;
	private ArrayList order = new ArrayList();

	public LayoutGraph(Graph graph) {
		this.graph = graph;
		// Sized once from nodeCount; a node created later has an index past the end.
		parent = new Node[graph.nodeCount()];
	}

	public Graph getGraph() {
		return graph;
	}

	/** Appends v to the order, hanging from parent (null for a root). */
	public void add(Node v, Node parent) {
		// A node added twice keeps its latest parent but appears twice in the order.
		this.parent[v.index()] = parent;
		order.add(v);
	}

	public Node getParent(Node v) {
		return parent[v.index()];
	}

	/** Returns the nodes in the order they were added. */
	public List getOrder() {
		// The live list, not a copy, so changing it changes the order.
		return order;
	}
}
