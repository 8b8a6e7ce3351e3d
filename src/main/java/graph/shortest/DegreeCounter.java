package graph.shortest;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;

/**
 * Breadth-first hop counts.
 **/
public class DegreeCounter {

  /**
   * The value <code>compute</code> gives nodes no marked node reaches. It is
   * far above any real hop count and leaves room for small additions.
   **/
  private static final int UNREACHED = Integer.MAX_VALUE / 2;

  private DegreeCounter() {
  }

  /**
   * Breadth-first layering from the nodes of <code>start</code>: the k-th
   * path of the result holds the nodes at hop distance k in the order they
   * were reached, and <code>levelOut.setInt(v, k)</code> is called for each
   * of them. A directed search follows edges from source to target only, an
   * undirected one both ways. Unreached nodes get level -1.
   **/
  public static Path[] levels(Graph g, Path start, boolean directed, NodeMap levelOut) {
    int n = g.nodeCount();
    int[] level = new int[n];
    Node[] queue = new Node[n];
    int count = 0;
    // -1 marks a node as unreached and doubles as the visited flag.
    for (int i = 0; i < n; i++) {
      level[i] = -1;
    }
    for (NodeCursor nc = start.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // A node listed twice in start is queued only once.
      if (level[v.index()] < 0) {
        level[v.index()] = 0;
        queue[count++] = v;
      }
    }
    // count grows during the loop. Each node is queued once, so n slots suffice.
    for (int head = 0; head < count; head++) {
      Node v = queue[head];
      int next = level[v.index()] + 1;
      // Out-edges come before in-edges, which fixes the order of nodes within a level.
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (level[e.target().index()] < 0) {
          level[e.target().index()] = next;
          queue[count++] = e.target();
        }
      }
      if (!directed) {
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          if (level[e.source().index()] < 0) {
            level[e.source().index()] = next;
            queue[count++] = e.source();
          }
        }
      }
    }

    // the queue holds the nodes in level order
    int levelCount = count == 0 ? 0 : level[queue[count - 1].index()] + 1;
    // The last queued node has the highest level. If the farthest node is 3 hops away there are
    // four paths; an empty start gives none.
    Path[] result = new Path[levelCount];
    for (int k = 0; k < levelCount; k++) {
      result[k] = new Path();
    }
    for (int i = 0; i < count; i++) {
      result[level[queue[i].index()]].add(queue[i]);
    }
    // Every node is written, so unreached nodes get -1 in levelOut.
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      levelOut.setInt(nc.node(), level[nc.node().index()]);
    }
    return result;
  }

  /**
   * For every node <code>v</code>, <code>out.setInt(v, d)</code> with d the
   * number of edges (directions ignored) on a shortest path from a node
   * marked by <code>marks.getBool(..)</code> to <code>v</code>; marked nodes
   * get 0. Nodes no marked node reaches get a large value that still allows
   * small additions without overflow.
   **/
  public static void compute(Graph g, DataProvider marks, NodeMap out) {
    Path start = new Path();
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      if (marks.getBool(nc.node())) {
        start.add(nc.node());
      }
    }
    // The search is undirected, and marked nodes get level 0.
    levels(g, start, false, out);
    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      // Only the -1 of unreached nodes is replaced. Two UNREACHED values added together give
      // Integer.MAX_VALUE - 1, which still fits.
      if (out.getInt(nc.node()) < 0) {
        out.setInt(nc.node(), UNREACHED);
      }
    }
  }
}
