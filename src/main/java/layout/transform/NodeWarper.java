package layout.transform;

import app.geom.Point;
import app.graph.NodeCursor;
import app.layout.CoreLayouter;
import app.layout.Graph;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements a layout algorithm that applies point warps to all
 * nodes in a graph.
 * <p>
 * Warps are added using {@link #addAxisWarp} or {@link #addRadialWarp}.
 * The warps are performed in the order they were added.
 * Explanation of the warp parameters can be found in the respective warp object
 * constructors.
 * </p>
 */
public class NodeWarper implements CoreLayouter {
    /**
     * Warps are applied in insertion order; each one sees the point left by the one before.
     */
    private List warps = new ArrayList();

    /**
     * Add a radial warp point modifier.
     * @see RadialWarp#RadialWarp(Point,double,double,double)
     */
    public void addRadialWarp(Point center, double innerLimit, double outerLimit,
    double slope)
    {
        warps.add(new RadialWarp(center, innerLimit, outerLimit, slope));
    }

    /**
     * Add an axis warp point modifier.
     * @see AxisWarp#AxisWarp(Point,double,double,double,double)
     */
    public void addAxisWarp(Point center, double linearLimit, double outerLimit,
    double yFactor, double slope)
    {
        warps.add(new AxisWarp(center, linearLimit, outerLimit, yFactor, slope));
    }

    /**
     * Implementation of {@link CoreLayouter#canLayout}: Returns always
     * <code>true</code>.
     */
    public boolean canLayout(Graph graph) {
        return true;
    }

    /**
     * Applies all previously given point warps to the given graph.
     * @see #applyWarp(Graph, PointWarp)
     */
    public void doLayout(Graph graph) {
        // One point object is reused for all nodes; each center is written back only after all
        // warps have run.
        Point2D.Double p = new Point2D.Double();
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
            p.x = graph.getCenterX(cursor.node());
            p.y = graph.getCenterY(cursor.node());
            for (int i = 0; i < warps.size(); i++) {
                ((PointWarp)warps.get(i)).apply(p);
            }
            graph.setCenter(cursor.node(), p.x, p.y);
        }
    }

    /**
     * Applies a radial warp to the graph described by the given
     * warp parameters. This is a convenient wrapper around
     * the methods {@link #applyWarp(Graph, PointWarp)} and the
     * {@link RadialWarp} constructor.
     * @see RadialWarp#RadialWarp(Point,double,double,double)
     */
    public final static void applyRadialWarp(Graph graph,
    double centerX, double centerY, double innerLimit, double outerLimit,
    double slope)
    {
        applyWarp(graph,
                new RadialWarp(new Point(centerX, centerY),
                    innerLimit, outerLimit, slope));
    }

    /**
     * Applies an axis warp to the graph described by the given
     * warp parameters. This is a convenient wrapper around
     * the methods {@link #applyWarp(Graph, PointWarp)} and the
     * {@link AxisWarp} constructor.
     * @see AxisWarp#AxisWarp(Point,double,double,double,double)
     */
    public final static void applyAxisWarp(Graph graph,
    double centerX, double centerY, double linearLimit, double outerLimit,
    double yFactor, double slope)
    {
        applyWarp(graph,
                new AxisWarp(new Point(centerX, centerY),
                    linearLimit, outerLimit, yFactor, slope));
    }

    /**
     * Applies one warp operation to all nodes in the given graph.
     */
    public final static void applyWarp(Graph graph, PointWarp warp) {
        Point2D.Double p = new Point2D.Double();
        for (NodeCursor cursor = graph.nodes(); cursor.ok(); cursor.next()) {
            p.x = graph.getCenterX(cursor.node());
            p.y = graph.getCenterY(cursor.node());
            warp.apply(p);
            graph.setCenter(cursor.node(), p.x, p.y);
        }
    }


    /**
     * Represents an abstract point modifier operation.
     */
    public static interface PointWarp {
        void apply(Point2D.Double p);
    }


    /**
     * Implements a radial warp function: distances to the reference point
     * within the inner limit are multiplied by the slope, distances beyond
     * the outer limit are shifted linearly, and in between a quadratic
     * transition is used. The y distance is divided by the y scale before
     * and multiplied by it after warping.
     */
    private final static class RadialWarp implements PointWarp {
        private Point center;
        private double innerLimit, outerLimit;
        private double slope, curvature, tailOffset;
        private double yScale;

        /**
         * A yScale of 1 makes this warp circular.
         */
        public RadialWarp(Point center, double innerLimit, double outerLimit, double slope) {
            this(center, innerLimit, outerLimit, 1.0, slope);
        }

        public RadialWarp(Point center, double innerLimit, double outerLimit,
                          double yScale, double slope)
        {
            this.center = center;
            this.innerLimit = innerLimit;
            this.outerLimit = outerLimit;
            this.slope = slope;
            this.yScale = yScale;
            // Chosen so the middle curve has a slope of exactly 1 at outerLimit, matching the
            // tail. tailOffset is the curve's value there, so the warped distance is continuous.
            // Inner 10, outer 30 and slope 3 give curvature 0.05 and tailOffset 70; r 20 maps to
            // 55 and r 40 to 80.
            this.curvature = (slope - 1)/(2*(outerLimit - innerLimit));
            this.tailOffset = slope*outerLimit -
            curvature*(outerLimit - innerLimit)*(outerLimit - innerLimit);
        }

        public void apply(Point2D.Double p) {
            double dx = p.x - center.getX();
            // Dividing dy by yScale measures distance on an ellipse; the y part is scaled back
            // when written.
            double dy = (p.y - center.getY())/yScale;

            double r = Math.sqrt(dx*dx + dy*dy);
            // A point at the center keeps its position; this also avoids dividing by r = 0.
            if (r == 0.0) return;
            double warpedR;

            // scale radius
            if (r < innerLimit) {
                warpedR = r*slope;
            } else if (r < outerLimit) {
                warpedR = r*slope - (r - innerLimit)*(r - innerLimit)*curvature;
            } else {
                warpedR = tailOffset + r - outerLimit;
            }

            // Only the distance changes; the direction from the center is kept.
            p.x = center.getX() + dx*warpedR/r;
            p.y = center.getY() + yScale*dy*warpedR/r;
        }
    }


    /**
     * Implements a warp function that warps the x and y distances to the
     * reference point separately, using the same limits and slope for both.
     * The y distance is multiplied by the y factor before warping.
     */
    private final static class AxisWarp implements PointWarp {
        private Point center;
        private double yFactor;
        private double linearLimit, outerLimit;
        private double slope, curvature, tailOffset;

        public AxisWarp(Point center, double linearLimit, double outerLimit,
                        double yFactor, double slope)
        {
            this.center = center;
            this.linearLimit = linearLimit;
            this.outerLimit = outerLimit;
            this.yFactor = yFactor;
            this.slope = slope;
            // Same construction as RadialWarp, with linearLimit as the inner limit.
            this.curvature = (slope - 1)/(2*(outerLimit - linearLimit));
            this.tailOffset = slope*outerLimit -
            curvature*(outerLimit - linearLimit)*(outerLimit - linearLimit);
        }

        public void apply(Point2D.Double p) {
            double dx = p.x - center.getX();
            double dy = p.y - center.getY();

            // Each axis is warped on its absolute distance, and the sign is restored afterwards.
            double x = Math.abs(dx);
            if (x == 0.0 && dy == 0.0) return;
            double warpedX;

            // scale x distance
            if (x < linearLimit) {
                warpedX = x*slope;
            } else if (x < outerLimit) {
                warpedX = x*slope - (x - linearLimit)*(x - linearLimit)*curvature;
            } else {
                warpedX = tailOffset + x - outerLimit;
            }

            p.x = center.getX() + (dx > 0 ? warpedX : -warpedX);

            // yFactor is not divided out afterwards, so it stays in the result. With slope 1, a y
            // distance of 10 and yFactor 2 ends at 20.
            double y = Math.abs(dy)*yFactor;
            double warpedY;

            // scale y distance
            if (y < linearLimit) {
                warpedY = y*slope;
            } else if (y < outerLimit) {
                warpedY = y*slope - (y - linearLimit)*(y - linearLimit)*curvature;
            } else {
                warpedY = tailOffset + y - outerLimit;
            }

            p.y = center.getY() + (dy > 0 ? warpedY : -warpedY);
        }
    }
}
