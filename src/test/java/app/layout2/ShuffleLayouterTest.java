package app.layout2;

import app.graph.Node;
import app.graph.NodeMap;
import app.layout.CoreLayouter;
import app.layout.Graph;
import org.junit.Test;

import static org.junit.Assert.*;

public class ShuffleLayouterTest {

  /**
   * x and y name the top-left corner; half the size is added because the graph stores centres.
   */
  private static Node node(Graph g, double x, double y, double w, double h) {
    Node n = g.createNode();
    g.setSize(n, w, h);
    g.setCenter(n, x + w / 2, y + h / 2);
    return n;
  }

  /** Fails if two nodes, each grown by half its distance, overlap. */
  private static void assertNoOverlap(Graph g, double[] dist) {
    Node[] ns = g.getNodeArray();
    for (int i = 0; i < ns.length; i++) {
      for (int j = i + 1; j < ns.length; j++) {
        // Each box grows by half its own distance, so a pair needs (dist[i] + dist[j]) / 2 between
        // them; the 1e-9 lets boxes exactly that far apart pass despite rounding.
        double gap = (dist[i] + dist[j]) / 2 - 1e-9;
        double dx = Math.abs(g.getCenterX(ns[i]) - g.getCenterX(ns[j]));
        double dy = Math.abs(g.getCenterY(ns[i]) - g.getCenterY(ns[j]));
        // Boxes overlap only if they are too close on both axes at once; enough room on either
        // axis separates them.
        boolean overlap = dx < (g.getWidth(ns[i]) + g.getWidth(ns[j])) / 2 + gap
            && dy < (g.getHeight(ns[i]) + g.getHeight(ns[j])) / 2 + gap;
        assertFalse("nodes " + i + " and " + j + " overlap", overlap);
      }
    }
  }

  /** A dozen nodes, piled up by the core layouter, come apart in every mode and variant. */
  @Test
  public void removesOverlapsOfADozenNodes() {
    byte[] modes = {ShuffleLayouter.MODE_MINIMAL_AXIS, ShuffleLayouter.MODE_CENTER_DISTANCE};
    // Bit 0 of v picks the mode, bit 1 compact packing and bit 2 swapped axes, so the 8 values
    // cover every combination.
    for (int v = 0; v < 8; v++) {
      final Graph g = new Graph();
      NodeMap perNode = g.createNodeMap();
      double[] dist = new double[12];
      for (int i = 0; i < 12; i++) {
        // far apart, so nothing overlaps unless the core layouter runs first
        Node n = node(g, 10000 + 1000 * i, 0, 20 + (i * 13) % 40, 15 + (i * 7) % 30);
        // Nodes 0, 3, 6 and 9 get 12 under the key; the rest have no entry and are expected to
        // keep the global 6 set below.
        dist[i] = i % 3 == 0 ? 12 : 6;
        if (i % 3 == 0) {
          perNode.setDouble(n, 12);
        }
      }
      g.addDataProvider(ShuffleLayouter.MINIMAL_DISTANCE_KEY, perNode);
      ShuffleLayouter sl = new ShuffleLayouter();
      sl.setMinimalDistance(6);
      sl.setMode(modes[v & 1]);
      sl.setCompact((v & 2) != 0);
      sl.setSwapAxes((v & 4) != 0);
      // Piles every centre into a 90x70 area, so the nodes overlap whatever their start positions
      // were.
      sl.setCoreLayouter(new CoreLayouter() {
        public boolean canLayout(Graph graph) {
          return true;
        }

        public void doLayout(Graph graph) {
          Node[] ns = graph.getNodeArray();
          for (int i = 0; i < ns.length; i++) {
            graph.setCenter(ns[i], (i * 37) % 90, (i * 53) % 70);
          }
        }
      });
      sl.doLayout(g);
      String variant = "variant " + v;
      Node[] ns = g.getNodeArray();
      for (int i = 0; i < 12; i++) {
        // Start centres lie at x 10010 or more; anything below 2000 shows the core layouter's
        // result was used.
        assertTrue(variant, g.getCenterX(ns[i]) < 2000);
        // Only centres may move; sizes stay as built.
        assertEquals(variant, 20 + (i * 13) % 40, g.getWidth(ns[i]), 0);
        assertEquals(variant, 15 + (i * 7) % 30, g.getHeight(ns[i]), 0);
      }
      try {
        assertNoOverlap(g, dist);
      } catch (AssertionError e) {
        // Rethrown so the message names the failing combination.
        throw new AssertionError(variant + ": " + e.getMessage());
      }
    }
  }

