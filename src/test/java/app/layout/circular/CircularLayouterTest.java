/*
 * Lays out small graphs with CircularLayouter in each style and measures the result. The checks
 * are that a cluster's nodes share a circle whose radius follows from the chord between
 * neighbours, that no 30 by 30 boxes overlap, that cut vertices face the path they join, and that
 * graphs without edges keep their positions. make rebuilds the shared g and v before each layout.
 * layout makes the organic sub-layouter deterministic, so the runs repeat.
 */
package app.layout.circular;

import static org.junit.Assert.*;

import app.graph.EdgeCursor;
import app.graph.Node;
import app.layout.Graph;
import org.junit.Test;

public class CircularLayouterTest {

    // nodes are 30 x 30 boxes; neighbours on a cluster circle are one diagonal plus the spacing apart
    static final double DIAG = 30 * Math.sqrt(2);

    static final int[][] CYCLE = {{0, 1}, {1, 2}, {2, 3}, {3, 4}, {4, 5}, {5, 0}};
    // triangles 0-1-2 and 5-6-7 joined by the path 2-3-4-5
    static final int[][] TRIANGLES = {{0, 1}, {1, 2}, {2, 0}, {2, 3}, {3, 4}, {4, 5}, {5, 6}, {6, 7}, {7, 5}};
    static final int[][] TREE = {{0, 1}, {0, 2}, {0, 3}, {1, 4}, {1, 5}, {3, 6}};

    Graph g;
    Node[] v;

    void make(int n, int[][] edges) {
        g = new Graph();
        v = new Node[n];
        for (int i = 0; i < n; i++) {
            v[i] = g.createNode();
        }
        for (int i = 0; i < edges.length; i++) {
            g.createEdge(v[edges[i][0]], v[edges[i][1]]);
        }
    }

    void layout(byte style, int spacing) {
        CircularLayouter layouter = new CircularLayouter();
        layouter.getOrganicLayouter().setDeterministic(true);
        layouter.setLayoutStyle(style);
        layouter.setSpacing(spacing);
        layouter.doLayout(g);
    }

    /** Asserts that the given nodes lie at distance r from their centroid. */
    void assertOnCircle(int[] nodes, double r) {
        // Uses the centroid as the centre. For nodes spaced evenly on a circle, as in the
        // triangles and the hexagon checked here, the two coincide.
        double cx = 0, cy = 0;
        for (int i = 0; i < nodes.length; i++) {
            cx += g.getCenterX(v[nodes[i]]) / nodes.length;
            cy += g.getCenterY(v[nodes[i]]) / nodes.length;
        }
        for (int i = 0; i < nodes.length; i++) {
            assertEquals(r, Math.hypot(g.getCenterX(v[nodes[i]]) - cx, g.getCenterY(v[nodes[i]]) - cy), 1e-6);
        }
    }

    double dist(int a, int b) {
        return Math.hypot(g.getCenterX(v[a]) - g.getCenterX(v[b]), g.getCenterY(v[a]) - g.getCenterY(v[b]));
    }

    void assertNoOverlap() {
        for (int i = 0; i < v.length; i++) {
            for (int j = i + 1; j < v.length; j++) {
                // Two boxes of side 30 are disjoint when their centres differ by at least 30 along
                // x or along y.
                boolean apart = Math.abs(g.getCenterX(v[i]) - g.getCenterX(v[j])) >= 30
                        || Math.abs(g.getCenterY(v[i]) - g.getCenterY(v[j])) >= 30;
                assertTrue("nodes " + i + " and " + j + " overlap", apart);
            }
        }
    }

    @Test
    public void cycleStylePutsEachBiconnectedComponentOnItsOwnCircle() {
        make(8, TRIANGLES);
        layout(CircularLayouter.STYLE_CYCLE, 20);
        // the chord of a triangle is r * sqrt(3)
        assertOnCircle(new int[] {0, 1, 2}, (DIAG + 20) / Math.sqrt(3));
        assertOnCircle(new int[] {5, 6, 7}, (DIAG + 20) / Math.sqrt(3));
        assertNoOverlap();
        // the cut vertices face the path
        assertTrue(dist(2, 3) < dist(0, 3) && dist(2, 3) < dist(1, 3));
        assertTrue(dist(5, 4) < dist(6, 4) && dist(5, 4) < dist(7, 4));
    }

    @Test
    public void radialStyleCircleGrowsWithTheSpacing() {
        make(6, CYCLE);
        // the chord of a hexagon equals its radius
        layout(CircularLayouter.STYLE_RADIAL, 20);
        assertOnCircle(new int[] {0, 1, 2, 3, 4, 5}, DIAG + 20);
        assertNoOverlap();
        // The same graph is laid out again, with 40 more spacing, and the radius grows by exactly
        // those 40.
        layout(CircularLayouter.STYLE_RADIAL, 60);
        assertOnCircle(new int[] {0, 1, 2, 3, 4, 5}, DIAG + 60);
        assertNoOverlap();
    }

    @Test
    public void organicStyleSpreadsTheNodes() {
        make(8, TRIANGLES);
        layout(CircularLayouter.STYLE_ORGANIC, 20);
        assertNoOverlap();
    }

    @Test
    public void singleNodeClustersSitOneSpacingApart() {
        make(7, TREE);
        layout(CircularLayouter.STYLE_CYCLE, 20);
        // each node is a cluster of radius DIAG / 2, so neighbours are DIAG + 20 apart
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            // In the tree every node is its own cluster, so each edge's ends are exactly one
            // diagonal plus the spacing apart.
            assertEquals(DIAG + 20, dist(ec.edge().source().index(), ec.edge().target().index()), 1e-6);
        }
        assertNoOverlap();
    }

    @Test
    public void graphsWithoutClustersAreLeftAsTheyAre() {
        make(1, new int[0][]);
        g.setCenter(v[0], 7, 5);
        layout(CircularLayouter.STYLE_ORGANIC, 20);
        assertEquals(7, g.getCenterX(v[0]), 0);
        assertEquals(5, g.getCenterY(v[0]), 0);
        // Both style values 0 and 1 must leave three isolated nodes at their own centres, just as
        // the organic style leaves the single node.
        for (byte style = 0; style < 2; style++) {
            make(3, new int[0][]);
            for (int i = 0; i < 3; i++) {
                g.setCenter(v[i], 100 * i, 5);
            }
            layout(style, 20);
            for (int i = 0; i < 3; i++) {
                assertEquals(100 * i, g.getCenterX(v[i]), 0);
                assertEquals(5, g.getCenterY(v[i]), 0);
            }
        }
    }
}
