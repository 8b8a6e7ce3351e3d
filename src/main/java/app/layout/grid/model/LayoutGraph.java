package app.layout.grid.model;

import app.graph.Graph;
import app.graph.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid model of a graph: its nodes in placement order, each hanging from
 * a parent node (null for a root) one level (grid row) below it.
 */
public class LayoutGraph {

	private Graph graph;
	private Node[] parent;
	private int[] level;
	private ArrayList order = new ArrayList();

	public LayoutGraph(Graph graph) {
		this.graph = graph;
		parent = new Node[graph.nodeCount()];
		level = new int[graph.nodeCount()];
	}

	public Graph getGraph() {
		return graph;
	}

	/** Appends v to the order, hanging from parent; a root (null parent) gets level 0. */
	public void add(Node v, Node parent) {
		this.parent[v.index()] = parent;
		level[v.index()] = parent == null ? 0 : level[parent.index()] + 1;
		order.add(v);
	}

	public Node getParent(Node v) {
		return parent[v.index()];
	}

	public int getLevel(Node v) {
		return level[v.index()];
	}

	/** Returns the nodes in the order they were added. */
	public List getOrder() {
		return order;
	}
}