  /**
   * Two flat boxes, 200x20 at (0,0) and (150,10), distance 0. MINIMAL_AXIS: the intersection
   * (50 wide, 10 high) is not narrower than high, so the second box goes below the first.
   * CENTER_DISTANCE: the centres are 150 apart horizontally and 10 vertically, so it goes right.
   */
  @Test
  public void modeChoosesTheAxis() {
    // Row 0 puts b below a, row 1 right of a; the loop uses modes 0 and 1 as row indices, in the
    // order of the comment above.
    double[][] expected = {{250, 30}, {300, 20}};
    for (byte mode = 0; mode < 2; mode++) {
      Graph g = new Graph();
      Node a = node(g, 0, 0, 200, 20);
      Node b = node(g, 150, 10, 200, 20);
      ShuffleLayouter sl = new ShuffleLayouter();
      sl.setMinimalDistance(0);
      sl.setMode(mode);
      sl.doLayout(g);
      // a keeps its place; only b is moved.
      assertEquals(100, g.getCenterX(a), 0);
      assertEquals(10, g.getCenterY(a), 0);
      assertEquals(expected[mode][0], g.getCenterX(b), 0);
      assertEquals(expected[mode][1], g.getCenterY(b), 0);
    }
  }

  /**
   * Compact, distance 0: a=10x20 at (60,10), b=40x20 at (10,20), c=30x20 at (50,20). Packed in
   * the order a, c, b: c goes below a (y 30); b, clear of both, keeps its place.
   */
  @Test
  public void compactPackingMovesOnlyWhatOverlaps() {
    Graph g = new Graph();
    Node a = node(g, 60, 10, 10, 20);
    Node b = node(g, 10, 20, 40, 20);
    Node c = node(g, 50, 20, 30, 20);
    ShuffleLayouter sl = new ShuffleLayouter();
    sl.setMinimalDistance(0);
    sl.setCompact(true);
    sl.doLayout(g);
    assertEquals(20, g.getCenterY(a), 0);
    // b keeps its centre y 20 + 10 = 30: it touches c at x 50, which with distance 0 is no
    // overlap.
    assertEquals(30, g.getCenterY(b), 0);
    // c keeps x 50 + 15 = 65 and drops only until its top meets a's bottom at 30, so its centre is
    // 40.
    assertEquals(65, g.getCenterX(c), 0);
    assertEquals(40, g.getCenterY(c), 0);
  }

  /**
   * 20x20 nodes at (0,0) and (22,0), global distance 4, the first has 10 under the key: the
   * boxes grow by 5 and 2 and are pushed 5 + 2 apart (the second left edge at 27).
   * Without the key both grow by 2 only and would end 4 apart.
   */
  @Test
  public void perNodeDistanceKey() {
    Graph g = new Graph();
    Node a = node(g, 0, 0, 20, 20);
    Node b = node(g, 22, 0, 20, 20);
    NodeMap m = g.createNodeMap();
    m.setDouble(a, 10);
    g.addDataProvider(ShuffleLayouter.MINIMAL_DISTANCE_KEY, m);
    ShuffleLayouter sl = new ShuffleLayouter();
    sl.setMinimalDistance(4);
    sl.doLayout(g);
    assertEquals(10, g.getCenterX(a), 0);
    assertEquals(37, g.getCenterX(b), 0);
    // b is pushed sideways only; its centre y stays 10.
    assertEquals(10, g.getCenterY(b), 0);
  }

  @Test
  public void emptyGraphWithSwapAxes() {
    ShuffleLayouter sl = new ShuffleLayouter();
    sl.setSwapAxes(true);
    // An empty graph must lay out without error, with plain and with compact packing.
    sl.doLayout(new Graph());
    sl.setCompact(true);
    sl.doLayout(new Graph());
  }

  @Test
  public void negativeMinimalDistanceIsRefused() {
    ShuffleLayouter sl = new ShuffleLayouter();
    try {
      sl.setMinimalDistance(-1);
      fail("negative distance accepted");
    } catch (IllegalArgumentException expected) {
    }
    // The refused value leaves the default distance of 5 in place.
    assertEquals(5.0, sl.getMinimalDistance(), 0);
  }
}
