/*
 * Runs ForceDirectedLayouter on a 12-node ring with three chords, which starts from a fixed grid.
 * The checks are that nodes spread apart while neighbours stay closer than other pairs, that
 * deterministic runs repeat exactly, that an edge-length provider stretches edges, and that the
 * two sphere-of-action modes limit which nodes move. CountingLayouter counts moveParticle calls,
 * which shows where the iteration cap and the time limit end a run. Invalid force types must be
 * refused.
 */
package app.layout2;

import static org.junit.Assert.*;

import app.graph.EdgeCursor;
import app.graph.EdgeVisitor;
import app.graph.Node;
import app.graph.NodeMap;
import app.layout.Graph;
import org.junit.Test;

public class ForceDirectedLayouterTest {

    /** A cycle 0-1-..-(n-1)-0 plus the given chords; nodes start on a 4-column grid, 100 apart. */
    static Graph ring(int n, int[][] chords) {
        Graph g = new Graph();
        Node[] v = new Node[n];
        for (int i = 0; i < n; i++) {
            v[i] = g.createNode();
            // Four columns 100 apart, so 12 nodes fill three rows and each start spot is known for
            // the moved check.
            g.setCenter(v[i], 100 * (i % 4), 100 * (i / 4));
        }
        for (int i = 0; i < n; i++) {
            g.createEdge(v[i], v[(i + 1) % n]);
        }
        for (int i = 0; i < chords.length; i++) {
            g.createEdge(v[chords[i][0]], v[chords[i][1]]);
        }
        return g;
    }

    /**
     * These three chords add to the 12 ring edges, giving 15 edges.
     */
    static final int[][] CHORDS = {{0, 6}, {3, 9}, {1, 4}};

    static double dist(Graph g, Node a, Node b) {
        return Math.hypot(g.getCenterX(a) - g.getCenterX(b), g.getCenterY(a) - g.getCenterY(b));
    }

    /** Mean centre distance over adjacent (adjacent == true) or non-adjacent node pairs. */
    static double meanDist(Graph g, boolean adjacent) {
        Node[] a = g.getNodeArray();
        double sum = 0;
        int count = 0;
        for (int i = 0; i < a.length; i++) {
            for (int j = i + 1; j < a.length; j++) {
                if ((a[i].findEdge(a[j]) != null) == adjacent) {
                    sum += dist(g, a[i], a[j]);
                    count++;
                }
            }
        }
        // If no pair qualifies, count is 0 and the result is NaN.
        return sum / count;
    }

    static ForceDirectedLayouter layouter() {
        ForceDirectedLayouter fdl = new ForceDirectedLayouter();
        fdl.setDeterministic(true);
        return fdl;
    }

    @Test
    public void layoutSpreadsNodesAndKeepsNeighboursClose() {
        Graph g = ring(12, CHORDS);
        layouter().doLayout(g);
        Node[] a = g.getNodeArray();
        for (int i = 0; i < a.length; i++) {
            for (int j = i + 1; j < a.length; j++) {
                // nodes are 30x30; distinct and not overlapping
                assertTrue(i + "-" + j, dist(g, a[i], a[j]) > 30);
            }
        }
        assertTrue(meanDist(g, true) < meanDist(g, false));
    }

    @Test
    public void deterministicModeRepeatsTheLayout() {
        Graph g1 = ring(12, CHORDS);
        Graph g2 = ring(12, CHORDS);
        layouter().doLayout(g1);
        layouter().doLayout(g2);
        Node[] a1 = g1.getNodeArray();
        Node[] a2 = g2.getNodeArray();
        for (int i = 0; i < a1.length; i++) {
            // A delta of 0 requires identical coordinates.
            assertEquals(g1.getCenterX(a1[i]), g2.getCenterX(a2[i]), 0);
            assertEquals(g1.getCenterY(a1[i]), g2.getCenterY(a2[i]), 0);
        }
    }

