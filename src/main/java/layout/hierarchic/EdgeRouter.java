/*
 * Routes the self-loop edges of a layout graph around the sides of their node. The constructor
 * collects every self-loop. classifyEdges sorts each loop into per-node side lists by the port
 * codes of its two ends, orders each node's loops, and then calls routeEdges. routeEdges sizes the
 * slots on each side through the SpacingCalculator and writes orthogonal bend paths into the
 * graph. NodeState objects, created on demand and kept in a map, hold the side lists and counters
 * that grow as loops are placed; those counters feed the margins published by addLayoutProviders
 * and the extents raised by computeMinSizes.
 */
package layout.hierarchic;

import app.geom.Point;
import app.graph.CellList;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import app.layout.EdgeDataKeys;
import app.layout.Graph;
import app.layout.PortType;
import app.util.IntArrayWrapper;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the graph, the collected self-loops and a lazily filled map from node to NodeState. One
 * instance serves one graph until dispose is called.
 */
class EdgeRouter {

    public static NodeState defaultState = new NodeState();

    private Graph graph;

    /**
     * Self-loops found in the constructor and not changed afterwards; this list is the only input
     * to classifyEdges, hideEdges and showEdges.
     */
    private EdgeList routedEdges;

    /**
     * Raw map from Node to NodeState, filled only through getNodeState, so a node has an entry
     * only if it owns a collected loop or getNodeState was called for it.
     */
    private Map nodeStates;

    /**
     * Gives the slot spacing and the offset of the first slot from a side length and a slot count;
     * it is read only in routeEdges.
     */
    private SpacingCalculator spacing;

    /**
     * Distance between successive loop layers outside a node side, and the unit for margins and
     * extents; with the default 20, a side whose load is 3 gets 20 * (3 - 1) = 40.
     */
    private double offset = 20.0d;

    /**
     * Scans every edge once and keeps only the self-loops. Nothing is hidden or routed yet, and no
     * NodeState exists until classifyEdges runs.
     */
    public EdgeRouter(final Graph graph, final SpacingCalculator spacing) {
        this.spacing = spacing;
        this.graph = graph;
        this.routedEdges = new EdgeList();
        this.nodeStates = new HashMap();
        EdgeCursor ec = graph.edges();
        while (ec.ok()) {
            if (ec.edge().isSelfLoop()) {
                this.routedEdges.add(ec.edge());
            }
            ec.next();
        }
    }

    /**
     * Takes effect on the next routeEdges, addLayoutProviders or computeMinSizes call; paths that
     * are already set keep the old distances.
     */
    public void setOffset(final double offset) {
        this.offset = offset;
    }

    public boolean hasEdges() {
        return this.routedEdges.size() > 0;
    }

    /**
     * Hides each collected loop in the graph; showEdges unhides the same list, so the pair can
     * bracket work that must not see the loops.
     */
    public void hideEdges() {
        for (EdgeCursor ec = this.routedEdges.edges(); ec.ok(); ec.next()) {
            this.graph.hide(ec.edge());
        }
    }

    /**
     * Records extra port counts per side, which routeEdges adds to the list sizes when spacing
     * slots so that loop slots leave room for those ports. Nodes without a NodeState are skipped
     * rather than given one. Because classifyEdges routes at once, values set here afterwards only
     * matter on a later routeEdges call.
     */
    public void setPortOffsets(Node node, int topPorts, int bottomPorts, int leftPorts, int rightPorts) {
        if (hasNodeState(node)) {
            NodeState nodeState = getNodeState(node);
            nodeState.topPorts = topPorts;
            nodeState.rightPorts = rightPorts;
            nodeState.leftPorts = leftPorts;
            nodeState.bottomPorts = bottomPorts;
        }
    }

    public void showEdges() {
        for (EdgeCursor ec = this.routedEdges.edges(); ec.ok(); ec.next()) {
            this.graph.unhide(ec.edge());
        }
    }

    /**
     * Drops the graph and the loop list but keeps nodeStates; any later call that reaches
     * this.graph or this.routedEdges throws NullPointerException.
     */
    public void dispose() {
        this.graph = null;
        this.routedEdges = null;
    }

