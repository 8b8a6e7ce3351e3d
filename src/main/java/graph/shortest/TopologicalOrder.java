package graph.shortest;

import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.Path;

/**
 * Topological ordering of directed graphs.
 **/
public class TopologicalOrder {

  private TopologicalOrder() {
  }

  /**
   * Numbers the nodes of <code>g</code> so that every edge runs from a lower
   * to a higher number: <code>num[v.index()]</code> is the position of
   * <code>v</code>, 0..nodeCount()-1.
   *
   * @return false if <code>g</code> has a directed cycle (self-loops
   *         included); <code>num</code> is then left untouched.
   **/
  public static boolean compute(Graph g, int[] num) {
    Node[] order = new Node[g.nodeCount()];
    // The check comes before any write, which is what leaves num untouched on a cycle.
    if (order(g, order) < order.length) {
      return false;
    }
    for (int i = 0; i < order.length; i++) {
      num[order[i].index()] = i;
    }
    return true;
  }

  /**
   * Returns the nodes of <code>g</code> in topological order. Nodes on or
   * behind a directed cycle are left out.
   **/
  public static Path sort(Graph g) {
    Node[] order = new Node[g.nodeCount()];
    int count = order(g, order);
    Path result = new Path();
    for (int i = 0; i < count; i++) {
      result.add(order[i]);
    }
    return result;
  }

  /**
   * Kahn's algorithm: repeatedly takes a node all of whose predecessors are
   * taken, sources in index order first. Returns the number of nodes ordered,
   * which is less than nodeCount() if there is a cycle.
   **/
  private static int order(Graph g, Node[] order) {
    int[] pending = new int[g.nodeCount()]; //in-edges from nodes not yet taken
    int count = 0;
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // A self-loop adds to its own node's pending count, which only drops once that node is
      // taken. Such a node is therefore never ordered.
      pending[v.index()] = v.inDegree();
      if (pending[v.index()] == 0) {
        // Each node is added exactly once, when its pending count reaches 0, so count never
        // exceeds nodeCount().
        order[count++] = v;
      }
    }
    // order doubles as the queue: nodes before head are done
    for (int head = 0; head < count; head++) {
      for (Edge e = order[head].firstOutEdge(); e != null; e = e.nextOutEdge()) {
        Node w = e.target();
        // Parallel edges each count once in inDegree and are each subtracted once here.
        if (--pending[w.index()] == 0) {
          order[count++] = w;
        }
      }
    }
    return count;
  }
}
