/*
 * Checks the static routines of ShortestPaths on small hand-built graphs: hop counts,
 * Bellman-Ford, Dijkstra, bidirectional search, SPFA, the solve entry point, Johnson's all-pairs
 * method and marking of shortest-path edges. Each test rebuilds the shared fields g, n and e
 * through build and passes edge lengths as arrays or maps in edge creation order. Results are
 * checked as distance arrays and as paths rebuilt from predecessor edges. The Johnson tests also
 * confirm that the graph is left exactly as it was built.
 */
package graph.shortest;

import static org.junit.Assert.*;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import app.util.IntArrayWrapper;
import org.junit.Test;

public class ShortestPathsTest {

  /**
   * Expected distance of any node the search cannot reach.
   */
  private static final double INF = Double.POSITIVE_INFINITY;

  private Graph g;
  private Node[] n;
  private Edge[] e;

  /** Creates nodes 0..nodes-1 and the edges {source, target}, edge i = e[i]. */
  private void build(int nodes, int[][] edges) {
    g = new Graph();
    n = new Node[nodes];
    for (int i = 0; i < nodes; i++) {
      n[i] = g.createNode();
    }
    // e[i] is the i-th created edge, so position i of a length array belongs to e[i].
    e = new Edge[edges.length];
    for (int i = 0; i < edges.length; i++) {
      e[i] = g.createEdge(n[edges[i][0]], n[edges[i][1]]);
    }
  }

  /**
   * 0->1 (4), 0->2 (1), 2->1 (2), 1->3 (1), 2->3 (5), 3->4 (3), 5->4 (1).
   * A DAG; node 5 is not reachable from 0 along the edge directions.
   */
  private double[] sample() {
    build(6, new int[][] {{0, 1}, {0, 2}, {2, 1}, {1, 3}, {2, 3}, {3, 4}, {5, 4}});
    // Lengths are in edge order, so position 4 (length 5) is the edge 2->3.
    return new double[] {4, 1, 2, 1, 5, 3, 1};
  }

  /**
   * Edge indices in list order, so a whole route can be compared with a single assertArrayEquals.
   */
  private static int[] indices(EdgeList list) {
    int[] r = new int[list.size()];
    int i = 0;
    for (EdgeCursor c = list.edges(); c.ok(); c.next()) {
      r[i++] = c.edge().index();
    }
    return r;
  }

  private static int[] indices(Path path) {
    int[] r = new int[path.size()];
    int i = 0;
    for (NodeCursor c = path.nodes(); c.ok(); c.next()) {
      r[i++] = c.node().index();
    }
    return r;
  }

  @Test
  public void unitLengthPathsCountsHops() {
    sample();
    double[] d = new double[6];
    ShortestPaths.unitLengthPaths(g, n[0], true, d);
    assertArrayEquals(new double[] {0, 1, 1, 2, 3, INF}, d, 0);
    // Ignoring direction, node 5 is reached over 5->4 one hop after node 4 (0, 1, 3, 4, 5).
    ShortestPaths.unitLengthPaths(g, n[0], false, d);
    assertArrayEquals(new double[] {0, 1, 1, 2, 3, 4}, d, 0);
  }

  @Test
  public void bellmanFordAllowsNegativeLengthsOnDagAndFailsOnCycle() {
    double[] len = sample();
    // Now 0->2->3 costs 1 - 3 = -2, which beats 0->1->3 (5); node 1 costs 3 via 2, and node 4
    // costs -2 + 3 = 1.
    len[4] = -3; // 2->3
    double[] d = new double[6];
    Edge[] pred = new Edge[6];
    assertTrue(ShortestPaths.bellmanFord(g, n[0], len, d, pred));
    assertArrayEquals(new double[] {0, 3, 1, -2, 1, INF}, d, 0);
    assertSame(e[4], pred[3]);
    assertNull(pred[0]);
    assertNull(pred[5]);

    // The edge 4->0 (length 1 below) closes cycles through the source, and the call is then
    // expected to return false and leave the distance array as it was.
    g.createEdge(n[4], n[0]);
    double[] untouched = {7, 7, 7, 7, 7, 7};
    assertFalse(ShortestPaths.bellmanFord(g, n[0], new double[] {4, 1, 2, 1, -3, 3, 1, 1}, untouched));
    assertArrayEquals(new double[] {7, 7, 7, 7, 7, 7}, untouched, 0);
  }

