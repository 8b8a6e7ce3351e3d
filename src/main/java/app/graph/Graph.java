package app.graph;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * A directed graph. Nodes and edges have dense indices: the i-th node of
 * the node sequence has index i, and so has the i-th present edge of the
 * edge sequence. New elements are appended; removing or hiding an element
 * only shifts the indices of the elements after it.
 **/
public class Graph {

  /**
   * A node's position here equals its index; renumber keeps that true after removals.
   */
  private final ArrayList nodeList = new ArrayList();
  /**
   * Holds present edges only; a hidden edge leaves it and its index is no longer updated.
   */
  private final ArrayList edgeList = new ArrayList();
  private final HashMap dataProviders = new HashMap();

  public Graph() {
  }

  public int nodeCount() {
    return nodeList.size();
  }

  /** Returns the number of present (not hidden) edges. */
  public int edgeCount() {
    return edgeList.size();
  }

  /** Returns a cursor over all nodes in index order. */
  public NodeCursor nodes() {
    // The snapshot lets callers hide or remove elements while they walk.
    return new ArrayCursor(nodeList.toArray(), this);
  }

  /** Returns a cursor over all present edges in index order. */
  public EdgeCursor edges() {
    return new ArrayCursor(edgeList.toArray(), this);
  }

  public Node firstNode() {
    return nodeList.isEmpty() ? null : (Node) nodeList.get(0);
  }

  public Edge firstEdge() {
    return edgeList.isEmpty() ? null : (Edge) edgeList.get(0);
  }

  /** Returns a new array of all nodes in index order. */
  public Node[] getNodeArray() {
    return (Node[]) nodeList.toArray(new Node[nodeList.size()]);
  }

  /** Returns a new list of all present edges in index order. */
  public EdgeList getEdgeList() {
    EdgeList l = new EdgeList();
    // The edges are shared with the graph; only the list is new.
    l.addAll(edgeList);
    return l;
  }

  public Node createNode() {
    Node n = new Node(this);
    n.index = nodeList.size();
    nodeList.add(n);
    return n;
  }

  /** Appends a directed edge from source to target. */
  public Edge createEdge(Node source, Node target) {
    Edge e = new Edge(this, source, target);
    // A new edge enters through unhide, which sets index and present and links it at both ends.
    unhide(e);
    return e;
  }

  /** Removes n and all its incident edges. */
  public void removeNode(Node n) {
    // Each removal unlinks the head edge, so these loops end once the lists are empty.
    while (n.firstOut != null) {
      removeEdge(n.firstOut);
    }
    while (n.firstIn != null) {
      removeEdge(n.firstIn);
    }
    // hide finishes the job: the node leaves the sequence and its graph turns null.
    hide(n);
  }

  public void removeEdge(Edge e) {
    // A hidden edge is already unlinked and out of edgeList; doing that again would break the
    // lists.
    if (e.present) {
      hide(e);
    }
    // graph null keeps contains false from now on, even if present is set again.
    e.graph = null;
  }

  /** Takes e out of the graph until {@link #unhide(Edge)} is called. */
  public void hide(Edge e) {
    // e must be present; e.index still names its slot in edgeList here.
    unlinkOut(e);
    unlinkIn(e);
    // ArrayList.remove shifts later edges down by one; renumber then fixes their indices.
    edgeList.remove(e.index);
    renumber(edgeList, e.index);
    e.present = false;
  }

  /** Puts the hidden edge e back at the end of the edge sequence. */
  public void unhide(Edge e) {
    e.present = true;
    // Appended, so an unhidden edge always gets the highest index.
    e.index = edgeList.size();
    edgeList.add(e);
    linkOut(e);
    linkIn(e);
  }

  /**
   * Takes n and its edges out of the graph until {@link #unhide(Node)} is
   * called; the edges are hidden as by {@link #hide(Edge)}.
   **/
  public void hide(Node n) {
    // Hidden edges keep their end nodes and can come back through unhide(Edge).
    while (n.firstOut != null) {
      hide(n.firstOut);
    }
    while (n.firstIn != null) {
      hide(n.firstIn);
    }
    nodeList.remove(n.index);
    renumber(nodeList, n.index);
    // graph null marks n as dead for snapshot cursors.
    n.graph = null;
  }

