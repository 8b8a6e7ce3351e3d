package app.layout.cut;

import app.graph.Node;

/**
 * Keeps the breadth-first tree of each component from its first node.
 */
public class SimpleCutMethod extends CutMethod {

	protected Node selectRoot(Node v) {
		// The first unreached node in node order becomes the root, so the trees depend on that
		// order.
		return v;
	}
}
