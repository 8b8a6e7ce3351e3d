package graph.shortest;

import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import graph.util.EdgeArrayWeights;
import app.util.IntArrayWrapper;
import graph.util.Queue;
import graph.util.heap.DistanceHeap;
import graph.util.heap.DistanceQueue;

/**
 * <p> This class provides common shortest-path algorithms as static methods.
 * </p>
 *
 * <p> Most algorithms use Edge arrays that associate a single edge with each
 * node of the graph. These arrays are called predecessor arrays. The
 * predecessor of a node is the edge by which the node is reached on a shortest
 * path from the source. For the source node and for unreached nodes, the
 * predecessor is <code>null</code>. </p>
 *
 * <p> For algorithms that calculate the distance between nodes, the arrays of
 * type <code>double[]</code> or <code>NodeMap</code> associate a distance value
 * with each node. </p>
 *
 * <p> The results only reflect the graph at the time of the call. After
 * changing the structure or weighting of the graph, you have to call the
 * methods again. </p>
 **/
public class ShortestPaths {

  /**
   * Prohibits construction of objects.
   **/
  private ShortestPaths() {
  }

  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph. All edge lengths
   * are assumed to be 1. The result is stored in the parameter
   * <code>result</code>.
   *
   * @param H        The graph to be searched.
   * @param source   The start node.
   * @param directed Determines whether to find directed or undirected shortest
   *                 paths.
   * @param result   distances of nodes to <code>source</code>; array is indexed
   *                 with the index() of the nodes of <code>H</code>; the data
   *                 type <code>double</code> is chosen such that algorithms
   *                 capable of handling non-integer distances can be used
   *                 without conversion of the result arrays.
   **/
  public static void unitLengthPaths(Graph H, Node source, boolean directed, double[] result) {
    // The predecessor array is scratch space here, and only the distances reach the caller.
    unitLengthPaths(H, source, directed, result, new Edge[H.nodeCount()]);
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph. All edge lengths
   * are assumed to be 1. The result is stored in the parameters
   * <code>result</code> and <code>predecessorArray</code>.
   *
   * @param H                The graph to be searched.
   * @param source           The start node.
   * @param directed         Determines whether to find directed or undirected
   *                         shortest paths.
   * @param result           distances of nodes to <code>source</code>; array is
   *                         indexed with the index() of the nodes of
   *                         <code>H</code>; the data type <code>double</code>
   *                         is chosen such that algorithms capable of handling
   *                         non-integer distances can be used without
   *                         conversion of the result arrays.
   * @param predecessorArray receives the edge by which each node is reached,
   *                         indexed with the index() of the nodes.
   **/
  public static void unitLengthPaths(Graph H, Node source, boolean directed, double[] result, Edge[] predecessorArray) {
    int N = H.nodeCount(); //size of the graph

    Queue queue = new Queue(N + 1); //fast queue of the next nodes to be looked at
    boolean[] rc = new boolean[N];
    double d;
    Node v;
    Edge outIt, inIt;

    //after initialization, the source is the only node in the queue
    for (int i = 0; i < N; i++) {
      predecessorArray[i] = null;//no predecessor known yet.
      result[i] = Double.POSITIVE_INFINITY;
    }

    result[source.index()] = 0;//source node is zero units away from itself
    // Seeding the source with a non-null edge marks it as reached, so no edge leading back into it
    // can overwrite its distance of 0 or queue it a second time. The value is only a marker and is
    // cleared again after the loop.
    predecessorArray[source.index()] = H.firstEdge(); //any non-null value will do

    //store first node in queue
    queue.enqueue(source);

    while (!queue.isEmpty()) {
      //get next node from the queue and remove it
      v = (Node) queue.dequeue();

      //see how far away neighboring nodes are
      d = result[v.index()] + 1;

      //run through all outgoing edges of v
      for (outIt = v.firstOutEdge();
           outIt != null;
           outIt = outIt.nextOutEdge()) {
        Node ot = outIt.target();
        // A node is queued only on its first discovery. In breadth-first order the first discovery
        // is already at the smallest level, so later edges never improve it.
        if (predecessorArray[ot.index()] == null) {
          predecessorArray[ot.index()] = outIt;
          result[ot.index()] = d;
          queue.enqueue(ot);
        }
      }

      //process nodes ingoing to v
      if (!directed) {
        for (inIt = v.firstInEdge();
             inIt != null;
             inIt = inIt.nextInEdge()) {
          Node st = inIt.source();
          if (predecessorArray[st.index()] == null) {
            predecessorArray[st.index()] = inIt;
            result[st.index()] = d;
            queue.enqueue(st);
          }
        }
      }
    }

    // The marker edge set before the loop would otherwise look like a real predecessor. Clearing
    // it keeps the rule that the source and unreached nodes both have a null predecessor.
    predecessorArray[source.index()] = null;
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph. All edge lengths
   * are assumed to be 1. The result is stored in the node maps
   * <code>valueNodeMap</code> and <code>predecessorMap</code>.
   *
   * @param H               The graph to be searched.
   * @param source          The start node.
   * @param directed        Determines whether to find directed or undirected
   *                        shortest paths.
   * @param valueNodeMap    distances of nodes to <code>source</code>.
   * @param predecessorMap  Is set to the edge by which node <code>n</code> is
   *                        reached, or <code>null</code> if <code>n</code> is
   *                        not reached.
   **/
  public static void unitLengthPaths(Graph H, Node source,
                                     boolean directed, NodeMap valueNodeMap, NodeMap predecessorMap) {
    double[] values = newNodeDoubles(H);
    Edge[] edges = newEdgeArray(H);
    unitLengthPaths(H, source, directed, values, edges);
    storeNodeValues(H, values, valueNodeMap);
    storeNodeEdges(H, edges, predecessorMap);
  }


  /**
   * Determines the distances of the shortest paths in the acyclic graph
   * <code>H</code> from the source <code>s</code> to all other nodes of the
   * graph. The edges are relaxed in topological order, so negative edge
   * lengths <code>lengths</code> are allowed. The result is stored in the
   * parameter <code>result</code>.
   *
   * @param H       The graph to be searched.
   * @param s       The start Node.
   * @param lengths Lengths of the edges of the graph, indexed by the index()
   *                of the edges.
   * @param result  distances of nodes to <code>s</code>; array is indexed
   *                with the index() of the nodes of <code>H</code>.
   *
   * @return <code>true</code> If the graph could be ordered topologically.<br/>
   *         <code>false</code> If <code>H</code> contains a cycle. In this
   *         case, the method terminates early and leaves <code>result</code>
   *         unchanged.
   **/
  public static boolean bellmanFord(Graph H, Node s, double[] lengths, double[] result) {
    return bellmanFord(H, s, lengths, result, newEdgeArray(H));
  }


  /**
   * Determines the distances of the shortest paths in the acyclic graph
   * <code>H</code> from the source <code>s</code> to all other nodes of the
   * graph. The edges are relaxed in topological order, so negative edge
   * lengths <code>lengths</code> are allowed. The result is stored in the
   * parameters <code>result</code> and <code>predecessorArray</code>.
   *
   * @param H                The graph to be searched.
   * @param s                The start Node.
   * @param lengths          Lengths of the edges of the graph.
   * @param result           distances of nodes to <code>s</code>; array is
   *                         indexed with the index() of the nodes of
   *                         <code>H</code>.
   * @param predecessorArray receives the edge by which each node is reached.
   *
   * @return <code>true</code> if the graph could be ordered topologically.<br/>
   *         <code>false</code> if <code>H</code> contains a cycle. In this
   *         case, the method terminates early and leaves <code>result</code>
   *         unchanged.
   **/
  public static boolean bellmanFord(Graph H, Node s, double[] lengths, double[] result, Edge[] predecessorArray) {

    //create an array of all nodes of the graph in topologic order
    int N = H.nodeCount();
    int[] num = new int[N];

    //generate topologic order.
    if (!TopologicalOrder.compute(H, num)) {
      // A cycle is detected before any array is touched, so both result and predecessorArray keep
      // whatever the caller passed in.
      return false;
    }

    Node[] topologicOrder = new Node[N];
    NodeCursor nodesit = H.nodes();
    while (nodesit.ok()) {
      Node v = nodesit.node();
      // num maps each node index to its topological position. This inverts it into a
      // position-indexed array of nodes.
      topologicOrder[num[v.index()]] = v;
      nodesit.next();        //go to next node
    }

    //store distance to source for all nodes
    double d;            //distance source-->v
    for (int i = 0; i < N; i++) {
      result[i] = Double.POSITIVE_INFINITY;        //set to inf.
      predecessorArray[i] = null;//no predecessor known yet.
    }

    result[s.index()] = 0;    //source node has distance 0 to itself
    // The predecessor slot doubles as the reached flag for the loop below. Any non-null edge lets
    // the source pass that test; with no edges there is nothing to relax, so null does no harm.
    predecessorArray[s.index()] = H.edgeCount() == 0 ? null : H.firstEdge(); //marks the source as reached

    //visit all nodes in topologic order, relax edges, and
    //update result arrays.
    for (int k = 0; k < N; k++) {
      Node v = topologicOrder[k];
      // Nodes that come before the source in topological order, or that no reached node leads to,
      // keep infinity and relax nothing. Without this skip, infinite distances would be
      // propagated.
      if (predecessorArray[v.index()] == null) {
        continue;        //path to node not yet known.
      }

      //pick node and store distance
      d = result[v.index()];

      //relax outgoing edges of v
      Edge outit = v.firstOutEdge();

      while (outit != null) {
        int index = outit.index();//index of current edge
        Node ot = outit.target();

        //if no path to node is known or current distance is smaller
        //than old one, replace, i.e. relax current edge
        if (predecessorArray[ot.index()] == null || d + lengths[index] < result[ot.index()]) {
          predecessorArray[ot.index()] = outit;
          result[ot.index()] = d + lengths[index];
        }

        //continue with next outgoing edge
        outit = outit.nextOutEdge();
      }

    }

    // The reached marker for the source is cleared so callers see null, as for unreached nodes.
    predecessorArray[s.index()] = null;
    return true;
  }


  /**
   * Determines the distances of the shortest paths in the acyclic graph
   * <code>H</code> from the source <code>s</code> to all other nodes of the
   * graph. The edges are relaxed in topological order, so negative edge
   * lengths are allowed. The result is stored in the node maps
   * <code>valueNodeMap</code> and <code>predecessorMap</code>.
   *
   * @param H              The graph to be searched.
   * @param s              The start Node.
   * @param dp             Lengths of the edges of the graph.
   * @param valueNodeMap   distances of nodes to <code>s</code>.
   * @param predecessorMap Is set to the edge by which node <code>n</code> is
   *                       reached, or <code>null</code> if <code>n</code> is
   *                       not reached.
   *
   * @return <code>true</code> if the graph could be ordered topologically.<br/>
   *         <code>false</code> if <code>H</code> contains a cycle.
   **/
  public static boolean bellmanFord(Graph H, Node s,
                                    DataProvider dp, NodeMap valueNodeMap,
                                    NodeMap predecessorMap) {
    double[] lengths = edgeValues(H, dp);
    double[] result = newNodeDoubles(H);
    Edge[] predecessorArray = newEdgeArray(H);
    boolean feasible = bellmanFord(H, s, lengths, result, predecessorArray);
    storeNodeValues(H, result, valueNodeMap);
    storeNodeEdges(H, predecessorArray, predecessorMap);
    return feasible;
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph using Dijkstra's
   * shortest path algorithm. The result is stored in the parameter
   * <code>result</code>.
   *
   * @param H        The graph to be searched.
   * @param source   The start node.
   * @param directed Determines whether to find directed or undirected shortest
   *                 paths.
   * @param lengths  Lengths of the edges of the graph.
   * @param result   distances of nodes to <code>source</code>; array is indexed
   *                 with the index() of the nodes of <code>H</code>. If the
   *                 graph contains negative edge lengths, the resulting
   *                 shortest paths will be bogus.
   **/
  public static void dijkstra(Graph H, Node source, boolean directed, double[] lengths, double[] result) {
    dijkstra(H, source, directed, lengths, result, newEdgeArray(H));
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph using Dijkstra's
   * shortest path algorithm. The result is stored in the parameters
   * <code>result</code> and <code>predecessorArray</code>.
   *
   * @param H                The graph to be searched.
   * @param source           The start node.
   * @param directed         Determines whether to find directed or undirected
   *                         shortest paths.
   * @param lengths          Lengths of the edges of the graph, indexed by the
   *                         index() of the edges.
   * @param result           distances of nodes to <code>source</code>; array
   *                         is indexed with the index() of the nodes of
   *                         <code>H</code>. If the graph contains negative
   *                         edge lengths, the resulting shortest paths will be
   *                         bogus.
   * @param predecessorArray the predecessor edges are returned in the array.
   *                         The array should be of length <code>N()</code>.
   *                         After the call has returned, the elements in the
   *                         array that belong to unreached nodes of
   *                         <code>H</code> are <code>null</code>.
   **/
  public static void dijkstra(Graph H, Node source,
                              boolean directed,
                              double[] lengths, double[] result, Edge[] predecessorArray) {

    // The heap is sized for the graph's nodes. Each node is added at most once (line 395) and
    // afterwards only lowered with decreaseKey.
    DistanceQueue q = new DistanceHeap(H);//fast queue of the next nodes to be looked at
    double d;
    Node v;
    Edge outIt, inIt;
    int i;
    int N = H.nodeCount();


    //after initialization, the source is the only node in the queue
    for (i = 0; i < N; i++) {
      predecessorArray[i] = null;//no predecessor known yet.
      result[i] = Double.POSITIVE_INFINITY;
    }

    result[source.index()] = 0;//source node is zero units away from itself

    //store first node in queue
    q.add(source, 0);

    while (!q.isEmpty()) {
      //get next node from the queue and remove it
      v = q.removeMin();

      //see how far away neighboring nodes are
      d = result[v.index()];

      //run through all outgoing edges of v
      for (outIt = v.firstOutEdge();
           outIt != null;
           outIt = outIt.nextOutEdge()) {
        Node u = outIt.target();      //is target node
        i = u.index();
        double value = d + lengths[outIt.index()];

        // The source keeps a null predecessor throughout, so it must be excluded explicitly.
        // Otherwise the first edge back into it would treat it as untouched and add it to the
        // queue a second time.
        if (predecessorArray[i] == null && u != source) {
          //item i not yet touched, create new entry
          result[i] = value;
          q.add(u, result[i]);
          predecessorArray[i] = outIt;
        } else if (value < result[i]) {
          result[i] = value;
          q.decreaseKey(u, result[i]);
          predecessorArray[i] = outIt;
        }
      }

      //process nodes ingoing to v
      if (!directed) {
        for (inIt = v.firstInEdge(); inIt != null; inIt = inIt.nextInEdge()) {
          Node u = inIt.source();
          i = u.index();
          double value = d + lengths[inIt.index()];
          if (predecessorArray[i] == null && u != source) {
            //item i not yet touched, create new entry
            result[i] = value;
            q.add(u, result[i]);
            predecessorArray[i] = inIt;
          } else if (value < result[i]) {
            result[i] = value;
            q.decreaseKey(u, result[i]);
            predecessorArray[i] = inIt;
          }
        }
      }
    }
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph using Dijkstra's
   * shortest path algorithm. The result is stored in the node maps
   * <code>valueNodeMap</code> and <code>predecessorMap</code>.
   *
   * @param H              The graph to be searched.
   * @param source         The start node.
   * @param directed       Determines whether to find directed or undirected
   *                       shortest paths.
   * @param dp             Length of the edges of the graph.
   * @param valueNodeMap   distances of nodes to <code>source</code>.
   * @param predecessorMap Is set to the edge by which node <code>n</code> is
   *                       reached, or <code>null</code> if <code>n</code> is
   *                       not reached.
   **/
  public static void dijkstra(Graph H, Node source, boolean directed,
                              DataProvider dp, NodeMap valueNodeMap,
                              NodeMap predecessorMap) {
    double[] lengths = edgeValues(H, dp);
    double[] result = newNodeDoubles(H);
    Edge[] predecessorArray = newEdgeArray(H);
    dijkstra(H, source, directed, lengths, result, predecessorArray);
    storeNodeValues(H, result, valueNodeMap);
    storeNodeEdges(H, predecessorArray, predecessorMap);
  }


  /**
   * Computes the length of a shortest path between s and t using bidirectional
   * search.
   *
   * @param H                 the graph
   * @param s                 source node
   * @param t                 target node
   * @param directed          if true, the search from <code>s</code> follows
   *                          outgoing edges and the search from <code>t</code>
   *                          follows incoming edges; otherwise all edges are
   *                          traversed in both directions
   * @param lengths           edge weight array for every edge of the graph,
   *                          indexed by the index()
   * @param predecessorArray  A shortest path can be re-computed from the
   *                          predecessor edges. The array is indexed with the
   *                          index() of the nodes of <code>H</code>
   * @return length of a shortest s-t-path in the graph, or
   *         <code>Double.POSITIVE_INFINITY</code> if there is none
   */
  public static double bidirectionalDistance(Graph H, Node s, Node t,
                                             boolean directed,
                                             double[] lengths,
                                             Edge[] predecessorArray) {
    return bidirectionalSearch(H, s, t, directed, lengths, predecessorArray);
  }


  /**
   * Computes the list of edges of a shortest path between two
   * nodes using bidirectional search.
   *
   * @param H        the graph
   * @param s        source node
   * @param t        target node
   * @param directed if true, the search from <code>s</code> follows outgoing
   *                 edges and the search from <code>t</code> follows incoming
   *                 edges; otherwise all edges are traversed in both directions
   * @param lengths  edge weight array for every edge of the graph, indexed by
   *                 the index()
   * @return An edge list, the edges that comprise the shortest path. If the
   *         nodes are not connected, the list has length 0.
   */
  public static EdgeList bidirectionalPath(Graph H, Node s, Node t,
                                           boolean directed,
                                           double[] lengths) {
    // bidirectionalSearch fills only the slots of nodes on the path it returns. The fresh array
    // keeps every other slot null for the walk back from t.
    Edge[] predecessorArray = new Edge[H.nodeCount()];
    if (bidirectionalDistance(H, s, t, directed, lengths, predecessorArray) != Double.POSITIVE_INFINITY) {
      return edgesFromPredecessors(s, t, predecessorArray);
    } else {
      return new EdgeList();
    }
  }


  /**
   * Computes the list of edges of a shortest path between two
   * nodes using bidirectional search.
   *
   * @param H        the graph
   * @param s        source node
   * @param t        target node
   * @param directed if true, the search from <code>s</code> follows outgoing
   *                 edges and the search from <code>t</code> follows incoming
   *                 edges; otherwise all edges are traversed in both directions
   * @param dp       edge weight data provider for every edge of the graph
   * @return An edge list, the edges that comprise the shortest path. If the
   *         nodes are not connected, the list has length 0.
   */
  public static EdgeList shortestPath(Graph H, Node s, Node t,
                                      boolean directed, DataProvider dp) {
    return bidirectionalPath(H, s, t, directed, edgeValues(H, dp));
  }


  /**
   * Computes the length of a shortest path between s and t using bidirectional
   * search.
   *
   * @param H              the graph
   * @param s              source node
   * @param t              target node
   * @param directed       if true, the search from <code>s</code> follows
   *                       outgoing edges and the search from <code>t</code>
   *                       follows incoming edges; otherwise all edges are
   *                       traversed in both directions
   * @param dp             edge weight data provider for every edge of the
   *                       graph
   * @param predecessorMap The map is loaded with the predecessor edges from
   *                       which a shortest s-t-path can be re-computed.
   * @return length of a shortest s-t-path in the graph
   */
  public static double shortestPathLength(Graph H, Node s, Node t,
                                          boolean directed,
                                          DataProvider dp,
                                          NodeMap predecessorMap) {
    double[] lengths = edgeValues(H, dp);
    Edge[] predecessorArray = newEdgeArray(H);
    double result = bidirectionalSearch(H, s, t, directed, lengths, predecessorArray);
    storeNodeEdges(H, predecessorArray, predecessorMap);
    return result;
  }


  /**
   * Computes the length of a shortest s-t-path by running Dijkstra searches
   * from <code>s</code> and from <code>t</code> alternately, and fills in a
   * predecessor array for the path.
   *
   * @param H                The graph to be searched.
   * @param s                The start node.
   * @param t                The target node.
   * @param directed         If true, the search from <code>s</code> follows
   *                         outgoing edges and the search from <code>t</code>
   *                         follows incoming edges.
   * @param lengths          Length of the edges of the graph, array indexed by
   *                         the index() of the graph edges.
   * @param predecessorArray A shortest path can be re-computed from the
   *                         predecessor edges. The array is indexed with the
   *                         index() of the nodes of <code>H</code>
   * @return length of the shortest s-t-path in the graph if it exists,
   *         otherwise <code>Double.POSITIVE_INFINITY</code>
   */
  private static double bidirectionalSearch(Graph H, Node s, Node t,
                                            boolean directed, double[] lengths, Edge[] predecessorArray) {
    //init
    Node[] start = new Node[2];
    start[0] = s;
    start[1] = t;
    double[][] distance = new double[2][H.nodeCount()];
    Edge[][] arc = new Edge[2][H.nodeCount()];
    DistanceQueue[] q = new DistanceQueue[2];
    q[0] = new DistanceHeap(H);
    q[1] = new DistanceHeap(H);
    q[0].add(start[0], 0);
    q[1].add(start[1], 0);
    // upperBound is only meaningful once a meeting node has been seen. Until then, first forces
    // the first candidate to be accepted whatever its sum.
    double upperBound = 0.0;
    // When s equals t, first starts false and upperBound stays 0. The first time the start node is
    // removed it already meets the condition above, and 0 is returned.
    boolean first = s != t;

    //single search loop for both sides
    while (!q[0].isEmpty() || !q[1].isEmpty()) {
      for (int i = 0; i < 2; i++) {
        Node u;
        Edge ait;
        Edge e;
        boolean inEdges; //true while the incoming edges of u are traversed
        if (q[i].isEmpty()) {
          continue;
        }

        u = q[i].removeMin();
        int uIndex = u.index();

        //u has been reached from both sides, is settled on the other side and
        //lies on a path of length upperBound: build the predecessor edges
        if (!(u != start[1 - i] && arc[1 - i][uIndex] == null || q[1 - i].contains(u) || distance[0][uIndex] + distance[1][uIndex] != upperBound)) {
          Node v = u;
          int vIndex = v.index();
          // Walks from u back to s along the forward tree, copying those edges into the result.
          // The edges then point toward s in the usual predecessor form.
          while (v != s) {
            predecessorArray[vIndex] = arc[0][vIndex];
            v = predecessorArray[vIndex].opposite(v);
            vIndex = v.index();
          }

          v = u;
          vIndex = v.index();
          // The backward tree from t is walked with each edge stored at its far endpoint. This
          // flips the direction so the whole s-t path reads as predecessors from t back to s. The
          // walk stops at t, whose backward arc is null.
          while ((e = arc[1][vIndex]) != null) {

            v = e.opposite(v);
            vIndex = v.index();
            predecessorArray[vIndex] = e;//e is edge in original graph
          }
          return upperBound;
        }

        //visit arcs of u and update distances and predecessors
        if (directed) {
          if (i == 0) {
            ait = u.firstOutEdge();//out
            inEdges = false;
          } else {
            ait = u.firstInEdge();//in
            inEdges = true;
          }
        } else {
          ait = u.firstOutEdge();
          inEdges = false;
          if (ait == null) {
            ait = u.firstInEdge();
            inEdges = true;
          }
        }
        while (ait != null) {
          int aindex = ait.index();

          Node v = ait.opposite(u);
          int vIndex = v.index();

          double value = distance[i][uIndex] + lengths[aindex];
          // A null arc with a node other than this side's start means the node is still unseen on
          // this side. The start is excluded because its arc stays null forever.
          if (arc[i][vIndex] == null && v != start[i]) {
            distance[i][vIndex] = value;
            q[i].add(v, value);
          } else if (value < distance[i][vIndex]) {
            q[i].decreaseKey(v, value);
            distance[i][vIndex] = value;
          } else {
            ait = inEdges ? ait.nextInEdge() : ait.nextOutEdge();
            if (ait == null && !directed && !inEdges) {
              ait = u.firstInEdge();
              inEdges = true;
            }
            continue;
          }

          //update arc array
          arc[i][vIndex] = ait;

          //update upper bound
          if ((v == start[1 - i] || arc[1 - i][vIndex] != null) && (first || distance[0][vIndex] + distance[1][vIndex] < upperBound)) {
            upperBound = distance[0][vIndex] + distance[1][vIndex];
            first = false;
          }

          ait = inEdges ? ait.nextInEdge() : ait.nextOutEdge();
          if (ait == null && !directed && !inEdges) {
            ait = u.firstInEdge();
            inEdges = true;
          }
        }
      }
    }
    // When no path exists, t's slot is cleared so a reused array cannot yield a path from an
    // earlier call.
    predecessorArray[t.index()] = null;//otherwise stale information from previous search
    return Double.POSITIVE_INFINITY;
  }


  //SPFA-ALGORITHM
  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph applying the
   * shortest path faster algorithm. The method can be used if the graph
   * contains negative edge lengths <code>lengths</code>. The result is stored
   * in the parameter <code>result</code>.
   *
   * @param H        The graph to be searched.
   * @param source   The start node.
   * @param directed If true, the algorithms presumes that the graph is
   *                 directed
   * @param lengths  Lengths of the edges of the graph, indexed by the index()
   *                 values of the edges.
   * @param result   distances of nodes to <code>source</code>; array is indexed
   *                 with the index() of the nodes of <code>H</code>.
   *
   * @return <code>true</code> if the search terminated normally.<br/>
   *         <code>false</code> if no stable result was found within
   *         <code>N()</code> passes through the nodes, e.g. because
   *         <code>H</code> contains a negative-length cycle.
   **/
  public static boolean spfa(Graph H, Node source, boolean directed, double[] lengths, double[] result) {
    return spfa(H, source, directed, lengths, result, new Edge[H.nodeCount()]);
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph applying the
   * shortest path faster algorithm. The method can be used if the graph
   * contains negative edge lengths <code>lengths</code>. The result is stored
   * in the parameters <code>result</code> and <code>predecessorArray</code>.
   *
   * @param H                The graph to be searched.
   * @param source           The start node.
   * @param directed         If true, the algorithms presumes that the graph is
   *                         directed.
   * @param lengths          Lengths of the edges of the graph, indexed by the
   *                         index() values of the edges.
   * @param result           distances of nodes to <code>source</code>; array
   *                         is indexed with the index() of the nodes of
   *                         <code>H</code>.
   * @param predecessorArray the predecessor edges are returned in the array.
   *                         The array should be of length <code>N()</code>.
   *                         After the call has returned, the elements in the
   *                         array that belong to unreached nodes of
   *                         <code>H</code> are <code>null</code>.
   *
   * @return <code>true</code> If the search terminated normally.
   *         <code>false</code> If no stable result was found within
   *         <code>N()</code> passes through the nodes, e.g. because
   *         <code>H</code> contains a negative-length cycle. Unless the
   *         source itself got a predecessor, the predecessor edges of the
   *         nodes still queued are then recomputed by a traversal.
   **/
  public static boolean spfa(Graph H, Node source, boolean directed,
                             double[] lengths, double[] result, Edge[] predecessorArray) {

    int passes = 0;
    int N = H.nodeCount();
    Queue queue = new Queue(N + 1);        //next nodes to look at
    boolean[] queued = new boolean[N];
    double d;
    Node v;
    Edge outit, init;

    //after initialization, the source is the only node in the queue
    for (int i = 0; i < N; i++) {
      predecessorArray[i] = null;
      result[i] = Double.POSITIVE_INFINITY;
    }

    result[source.index()] = 0;        //source node is zero units away from itself
    queue.enqueue(source);
    queued[source.index()] = true;//source is in queue
    // The null entry ends one pass over the queued nodes. Counting these separators bounds the
    // work to N passes, the limit for a graph without negative cycles.
    queue.enqueue(null);        //null separates the passes

    while (passes < N) {
      v = (Node) queue.dequeue();
      // If the queue is empty when a separator comes out, no distance changed in the last pass and
      // the distances are final.
      if (v == null) {
        passes++;
        if (queue.isEmpty()) //no more nodes to process
        {
          return true;
        }
        queue.enqueue(null);
      } else {
        // The flag is cleared before relaxing, so a node improved again through its own edges is
        // queued anew.
        queued[v.index()] = false;
        d = result[v.index()];
        outit = v.firstOutEdge();

        while (outit != null) {
          Node W = outit.target();
          int index = W.index();
          double val = d + lengths[outit.index()];
          // The source is excluded from the first-touch rule because its null predecessor is not a
          // "not reached" mark. It can still get a predecessor through a strictly shorter value,
          // which only a negative cycle through it can produce.
          if (predecessorArray[index] == null && W != source || val < result[index]) {
            result[index] = val;
            predecessorArray[index] = outit;
            if (!queued[index]) {
              queue.enqueue(W);
              queued[index] = true;
            }
          }
          outit = outit.nextOutEdge();
        }

        if (!directed) {
          init = v.firstInEdge();
          while (init != null) {
            Node W = init.source();
            int index = W.index();
            double val = d + lengths[init.index()];
            if (predecessorArray[index] == null && W != source || val < result[index]) {
              result[index] = val;
              predecessorArray[index] = init;
              if (!queued[index]) {
                queue.enqueue(W);
                queued[index] = true;
              }
            }
            init = init.nextInEdge();
          }
        }
      }
    }

    // A predecessor on the source means a negative cycle runs through the source itself.
    // Predecessors are then left as they are.
    if (predecessorArray[source.index()] != null) {
      return false; //There is a negative-length cycle.
    }

    //nodes marked by the reachability search
    boolean[] reachable = new boolean[H.nodeCount()];
    //edges that are not the predecessor edge of their end node
    boolean[] edgeAllowed = new boolean[H.edgeCount()];
    EdgeCursor eit;

    // An edge is allowed in the reachability search unless it is the predecessor edge of its
    // target. For undirected search the source end is checked too.
    eit = H.edges();
    while (eit.ok()) {
      Edge e = eit.edge();
      if (e != predecessorArray[e.target().index()]) {
        edgeAllowed[e.index()] = true;
      }
      eit.next();
    }

    if (!directed) {
      eit = H.edges();
      while (eit.ok()) {
        Edge e = eit.edge();
        if (e != predecessorArray[e.source().index()]) {
          edgeAllowed[e.index()] = true;
        }
        eit.next();
      }
    }
    // reachable marks the nodes reachable from the source without crossing any current predecessor edge.
    Reachability.markReachable(H, source, directed, edgeAllowed, reachable);

    //recompute the predecessors reachable from every node still in the queue
    boolean[] visited = new boolean[H.nodeCount()];
    // A node still queued after N passes was still being improved. Each such node starts a
    // depth-first pass that gives new predecessor edges to the unvisited nodes it reaches that are
    // also in reachable.
    NodeCursor it = H.nodes();
    while (it.ok()) {
      v = it.node();
      int index = v.index();
      if (!queued[index]) {
        it.next();
        continue;
      }
      if (visited[index]) {
        it.next();
        continue;
      }

      markPredecessors(H, v, directed, reachable, visited, predecessorArray);
      it.next();
    }

    // Reaching here means the pass limit ran out, so the result is reported as unstable even after
    // the repair.
    return false;
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph applying the
   * shortest path faster algorithm. The method can be used if the graph
   * contains negative edge lengths. The result is stored in the node maps
   * <code>result</code> and <code>predecessorMap</code>.
   *
   * @param H              The graph to be searched.
   * @param source         The start node.
   * @param directed       If true, the algorithms presumes that the graph is
   *                       directed
   * @param dp             Lengths of the edges of the graph.
   * @param result         distances of nodes to <code>source</code>.
   * @param predecessorMap Is set to the edge by which node <code>n</code> is
   *                       reached, or <code>null</code> if <code>n</code> is
   *                       not reached.
   *
   * @return <code>true</code> if the search terminated normally.
   *         <code>false</code> if no stable result was found within
   *         <code>N()</code> passes through the nodes, e.g. because
   *         <code>H</code> contains a negative-length cycle.
   **/
  public static boolean spfa(Graph H, Node source, boolean directed,
                             DataProvider dp, NodeMap result, NodeMap predecessorMap) {
    double[] lengths = edgeValues(H, dp);
    double[] distances = newNodeDoubles(H);
    Edge[] predecessorArray = newEdgeArray(H);
    boolean feasible = spfa(H, source, directed, lengths, distances, predecessorArray);
    storeNodeValues(H, distances, result);
    storeNodeEdges(H, predecessorArray, predecessorMap);
    return feasible;
  }


  /**
   * A help method for spfa. Traverses the graph depth-first from
   * <code>s</code> and marks the visited nodes in <code>visited</code>. Every newly
   * visited node that is set in <code>reachable</code> gets the traversed edge as its
   * predecessor.
   **/
  private static void markPredecessors(Graph H, Node s, boolean directed,
                                       boolean[] reachable, boolean[] visited, Edge[] predecessorArray) {
    Edge it;

    visited[s.index()] = true;

    it = s.firstOutEdge();
    while (it != null) {
      Node v = it.target();
      int index = v.index();
      if (!visited[index]) {
        // The visited array is shared, so each node is entered at most once across all calls from
        // spfa. Only nodes set in reachable get their predecessor replaced.
        if (reachable[index]) {
          predecessorArray[index] = it;
        }
        // The recursion goes as deep as the longest chain of newly visited nodes, which can be
        // every node of the graph.
        markPredecessors(H, v, directed, reachable, visited, predecessorArray);
      }
      it = it.nextOutEdge();
    }

    if (!directed) {
      it = s.firstInEdge();
      while (it != null) {
        Node v = it.source();
        int index = v.index();
        if (!visited[index]) {
          if (reachable[index]) {
            predecessorArray[index] = it;
          }
          markPredecessors(H, v, directed, reachable, visited, predecessorArray);
        }
        it = it.nextInEdge();
      }
    }
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph. For a directed
   * search, <code>bellmanFord</code> is tried first. Otherwise, if all edge
   * lengths <code>lengths</code> are non-negative, Dijkstra's algorithm is
   * invoked, else the shortest path faster algorithm <code>spfa</code>.
   *
   * @param H        The graph to be searched.
   * @param source   The start node.
   * @param directed If true, the algorithms presumes that the graph is
   *                 directed
   * @param lengths  Lengths of the edges of the graph.
   * @param result   distances of nodes to <code>source</code>; array is indexed
   *                 with the index() of the nodes of <code>H</code>.
   *
   * @return true if the invoked algorithm terminated normally.<br/> false if
   *         <code>spfa</code> found no stable result, e.g. because
   *         <code>H</code> contains a negative-length cycle.
   **/
  public static boolean solve(Graph H, Node source, boolean directed,
                              double[] lengths, double[] result) {
    return solve(H, source, directed, lengths, result, new Edge[H.nodeCount()]);
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph. For a directed
   * search, <code>bellmanFord</code> is tried first. Otherwise, if all edge
   * lengths <code>lengths</code> are non-negative, Dijkstra's algorithm is
   * invoked, else the shortest path faster algorithm <code>spfa</code>.
   *
   * @param H              The graph to be searched.
   * @param source         The start node.
   * @param directed       If true, the algorithms presumes that the graph is
   *                       directed
   * @param lengths        Lengths of the edges of the graph.
   * @param result         distances of nodes to <code>source</code>; array is
   *                       indexed with the index() of the nodes of
   *                       <code>H</code>.
   * @param predecessorArray the predecessor edges are returned in the array. The
   *                       array should be of length <code>N()</code>. After
   *                       the call has returned, the elements in the array
   *                       that belong to unreached nodes of <code>H</code> are
   *                       <code>null</code>.
   *
   * @return true if the invoked algorithm terminated normally.<br/> false if
   *         <code>spfa</code> found no stable result, e.g. because
   *         <code>H</code> contains a negative-length cycle.
   **/
  public static boolean solve(Graph H, Node source, boolean directed,
                              double[] lengths, double[] result, Edge[] predecessorArray) {
    if (directed) {
      if (bellmanFord(H, source, lengths, result, predecessorArray)) {
        return true;
      }
    }
    //all edge weight values non-negative: invoke dijkstra.
    boolean allpos = true;
    EdgeCursor eit = H.edges();
    while (eit.ok()) {
      Edge e = eit.edge();
      if (lengths[e.index()] < 0.0) {
        allpos = false;
        break;
      }
      eit.next();
    }
    if (allpos) {
      dijkstra(H, source, directed, lengths, result, predecessorArray);
      return true;
    }
    return spfa(H, source, directed, lengths, result, predecessorArray);
  }


  /**
   * Computes a tree of shortest paths in graph <code>H</code> from a source
   * node <code>source</code> to all other nodes of the graph. For a directed
   * search, <code>bellmanFord</code> is tried first. Otherwise, if all edge
   * lengths are non-negative, Dijkstra's algorithm is invoked, else the
   * shortest path faster algorithm <code>spfa</code>.
   *
   * @param H             The graph to be searched.
   * @param source        The start node.
   * @param directed      If true, the algorithms presumes that the graph is
   *                      directed
   * @param dp            Lengths of the edges of the graph.
   * @param valueNodeMap  distances of nodes to <code>source</code>.
   * @param predecessorMap Is set to the edge by which node <code>n</code> is
   *                      reached, or <code>null</code> if <code>n</code> is not
   *                      reached.
   * @return <code>true</code> if the invoked algorithm terminated normally.
   *         <br/> <code>false</code> if <code>spfa</code> found no stable
   *         result, e.g. because <code>H</code> contains a negative-length
   *         cycle.
   **/
  public static boolean solve(Graph H, Node source, boolean directed,
                              DataProvider dp, NodeMap valueNodeMap,
                              NodeMap predecessorMap) {
    double[] lengths = edgeValues(H, dp);
    double[] result = newNodeDoubles(H);
    Edge[] predecessorArray = newEdgeArray(H);
    boolean feasible = solve(H, source, directed, lengths, result, predecessorArray);
    storeNodeValues(H, result, valueNodeMap);
    storeNodeEdges(H, predecessorArray, predecessorMap);
    return feasible;
  }


  /**
   * Computes the shortest distances in graph <code>H</code> between all pairs
   * of nodes. The method can be used if the graph contains negative edge
   * lengths <code>weight</code>, and implements Johnson's algorithm: node
   * potentials are computed with <code>spfa</code> from a temporary extra
   * source node, then Dijkstra's algorithm is run from every node on the
   * modified edge weights. The result is stored in the parameter
   * <code>result</code>.
   *
   * @param H        The graph to be searched.
   * @param directed determines whether the graph should be treated as a
   *                 directed graph, i.e. out-edges are handled differently to
   *                 in-edges.
   * @param weight   edge weight values for the graph.
   * @param result   distances between all pairs of nodes, indexed by the
   *                 index() of the nodes of <code>H</code>.
   *
   * @return <code>true</code> if Johnson's algorithm terminated normally. <br/>
   *         <code>false</code> if the potentials could not be computed, e.g.
   *         because <code>H</code> contains a negative-length cycle. In this
   *         case, the method terminates early and leaves <code>result</code>
   *         unchanged.
   **/
  public static boolean johnsonAllPairs(Graph H, boolean directed, double[] weight, double[][] result) {
    int s, t;
    EdgeCursor eit;

    //add a new source node
    Node S = H.createNode();
    EdgeList out = new EdgeList();

    //add an arc from the new source node to every node of the graph
    NodeCursor nit = H.nodes();
    while (nit.ok()) {
      Node U = nit.node();
      if (U != S) {
        // Every original node gets an edge from S, so the spfa run from S reaches all of them and
        // every potential is finite.
        out.add(H.createEdge(S, U)); //we must remove all instances of the new edge
      }
      //after the algorithms finished
      nit.next();        //go to next node
    }

    //store weights in a temporary array. Assume new edges have weight 0.
    double[] origweight = new double[H.edgeCount()];
    double[] pot = new double[H.nodeCount()];
    Edge[] predecessorArray = new Edge[H.nodeCount()];

    eit = H.edges();
    while (eit.ok()) {
      Edge e = eit.edge();
      // Edges from the extra node S weigh 0. A node's potential is then its shortest distance from
      // S, which is at most 0.
      origweight[e.index()] = e.source() == S ? 0 : weight[e.index()];
      eit.next();
    }

    //compute the node potentials
    boolean feasible = spfa(H, S, directed, origweight, pot, predecessorArray);

    //restore original graph
    while (!out.isEmpty()) {
      H.removeEdge(out.popFirst());
    }
    H.removeNode(S);
    if (!feasible) {
      return false;
    }

    //compute modified edge weights.
    eit = H.edges();
    while (eit.ok()) {
      Edge e = eit.edge();
      int i = e.index();
      // Reweighting adds the potential of the source end and subtracts that of the target end.
      // Example: pot[u] = -3, weight 2, pot[v] = -5 gives -3 + 2 + 5 = 4. Without a negative cycle
      // the result is never negative, which Dijkstra needs.
      origweight[i] = pot[e.source().index()] + weight[i] - pot[e.target().index()];
      eit.next();
    }

    //Dijkstra, start from every node in the graph
    nit = H.nodes();
    while (nit.ok()) {
      // Each run writes one row of result, indexed by the start node. predecessorArray is reused as scratch
      // space, and each run clears it first.
      dijkstra(H, nit.node(), directed, origweight, result[nit.node().index()], predecessorArray);
      nit.next();
    }

    //now add potential and find correct lengths.
    nit = H.nodes();
    while (nit.ok()) {
      s = nit.node().index();
      double offset = pot[s];
      NodeCursor nit2 = H.nodes();
      while (nit2.ok()) {
        t = nit2.node().index();
        // This undoes the reweighting. Along any path the potential terms telescope to pot[s] -
        // pot[t], so adding pot[t] - pot[s] restores the original length. Unreached pairs stay at
        // infinity.
        result[s][t] += pot[t] - offset;  //remove offset.
        nit2.next();
      }
      nit.next();
    }
    return true;
  }

  /**
   * Finds all edges on some shortest path from <code>source</code> to
   * <code>t</code>, where every edge has length 1. The breadth-first levels of
   * the nodes are computed from <code>source</code>, and the edges are traced
   * back from <code>t</code> level by level. These edges are marked using the
   * provided visitor, i.e. <code>edgeMarkVisitor.setBool(e, true)</code> is
   * called.
   *
   * @param H               The input graph.
   * @param source          The source node of the shortest-path problem.
   * @param t               The sink node.
   * @param directed        Specifies whether some edge could be considered
   *                        undirected, or whether it is directed from its
   *                        source to its target.
   * @param edgeMarkVisitor Visitor that marks edge, i.e. leaves
   *                        <code>true</code> on the edge.
   **/
  public static void markShortestPathDag(Graph H, Node source, Node t,
                                         boolean directed,
                                         EdgeVisitor edgeMarkVisitor) {
    int n = H.nodeCount();
    NodeMap level = IntArrayWrapper.wrap(new int[n]);
    NodeMap mark = IntArrayWrapper.wrap(new boolean[n]);

    Path[] levels = DegreeCounter.levels(H, new Path(source), directed, level);
    // A t the search never reached has no valid level. The descent then starts from whatever level
    // value it holds.
    int tlevel = level.getInt(t);
    Edge e = t.firstInEdge();
    while (e != null) {
      // An edge into t lies on a shortest path exactly when its source is one breadth-first level
      // below t. That source is then marked so it is processed at its own level.
      if (level.getInt(e.source()) + 1 == level.getInt(e.target())) {
        edgeMarkVisitor.setBool(e, true);
        mark.setBool(e.source(), true);
      }
      e = e.nextInEdge();
    }

    if (!directed) {
      e = t.firstOutEdge();
      while (e != null) {
        // For undirected search, an out-edge of t counts in reverse: its target must be one level
        // below t.
        if (level.getInt(e.target()) + 1 == level.getInt(e.source())) {
          edgeMarkVisitor.setBool(e, true);
          mark.setBool(e.target(), true);
        }
        e = e.nextOutEdge();
      }
    }

    //now handle all predecessors, decrement level and repeat.
    for (int k = tlevel - 1; k > 0; k--) {
      NodeCursor nit = levels[k].nodes();
      while (nit.ok()) {
        if (mark.getBool(nit.node())) {
          Node current = nit.node();
          e = current.firstInEdge();
          while (e != null) {
            if (level.getInt(e.source()) + 1 == level.getInt(e.target())) {
              edgeMarkVisitor.setBool(e, true);
              mark.setBool(e.source(), true);
            }
            e = e.nextInEdge();
          }

          if (!directed) {
            e = current.firstOutEdge();
            while (e != null) {
              if (level.getInt(e.target()) + 1 == level.getInt(e.source())) {
                edgeMarkVisitor.setBool(e, true);
                mark.setBool(e.target(), true);
              }
              e = e.nextOutEdge();
            }
          }
        }
        nit.next();
      }
    }
  }

  /**
   * Generates a weight array in which every edge of <code>H</code> has weight
   * 1.
   **/
  public static double[] unitWeights(Graph H) {
    double[] result = new double[H.edgeCount()];
    // Every edge weighs 1. Passing this array to dijkstra or spfa gives the same distances as
    // unitLengthPaths.
    for (int i = 0; i < H.edgeCount(); i++) {
      result[i] = 1;
    }
    return result;
  }


  /**
   * Computes a <code>Path</code> that runs from <code>node</code> back along
   * the supplied predecessor array.
   *
   * @param source the source node
   * @param node   the target node
   * @param pred   the predecessor array from a ShortestPaths algorithm call
   * @return a path containing the shortest path nodes, and an empty path if
   *         there is no such path
   */
  public static Path pathFromPredecessors(Node source, Node node, Edge[] pred) {
    return pathFromPredecessorMap(source, node, EdgeArrayWeights.fromArray(pred));
  }


  /**
   * Computes a <code>Path</code> that runs from <code>node</code> back along
   * the supplied predecessor map.
   *
   * @param source the source node
   * @param node   the target node
   * @param pred   the predecessor map from a ShortestPaths algorithm call
   * @return a path containing the shortest path nodes, and an empty path if
   *         there is no such path
   */
  public static Path pathFromPredecessorMap(Node source, Node node, DataProvider pred) {
    Path result = new Path();
    // The path runs from node back to the first node whose predecessor is null, which is the
    // source for arrays filled above. A node with no predecessor gives an empty path, even when it
    // is the source itself.
    Edge current = (Edge) pred.get(node);
    if (current != null) {
      result.add(node);
      while (current != null) {
        node = current.opposite(node);
        result.add(node);
        current = (Edge) pred.get(node);
      }
    }
    return result;
  }


  /**
   * Computes an <code>EdgeList</code> of the edges that lead to
   * <code>node</code>, using the supplied predecessor array. The edges are
   * collected starting at <code>node</code>.
   *
   * @param source the source node
   * @param node   the target node
   * @param pred   the predecessor array from a ShortestPaths algorithm call
   * @return a EdgeList containing the shortest path edges, and an empty
   *         EdgeList if there is no such path
   */
  public static EdgeList edgesFromPredecessors(Node source, Node node, Edge[] pred) {
    return edgesFromPredecessorMap(source, node, EdgeArrayWeights.fromArray(pred));
  }


  /**
   * Computes an <code>EdgeList</code> of the edges that lead to
   * <code>node</code>, using the supplied predecessor map. The edges are
   * collected starting at <code>node</code>.
   *
   * @param source the source node
   * @param node   the target node
   * @param pred   the predecessor map from a ShortestPaths algorithm call
   * @return an EdgeList containing the shortest path edges, and an empty
   *         EdgeList if there is no such path
   */
  public static EdgeList edgesFromPredecessorMap(Node source, Node node, DataProvider pred) {
    EdgeList result = new EdgeList();
    // Edges are collected from node back toward the source, so the list is in reverse path order.
    Edge current = (Edge) pred.get(node);
    while (current != null) {
      result.add(current);
      node = current.opposite(node);
      current = (Edge) pred.get(node);
    }
    return result;
  }


  /**
   * Computes a maximum flow from <code>s</code> to <code>t</code> in the
   * directed graph <code>G</code>. Augmenting paths are found by breadth-first
   * search in the residual graph (forward along edges with free capacity,
   * backward along edges that carry flow), so each path has the fewest edges.
   *
   * @param G    the graph
   * @param s    the source node
   * @param t    the sink node
   * @param uCap the capacity <code>uCap.getInt(e)</code> of every edge
   * @param flow receives the flow <code>flow.setInt(e, f)</code> of every edge
   * @return the value of the maximum flow
   */
  public static int maxFlow(Graph G, Node s, Node t, DataProvider uCap, EdgeVisitor flow) {
    int[] f = new int[G.edgeCount()];
    Node[] queue = new Node[G.nodeCount()];
    int value = 0;
    while (true) {
      Edge[] pred = new Edge[G.nodeCount()];
      int head = 0;
      int tail = 0;
      queue[tail++] = s;
      while (head < tail && pred[t.index()] == null) {
        Node v = queue[head++];
        for (Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
          Node w = e.target();
          if (w != s && pred[w.index()] == null && f[e.index()] < uCap.getInt(e)) {
            pred[w.index()] = e;
            queue[tail++] = w;
          }
        }
        for (Edge e = v.firstInEdge(); e != null; e = e.nextInEdge()) {
          Node w = e.source();
          if (w != s && pred[w.index()] == null && f[e.index()] > 0) {
            pred[w.index()] = e;
            queue[tail++] = w;
          }
        }
      }
      if (pred[t.index()] == null) {
        break;
      }
      // The bottleneck is the least free capacity of a forward edge or the least flow of a
      // backward edge on the path; a backward step cancels flow.
      int delta = Integer.MAX_VALUE;
      for (Node v = t; v != s; ) {
        Edge e = pred[v.index()];
        if (e.target() == v) {
          delta = Math.min(delta, uCap.getInt(e) - f[e.index()]);
          v = e.source();
        } else {
          delta = Math.min(delta, f[e.index()]);
          v = e.target();
        }
      }
      for (Node v = t; v != s; ) {
        Edge e = pred[v.index()];
        if (e.target() == v) {
          f[e.index()] += delta;
          v = e.source();
        } else {
          f[e.index()] -= delta;
          v = e.target();
        }
      }
      value += delta;
    }
    EdgeCursor ec = G.edges();
    while (ec.ok()) {
      Edge e = ec.edge();
      flow.setInt(e, f[e.index()]);
      ec.next();
    }
    return value;
  }


  //Helper Functions
  private static double[] edgeValues(Graph H, DataProvider dp) {
    // The array is indexed by edge index, as all lengths parameters above are.
    double[] result = new double[H.edgeCount()];
    EdgeCursor eit = H.edges();
    while (eit.ok()) {
      Edge e = eit.edge();
      result[e.index()] = dp.getDouble(e);
      eit.next();
    }
    return result;
  }


  private static double[] nodeValues(Graph H, DataProvider dp) {
    double[] result = new double[H.nodeCount()];
    NodeCursor nit = H.nodes();
    while (nit.ok()) {
      Node n = nit.node();
      result[n.index()] = dp.getDouble(n);
      nit.next();
    }
    return result;
  }


  private static double[] newNodeDoubles(Graph H) {
    return new double[H.nodeCount()];
  }

  private static Edge[] newEdgeArray(Graph H) {
    // Predecessor arrays hold one edge per node, so their length is N(), not E().
    return new Edge[H.nodeCount()];
  }


  private static void storeNodeValues(Graph H, double[] result, NodeMap valueNodeMap) {
    NodeCursor it = H.nodes();
    while (it.ok()) {
      Node v = it.node();
      valueNodeMap.setDouble(v, result[v.index()]);
      it.next();
    }
  }

  private static void storeNodeEdges(Graph H, Edge[] values, NodeMap edgeNodeMap) {
    NodeCursor it = H.nodes();
    while (it.ok()) {
      Node v = it.node();
      // Null entries are stored too, so unreached nodes read back as null from the map.
      edgeNodeMap.set(v, values[v.index()]);
      it.next();
    }
  }
}