    @Test
    public void edgeLengthProviderStretchesEdges() {
        Graph plain = ring(12, CHORDS);
        layouter().doLayout(plain);
        Graph g = ring(12, CHORDS);
        EdgeVisitor length = g.createEdgeMap();
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            length.setDouble(ec.edge(), 200);
        }
        // Every edge asks for length 200 through edgeLengthKey.
        g.addDataProvider(ForceDirectedLayouter.edgeLengthKey, length);
        layouter().doLayout(g);
        // wished length 200 instead of the node distance 80
        assertTrue(meanDist(g, true) > 1.5 * meanDist(plain, true));
    }

    /** Lays out the plain 12-cycle in the given mode with the given nodes marked; returns which nodes moved. */
    static boolean[] movedInMode(byte mode, int[] marked) {
        Graph g = ring(12, new int[0][]);
        Node[] a = g.getNodeArray();
        // Marked nodes are true in this map, which is registered under sphereOfActionKey.
        NodeMap sphere = g.createNodeMap();
        for (int i = 0; i < marked.length; i++) {
            sphere.setBool(a[marked[i]], true);
        }
        g.addDataProvider(ForceDirectedLayouter.sphereOfActionKey, sphere);
        ForceDirectedLayouter fdl = layouter();
        fdl.setLayoutMode(mode);
        fdl.doLayout(g);
        boolean[] moved = new boolean[12];
        for (int i = 0; i < 12; i++) {
            // A node counts as moved if either coordinate differs at all from its grid start.
            moved[i] = g.getCenterX(a[i]) != 100 * (i % 4) || g.getCenterY(a[i]) != 100 * (i / 4);
        }
        return moved;
    }

    @Test
    public void sphereModeTwoMovesOnlyMarkedNodes() {
        // Only the marked nodes 0 and 6 may leave their spots.
        boolean[] moved = movedInMode((byte) 2, new int[] {0, 6});
        for (int i = 0; i < 12; i++) {
            assertEquals("node " + i, i == 0 || i == 6, moved[i]);
        }
    }

    @Test
    public void sphereModeOneAlsoMovesTheSurroundings() {
        // node 0 marked: nodes less than 5 hops away move (1..4, 8..11), nodes 5, 6, 7 stay
        boolean[] moved = movedInMode((byte) 1, new int[] {0});
        for (int i = 0; i < 12; i++) {
            assertEquals("node " + i, i < 5 || i > 7, moved[i]);
        }
    }

    /** Counts the particle moves, i.e. the iterations of a run. */
    static class CountingLayouter extends ForceDirectedLayouter {
        int moves;

        /**
         * Counts each call before delegating, so moves equals the iterations that moved a
         * particle.
         */
        protected void moveParticle(Particle particle, Force force, double forceLength) {
            moves++;
            super.moveParticle(particle, force, forceLength);
        }
    }

    static int iterations(double factor, long timeLimit) {
        CountingLayouter fdl = new CountingLayouter();
        fdl.setDeterministic(true);
        fdl.setMinEdgeLength(0); // never converges, so only the cap or the time ends the run
        fdl.setIterationFactor(factor);
        fdl.setTimeLimit(timeLimit);
        fdl.doLayout(ring(12, CHORDS));
        return fdl.moves;
    }

    @Test
    public void iterationFactorAndTimeLimitEndTheRun() {
        // cap = max(factor * 12^2 + 20 * 12, 10000)
        assertEquals(10000, iterations(0, 30000));
        // Factor 0 gives 240, so the floor of 10000 applies. Factor 100 gives 100 * 144 + 240 =
        // 14640.
        assertEquals(14640, iterations(100, 30000));
        // time checked every 1 + 100000/12 + 1 = 8335 iterations; the run stops at the first check past the limit
        int moves = iterations(1000, 0);
        assertTrue(moves < 144240);
        assertEquals(0, moves % 8335);
    }

    @Test
    public void invalidForceTypesAreRefused() {
        ForceDirectedLayouter fdl = new ForceDirectedLayouter();
        try {
            fdl.setAttractionType(3);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            fdl.setRepulsionType(-1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // The rejected setters leave the default types in place.
        assertEquals(ForceDirectedLayouter.ATTRACTION_LINEAR, fdl.getAttractionType());
        assertEquals(ForceDirectedLayouter.ATTRACTION_LINEAR, fdl.getRepulsionType());
    }
}
