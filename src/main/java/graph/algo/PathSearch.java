package graph.algo;

import app.graph.Edge;
import app.graph.Graph;
import app.graph.Node;

/**
 * Depth-first search. Subclasses override <code>visit</code>, which is called
 * for every reached node in preorder. By default the search is undirected,
 * i.e. it follows out-edges and then in-edges of each node.
 **/
public class PathSearch {

  private boolean directed;

  public PathSearch() {
  }

  /**
   * Called once for every node the search reaches, in depth-first preorder,
   * the start node first. <code>id</code> numbers the visits 0, 1, 2, ...
   **/
  public void visit(Node node, int id) {
  }

  /**
   * If true, the search follows out-edges only.
   **/
  public void setDirected(boolean directed) {
    this.directed = directed;
  }

  /**
   * Runs the search on <code>g</code> from <code>start</code>. Edges are
   * followed in the order of the nodes' edge lists.
   **/
  public void start(Graph g, Node start) {
    int n = g.nodeCount();
    boolean[] reached = new boolean[n];
    Edge[] nextEdge = new Edge[n];      //next edge to follow, by node index
    boolean[] inPhase = new boolean[n]; //true once a node walks its in-edges
    // A node is pushed only when first reached, so n slots suffice. Only nodes reachable from
    // start are visited.
    Node[] stack = new Node[n];
    int top = 0;
    int id = 0;

    reached[start.index()] = true;
    // The start node gets id 0 before any edge is followed.
    visit(start, id++);
    stack[top++] = start;
    firstEdge(start, nextEdge, inPhase);

    while (top > 0) {
      // The node is read, not popped. It stays on the stack until its edges run out, which keeps
      // the recursive preorder.
      Node v = stack[top - 1];
      int vi = v.index();
      Edge e = nextEdge[vi];
      if (e == null) {
        top--;
        continue;
      }
      // The cursor moves on before descending, so the node resumes at the next edge once w is
      // finished.
      nextEdge[vi] = inPhase[vi] ? e.nextInEdge() : e.nextOutEdge();
      // When the out-edges run out in an undirected search, the node switches to its in-edges;
      // inPhase keeps this from happening twice.
      if (nextEdge[vi] == null && !directed && !inPhase[vi]) {
        nextEdge[vi] = v.firstInEdge();
        inPhase[vi] = true;
      }
      Node w = e.opposite(v);
      if (!reached[w.index()]) {
        reached[w.index()] = true;
        visit(w, id++);
        stack[top++] = w;
        firstEdge(w, nextEdge, inPhase);
      }
    }
  }

  private void firstEdge(Node v, Edge[] nextEdge, boolean[] inPhase) {
    Edge e = v.firstOutEdge();
    // A node without out-edges starts straight on its in-edges.
    if (e == null && !directed) {
      e = v.firstInEdge();
      inPhase[v.index()] = true;
    }
    nextEdge[v.index()] = e;
  }
}
