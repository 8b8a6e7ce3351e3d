package app.algo;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;

/**
 * Turns the edges of a graph into a tree from a chosen root.
 **/
public class TreeHelper {

  private TreeHelper() {
  }

  /**
   * Orients the part of <code>g</code> that <code>root</code> reaches as a tree:
   * afterwards every edge points away from the root, so the out-edges of a node
   * lead to its children. Edges are reversed in place and keep their identity.
   * Should the graph hold a cycle, its closing edge points from the node met
   * earlier (breadth first) to the one met later, so no directed cycle is left.
   * A null root leaves the graph as it is.
   **/
  public static void markTree(Graph g, Node root) {
    if (root == null) {
      return;
    }
    // Order 0 means not yet reached; reached nodes get 1-based orders, the root 1.
    int[] order = new int[g.nodeCount()];
    // Each node is queued at most once, so nodeCount slots are enough.
    Node[] queue = new Node[g.nodeCount()];
    int count = 0;
    queue[count++] = root;
    order[root.index()] = count;
    for (int head = 0; head < count; head++) {
      // Both in- and out-edges are followed, so the input direction of an edge does not matter.
      for (EdgeCursor ec = queue[head].incidentEdges(); ec.ok(); ec.next()) {
        Node w = ec.edge().opposite(queue[head]);
        if (order[w.index()] == 0) {
          queue[count++] = w;
          order[w.index()] = count;
        }
      }
    }
    // Nodes the root does not reach keep order 0, so edges among them are never reversed.
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Self-loops have equal orders and stay. Reversing during the walk is allowed: the cursor
      // holds a snapshot and reverseEdge keeps the index.
      if (order[e.source().index()] > order[e.target().index()]) {
        g.reverseEdge(e);
      }
    }
  }

  /**
   * Returns the root of a graph oriented by <code>markTree</code>: the first
   * node without in-edges, or null if there is none.
   **/
  public static Node pickRoot(Graph g) {
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // After markTree the root has no in-edges, but so may nodes it did not reach; the first one
      // in index order is returned.
      if (nc.node().inDegree() == 0) {
        return nc.node();
      }
    }
    return null;
  }
}
