package graph.shortest;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;

/**
 * Reachability and biconnectivity.
 **/
public class Reachability {

  private Reachability() {
  }

  /**
   * Sets <code>reached[v.index()]</code> for every node <code>v</code> that
   * can be reached from <code>start</code> (start included) over edges
   * <code>e</code> with <code>edgeAllowed[e.index()]</code>. A directed
   * search follows edges from source to target only, an undirected one both
   * ways. Other entries of <code>reached</code> are not changed.
   **/
  public static void markReachable(Graph g, Node start, boolean directed,
                                   boolean[] edgeAllowed, boolean[] reached) {
    // A node is marked seen when it is enqueued, not when it is dequeued. So each node enters the
    // queue at most once, and nodeCount() slots always suffice.
    boolean[] seen = new boolean[g.nodeCount()];
    Node[] queue = new Node[g.nodeCount()];
    int count = 0;
    seen[start.index()] = true;
    queue[count++] = start;
    for (int head = 0; head < count; head++) {
      Node v = queue[head];
      // Entries are only ever set to true, so several searches can add up their results in one
      // array.
      reached[v.index()] = true;
      for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
        if (edgeAllowed[e.index()] && !seen[e.target().index()]) {
          seen[e.target().index()] = true;
          queue[count++] = e.target();
        }
      }
      // An undirected search also walks in-edges backwards, to their sources.
      if (!directed) {
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          if (edgeAllowed[e.index()] && !seen[e.source().index()]) {
            seen[e.source().index()] = true;
            queue[count++] = e.source();
          }
        }
      }
    }
  }

  /**
   * Labels the biconnected components of <code>g</code>, edge directions
   * ignored: <code>edgeComp.setInt(e, k)</code> with k in 0..count-1 for every
   * edge, and <code>shared.setBool(v, true)</code> for every cut vertex, i.e.
   * every node that lies in more than one component. A self-loop forms a
   * component of its own and makes no cut vertex.
   *
   * @return the number of components
   **/
  public static int labelComponents(Graph g, EdgeVisitor edgeComp, NodeMap shared) {
    int n = g.nodeCount();
    int[] dfsNum = new int[n];          //preorder number + 1, 0 = not visited
    // low[v] is the smallest dfsNum reachable from v's subtree through tree edges and at most one
    // back edge.
    int[] low = new int[n];
    Edge[] parentEdge = new Edge[n];
    // nextEdge is each node's resume cursor for the iterative search. Out-edges are walked first,
    // then in-edges once inPhase is set, so edge direction is ignored.
    Edge[] nextEdge = new Edge[n];
    boolean[] inPhase = new boolean[n];
    Node[] stack = new Node[n];
    Edge[] edgeStack = new Edge[g.edgeCount()];
    // An edge is met once from each end. It is marked the first time so the second meeting skips
    // it. This also keeps edgeStack within edgeCount() slots.
    boolean[] stacked = new boolean[g.edgeCount()];
    int edgeTop = 0;
    int counter = 0;
    int count = 0;

    for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
      Node root = nc.node();
      if (dfsNum[root.index()] != 0) {
        continue;
      }
      int rootChildren = 0;
      int top = 0;
      // Numbering starts at 1 because 0 in dfsNum means not visited.
      dfsNum[root.index()] = low[root.index()] = ++counter;
      stack[top++] = root;
      nextEdge[root.index()] = root.firstOutEdge();

      while (top > 0) {
        Node v = stack[top - 1];
        int vi = v.index();
        Edge e = nextEdge[vi];
        if (e == null && !inPhase[vi]) {
          inPhase[vi] = true;
          e = nextEdge[vi] = v.firstInEdge();
        }
        if (e != null) {
          // The cursor is advanced before e is handled, so every continue below resumes at the
          // next edge.
          nextEdge[vi] = inPhase[vi] ? e.nextInEdge() : e.nextOutEdge();
          // This compares edge identity, so a parallel edge back to the parent counts as a back
          // edge and puts both ends in one component.
          if (e == parentEdge[vi] || stacked[e.index()]) {
            continue;
          }
          // A self-loop gets its own label and is never pushed, so it never joins another
          // component.
          if (e.isSelfLoop()) {
            stacked[e.index()] = true;
            edgeComp.setInt(e, count++);
            continue;
          }
          Node w = e.opposite(v);
          int wi = w.index();
          stacked[e.index()] = true;
          edgeStack[edgeTop++] = e;
          if (dfsNum[wi] == 0) {
            //tree edge: descend
            parentEdge[wi] = e;
            dfsNum[wi] = low[wi] = ++counter;
            stack[top++] = w;
            nextEdge[wi] = w.firstOutEdge();
          } else if (dfsNum[wi] < low[vi]) {
            //back edge to an ancestor
            low[vi] = dfsNum[wi];
          }
          continue;
        }

        //v is finished: report to its parent
        top--;
        // The root has no parent to report to. Each of its children has already emptied the edge
        // stack, because a child's low is never below the root's number.
        if (top == 0) {
          break;
        }
        Node u = stack[top - 1];
        int ui = u.index();
        if (low[vi] < low[ui]) {
          low[ui] = low[vi];
        }
        // For the root this always holds, so rootChildren counts its tree children.
        if (low[vi] >= dfsNum[ui]) {
          // u separates v's subtree: the edges stacked since the tree edge
          // u-v form one component
          Edge f;
          // This pops down to and including the tree edge u-v.
          do {
            f = edgeStack[--edgeTop];
            edgeComp.setInt(f, count);
          } while (f != parentEdge[vi]);
          count++;
          if (u != root) {
            shared.setBool(u, true);
          } else {
            rootChildren++;
          }
        }
      }
      if (rootChildren > 1) {
        shared.setBool(root, true);
      }
    }
    // Isolated nodes get no component.
    return count;
  }

  /**
   * Collects the edges of each component labelled by
   * <code>labelComponents</code>: list k holds the edges with label k, in the
   * order of <code>g.edges()</code>.
   **/
  public static EdgeList[] collectComponents(Graph g, EdgeVisitor edgeComp, int count) {
    EdgeList[] result = new EdgeList[count];
    for (int k = 0; k < count; k++) {
      result[k] = new EdgeList();
    }
    for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      // Every edge must carry a label in 0..count-1, as labelComponents sets.
      result[edgeComp.getInt(e)].add(e);
    }
    return result;
  }
}