  /** Puts the hidden node n back at the end of the node sequence; its edges stay hidden. */
  public void unhide(Node n) {
    n.graph = this;
    n.index = nodeList.size();
    nodeList.add(n);
  }

  /** Returns false while e is hidden or removed. */
  public boolean contains(Edge e) {
    return e.present && e.graph == this;
  }

  /** Swaps source and target of e; e keeps its identity and index. */
  public void reverseEdge(Edge e) {
    // Only a present edge sits in adjacency lists; a hidden one just swaps ends and is linked on
    // unhide.
    if (e.present) {
      unlinkOut(e);
      unlinkIn(e);
    }
    Node n = e.source;
    e.source = e.target;
    e.target = n;
    if (e.present) {
      // The edge goes to the end of the new source's out-list and target's in-list, so adjacency
      // order changes.
      linkOut(e);
      linkIn(e);
    }
  }

  /**
   * Sorts the in-list of every node with inCmp and its out-list with outCmp;
   * a null comparator leaves that side as it is.
   **/
  public void sortEdges(Comparator inCmp, Comparator outCmp) {
    // Each node's lists are sorted on their own, in node index order.
    for (int i = 0; i < nodeList.size(); i++) {
      Node n = (Node) nodeList.get(i);
      if (inCmp != null) {
        n.sortInEdges(inCmp);
      }
      if (outCmp != null) {
        n.sortOutEdges(outCmp);
      }
    }
  }

  public NodeMap createNodeMap() {
    // Node and edge maps are the same type; each call makes a fresh one.
    return new HashMapProvider();
  }

  public EdgeVisitor createEdgeMap() {
    return new HashMapProvider();
  }

  /** Releases a map; the maps made here need no cleanup. */
  public void disposeNodeMap(NodeMap m) {
  }

  /** Releases a map; the maps made here need no cleanup. */
  public void disposeEdgeMap(EdgeVisitor m) {
  }

  /** Returns the data provider registered under key, or null. */
  public DataProvider getDataProvider(Object key) {
    return (DataProvider) dataProviders.get(key);
  }

  public void addDataProvider(Object key, DataProvider dp) {
    // A second key that is equal replaces the first provider.
    dataProviders.put(key, dp);
  }

  public void removeDataProvider(Object key) {
    dataProviders.remove(key);
  }

  private static void renumber(ArrayList l, int from) {
    // Elements before from keep their index.
    for (int i = from; i < l.size(); i++) {
      Object o = l.get(i);
      // One helper serves both lists; each holds only Nodes or only Edges.
      if (o instanceof Node) {
        ((Node) o).index = i;
      } else {
        ((Edge) o).index = i;
      }
    }
  }

  void linkOut(Edge e) {
    Node n = e.source;
    // e goes last in the source's out-list; its old out-links are overwritten.
    e.outNext = null;
    e.outPrev = n.lastOut;
    if (n.lastOut == null) {
      n.firstOut = e;
    } else {
      n.lastOut.outNext = e;
    }
    n.lastOut = e;
    // Degree tracks list length; Node.sortOutEdges resets it to 0 before relinking.
    n.outDegree++;
  }

  void linkIn(Edge e) {
    Node n = e.target;
    e.inNext = null;
    e.inPrev = n.lastIn;
    if (n.lastIn == null) {
      n.firstIn = e;
    } else {
      n.lastIn.inNext = e;
    }
    n.lastIn = e;
    n.inDegree++;
  }

  private void unlinkOut(Edge e) {
    Node n = e.source;
    if (e.outPrev == null) {
      n.firstOut = e.outNext;
    } else {
      e.outPrev.outNext = e.outNext;
    }
    if (e.outNext == null) {
      n.lastOut = e.outPrev;
    } else {
      e.outNext.outPrev = e.outPrev;
    }
    // Keeps outDegree equal to the list length after the unlink.
    n.outDegree--;
  }

  private void unlinkIn(Edge e) {
    Node n = e.target;
    if (e.inPrev == null) {
      n.firstIn = e.inNext;
    } else {
      e.inPrev.inNext = e.inNext;
    }
    if (e.inNext == null) {
      n.lastIn = e.inPrev;
    } else {
      e.inNext.inPrev = e.inPrev;
    }
    n.inDegree--;
  }
}
