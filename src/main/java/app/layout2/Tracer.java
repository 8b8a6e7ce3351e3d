/*
 * Times one layout run and measures how far it moved the nodes: start() saves every node centre by
 * node index, and stop() compares the current centres with them, logging the elapsed time, the
 * count of moved nodes and the largest straight-line move. start must come before stop.
 */
package app.layout2;

import app.graph.Node;
import app.graph.NodeCursor;
import app.layout.Graph;
import app.util.Log;
import app.util.Timer;

/**
 * Debug trace of one layout run: start() notes the graph size and the node
 * centres, stop() logs the elapsed time and how far the nodes were moved.
 */
class Tracer {
    private Graph graph;
    private Timer timer;
    private double[] startX;
    private double[] startY;

    Tracer(Graph graph) {
        this.graph = graph;
    }

    void start() {
        timer = new Timer();
        startX = new double[graph.nodeCount()];
        startY = new double[graph.nodeCount()];
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            startX[n.index()] = graph.getCenterX(n);
            startY[n.index()] = graph.getCenterY(n);
        }
        Log.log(this, "start: " + graph.nodeCount() + " nodes, " + graph.edgeCount() + " edges");
    }

    void stop() {
        // Without a start since the last stop there are no saved centres, so nothing is logged.
        if (timer == null) {
            return;
        }
        int moved = 0;
        double maxMove = 0;
        for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            Node n = nc.node();
            double dx = graph.getCenterX(n) - startX[n.index()];
            double dy = graph.getCenterY(n) - startY[n.index()];
            // A node moved by dx 3 and dy 4 counts as moved 5.
            double d = Math.sqrt(dx * dx + dy * dy);
            if (d > 0) {
                moved++;
                maxMove = Math.max(maxMove, d);
            }
        }
        Log.log(this, "stop after " + timer.elapsed() + " ms: " + moved + " nodes moved, at most " + maxMove);
        // Clearing the timer makes a second stop return early until start is called again.
        timer = null;
    }
}
