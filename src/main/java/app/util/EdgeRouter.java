package app.util;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.EdgeLayoutUtils;
import app.layout.Graph;

import java.awt.Rectangle;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Lets a layouter work on one group of edges of a graph at a time. While a
 * group is routed, the graph shows only the group's edges and their end nodes,
 * so a layouter run on it and getBoundingBox see the group alone; bendEdges
 * ends the group, with its layout centred on the origin, and brings the whole
 * graph back in its old order.
 * init and dispose bracket the work on one graph.
 **/
public class EdgeRouter {

  // the router working on each graph, between init and dispose
  private static Hashtable routers = new Hashtable();

  private Graph graph;
  private Node[] nodes;
  private EdgeList edges;
  private boolean routed;

  public EdgeRouter(Graph graph) {
    this.graph = graph;
  }

  /**
   * Starts the work on the graph: records its nodes and edges, in order.
   **/
  public void init() {
    // This snapshot is what restore() brings back, in this order.
    nodes = graph.getNodeArray();
    edges = graph.getEdgeList();
    // Only one router per graph is kept; a second init on the same graph replaces the first.
    routers.put(graph, this);
  }

  /**
   * Ends the work on the graph; a group still routed is ended first.
   **/
  public void dispose() {
    // restore() reads the snapshot from init(), so dispose must come after init.
    restore();
    routers.remove(graph);
  }

  /**
   * Routes the group of the given edges: until the next bendEdges the graph
   * holds only these edges and their end nodes.
   **/
  public static void routeGroup(Graph graph, EdgeCursor group) {
    ((EdgeRouter)routers.get(graph)).routed = true;
    // A group edge keeps both of its end nodes visible; every other edge and node is hidden.
    HashSet kept = new HashSet();
    for (; group.ok(); group.next()) {
      Edge e = group.edge();
      kept.add(e);
      kept.add(e.source());
      kept.add(e.target());
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      if (!kept.contains(ec.edge())) {
        graph.hide(ec.edge());
      }
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      if (!kept.contains(nc.node())) {
        graph.hide(nc.node());
      }
    }
  }

  /**
   * Ends the routed group: the given edges lose their bends and end points
   * (a layouter may have set them while the group was alone), the nodes of the
   * group move so that its bounding box is centred on the origin, and the whole
   * graph comes back. Without a routed group only the edges are cleared.
   **/
  public static void bendEdges(Graph graph, EdgeCursor ec) {
    // init() must have run on this graph, or router is null.
    EdgeRouter router = (EdgeRouter)routers.get(graph);
    for (; ec.ok(); ec.next()) {
      // Cleared while the group is still alone, before the rest of the graph comes back.
      EdgeLayoutUtils.clearEdge(graph, ec.edge());
    }
    if (router.routed) {
      // The rest of the graph is still hidden, so this is the group's box. A box from (0, 0) to
      // (100, 40) moves the nodes by (-50, -20).
      Rectangle box = graph.getBoundingBox();
      EdgeLayoutUtils.translateNodes(graph, graph.nodes(), -box.getCenterX(), -box.getCenterY());
      router.routed = false;
    }
    // Runs even without a routed group, so everything recorded is shown again either way.
    router.restore();
  }

  // hides what is left and shows all recorded nodes and edges in their old order
  private void restore() {
    // Hiding all nodes and then unhiding the snapshot in order restores the original order as well
    // as the visibility.
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.hide(nc.node());
    }
    for (int i = 0; i < nodes.length; i++) {
      graph.unhide(nodes[i]);
    }
    for (EdgeCursor ec = edges.edges(); ec.ok(); ec.next()) {
      graph.unhide(ec.edge());
    }
  }
}
