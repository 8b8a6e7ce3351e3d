package app.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A node of a {@link Graph}. Each node has one list of outgoing and one list
 * of incoming edges. Nodes are created by {@link Graph#createNode()}.
 **/
public class Node {

  /**
   * graph is null while this node is hidden or removed.
   */
  Graph graph;
  int index;
  Edge firstOut;
  Edge lastOut;
  Edge firstIn;
  Edge lastIn;
  /**
   * Degrees equal the list lengths; Graph's link and unlink methods keep them in step.
   */
  int outDegree;
  int inDegree;

  Node(Graph graph) {
    this.graph = graph;
  }

  /** Returns the position of this node in the node sequence of its graph. */
  public int index() {
    return index;
  }

  public Edge firstOutEdge() {
    return firstOut;
  }

  public Edge firstInEdge() {
    return firstIn;
  }

  /** Returns a cursor over the outgoing edges. */
  public EdgeCursor edges() {
    // Each cursor walks a copy of the list, so edges may be hidden or reversed during the walk.
    return new ArrayCursor(outList().toArray(), graph);
  }

  /** Returns a cursor over the incoming edges. */
  public EdgeCursor inEdges() {
    return new ArrayCursor(inList().toArray(), graph);
  }

  /** Returns a cursor over the outgoing and incoming edges. */
  public EdgeCursor incidentEdges() {
    ArrayList l = outList();
    // Out-edges come first; a self-loop sits in both lists and appears twice.
    l.addAll(inList());
    return new ArrayCursor(l.toArray(), graph);
  }

  /** Returns a cursor over the targets of the outgoing edges. */
  public NodeCursor successors() {
    return new ArrayCursor(ends(outList(), true), graph);
  }

  /** Returns a cursor over the sources of the incoming edges. */
  public NodeCursor predecessors() {
    return new ArrayCursor(ends(inList(), false), graph);
  }

  /** Returns a cursor over all adjacent nodes. */
  public NodeCursor neighbors() {
    // A neighbour repeats once per edge, so parallel edges and self-loops list it more than once.
    ArrayList l = new ArrayList(Arrays.asList(ends(outList(), true)));
    l.addAll(Arrays.asList(ends(inList(), false)));
    return new ArrayCursor(l.toArray(), graph);
  }

  public int inDegree() {
    return inDegree;
  }

  public int outDegree() {
    return outDegree;
  }

  /** Returns the number of incoming and outgoing edges. */
  public int degree() {
    return inDegree + outDegree;
  }

  /** Returns an edge from this node to other, or null. */
  public Edge getEdgeTo(Node other) {
    // Only out-edges are searched; the first in list order wins.
    for (Edge e = firstOut; e != null; e = e.outNext) {
      if (e.target == other) {
        return e;
      }
    }
    return null;
  }

  /** Returns an edge between this node and other in either direction, or null. */
  public Edge findEdge(Node other) {
    Edge e = getEdgeTo(other);
    // An out-edge is preferred over an in-edge.
    return e != null ? e : other.getEdgeTo(this);
  }

  /** Sorts the outgoing edges stably. */
  public void sortOutEdges(Comparator c) {
    Object[] a = outList().toArray();
    Arrays.sort(a, c);
    // The list is rebuilt with linkOut, which appends and counts the degree back up.
    firstOut = lastOut = null;
    outDegree = 0;
    for (int i = 0; i < a.length; i++) {
      // linkOut uses e.source, which is this node for every out-edge.
      graph.linkOut((Edge) a[i]);
    }
  }

  /** Sorts the incoming edges stably. */
  public void sortInEdges(Comparator c) {
    Object[] a = inList().toArray();
    Arrays.sort(a, c);
    // Rebuilt with linkIn the same way; e.target is this node for every in-edge.
    firstIn = lastIn = null;
    inDegree = 0;
    for (int i = 0; i < a.length; i++) {
      graph.linkIn((Edge) a[i]);
    }
  }

  private ArrayList outList() {
    ArrayList l = new ArrayList(outDegree);
    for (Edge e = firstOut; e != null; e = e.outNext) {
      l.add(e);
    }
    return l;
  }

  private ArrayList inList() {
    ArrayList l = new ArrayList(inDegree);
    for (Edge e = firstIn; e != null; e = e.inNext) {
      l.add(e);
    }
    return l;
  }

  private static Object[] ends(ArrayList edges, boolean targets) {
    Object[] a = new Object[edges.size()];
    for (int i = 0; i < a.length; i++) {
      Edge e = (Edge) edges.get(i);
      a[i] = targets ? e.target : e.source;
    }
    return a;
  }

  public String toString() {
    // Shows the current index, which shifts after earlier nodes are hidden.
    return "n" + index;
  }
}