    /**
     * Not free of side effects: the first request for a node creates and stores an empty state.
     * Use hasNodeState to test for a state without adding an entry.
     */
    public NodeState getNodeState(final Node node) {
        NodeState state = (NodeState)this.nodeStates.get(node);
        if (state == null) {
            state = new NodeState();
            this.nodeStates.put(node, state);
        }
        return state;
    }

    public boolean hasNodeState(final Node node) {
        return this.nodeStates.containsKey(node);
    }

    /**
     * Meant to run once, because each call appends every loop again to its node's lists and so
     * doubles the sizes that routeEdges spaces by. For a self-loop the source node is also the
     * target, so one state receives the edge. The edge goes into that state's edge list and into
     * the side lists chosen by its pair of port codes. Only list sizes are read later, so add
     * versus addFirst does not change any coordinate.
     */
    public void classifyEdges() {
        for (EdgeCursor ec = this.routedEdges.edges(); ec.ok(); ec.next()) {
            final Edge e = ec.edge();
            NodeState state = getNodeState(e.source());
            state.edges.add(e);
            PortType sourceType = getSourceType(e);
            PortType targetType = getTargetType(e);
            // When either end has a code outside the four handled values, the loop goes into no
            // side list, but it stays in state.edges and is still routed.
            switch (sourceType.getType()) {
                case 1: {
                    switch (targetType.getType()) {
                        case 1: {
                            // Matching codes at both ends put the edge twice into one list, so
                            // that list's size counts the two slots the loop occupies.
                            state.topRight.addFirst(e);
                            state.topRight.addFirst(e);
                            break;
                        }
                        case 2: {
                            // Different codes put the edge once into each of two lists, one for
                            // the side of each end.
                            state.topLeft.addFirst(e);
                            state.bottomRight.addFirst(e);
                            break;
                        }
                        case 4: {
                            state.topLeft.add(e);
                            state.rightTop.add(e);
                            break;
                        }
                        case 8: {
                            state.topRight.add(e);
                            state.leftTop.add(e);
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    switch (targetType.getType()) {
                        case 1: {
                            state.topLeft.addFirst(e);
                            state.bottomRight.addFirst(e);
                            break;
                        }
                        case 2: {
                            state.bottomLeft.addFirst(e);
                            state.bottomLeft.addFirst(e);
                            break;
                        }
                        case 4: {
                            state.bottomRight.add(e);
                            state.rightBottom.add(e);
                            break;
                        }
                        case 8: {
                            state.bottomLeft.add(e);
                            state.leftBottom.addFirst(e);
                            break;
                        }
                    }
                    break;
                }
                case 4: {
                    switch (targetType.getType()) {
                        case 1: {
                            state.topLeft.add(e);
                            state.rightTop.add(e);
                            break;
                        }
                        case 2: {
                            state.bottomRight.add(e);
                            state.rightBottom.add(e);
                            break;
                        }
                        case 4: {
                            state.rightTop.addFirst(e);
                            state.rightTop.addFirst(e);
                            break;
                        }
                        case 8: {
                            state.leftBottom.addFirst(e);
                            state.rightBottom.addFirst(e);
                            break;
                        }
                    }
                    break;
                }
                case 8: {
                    switch (targetType.getType()) {
                        case 1: {
                            state.leftTop.add(e);
                            state.topRight.add(e);
                            break;
                        }
                        case 2: {
                            state.bottomLeft.add(e);
                            state.leftBottom.addFirst(e);
                            break;
                        }
                        case 4: {
                            state.leftBottom.addFirst(e);
                            state.rightBottom.addFirst(e);
                            break;
                        }
                        case 8: {
                            state.leftTop.addFirst(e);
                            state.leftTop.addFirst(e);
                            break;
                        }
                    }
                    break;
                }
            }

            // Re-sorted after every insertion, and the final order is the routing order: loops
            // earlier in it take inner slots and lower counts. compare returns 1, placing the
            // first edge later, when its codes are 1 and 2 in either order. Next it does so when
            // they are 4 and 8, and then when both codes match. At each level the second edge is
            // checked the same way with -1. So these kinds rank after other mixed pairs, and the
            // 1/2 pairs rank last, when counts have already grown.
            state.edges.sort(new Comparator() {
                @Override
                public int compare(final Object o1, final Object o2) {
                    byte sourceType1 = getSourceType((Edge)o1).getType();
                    byte targetType1 = getTargetType((Edge)o1).getType();
                    byte sourceType2 = getSourceType((Edge)o2).getType();
                    byte targetType2 = getTargetType((Edge)o2).getType();

                    if ((sourceType1 == 2) && targetType1 == 1) {
                        return 1;
                    } else if ((targetType1 == 2) && sourceType1 == 1) {
                        return 1;
                    } else if ((sourceType2 == 2) && targetType2 == 1) {
                        return -1;
                    } else if ((targetType2 == 2) && sourceType2 == 1) {
                        return -1;
                    } else if ((sourceType1 == 4) && targetType1 == 8) {
                        return 1;
                    } else if ((targetType1 == 4) && sourceType1 == 8) {
                        return 1;
                    } else if ((sourceType2 == 4) && targetType2 == 8) {
                        return -1;
                    } else if ((targetType2 == 4) && sourceType2 == 8) {
                        return -1;
                    } else if (sourceType1 == targetType1) {
                        return 1;
                    } else if (sourceType2 == targetType2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
        }
        // Routing follows at once, so every loop has a path as soon as classification ends.
        routeEdges();
    }

    public void addLayoutProviders() {
        // offset the start and end of edges on each side of a node according to load
        // of commonly connected edges
        NodeMap leftMargins = IntArrayWrapper.wrap(new double[this.graph.nodeCount()]);
        NodeMap rightMargins = IntArrayWrapper.wrap(new double[this.graph.nodeCount()]);
        for (NodeCursor c = this.graph.nodes(); c.ok(); c.next()) {
            Node node = c.node();
            if (hasNodeState(node)) {
                NodeState state = getNodeState(node);
                // Counts are at least 1, so a side using only the first layer gets margin 0. With
                // offset 20 and a left load of 3 the left margin is 40. The counts read here are
                // the ones left by the last routeEdges pass.
                leftMargins.setDouble(node, this.offset * (state.getLeftLoad() - 1));
                rightMargins.setDouble(node, this.offset * (state.getRightLoad() - 1));
            }
        }
        // Both providers stay registered on the graph until removeLayoutProviders removes them
        // under the same keys.
        this.graph.addDataProvider(LayoutKeys.LEFT_KEY, leftMargins);
        this.graph.addDataProvider(LayoutKeys.RIGHT_KEY, rightMargins);
    }

    /**
     * Uses this.graph, so it has to run before dispose.
     */
    public void removeLayoutProviders() {
        this.graph.removeDataProvider(LayoutKeys.LEFT_KEY);
        this.graph.removeDataProvider(LayoutKeys.RIGHT_KEY);
    }

    /**
     * For each node with a state, it counts the slots on each side as the sizes of that side's two
     * lists plus its port count. It asks the SpacingCalculator for the slot spacing and the start
     * offset from the side length, then walks the loops in sorted order. setOffsets resets every
     * SideState to count 1 and position 0, so a repeated call restarts placement instead of adding
     * to it. Each loop takes the next slot (position) on the sides it touches and raises the layer
     * counters (count), so later loops run one offset further out.
     */
    public void routeEdges() {
        for (NodeCursor c = this.graph.nodes(); c.ok(); c.next()) {
            Node node = c.node();
            if (hasNodeState(node)) {
                double nx = this.graph.getX(node);
                double ny = this.graph.getY(node);
                double nw = this.graph.getWidth(node);
                double nh = this.graph.getHeight(node);
                NodeState state = getNodeState(node);
                // Bottom and top counts are spaced over the width nw, and left and right counts
                // over the height nh.
                int bn = state.bottomRight.size() + state.bottomLeft.size() + state.bottomPorts;
                int tn = state.topLeft.size() + state.topRight.size() + state.topPorts;
                int ln = state.leftTop.size() + state.leftBottom.size() + state.leftPorts;
                int rn = state.rightTop.size() + state.rightBottom.size() + state.rightPorts;
                double botspacing = this.spacing.computeSpacing(nw, bn);
                double topspacing = this.spacing.computeSpacing(nw, tn);
                double rightspacing = this.spacing.computeSpacing(nh, rn);
                double leftspacing = this.spacing.computeSpacing(nh, ln);
                // The arguments are in the order bottom, top, right, left, matching the parameters
                // of setOffsets.
                state.setOffsets(this.spacing.computeOffset(nw, bn, botspacing),
                                 this.spacing.computeOffset(nw, tn, topspacing),
                                 this.spacing.computeOffset(nh, rn, rightspacing),
                                 this.spacing.computeOffset(nh, ln, leftspacing));
                EdgeCursor ec = state.edges.edges();
                while (ec.ok()) {
                    Edge e = ec.edge();
                    PortType sourceType = getSourceType(e);
                    PortType targetType = getTargetType(e);
                    CellList bends = new CellList();
                    // With both ends on one side, four bends form a bump one offset beyond that
                    // side, spanning two adjacent slots. Example on the top with nx 100, ny 50,
                    // topspacing 10, topOffset 5, offset 20 and position 0: the bends are
                    // (105,50), (105,30), (115,30), (115,50), and position ends at 2.
                    if (sourceType.getType() == targetType.getType()) {
                        if (sourceType.isTop()) {
                            // to top <-> to top:
                            bends.add(new Point(nx + state.topRight.position * topspacing + state.topOffset, ny));
                            bends.add(new Point(nx + state.topRight.position * topspacing + state.topOffset,
                                                ny - this.offset));
                            // Position moves one slot between the two legs and another slot
                            // afterwards, so the next loop on this side starts on a free slot.
                            state.topRight.position += 1.0d;
                            bends.add(new Point(nx + state.topRight.position * topspacing + state.topOffset,
                                                ny - this.offset));
                            bends.add(new Point(nx + state.topRight.position * topspacing + state.topOffset, ny));
                            state.topRight.position += 1.0d;
                            // Math.max keeps any larger count left by earlier loops and raises it
                            // to at least 2, so loops that pass this side later run outside the
                            // bump.
                            state.topRight.count = Math.max(state.topRight.count, 2);
                        } else if (sourceType.isBottom()) {
                            // to bottom <-> to bottom:
                            bends.add(new Point(nx + state.bottomLeft.position * botspacing + state.bottomOffset,
                                                ny + nh));
                            bends.add(new Point(nx + state.bottomLeft.position * botspacing + state.bottomOffset,
                                                ny + nh + this.offset));
                            state.bottomLeft.position += 1.0d;
                            bends.add(new Point(nx + state.bottomLeft.position * botspacing + state.bottomOffset,
                                                ny + nh + this.offset));
                            bends.add(new Point(nx + state.bottomLeft.position * botspacing + state.bottomOffset,
                                                ny + nh));
                            state.bottomLeft.position += 1.0d;
                            state.bottomLeft.count = Math.max(state.bottomLeft.count, 2);
                        } else if (sourceType.isLeft()) {
                            // to left <-> to left:
                            bends.add(new Point(nx, ny + state.leftTop.position * leftspacing + state.leftOffset));
                            bends.add(new Point(nx - this.offset,
                                                ny + state.leftTop.position * leftspacing + state.leftOffset));
                            state.leftTop.position += 1.0d;
                            bends.add(new Point(nx - this.offset,
                                                ny + state.leftTop.position * leftspacing + state.leftOffset));
                            bends.add(new Point(nx, ny + state.leftTop.position * leftspacing + state.leftOffset));
                            state.leftTop.position += 1.0d;
                            state.leftTop.count = Math.max(state.leftTop.count, 2);
                        } else if (sourceType.isRight()) {
                            // to right <-> to right:
                            bends.add(new Point(nx + nw, ny + state.rightTop.position * rightspacing
                                                         + state.rightOffset));
                            bends.add(new Point(nx + nw + this.offset, ny + state.rightTop.position * rightspacing
                                                                           + state.rightOffset));
                            state.rightTop.position += 1.0d;
                            bends.add(new Point(nx + nw + this.offset, ny + state.rightTop.position * rightspacing
                                                                           + state.rightOffset));
                            bends.add(new Point(nx + nw, ny + state.rightTop.position * rightspacing
                                                         + state.rightOffset));
                            state.rightTop.position += 1.0d;
                            state.rightTop.count = Math.max(state.rightTop.count, 2);
                        }
                        // If the shared code reports none of the four sides, bends stays empty and
                        // an empty path is set.
                        this.graph.setPath(e, bends);
                    } else if (!sourceType.isTop() && !targetType.isTop()) {
                        // Edge does not connect to the same side of the node and does not touch the top side:
                        if (!sourceType.isBottom() && !targetType.isBottom()) {
                            // to left <-> to right:
                            bends.add(new Point(nx, ny + nh - state.leftBottom.position * leftspacing
                                                    - state.leftOffset));
                            // Left and right slots here are counted up from the bottom edge of the
                            // node (ny + nh minus position times spacing), so these loops use the
                            // lower part of those sides. The horizontal run lies below the node at
                            // the bottom load times offset.
                            bends.add(new Point(nx - this.offset * state.leftBottom.count, ny + nh
                                                                                           - state.leftBottom.position
                                                                                           * leftspacing
                                                                                           - state.leftOffset));
                            bends.add(new Point(nx - this.offset * state.leftBottom.count, ny + nh + this.offset
                                                                                                    * state.getBottomLoad()));
                            bends.add(new Point(nx + nw + this.offset * state.rightBottom.count, ny + nh
                                                                                                 + this.offset
                                                                                                 * state.getBottomLoad()));
                            bends.add(new Point(nx + nw + this.offset * state.rightBottom.count, ny + nh
                                                                                                 - state.rightBottom.position
                                                                                                 * rightspacing
                                                                                                 - state.rightOffset));
                            bends.add(new Point(nx + nw, ny + nh - state.rightBottom.position * rightspacing
                                                         - state.rightOffset));
                            state.leftBottom.position += 1.0d;
                            state.leftBottom.count++;
                            // the path runs below the node, so the bottom load counts grow as well
                            state.bottomLeft.count++;
                            state.bottomRight.count++;
                            state.rightBottom.count++;
                            state.rightBottom.position += 1.0d;
                            // Points are built from the left end; reversing them when the target
                            // is on the left makes the path start on the source's side.
                            if (targetType.isLeft()) {
                                bends.reverse();
                            }
                            this.graph.setPath(e, bends);
                        } else if (!sourceType.isRight() && !targetType.isRight()) {
                            // Here the codes differ and neither end is top or right, so at least
                            // one end is bottom. If neither end also reports left, no path is set
                            // for this loop.
                            if (sourceType.isLeft() || targetType.isLeft()) {
                                // to bottom <-> to left:
                                bends.add(new Point(nx + state.bottomLeft.position * botspacing + state.bottomOffset,
                                                    ny + nh));
                                // The loop drops below the node by offset times bottomLeft.count
                                // and goes out to the left by offset times leftBottom.count before
                                // both counts grow, so the next such loop encloses this one.
                                bends.add(new Point(nx + state.bottomLeft.position * botspacing + state.bottomOffset, ny
                                                                                                                          + nh
                                                                                                                          + this.offset
                                                                                                                          * state.bottomLeft.count));
                                bends.add(new Point(nx - this.offset * state.leftBottom.count, ny + nh + this.offset
                                                                                                        * state.bottomLeft.count));
                                bends.add(new Point(nx - this.offset * state.leftBottom.count, ny + nh
                                                                                               - state.leftBottom.position
                                                                                               * leftspacing
                                                                                               - state.leftOffset));
                                bends.add(new Point(nx, ny + nh - state.leftBottom.position * leftspacing
                                                        - state.leftOffset));
                                state.bottomLeft.position += 1.0d;
                                state.bottomLeft.count++;
                                state.leftBottom.position += 1.0d;
                                state.leftBottom.count++;
                                // Points are built from the bottom end and reversed when the
                                // target is the bottom, so the first point is at the source.
                                if (targetType.isBottom()) {
                                    bends.reverse();
                                }
                                this.graph.setPath(e, bends);
                            }
                        } else {
                            // to bottom <-> to right:
                            bends.add(new Point(nx + nw - state.bottomRight.position * botspacing
                                                        - state.bottomOffset, ny + nh));
                            // Bottom slots in this case are measured leftward from the right
                            // corner (nx + nw minus position times spacing), mirroring the
                            // bottom-left case.
                            bends.add(new Point(nx + nw - state.bottomRight.position * botspacing
                                                        - state.bottomOffset, ny + nh + this.offset
                                                                                        * state.bottomRight.count));
                            bends.add(new Point(nx + nw + this.offset * state.rightBottom.count, ny + nh + this.offset
                                                                                                           * state.bottomRight.count));
                            bends.add(new Point(nx + nw + this.offset * state.rightBottom.count, ny + nh
                                                                                                 - state.rightBottom.position
                                                                                                 * rightspacing
                                                                                                 - state.rightOffset));
                            bends.add(new Point(nx + nw, ny + nh - state.rightBottom.position * rightspacing
                                                         - state.rightOffset));
                            state.bottomRight.position += 1.0d;
                            state.bottomRight.count++;
                            state.rightBottom.position += 1.0d;
                            state.rightBottom.count++;
                            if (targetType.isBottom()) {
                                bends.reverse();
                            }
                            this.graph.setPath(e, bends);
                        }
                    } else if (!sourceType.isRight() && !targetType.isRight()) {
                        // One side is directed to top
                        if (!sourceType.isLeft() && !targetType.isLeft()) {
                            // Neither end is left or right and the codes differ. With one end on
                            // the top, the other end must be bottom for a path to be set;
                            // otherwise the loop gets no path.
                            if (sourceType.isBottom() || targetType.isBottom()) {
                                // to top <-> to bottom:
                                bends.add(new Point(nx + nw - state.topLeft.position * topspacing - state.topOffset, ny));
                                bends.add(new Point(nx + nw - state.topLeft.position * topspacing - state.topOffset,
                                                    ny - this.offset * state.topLeft.count));
                                // The vertical run passes the right side at the right load times
                                // offset, so it clears the loops already placed there.
                                bends.add(new Point(nx + nw + this.offset * state.getRightLoad(),
                                                    ny - this.offset * state.topLeft.count));
                                bends.add(new Point(nx + nw + this.offset * state.getRightLoad(),
                                                    ny + nh + this.offset * state.bottomRight.count));
                                bends.add(new Point(nx + nw - state.bottomRight.position * botspacing
                                                        - state.bottomOffset, ny + nh + this.offset
                                                                                        * state.bottomRight.count));
                                bends.add(new Point(
                                                    nx + nw - state.bottomRight.position * botspacing
                                                            - state.bottomOffset, ny + nh));
                                // Position advances only on the two end sides. The right counts
                                // grow without taking a slot, because the loop only passes that
                                // side.
                                state.topLeft.position += 1.0d;
                                state.topLeft.count++;
                                state.rightBottom.count++;
                                state.rightTop.count++;
                                state.bottomRight.count++;
                                state.bottomRight.position += 1.0d;
                                if (targetType.isTop()) {
                                    bends.reverse();
                                }
                                this.graph.setPath(e, bends);
                            }
                        } else {
                            // to top <-> to left:
                            bends.add(new Point(nx + state.topRight.position * topspacing + state.topOffset, ny));
                            bends.add(new Point(nx + state.topRight.position * topspacing + state.topOffset,
                                                ny - this.offset * state.topRight.count));
                            bends.add(new Point(nx - this.offset * state.leftTop.count, ny - this.offset
                                                                                            * state.topRight.count));
                            bends.add(new Point(nx - this.offset * state.leftTop.count, ny + state.leftTop.position
                                                                                            * leftspacing
                                                                                        + state.leftOffset));
                            bends.add(new Point(nx, ny + state.leftTop.position * leftspacing + state.leftOffset));
                            state.topRight.position += 1.0d;
                            state.topRight.count++;
                            state.leftTop.position += 1.0d;
                            state.leftTop.count++;
                            if (targetType.isTop()) {
                                bends.reverse();
                            }
                            this.graph.setPath(e, bends);
                        }
                    } else {
                        // to top <-> to right:
                        bends.add(new Point(nx + nw - state.topLeft.position * topspacing - state.topOffset, ny));
                        bends.add(new Point(nx + nw - state.topLeft.position * topspacing - state.topOffset,
                                            ny - this.offset * state.topLeft.count));
                        bends.add(new Point(nx + nw + this.offset * state.rightTop.count, ny - this.offset
                                                                                                * state.topLeft.count));
                        bends.add(new Point(nx + nw + this.offset * state.rightTop.count, ny + state.rightTop.position
                                                                                                * rightspacing
                                                                                          + state.rightOffset));
                        bends.add(new Point(nx + nw, ny + state.rightTop.position * rightspacing
                                                     + state.rightOffset));
                        state.topLeft.position += 1.0d;
                        state.topLeft.count++;
                        state.rightTop.position += 1.0d;
                        state.rightTop.count++;
                        if (targetType.isTop()) {
                            bends.reverse();
                        }
                        this.graph.setPath(e, bends);
                    }
                    // Every branch falls through to here, so the cursor advances once per loop
                    // whether or not a path was set.
                    ec.next();
                }
            }
        }
    }

    /**
     * paths and extents are parallel arrays indexed together, so extents needs at least
     * paths.length non-null entries. For each node of a path that has a state, the extents rise to
     * offset times (load - 1), and a value that is already larger is kept. Example: offset 20 and
     * a top load of 3 make topExtent at least 40. A state that was never routed has loads of 1 and
     * contributes 0.
     */
    void computeMinSizes(final Path[] paths, final RoutingExtents[] extents) {
        for (int i = 0; i < paths.length; i++) {
            Path path = paths[i];
            RoutingExtents re = extents[i];
            for (NodeCursor c = path.nodes(); c.ok(); c.next()) {
                Node node = c.node();
                if (hasNodeState(node)) {
                    NodeState nodeState = getNodeState(node);
                    re.topExtent = Math.max(re.topExtent, this.offset * (nodeState.getTopLoad() - 1));
                    re.bottomExtent = Math.max(re.bottomExtent, this.offset * (nodeState.getBottomLoad() - 1));
                }
            }
        }
    }

    /**
     * Returns the source port code from the SOURCE_PORT provider. If that provider is missing or
     * yields null or an undefined type, the code is derived from the target's port. No usable
     * target information gives code 1; otherwise top maps to 8, left to 1, bottom to 4 and right
     * to 2. A defined target type that reports none of the four sides falls through, and the null
     * or undefined value is returned.
     */
    PortType getSourceType(final Edge e) {
        DataProvider portProvider = this.graph.getDataProvider(EdgeDataKeys.SOURCE_PORT);
        PortType type = null;
        if (portProvider != null) {
            type = (PortType)portProvider.get(e);
        }
        if ((type == null) || type.isUndefined()) {
            portProvider = this.graph.getDataProvider(EdgeDataKeys.TARGET_PORT);
            if (portProvider == null) {
                return PortType.of((byte)1);
            } else {
                PortType otherType = (PortType)portProvider.get(e);
                if ((otherType == null) || otherType.isUndefined()) {
                    return PortType.of((byte)1);
                } else {
                    if (otherType.isTop()) {
                        return PortType.of((byte)8);
                    } else if (otherType.isLeft()) {
                        return PortType.of((byte)1);
                    } else if (otherType.isBottom()) {
                        return PortType.of((byte)4);
                    } else if (otherType.isRight()) {
                        return PortType.of((byte)2);
                    }
                }
            }
        }
        return type;
    }

    /**
     * Works like getSourceType with the two ends swapped, but the default is code 8. A loop
     * without port data therefore gets codes 1 and 8 and is classified as a mixed pair. Both
     * methods read the providers on every call, including each comparison in the sort.
     */
    PortType getTargetType(final Edge e) {
        DataProvider portProvider = this.graph.getDataProvider(EdgeDataKeys.TARGET_PORT);
        PortType type = null;
        if (portProvider != null) {
            type = (PortType)portProvider.get(e);
        }
        if ((type == null) || type.isUndefined()) {
            portProvider = this.graph.getDataProvider(EdgeDataKeys.SOURCE_PORT);
            if (portProvider == null) {
                return PortType.of((byte)8);
            } else {
                PortType otherType = (PortType)portProvider.get(e);
                if ((otherType == null) || otherType.isUndefined()) {
                    return PortType.of((byte)8);
                } else {
                    if (otherType.isTop()) {
                        return PortType.of((byte)8);
                    } else if (otherType.isLeft()) {
                        return PortType.of((byte)1);
                    } else if (otherType.isBottom()) {
                        return PortType.of((byte)4);
                    } else if (otherType.isRight()) {
                        return PortType.of((byte)2);
                    }
                }
            }
        }
        return type;
    }

    /**
     * Routing record for one node: its self-loops in routing order, eight SideState lists (two per
     * side), extra port counts per side, and per-side start offsets for the first slot.
     */
    static class NodeState {

        EdgeList edges;

        SideState topRight;

        SideState topLeft;

        SideState bottomLeft;

        SideState bottomRight;

        SideState rightTop;

        SideState rightBottom;

        SideState leftTop;

        SideState leftBottom;

        /**
         * Ports that belong to no loop, set through setPortOffsets and added to the slot counts in
         * routeEdges; they default to 0.
         */
        int topPorts, bottomPorts, leftPorts, rightPorts;

        /**
         * Start offsets of the first slot on each side, written by setOffsets at the start of each
         * routeEdges pass.
         */
        double topOffset, bottomOffset, rightOffset, leftOffset;

        NodeState() {
            this.edges = new EdgeList();
            this.topRight = new SideState();
            this.topLeft = new SideState();
            this.bottomLeft = new SideState();
            this.bottomRight = new SideState();
            this.rightTop = new SideState();
            this.rightBottom = new SideState();
            this.leftTop = new SideState();
            this.leftBottom = new SideState();
        }

        /**
         * A side's load is the larger count of its two lists, which is the number of layers loops
         * occupy there. It is at least 1, because counts start at 1 and only grow until they are
         * reset to 1.
         */
        int getBottomLoad() {
            return Math.max(this.bottomRight.count, this.bottomLeft.count);
        }

        int getTopLoad() {
            return Math.max(this.topLeft.count, this.topRight.count);
        }

        int getRightLoad() {
            return Math.max(this.rightBottom.count, this.rightTop.count);
        }

        int getLeftLoad() {
            return Math.max(this.leftBottom.count, this.leftTop.count);
        }

        /**
         * Stores the offsets and resets the counters of all eight lists. The lists keep their
         * edges, so slot counts taken from their sizes are unchanged and only placement restarts.
         */
        void setOffsets(final double bottom, final double top, final double right, final double left) {
            this.topOffset = top;
            this.leftOffset = left;
            this.bottomOffset = bottom;
            this.rightOffset = right;
            this.topRight.reset();
            this.topLeft.reset();
            this.bottomLeft.reset();
            this.bottomRight.reset();
            this.rightBottom.reset();
            this.rightTop.reset();
            this.leftBottom.reset();
            this.leftTop.reset();
        }
    }

    /**
     * A list of the loops using one part of a side, where the size gives the number of slots.
     * count is the number of layers in use, starting at 1 for the layer nearest the node; position
     * is the index of the next free slot.
     */
    static class SideState extends EdgeList {

        int count;

        double position;

        double extent;

        SideState() {
            reset();
        }

        /**
         * Clears the counters but not the list contents; the constructor calls it, so a new list
         * starts at count 1 and position 0.
         */
        void reset() {
            this.count = 1;
            this.position = 0.0d;
        }
    }
}