  @Test
  public void dijkstraDirectedAndUndirected() {
    double[] len = sample();
    double[] d = new double[6];
    Edge[] pred = new Edge[6];
    ShortestPaths.dijkstra(g, n[0], true, len, d, pred);
    // 0->2->1->3->4 costs 1 + 2 + 1 + 3 = 7, which is cheaper than 0->1->3->4 at 8.
    assertArrayEquals(new double[] {0, 3, 1, 4, 7, INF}, d, 0);
    // The first five values are nodes, the last four are edges, and both run from the target back
    // to the source.
    assertArrayEquals(new int[] {4, 3, 1, 2, 0, 5, 3, 2, 1},
        concat(indices(ShortestPaths.pathFromPredecessors(n[0], n[4], pred)),
               indices(ShortestPaths.edgesFromPredecessors(n[0], n[4], pred))));
    assertEquals(0, ShortestPaths.pathFromPredecessors(n[0], n[5], pred).size());

    // undirected from 4: 4-3 (3), 4-5 (1), 3-1 (1), then 2 via 1 (4+2) and 0 via 2 (6+1)
    ShortestPaths.dijkstra(g, n[4], false, len, d);
    assertArrayEquals(new double[] {7, 4, 6, 3, 0, 1}, d, 0);
  }

  private static int[] concat(int[] a, int[] b) {
    int[] r = new int[a.length + b.length];
    System.arraycopy(a, 0, r, 0, a.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  @Test
  public void bidirectionalDistanceAndPath() {
    double[] len = sample();
    Edge[] pred = new Edge[6];
    assertEquals(7, ShortestPaths.bidirectionalDistance(g, n[0], n[4], true, len, pred), 0);
    assertArrayEquals(new int[] {5, 3, 2, 1}, indices(ShortestPaths.edgesFromPredecessors(n[0], n[4], pred)));
    assertArrayEquals(new int[] {5, 3, 2, 1}, indices(ShortestPaths.bidirectionalPath(g, n[0], n[4], true, len)));
    // 5 is reachable from 0 only against the direction of 5->4
    assertEquals(INF, ShortestPaths.bidirectionalDistance(g, n[0], n[5], true, len, pred), 0);
    assertTrue(ShortestPaths.bidirectionalPath(g, n[0], n[5], true, len).isEmpty());
    // 7 to node 4 plus 1 for 5->4 taken backwards, which is edge 6 at the head of the path.
    assertEquals(8, ShortestPaths.bidirectionalDistance(g, n[0], n[5], false, len, new Edge[6]), 0);
    assertArrayEquals(new int[] {6, 5, 3, 2, 1}, indices(ShortestPaths.bidirectionalPath(g, n[0], n[5], false, len)));
  }

  @Test
  public void shortestPathLengthFillsPredecessorMap() {
    double[] len = sample();
    NodeMap pred = g.createNodeMap();
    // The predecessor map gives the same target-to-source order as the predecessor array does.
    double d = ShortestPaths.shortestPathLength(g, n[0], n[4], true, IntArrayWrapper.wrap(len), pred);
    assertEquals(7, d, 0);
    assertArrayEquals(new int[] {4, 3, 1, 2, 0}, indices(ShortestPaths.pathFromPredecessorMap(n[0], n[4], pred)));
    assertArrayEquals(new int[] {5, 3, 2, 1}, indices(ShortestPaths.edgesFromPredecessorMap(n[0], n[4], pred)));
  }

  @Test
  public void spfaHandlesNegativeLengthsAndDetectsNegativeCycle() {
    sample();
    // With length 2 the cycle costs -3 + 3 + 2 = 2, so the distances match the acyclic case.
    g.createEdge(n[4], n[2]); // cycle 2->3->4->2, not through the source
    double[] len = {4, 1, 2, 1, -3, 3, 1, 2};
    double[] d = new double[6];
    assertTrue(ShortestPaths.spfa(g, n[0], true, len, d));
    assertArrayEquals(new double[] {0, 3, 1, -2, 1, INF}, d, 0);

    len[7] = -1; // the cycle now has length -3 + 3 - 1 = -1
    assertFalse(ShortestPaths.spfa(g, n[0], true, len, d));
  }

  @Test
  public void solveFallsBackFromCycleToSpfa() {
    double[] l = sample();
    l[4] = -3;
    EdgeVisitor len = g.createEdgeMap();
    for (int i = 0; i < l.length; i++) {
      len.setDouble(e[i], l[i]);
    }
    // The cycle 0->2->3->4->0 costs 1 - 3 + 3 + 2 = 3, so the acyclic distances still hold and
    // solve must succeed.
    len.setDouble(g.createEdge(n[4], n[0]), 2);
    NodeMap dist = g.createNodeMap();
    NodeMap pred = g.createNodeMap();
    assertTrue(ShortestPaths.solve(g, n[0], true, len, dist, pred));
    assertEquals(-2, dist.getDouble(n[3]), 0);
    assertEquals(1, dist.getDouble(n[4]), 0);
    assertEquals(INF, dist.getDouble(n[5]), 0);
    // The predecessor map holds the Edge object itself, here the negative edge 2->3.
    assertSame(e[4], pred.get(n[3]));
    assertNull(pred.get(n[5]));
  }

  @Test
  public void johnsonAllPairs() {
    // 0->1 (2), 1->2 (-1), 2->0 (3), 0->2 (4); node 3 is isolated
    build(4, new int[][] {{0, 1}, {1, 2}, {2, 0}, {0, 2}});
    double[][] d = new double[4][4];
    // Worked values: 0 to 2 is min(4, 2 - 1) = 1, 1 to 0 is -1 + 3 = 2, and 2 to 1 is 3 + 2 = 5.
    assertTrue(ShortestPaths.johnsonAllPairs(g, true, new double[] {2, -1, 3, 4}, d));
    assertArrayEquals(new double[] {0, 2, 1, INF}, d[0], 1e-9);
    assertArrayEquals(new double[] {2, 0, -1, INF}, d[1], 1e-9);
    assertArrayEquals(new double[] {3, 5, 0, INF}, d[2], 1e-9);
    assertArrayEquals(new double[] {INF, INF, INF, 0}, d[3], 1e-9);
    // Whatever Johnson's method does internally, the node count, edge order, edge indices and
    // degrees must match the graph as built.
    assertUnchanged();
  }

  @Test
  public void johnsonFailsOnNegativeCycleAndRestoresGraph() {
    build(4, new int[][] {{0, 1}, {1, 2}, {2, 0}, {0, 2}});
    double[][] d = new double[4][4];
    // The cycle 0->1->2->0 costs 2 - 1 - 2 = -1.
    assertFalse(ShortestPaths.johnsonAllPairs(g, true, new double[] {2, -1, -2, 4}, d));
    assertUnchanged();
  }

  /**
   * Compares against the graph that build created: four nodes and four edges in their original
   * order and indices, two out-edges at node 0, and node 3 still isolated.
   */
  private void assertUnchanged() {
    assertEquals(4, g.nodeCount());
    assertEquals(4, g.edgeCount());
    int i = 0;
    for (EdgeCursor c = g.edges(); c.ok(); c.next(), i++) {
      assertSame(e[i], c.edge());
      assertEquals(i, c.edge().index());
    }
    assertEquals(2, n[0].outDegree());
    assertEquals(0, n[3].inDegree() + n[3].outDegree());
  }

  @Test
  public void markShortestPathDagMarksAllShortestPathEdges() {
    // diamond 0->1->3, 0->2->3, detour 0->4->5->3, and 6->1 from a node 0 does not reach
    build(7, new int[][] {{0, 1}, {0, 2}, {1, 3}, {2, 3}, {0, 4}, {4, 5}, {5, 3}, {6, 1}});
    boolean[] marked = new boolean[8];
    // No lengths are given; both diamond routes take two hops, while the detour takes three and
    // 6->1 is unreachable from 0, so only edges 0 to 3 are marked.
    ShortestPaths.markShortestPathDag(g, n[0], n[3], true, IntArrayWrapper.wrap(marked));
    assertArrayEquals(new boolean[] {true, true, true, true, false, false, false, false}, marked);
  }
}
