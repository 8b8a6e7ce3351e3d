/*
 * Computes a force-directed placement of a graph's nodes by simulating one particle per node in
 * three dimensions, then writes the final x/y back as node centers. prepare builds the particles,
 * the per-run constants and the active set. doLayoutCore then repeatedly picks an active particle
 * and overwrites the shared Force with jitter. It adds gravity, edge attraction and node
 * repulsion, adapts that particle's step length from the angle to its previous force, and moves it
 * by exactly that step. The running sums totalSize, totalSizeSquared and centroid change with each
 * adjusted step and move, and they drive the stop test and the gravity terms.
 */
package app.layout2;

import graph.shortest.DegreeCounter;
import app.algo.InterruptHandler;
import app.graph.CellList;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.AbstractLayouter;
import app.layout.EdgeLayoutUtils;
import app.layout.Graph;
import app.util.IntArrayWrapper;
import app.util.SeededRandom;
import app.util.Timer;

/**
 * Parameters are set through the setters before doLayoutCore. Run state built by prepare
 * (particles, constants, running sums) lives in fields and is rebuilt on each run, while reset
 * drops the graph and array references.
 */
public class ForceDirectedLayouter extends AbstractLayouter {
    /**
     * Exponent codes shared by attractionType and repulsionType; prepare and the force methods
     * feed them straight into Math.pow and switch statements, so their numeric values matter, not
     * just their distinctness.
     */
    public static final byte ATTRACTION_CONSTANT = 0;
    public static final byte ATTRACTION_LINEAR = 1;
    public static final byte ATTRACTION_QUADRATIC = 2;
    /**
     * Defaults to every particle starting at the origin; coincident particles exert no attraction
     * or repulsion on each other because zero distances are skipped, so at first only jitter
     * separates them.
     */
    private byte initialPlacement = INITIAL_PLACEMENT_ZERO;
    public static final byte INITIAL_PLACEMENT_RANDOM = 0;
    public static final byte INITIAL_PLACEMENT_ZERO = 1;
    public static final byte INITIAL_PLACEMENT_CENTER = 2;
    /**
     * Key of the data provider whose getBool marks sphere nodes; layout modes 1 and 2 call getBool
     * on it without a null check, so those modes need the provider registered on the graph.
     */
    public static final Object sphereOfActionKey = "SPHERE_OF_ACTION_NODES";
    /**
     * Key of an optional per-edge double provider; a positive value replaces nodeDistance as that
     * edge's preferred length, and the provider's presence switches the run to per-edge pairwise
     * forces.
     */
    public static final Object edgeLengthKey = "OrganicLayouter.EDGE_LENGTH_DATA";

    private byte attractionType;
    private byte repulsionType;

    // 0: all nodes move; 1: sphere nodes and their close surroundings move; 2: only sphere nodes move
    private byte layoutMode = 0;

    /**
     * Number of graph nodes, fixed by prepare; repulsion loops and the centroid mean run over this
     * count, not over the active count.
     */
    private int particleCount;

    /**
     * Indexed by node index, so particles[n.index()] is the particle of node n; it holds every
     * node, including those that never move.
     */
    Particle[] particles;
    /**
     * The particles doLayoutCore may pick; pickRandomParticle permutes this array in place, so its
     * order carries no meaning between iterations.
     */
    Particle[] activeParticles;
    private Graph graph;

    /**
     * Target gap between nodes: attraction and repulsion are scaled so they cancel when two
     * particles are this far apart, measured between their discs when node size is considered.
     */
    private double nodeDistance = 80;
    private double squaredNodeDistance;
    /**
     * Budget compared against timer.elapsed() at every time check; exceeding it ends the loop
     * after the current move.
     */
    private long timeLimit = 30 * 1000;
    /**
     * Multiplies the squared active count in the iteration cap: factor 3 with 100 active particles
     * gives 3*10000 + 2000 = 32000, and the cap never falls below 10000.
     */
    private double iterationFactor = 3;
    private boolean considerNodeSize = true;

    /**
     * maxSize = max(20 * nodeDistance, 10), so 1600 at the default distance of 80; step lengths
     * are clamped to it.
     */
    private static final double BASE_EXTENT_FACTOR = 20.0;
    private double maxSize;
    /**
     * Lower clamp for step lengths, both initially and after each adjustment.
     */
    private static final double MIN_RADIUS = .1;
    /**
     * Evaluates to 1; the loop stops once the summed step length drops to minEdgeLength² times the
     * active count, e.g. 100 for 100 active particles.
     */
    private double minEdgeLength = Math.max(MIN_RADIUS,1);
    /**
     * Zero makes gravityScale zero, which switches addCenterGravity off; the z pull of addGravityZ
     * does not depend on it.
     */
    private double gravity = 0;
    /**
     * scale = 1/((repulsionType+1)*speed), 0.25 with the default repulsion type 1 and speed 2;
     * every attraction, repulsion and center-gravity constant is multiplied by it.
     */
    private double scale;

    private SeededRandom random;
    /**
     * Used twice: the jitter half-width is 0.05*(stepLength+2), and gravityScale divides by
     * nodeDistance*0.05.
     */
    private static final double DAMPING_FACTOR = 0.05;
    private Timer timer;
    /**
     * attractionConstant = nodeDistance^-attractionType * scale and repulsionConstant =
     * nodeDistance^(repulsionType+2) * scale; the defaults give 0.003125 and 128000, so at a gap
     * of 80 attraction 0.003125*80² and repulsion 128000/80² are both 20.
     */
    private double attractionConstant;
    private double repulsionConstant;
    /**
     * gravityScale = scale*gravity/(nodeDistance*0.05); with scale 0.25 and nodeDistance 80 it
     * equals gravity/16.
     */
    private double gravityScale;

    /**
     * Per-edge versions of repulsionConstant and attractionConstant, indexed by edge index and
     * built by prepare from computeEdgeLength; they are read only when usePairwiseForces is set.
     */
    private double[] edgeRepulsion;
    private double[] edgeAttraction;
    /**
     * Divides scale, so it weakens attraction, repulsion and center gravity together relative to
     * jitter and the z pull; the distance actually moved is the step length, and a change only
     * takes effect at the next prepare.
     */
    private double speed = 2;
    double getSpeed() {
        return speed;
    }

    void setSpeed(double speed) {
        this.speed = speed;
    }

    private boolean tracing = false;
    /**
     * Overwritten by prepare: true when an edge-length provider exists or layout mode is 1,
     * otherwise false.
     */
    private boolean usePairwiseForces = true;

    /**
     * One simulated node: 3D position, radius, an adaptive step length and the previous force,
     * which adjustSize compares with the next one.
     */
    static class Particle {
        public Node node;
        public double posX;
        public double posY;
        public double radius;
        public double posZ;
        public boolean movable;
        /**
         * During one iteration it equals the current iterationStamp for the picked particle and
         * its edge partners, which is how addRepulsionByType skips them.
         */
        public int visitStamp;
        /**
         * Set only for non-sphere nodes in layout mode 1, where adjustSize shrinks their step by
         * it on every adjustment.
         */
        public int degree;
        /**
         * Distance moved per iteration regardless of force magnitude; it is summed into totalSize
         * for the stop test.
         */
        public double stepLength;
        public double lastForceX;
        public double lastForceY;
        public double lastForceZ;
        public double lastForceLength;
        /**
         * Cosine between the last two forces, set by adjustSize; its sign decides whether the next
         * step change uses weight 0.45 or 0.15.
         */
        public double lastProgress;
        public double reserved1,reserved2,reserved3,reserved4;

        /**
         * scaleFactor is nodeDistance in every call from prepare. The radius is (width+height)/4,
         * half the mean side, so a 30×50 node gets 20.
         */
        Particle(Node n, double stepLength, boolean movable, double scaleFactor, int particleCount, SeededRandom random, Graph layoutGraph, byte initialPlacement) {
            this.node = n;
            // Non-zero so adjustSize runs on the first move; the stored force components are still
            // zero then, so the first cosine is 0 and the step is only clamped.
            this.lastForceLength = .0001;
            this.movable = movable;
            this.stepLength = stepLength;
            // Its only use is a sign test in adjustSize, and the first adjustment multiplies it by
            // a zero cosine, so this start value never changes the first step.
            this.lastProgress = 1;
            this.radius = (layoutGraph.getWidth(n)+layoutGraph.getHeight(n))/4.0;
            switch (initialPlacement) {
                case INITIAL_PLACEMENT_RANDOM:
                    // The cube's half-width grows with the square root of the node count:
                    // nodeDistance 80 and 100 nodes give .45*80*10 = 360.
                    double extent = .45*scaleFactor*Math.sqrt(particleCount);
                    posX = random.nextInRange(-extent, extent);
                    posY = random.nextInRange(-extent, extent);
                    posZ = random.nextInRange(-extent, extent);
                    break;
                case INITIAL_PLACEMENT_ZERO:
                    posX = 0;
                    posY = 0;
                    posZ = 0;
                    break;
                // CENTER and any other value keep the node's current x/y; movable particles get a
                // random z within ±0.3*scaleFactor (±24 at 80), fixed ones stay in the plane z =
                // 0.
                default:
                    posX = layoutGraph.getCenter(n).getX();
                    posY = layoutGraph.getCenter(n).getY();
                    if (movable) {
                        posZ = random.nextInRange(-.3*scaleFactor, .3*scaleFactor);
                    } else {
                        posZ = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Mutable 3-vector used both as the per-iteration force accumulator and, in centroid, as the
     * running sum of all particle positions.
     */
    static final class Force {
        double forceX;
        double forceY;
        double forceZ;
    }

    /**
     * When set, prepare seeds the random source with a fixed value, so runs on the same input draw
     * the same jitter and pick order.
     */
    private boolean deterministic = false;
    /**
     * totalSize is the sum of stepLength over all particles, inactive ones included, and
     * totalSizeSquared the sum of squares; adjustSize subtracts the old step before adding the new
     * one so both stay exact.
     */
    private double totalSize;
    private double totalSizeSquared;
    /**
     * A sum, not a mean, of all positions; readers divide by particleCount, and moveParticle adds
     * each step so it never needs recomputing.
     */
    private Force centroid;
    /**
     * Counter behind Particle.visitStamp; each addEdgePairForces call takes a new, larger value,
     * so stamps from earlier iterations never match the current one.
     */
    private int iterationStamp;

    public void setDeterministic(boolean deterministic) {
        this.deterministic = deterministic;
    }

    public boolean getDeterministic() {
        return deterministic;
    }

    /**
     * When on, doLayoutCore starts a Tracer on the graph before the run and stops it on every exit
     * path.
     */
    public void setTracing(boolean tracing) {
        this.tracing = tracing;
    }

    public boolean getTracing() {
        return tracing;
    }

    public void setGravity(double gravity) {
        this.gravity = gravity;
    }

    public double getGravity() {
        return gravity;
    }

    /**
     * Linear attraction and repulsion type 1 are the defaults, so attraction grows as d² and
     * repulsion falls as 1/d².
     */
    public ForceDirectedLayouter() {
        attractionType = ATTRACTION_LINEAR;
        repulsionType = ATTRACTION_LINEAR;
    }

    /**
     * Any mode other than 0 also switches initial placement to CENTER so nodes start from their
     * current coordinates; a later setInitialPlacement call overrides that.
     */
    public void setLayoutMode(byte mode) {
        layoutMode = mode;
        if (layoutMode!=0) {
            setInitialPlacement(INITIAL_PLACEMENT_CENTER);
        }
    }

    public byte getLayoutMode() {
        return layoutMode;
    }

    public void setInitialPlacement(byte initialPlacement) {
        this.initialPlacement = initialPlacement;
    }

    public byte getInitialPlacement() {
        return initialPlacement;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    public void setIterationFactor(double factor) {
        this.iterationFactor = factor;
    }

    public double getIterationFactor() {
        return iterationFactor;
    }

    /**
     * Stored as double but set and read as int, so getNodeDistance truncates.
     */
    public void setNodeDistance(int nodeDistance) {
        this.nodeDistance = nodeDistance;
    }

    public int getNodeDistance() {
        return (int) nodeDistance;
    }

    /**
     * When on, every force uses the gap between node discs (center distance minus both radii)
     * instead of the center distance.
     */
    public void setConsiderNodeSize(boolean considerNodeSize) {
        this.considerNodeSize = considerNodeSize;
    }

    public boolean getConsiderNodeSize() {
        return considerNodeSize;
    }

    /**
     * Accepts any graph; empty graphs and modes that leave nothing to move are rejected by
     * prepare, which makes doLayoutCore return without moving anything.
     */
    public boolean canLayoutCore(Graph layoutGraph) {
        return true;
    }

    /**
     * Returns without writing positions when the graph is null or prepare fails. Once the loop
     * starts, applyPositions runs in finally, so even an exception from InterruptHandler.check
     * leaves nodes at their current simulated x/y.
     */
    public void doLayoutCore(Graph graph) {
        if (graph==null)return;
        this.graph = graph;
        Tracer tracer = new Tracer(graph);
        if (getTracing()) {
            tracer.start();
        }

        if (!prepare(graph)) {
            if (getTracing()) {
                tracer.stop();
            }
            return;
        }
        // One Force instance serves every iteration; it is not cleared here, because
        // addRandomJitter overwrites its components instead of adding to them.
        final Force force = new Force();
        long iterationCount = 0;
        // Cap of iterationFactor*n² + 20n iterations for n active particles, at least 10000.
        long maxIterations = Math.max((long) (iterationFactor *
                squareInt(activeParticles.length) +
                20 * activeParticles.length), 10000);
        // Stop threshold on the total step length; with every node active the loop ends once the
        // mean step falls below minEdgeLength², 1 by default.
        double threshold = minEdgeLength *
                minEdgeLength * activeParticles.length;
        // Countdown to the next time and interrupt check; prepare sets the interval to 1 +
        // 100000/particleCount, e.g. 1001 for 100 nodes and 101 for 1000, since each iteration
        // costs O(particleCount).
        int timeCheckCount = timeCheckInterval;
        try {
            while (totalSize > threshold &&
                    iterationCount < maxIterations) {
                // Masking to the low 31 bits keeps the argument non-negative when the long counter
                // is narrowed to int.
                Particle particle = pickRandomParticle(
                        (int) (iterationCount & 0x7FFFFFFF));

                if (timeCheckCount-- == 0) {

                    // Timing out pushes the counter to the cap; the current iteration still
                    // finishes its move before the loop exits.
                    if (timer.elapsed() > timeLimit) {
                        iterationCount = maxIterations;
                    }
                    InterruptHandler.check();
                    timeCheckCount = timeCheckInterval;
                }
                // In mode 1 the fixed outside particles get no jitter or gravity; otherwise this
                // block runs for every pick, and addRandomJitter inside it replaces the previous
                // iteration's force.
                if (layoutMode != 1 || particle.movable) {
                    addRandomJitter(particle, force);
                    addCenterGravity(particle, force);
                    addGravityZ(particle, force);
                }
                // Pairwise mode gives edge partners one combined force tuned to each edge's own
                // length and repels all other particles; the else branch uses the global constants
                // for both.
                if (usePairwiseForces) {
                    // Must run directly before addRepulsionByType: it stamps the particle and its
                    // partners, and the repulsion pass skips exactly the stamped ones.
                    addEdgePairForces(particle, force);
                    addRepulsionByType(particle, force);
                } else {
                    switch (attractionType) {
                        case ATTRACTION_CONSTANT: addConstantAttraction(particle,force); break;
                        case ATTRACTION_QUADRATIC: addQuadraticAttraction(particle,force); break;
                        default: addLinearAttraction(particle,force); break;
                    }
                    // repulsionType 0, 1 and 2 give repulsion magnitudes falling as 1/d, 1/d² and
                    // 1/d³; the method names follow the power in the inner factor, which also
                    // divides out the delta vector.
                    switch (repulsionType) {
                        case ATTRACTION_CONSTANT: addSquaredRepulsion(particle,force); break;
                        case ATTRACTION_QUADRATIC: addQuarticRepulsion(particle,force); break;
                        default: addCubicRepulsion(particle,force); break;
                    }
                }
                //compute move
                double forceLength = Math.sqrt(force.forceX *
                        force.forceX +
                        force.forceY *
                                force.forceY +
                        force.forceZ *
                                force.forceZ);
                // Must precede moveParticle: adjustSize compares the new force with the last one
                // moveParticle stored, and moveParticle then moves by the adjusted step.
                adjustSize(particle, force, forceLength);
                moveParticle(particle, force, forceLength);
                iterationCount++;
            }
        } finally {
            // Runs even when the loop exits by an exception.
            applyPositions();
            if (getTracing()) {
                tracer.stop();
            }
        }
    }

    /**
     * Returns false for an empty graph, for mode 1 without any sphere node, or when no particle
     * ends up active, and doLayoutCore then leaves node positions unchanged. Every force method
     * reads particles and constants set here, so it must run first.
     */
    private boolean prepare(Graph graph) {
        if (graph == null || graph.nodeCount() < 1) {
            return false;
        }
        this.graph = graph;
        iterationStamp = 1;
        timer = new Timer();
        particleCount = graph.nodeCount();
        squaredNodeDistance = squareDouble(nodeDistance);
        particles = new Particle[particleCount];
        // Keeps one check roughly every 100000 particle-pair visits, because each repulsion pass
        // walks all particleCount particles.
        timeCheckInterval = 1 + 100000/particleCount;
        scale = 1.0/((repulsionType + 1)*speed);
        gravityScale = scale * gravity / (nodeDistance*DAMPING_FACTOR);
        // These exponents make attraction C*gap^(a+1) and repulsion R/gap^(t+1) both equal
        // scale*nodeDistance at gap nodeDistance, for every attraction and repulsion type.
        attractionConstant = Math.pow(nodeDistance, -attractionType) * scale;
        repulsionConstant = Math.pow(nodeDistance, repulsionType + 2) * scale;

        totalSize = 0;
        totalSizeSquared = 0;
        centroid = new Force();
        maxSize = Math.max(BASE_EXTENT_FACTOR * nodeDistance, 10.0);

        if (getDeterministic()) {
            // A fixed seed for deterministic runs; the unseeded constructor otherwise.
            random = new SeededRandom(666L);
        } else {
            random = new SeededRandom();
        }
        double initialLength;
        // Nodes starting from existing coordinates begin with three quarters of the step: defaults
        // give 0.65*80 = 52, or 39 with CENTER placement, clamped to [0.1, maxSize].
        if (initialPlacement == INITIAL_PLACEMENT_CENTER) {
            initialLength = Math.max(MIN_RADIUS,
                    Math.min(sizeFactor * nodeDistance * .75, maxSize));
        } else {
            initialLength = Math.max(MIN_RADIUS,
                    Math.min(sizeFactor * nodeDistance, maxSize));
        }

        // May be null; mode 0 never reads it, while the other modes call getBool on it.
        DataProvider sphereDP = graph.getDataProvider(sphereOfActionKey);
        int[] degrees = null;
        // degrees is filled only in mode 1; mode 2 leaves it null, which the counting loop below
        // treats as no degree limit.
        if (layoutMode == 1) {
            degrees = new int[particleCount];
            DegreeCounter.compute(graph, sphereDP, IntArrayWrapper.wrap(degrees));
        }
        int activeCount = particleCount;
        int inSphereNodes = 0;
        // First pass counts the active particles to size activeParticles; its count must match the
        // second pass exactly, because that pass fills the array downward from activeCount.
        switch (getLayoutMode()) {
            // Mode 1: sphere nodes plus outside nodes whose computed degree is below 5 are active
            // and all bends are cleared; without a sphere node the run stops here.
            case 1:
                EdgeLayoutUtils.clearAllEdgeBends(graph);
                activeCount = 0;
                NodeCursor nodes = graph.nodes();
                while (nodes.ok()) {
                    Node n = nodes.node();
                    if (sphereDP.getBool(n)) {
                        inSphereNodes++;
                    }
                    if (sphereDP.getBool(n) ||
                                degrees[n.index()] < DEGREE_THRESHOLD) {
                        activeCount++;
                    }
                    nodes.next();
                }
                if (inSphereNodes < 1) {
                    return false;
                }
                break;
            // Mode 0 makes every node active and clears all bends; a mode value outside 0 to 2
            // also keeps every node active but clears nothing.
            case 0:
                EdgeLayoutUtils.clearAllEdgeBends(graph);
                break;
            // Mode 2: only sphere nodes are active, and only edges touching them are cleared, so
            // edges wholly outside keep their routing.
            case 2:
                activeCount = 0;
                EdgeCursor edges = graph.edges();
                while (edges.ok()) {
                    Edge e = edges.edge();
                    if (sphereDP.getBool(e.target()) || sphereDP.getBool(e.source())) {
                        EdgeLayoutUtils.clearEdge(graph, e);
                    }
                    edges.next();
                }
                nodes = graph.nodes();
                while (nodes.ok()) {
                    Node n = nodes.node();
                    if (sphereDP.getBool(n)) {
                        if (degrees == null ||
                                    degrees[n.index()]
                                        < DEGREE_THRESHOLD) {
                            activeCount++;
                        }
                    }
                    nodes.next();
                }
                break;
        }
        activeParticles = new Particle[activeCount];
        Particle p;
        NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            Node n = nodes.node();
            switch (layoutMode) {
                case 1:
                    if (sphereDP.getBool(n)) {
                        // Sphere nodes in mode 1 move freely with the full initial step.
                        p = new Particle(n, initialLength, true, nodeDistance, particleCount, random, graph, initialPlacement);
                        activeParticles[--activeCount] = p;
                    } else {
                        // Outside nodes in mode 1 are fixed and start with a step that shrinks
                        // with degree, 52/(3+2) = 10.4 at degree 3; only those below degree 5 are
                        // picked, but all of them still exert forces on the picked ones.
                        p = new Particle(n, initialLength / (degrees[n.index()] + 2), false, nodeDistance, particleCount, random, graph, initialPlacement);
                        p.degree = degrees[n.index()];
                        if (degrees[n.index()] < DEGREE_THRESHOLD) {
                            activeParticles[--activeCount] = p;
                        }
                    }
                    break;
                case 2:
                    if (sphereDP.getBool(n)) {
                        p = new Particle(n, initialLength, true, nodeDistance, particleCount, random, graph, initialPlacement);
                        activeParticles[--activeCount] = p;
                    } else {
                        // Outside nodes in mode 2 get step 0 and are never picked, so they stay at
                        // their start position while still exerting forces.
                        p = new Particle(n, 0, false, nodeDistance, particleCount, random, graph, initialPlacement);
                    }
                    break;
                default:
                    p = new Particle(n, initialLength, true, nodeDistance, particleCount, random, graph, initialPlacement);
                    activeParticles[--activeCount] = p;
                    break;
            }
            // Every particle, active or not, enters totalSize, totalSizeSquared and the centroid
            // sum.
            totalSize += p.stepLength;
            totalSizeSquared += squareDouble(p.stepLength);
            centroid.forceX += p.posX;
            centroid.forceY += p.posY;
            centroid.forceZ += p.posZ;
            particles[n.index()] = p;
            nodes.next();
        }
        //cache edge lengths
        if ((graph.getDataProvider(edgeLengthKey) != null)
                || (layoutMode == 1)) {
            usePairwiseForces = true;
            edgeAttraction = new double[graph.edgeCount()];
            edgeRepulsion = new double[graph.edgeCount()];
            EdgeCursor edges = graph.edges();
            while (edges.ok()) {
                Edge e = edges.edge();
                double length = computeEdgeLength(e);
                // With these values the combined force in addEdgePairForces vanishes when the gap
                // equals the edge length L, because L^-a*scale*L^(a+1) = L^(t+2)*scale/L^(t+1) =
                // L*scale.
                edgeAttraction[e.index()] =
                        Math.pow(length, -attractionType) * scale;
                edgeRepulsion[e.index()] =
                        Math.pow(length, repulsionType + 2) * scale;
                edges.next();
            }
        } else {
            usePairwiseForces = false;
        }
        // Runs after all particles exist, since it reads and overwrites their x/y.
        if (getLayoutMode() != 0) {
            averageNeighborPositions();
        }

        // False when the chosen mode leaves nothing to move, e.g. mode 2 without any sphere node.
        return activeParticles.length > 0;
    }

    /**
     * Only an initial value; prepare always replaces it based on the node count.
     */
    private int timeCheckInterval = 1000;
    /**
     * Initial step length as a multiple of nodeDistance, before clamping.
     */
    private double sizeFactor = .65;

    public double getSizeFactor() {
        return sizeFactor;
    }
    public void setSizeFactor(double sizeFactor) {
        this.sizeFactor = sizeFactor;
    }
    public double getMinEdgeLength() {
        return minEdgeLength;
    }
    /**
     * Squared in the stop threshold, so doubling it quadruples the step sum at which the loop
     * ends.
     */
    public void setMinEdgeLength(double minEdgeLength) {
        this.minEdgeLength = minEdgeLength;
    }


    /**
     * Breadth-first sweep from sphere nodes that touch nodes outside the sphere. Each dequeued node
     * moves to the mean x/y of neighbors outside the sphere and of sphere nodes already finished.
     * marker means queued and marker2 means processed.
     */
    private void averageNeighborPositions() {
        CellList queue = new CellList();
        NodeMap visitedNodes = graph.createNodeMap();
        Object marker = new Object();
        Object marker2 = new Object();
        DataProvider sphereDP = graph.getDataProvider(sphereOfActionKey);
        NodeCursor nodes = graph.nodes();
        while (nodes.ok()) {
            Node n = nodes.node();
            // Seeds are sphere nodes adjacent to outside nodes; the marker keeps a node from being
            // queued twice.
            if (!sphereDP.getBool(n)) {
                NodeCursor neighbors = n.neighbors();
                while (neighbors.ok()) {
                    Node nb = neighbors.node();
                    if ((sphereDP.getBool(nb)) &&
                            (visitedNodes.get(nb) == null)) {
                        visitedNodes.set(nb, marker);
                        queue.add(nb);
                    }
                    neighbors.next();
                }
            }
            nodes.next();
        }
        while (!queue.isEmpty()) {
            Node n = (Node) queue.popFirst();
            int neighborCounter = 0;
            int sumPosX = 0;
            int sumPosY = 0;
            NodeCursor neighbors = n.neighbors();
            while (neighbors.ok()) {
                Node nb = neighbors.node();
                // Each sphere neighbor enters the queue once, so the sweep moves inward layer by
                // layer from the sphere boundary.
                if ((visitedNodes.get(nb) == null) && sphereDP.getBool(nb)) {
                    visitedNodes.set(nb, marker);
                    queue.add(nb);
                }
                // Only outside neighbors and already processed sphere nodes count; queued but
                // unprocessed ones still hold their old coordinates.
                if (!sphereDP.getBool(nb) || visitedNodes.get(nb) == marker2) {
                    sumPosX += particles[nb.index()].posX;
                    sumPosY += particles[nb.index()].posY;
                    neighborCounter++;
                }
                neighbors.next();
            }
            // Without a counted neighbor the node keeps its position; z is never changed here.
            if (neighborCounter > 0) {
                particles[n.index()].posX = sumPosX / neighborCounter;
                particles[n.index()].posY = sumPosY / neighborCounter;
            }
            visitedNodes.set(n, marker2);
        }
    }

    /**
     * Partial Fisher–Yates shuffle over rounds of n = activeParticles.length iterations: last
     * counts down from n-1 to 0 within a round, and the entry drawn from indices 0 to last is
     * swapped into position last and returned. With n = 4, iterations 0 to 3 use last = 3, 2, 1,
     * 0, so while nextInt stays below its bound each particle is picked exactly once per round, in
     * a new order.
     */
    private Particle pickRandomParticle(int iterationNum) {
        int lastUnredecidedIndex = activeParticles.length -
                iterationNum % activeParticles.length - 1;
        int randomUnredecidedIndex =
                random.nextInt(lastUnredecidedIndex + 1);
        Particle pickedParticle =
                activeParticles[randomUnredecidedIndex];
        activeParticles[randomUnredecidedIndex] =
                activeParticles[lastUnredecidedIndex];
        activeParticles[lastUnredecidedIndex] = pickedParticle;
        return pickedParticle;
    }

    private static final int DEGREE_THRESHOLD = 5;

    // ** compute move methods
    protected double computeMove(Particle particle, Force force) {
        // Same force assembly as the non-pairwise branch of doLayoutCore: jitter and gravity,
        // attraction along edges, repulsion from all particles; it fills force and returns its
        // Euclidean length.
        if (layoutMode != 1 || particle.movable) {
            addRandomJitter(particle, force);
            addCenterGravity(particle, force);
            addGravityZ(particle, force);
        }
        switch (attractionType) {
            case ATTRACTION_CONSTANT:
                addConstantAttraction(particle, force);
                break;
            case ATTRACTION_QUADRATIC:
                addQuadraticAttraction(particle, force);
                break;
            default:
                addLinearAttraction(particle, force);
                break;
        }
        switch (repulsionType) {
            case ATTRACTION_CONSTANT:
                addSquaredRepulsion(particle, force);
                break;
            case ATTRACTION_QUADRATIC:
                addQuarticRepulsion(particle, force);
                break;
            default:
                addCubicRepulsion(particle, force);
                break;
        }
        return Math.sqrt(force.forceX *
                force.forceX +
                force.forceY *
                        force.forceY +
                force.forceZ *
                        force.forceZ);
    }

// ** force methods

    private void addQuadraticAttraction(Particle p, Force force) {
        double deltaX;
        double deltaY;
        double deltaZ;
        double forceX = 0;
        double forceY = 0;
        double forceZ = 0;
        Particle otherP;
        // Attraction toward each edge partner, walking out-edges then in-edges, so parallel edges
        // pull once each. Magnitude is attractionConstant*d³, or attractionConstant*gap³ with node
        // size, where gap is d minus both radii; overlapping pairs (gap ≤ 0) add nothing.
        Edge connector = p.node.firstOutEdge();
        while (connector != null) {
            otherP = particles[connector.target().index()];
                deltaX = otherP.posX - p.posX;
                deltaY = otherP.posY - p.posY;
                deltaZ = otherP.posZ - p.posZ;
                double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                double factor;
                if (considerNodeSize) {
                    double nodeDist = Math.sqrt(squaredNodeDist);
                    double wrappedNodeDist = nodeDist - (otherP.radius + p.radius);
                    if (wrappedNodeDist > 0) {
                        factor = wrappedNodeDist * wrappedNodeDist * wrappedNodeDist * attractionConstant / nodeDist;
                    } else {
                        // The cursor must advance before continue, or the loop would revisit the
                        // same edge forever.
                        connector = connector.nextOutEdge();
                        continue;
                    }
                } else {
                    factor = attractionConstant * squaredNodeDist;
                }
                forceX += deltaX * factor;
                forceY += deltaY * factor;
                forceZ += deltaZ * factor;
            connector = connector.nextOutEdge();
        }
        connector = p.node.firstInEdge();
        while (connector != null) {
            otherP = particles[connector.source().index()];
                deltaX = otherP.posX - p.posX;
                deltaY = otherP.posY - p.posY;
                deltaZ = otherP.posZ - p.posZ;
                double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                double factor;
                if (considerNodeSize) {
                    double nodeDist = Math.sqrt(squaredNodeDist);
                    double wrappedNodeDist = nodeDist - (otherP.radius + p.radius);
                    if (wrappedNodeDist > 0) {
                        factor = wrappedNodeDist * wrappedNodeDist * wrappedNodeDist * attractionConstant / nodeDist;
                    } else {
                        connector = connector.nextInEdge();
                        continue;
                    }
                } else {
                    factor = attractionConstant * squaredNodeDist;
                }
                forceX += deltaX * factor;
                forceY += deltaY * factor;
                forceZ += deltaZ * factor;
            connector = connector.nextInEdge();
        }
        force.forceX += forceX;
        force.forceY += forceY;
        force.forceZ += forceZ;
    }

    /**
     * Same traversal as addQuadraticAttraction with magnitude attractionConstant*d², or
     * attractionConstant*gap² with node size; at the default constant 0.003125 a gap of 80 gives
     * 20 and a gap of 160 gives 80.
     */
    private void addLinearAttraction(Particle p, Force force) {
        double deltaX;
        double deltaY;
        double deltaZ;
        double forceX = 0;
        double forceY = 0;
        double forceZ = 0;
        Particle otherP;

        Edge connector = p.node.firstOutEdge();
        while (connector != null) {
            otherP = particles[connector.target().index()];
                deltaX = otherP.posX - p.posX;
                deltaY = otherP.posY - p.posY;
                deltaZ = otherP.posZ - p.posZ;
                double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                double factor;
                if (considerNodeSize) {
                    double nodeDist = Math.sqrt(squaredNodeDist);
                    double wrappedNodeDist = nodeDist - (otherP.radius + p.radius);
                    if (wrappedNodeDist > 0) {
                        factor = wrappedNodeDist * wrappedNodeDist * attractionConstant / nodeDist;
                    } else {
                        connector = connector.nextOutEdge();
                        continue;
                    }
                } else {
                    double nodeDist = Math.sqrt(squaredNodeDist);
                    factor = attractionConstant * nodeDist;
                }
                forceX += deltaX * factor;
                forceY += deltaY * factor;
                forceZ += deltaZ * factor;

            connector = connector.nextOutEdge();
        }
        connector = p.node.firstInEdge();
        while (connector != null) {
            otherP = particles[connector.source().index()];
                deltaX = otherP.posX - p.posX;
                deltaY = otherP.posY - p.posY;
                deltaZ = otherP.posZ - p.posZ;
                double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                double factor;
                if (considerNodeSize) {
                    double nodeDist = Math.sqrt(squaredNodeDist);
                    double wrappedNodeDist = nodeDist - (otherP.radius + p.radius);
                    if (wrappedNodeDist > 0) {
                        factor = wrappedNodeDist * wrappedNodeDist * attractionConstant / nodeDist;
                    } else {
                        connector = connector.nextInEdge();
                        continue;
                    }
                } else {
                    double nodeDist = Math.sqrt(squaredNodeDist);
                    factor = attractionConstant * nodeDist;
                }
                forceX += deltaX * factor;
                forceY += deltaY * factor;
                forceZ += deltaZ * factor;

            connector = connector.nextInEdge();
        }
        force.forceX += forceX;
        force.forceY += forceY;
        force.forceZ += forceZ;
    }

    /**
     * For each edge partner adds one force along the line to it: attraction
     * edgeAttraction*gap^(attractionType+1) minus repulsion edgeRepulsion/gap^(repulsionType+1),
     * using that edge's constants. A positive factor pulls toward the partner and a negative one
     * pushes away. It also stamps p and every partner so addRepulsionByType skips these pairs.
     */
    private void addEdgePairForces(Particle aParticle, Force force) {
        double deltaX;
        double deltaY;
        double deltaZ;
        double forceX = 0;
        double forceY = 0;
        double forceZ = 0;
        Particle otherP;
        // A new stamp per call keeps partners stamped in earlier iterations from matching p.
        iterationStamp++;
        aParticle.visitStamp = iterationStamp;
        Edge connector = aParticle.node.firstOutEdge();
        while (connector != null) {
            otherP = particles[connector.target().index()];
            otherP.visitStamp = iterationStamp;
            deltaX = otherP.posX - aParticle.posX;
            deltaY = otherP.posY - aParticle.posY;
            deltaZ = otherP.posZ - aParticle.posZ;
            double nodeDist = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
            // Coincident particles have no direction, so the pair is skipped and left to jitter.
            if (nodeDist != 0.0) {
                double wrappedNodeDist;
                if (considerNodeSize) {
                    // Flooring the gap at 1e-6 turns overlap into a very large push instead of a
                    // division by zero or a sign flip.
                    wrappedNodeDist = Math.max(1.0e-6, nodeDist - (aParticle.radius + otherP.radius));
                } else {
                    wrappedNodeDist = nodeDist;
                }
                double repulsion;
                switch (repulsionType) {
                    case 0:
                        repulsion = -edgeRepulsion[connector.index()] / wrappedNodeDist;
                        break;
                    case 1:
                        repulsion = -edgeRepulsion[connector.index()] / (wrappedNodeDist * wrappedNodeDist);
                        break;
                    case 2:
                        repulsion = -edgeRepulsion[connector.index()] / (wrappedNodeDist * wrappedNodeDist * wrappedNodeDist);
                        break;
                    default:
                        repulsion = -edgeRepulsion[connector.index()] / Math.pow(wrappedNodeDist, repulsionType + 1);
                        break;
                }

                double factor;
                switch (attractionType) {
                    case ATTRACTION_CONSTANT:
                        factor = repulsion + wrappedNodeDist * edgeAttraction[connector.index()];
                        break;
                    case ATTRACTION_LINEAR:
                        factor = repulsion + wrappedNodeDist * wrappedNodeDist * edgeAttraction[connector.index()];
                        break;
                    case ATTRACTION_QUADRATIC:
                        factor = repulsion + wrappedNodeDist * wrappedNodeDist * wrappedNodeDist * edgeAttraction[connector.index()];
                        break;
                    default:
                        factor = repulsion + Math.pow(wrappedNodeDist, attractionType + 1) * edgeAttraction[connector.index()];
                        break;
                }
                // Dividing by d makes delta a unit vector, so factor is the signed magnitude. Edge
                // length 80, default types, gap 40: attraction 0.003125*1600 = 5, repulsion
                // 128000/1600 = 80, factor -75, a push apart.
                double scaledFactor = factor / nodeDist;
                forceX += deltaX * scaledFactor;
                forceY += deltaY * scaledFactor;
                forceZ += deltaZ * scaledFactor;
            }
            connector = connector.nextOutEdge();
        }
        // In-edges get the same treatment with the source as partner and the same edge's
        // constants, so a directed edge acts alike on both ends.
        connector = aParticle.node.firstInEdge();
        while (connector != null) {
            otherP = particles[connector.source().index()];
                otherP.visitStamp = iterationStamp;
                deltaX = otherP.posX - aParticle.posX;
                deltaY = otherP.posY - aParticle.posY;
                deltaZ = otherP.posZ - aParticle.posZ;
                double nodeDist = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ);
                if (nodeDist != 0.0) {
                    double wrappedNodeDist;
                    if (considerNodeSize) {
                        wrappedNodeDist = Math.max(1.0e-6, nodeDist - (aParticle.radius + otherP.radius));
                    } else {
                        wrappedNodeDist = nodeDist;
                    }
                    double repulsion;
                    switch (repulsionType) {
                        case 0:
                            repulsion = -edgeRepulsion[connector.index()] / wrappedNodeDist;
                            break;
                        case 1:
                            repulsion = -edgeRepulsion[connector.index()] / (wrappedNodeDist * wrappedNodeDist);
                            break;
                        case 2:
                            repulsion = -edgeRepulsion[connector.index()] / (wrappedNodeDist * wrappedNodeDist * wrappedNodeDist);
                            break;
                        default:
                            repulsion = -edgeRepulsion[connector.index()] / Math.pow(wrappedNodeDist, repulsionType + 1);
                            break;
                    }
                    double factor;
                    switch (attractionType) {
                        case ATTRACTION_CONSTANT:
                            factor = repulsion + wrappedNodeDist * edgeAttraction[connector.index()];
                            break;
                        case ATTRACTION_LINEAR:
                            factor = repulsion + wrappedNodeDist * wrappedNodeDist * edgeAttraction[connector.index()];
                            break;
                        case ATTRACTION_QUADRATIC:
                            factor = repulsion + wrappedNodeDist * wrappedNodeDist * wrappedNodeDist * edgeAttraction[connector.index()];
                            break;
                        default:
                            factor = repulsion + Math.pow(wrappedNodeDist, attractionType + 1) * edgeAttraction[connector.index()];
                            break;
                    }
                    double scaledFactor = factor / nodeDist;
                    forceX += deltaX * scaledFactor;
                    forceY += deltaY * scaledFactor;
                    forceZ += deltaZ * scaledFactor;
                }
                connector = connector.nextInEdge();
        }
        force.forceX += forceX;
        force.forceY += forceY;
        force.forceZ += forceZ;
    }

    /**
     * Pushes p away from every particle, active or not, with magnitude repulsionConstant/d, or
     * repulsionConstant/gap with node size. p itself and coincident particles fail the
     * zero-distance test; overlapping pairs get about repulsionConstant*1e8, which dominates all
     * other terms.
     */
    private void addSquaredRepulsion(Particle p, Force force) {
        double deltaX;
        double deltaY;
        double deltaZ;
        double forceX = 0;
        double forceY = 0;
        double forceZ = 0;
        Particle otherP;
        for (int k = particleCount-1; k>= 0; k--) {
            otherP = particles[k];
                // Delta points from the other particle to p, opposite to the attraction methods,
                // so a positive factor pushes apart.
                deltaX = p.posX - otherP.posX;
                deltaY = p.posY - otherP.posY;
                deltaZ = p.posZ - otherP.posZ;
                double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                if (squaredNodeDist != 0) {
                    double factor;
                    if (considerNodeSize) {
                        double nodeDist = Math.sqrt(squaredNodeDist);
                        double wrappedNodeDist = nodeDist - (p.radius + otherP.radius);
                        if (wrappedNodeDist <= 0.0) {
                            factor = repulsionConstant / (1.0e-8 * nodeDist);
                        }
                        else {
                            factor = repulsionConstant / (wrappedNodeDist * nodeDist);
                        }
                    }
                    else {
                        factor = repulsionConstant / squaredNodeDist;
                    }
                    forceX += deltaX * factor;
                    forceY += deltaY * factor;
                    forceZ += deltaZ * factor;
                }
        }
        force.forceX += forceX;
        force.forceY += forceY;
        force.forceZ += forceZ;
    }

    /**
     * Like addSquaredRepulsion with magnitude repulsionConstant/d², or repulsionConstant/gap² with
     * node size; at the defaults a distance of 80 gives 128000/6400 = 20.
     */
    private void addCubicRepulsion(Particle p, Force force) {
        double deltaX;
        double deltaY;
        double deltaZ;
        double forceX = 0;
        double forceY = 0;
        double forceZ = 0;
        Particle otherP;

        for (int k = particleCount-1; k> -1; k--) {

            otherP = particles[k];

                deltaX = p.posX - otherP.posX;
                deltaY = p.posY - otherP.posY;
                deltaZ = p.posZ - otherP.posZ;
                double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                if (squaredNodeDist != 0) {
                    double factor;
                    double nodeDist = Math.sqrt(squaredNodeDist);
                    if (considerNodeSize) {
                        double wrappedNodeDist = nodeDist - (p.radius + otherP.radius);
                        if (wrappedNodeDist <= 0.0) {
                            factor = repulsionConstant / (1.0e-8 * nodeDist);
                        }
                        else {
                            factor = repulsionConstant / (wrappedNodeDist * wrappedNodeDist * nodeDist);
                        }
                    }
                    else {
                        factor = repulsionConstant / (squaredNodeDist * nodeDist);
                    }
                    forceX += deltaX * factor;
                    forceY += deltaY * factor;
                    forceZ += deltaZ * factor;
                }

        }
        force.forceX += forceX;
        force.forceY += forceY;
        force.forceZ += forceZ;
    }

    /**
     * Like addSquaredRepulsion with magnitude repulsionConstant/d³, or repulsionConstant/gap³ with
     * node size; overlapping pairs get about repulsionConstant*1e24.
     */
    private void addQuarticRepulsion(Particle p, Force force) {
        double deltaX;
        double deltaY;
        double deltaZ;
        double forceX = 0;
        double forceY = 0;
        double forceZ = 0;
        Particle otherP;
        for (int k = particleCount-1; k>= 0; k--) {
            otherP = particles[k];
                deltaX = p.posX - otherP.posX;
                deltaY = p.posY - otherP.posY;
                deltaZ = p.posZ - otherP.posZ;
                double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                if (squaredNodeDist != 0) {
                    double factor;
                    if (considerNodeSize) {
                        double nodeDist = Math.sqrt(squaredNodeDist);
                        double wrappedNodeDist = nodeDist - (p.radius + otherP.radius);
                        if (wrappedNodeDist <= 0.0) {
                            factor = repulsionConstant / (1.0000000000000001e-24 * nodeDist);
                        }
                        else {
                            factor = repulsionConstant / (wrappedNodeDist * wrappedNodeDist * wrappedNodeDist * nodeDist);
                        }
                    }
                    else {
                        factor = repulsionConstant / (squaredNodeDist * squaredNodeDist);
                    }
                    forceX += deltaX * factor;
                    forceY += deltaY * factor;
                    forceZ += deltaZ * factor;
                }
        }
        force.forceX += forceX;
        force.forceY += forceY;
        force.forceZ += forceZ;
    }

    /**
     * Pulls toward the mean of all positions, linearly in the distance; with gravity 1 and the
     * defaults gravityScale is 1/16, so a particle 160 away gets a pull of 10.
     */
    private void addCenterGravity(Particle particle, Force force) {
        if (gravityScale != 0) {
                double deltaX = centroid.forceX / particleCount - particle.posX;
                double deltaY = centroid.forceY / particleCount - particle.posY;
                double deltaZ = centroid.forceZ / particleCount - particle.posZ;
                force.forceX += deltaX * gravityScale;
                force.forceY += deltaY * gravityScale;
                force.forceZ += deltaZ * gravityScale;
        }
    }

    /**
     * Repulsion for pairwise mode with magnitude repulsionConstant/gap^(repulsionType+1), the gap
     * floored at 1e-6. It skips every particle stamped like p, i.e. p and its edge partners, whose
     * repulsion came from their own edge constants.
     */
    private void addRepulsionByType(Particle p, Force force) {
        double deltaX;
        double deltaY;
        double deltaZ;
        double forceX = 0;
        double forceY = 0;
        double forceZ = 0;
        Particle otherP;
        for (int k = particleCount-1; k>= 0; k--) {
            otherP = particles[k];
                if (otherP.visitStamp != p.visitStamp) {
                    deltaX = p.posX - otherP.posX;
                    deltaY = p.posY - otherP.posY;
                    deltaZ = p.posZ - otherP.posZ;
                    double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                    if (squaredNodeDist != 0.0) {
                        double nodeDist = Math.sqrt(squaredNodeDist);
                        double wrappedNodeDist;
                        if (considerNodeSize) {
                            wrappedNodeDist = Math.max(1.0e-6, nodeDist - (p.radius + otherP.radius));
                        } else {
                            wrappedNodeDist = nodeDist;
                        }
                        double factor;
                        switch (repulsionType) {
                            case 0:
                                factor = repulsionConstant / (wrappedNodeDist * nodeDist);
                                break;
                            case 1:
                                factor = repulsionConstant / (wrappedNodeDist * wrappedNodeDist * nodeDist);
                                break;
                            case 2:
                                factor = repulsionConstant / (wrappedNodeDist * wrappedNodeDist * wrappedNodeDist * nodeDist);
                                break;
                            default:
                                factor = repulsionConstant / (Math.pow(wrappedNodeDist, repulsionType + 1) * nodeDist);
                                break;
                        }
                        forceX += deltaX * factor;
                        forceY += deltaY * factor;
                        forceZ += deltaZ * factor;
                    }
                }
        }
        force.forceX += forceX;
        force.forceY += forceY;
        force.forceZ += forceZ;
    }
    /**
     * Attraction with magnitude attractionConstant*d, or attractionConstant*gap with node size;
     * for this type attractionConstant equals scale, 0.25 by default.
     */
    private void addConstantAttraction(Particle p, Force force) {
        double deltaX;
        double deltaY;
        double deltaZ;
        double forceX = 0;
        double forceY = 0;
        double forceZ = 0;
        Particle otherP;
        Edge connector = p.node.firstOutEdge();
        while (connector != null) {
            otherP = particles[connector.target().index()];
                deltaX = otherP.posX - p.posX;
                deltaY = otherP.posY - p.posY;
                deltaZ = otherP.posZ - p.posZ;
                double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                double factor;
                if (considerNodeSize) {
                    double nodeDist = Math.sqrt(squaredNodeDist);
                    double wrappedNodeDist = nodeDist - (otherP.radius + p.radius);
                    if (wrappedNodeDist > 0) {
                        factor = wrappedNodeDist * attractionConstant / nodeDist;
                    } else {
                        connector = connector.nextOutEdge();
                        continue;
                    }
                } else {
                    factor = attractionConstant;
                }
                forceX += deltaX * factor;
                forceY += deltaY * factor;
                forceZ += deltaZ * factor;

            connector = connector.nextOutEdge();
        }
        connector = p.node.firstInEdge();
        while (connector != null) {
            otherP = particles[connector.source().index()];
                deltaX = otherP.posX - p.posX;
                deltaY = otherP.posY - p.posY;
                deltaZ = otherP.posZ - p.posZ;
                double squaredNodeDist = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
                double factor;
                if (considerNodeSize) {
                    double nodeDist = Math.sqrt(squaredNodeDist);
                    double wrappedNodeDist = nodeDist - (otherP.radius + p.radius);
                    if (wrappedNodeDist > 0) {
                        factor = wrappedNodeDist * attractionConstant / nodeDist;
                    } else {
                        connector = connector.nextInEdge();
                        continue;
                    }
                } else {
                    factor = attractionConstant;
                }
                forceX += deltaX * factor;
                forceY += deltaY * factor;
                forceZ += deltaZ * factor;

            connector = connector.nextInEdge();
        }
        force.forceX += forceX;
        force.forceY += forceY;
        force.forceZ += forceZ;
    }

    /**
     * Pulls z toward the mean z with coefficient nodeDistance*particleCount/totalSizeSquared,
     * which grows as steps shrink. 100 particles at step 52 give 8000/270400 ≈ 0.03, at step 1
     * they give 80, so the layout is pressed toward a plane as it settles; applyPositions writes
     * only x and y.
     */
    private void addGravityZ(Particle particle, Force force) {
            double deltaZ = centroid.forceZ / particleCount - particle.posZ;
            force.forceZ += (deltaZ * nodeDistance *
                    particleCount / totalSizeSquared);
    }


    /**
     * Assigns a uniform random vector of half-width 0.05*(stepLength+2), e.g. 2.7 at step 52 and
     * 0.1 at step 0. Assigning also discards the previous iteration's force, so it must be the
     * first force term.
     */
    private void addRandomJitter(Particle particle, Force force) {
        // scale random addend relative to step length allowed to particle
        double extent = DAMPING_FACTOR * (particle.stepLength + 2);
        if (extent > 0) {
            force.forceX = random.nextInRange(-extent, extent);
            force.forceY = random.nextInRange(-extent, extent);
            force.forceZ = random.nextInRange(-extent, extent);
        }
    }

    /**
     * Changes the step by the cosine between this force and the previous one: by 0.45·cos when the
     * cosine has the same sign as last time, by 0.15·cos otherwise, then clamps to [0.1, maxSize].
     * Last 0.8 and now 0.9 gives +0.405; -0.6 then -0.5 gives -0.225; 0.8 then -0.5 gives -0.075.
     */
    protected void adjustSize(Particle particle, Force force, double forceLength) {
        double factor = 1;
        // With a zero length the cosine is undefined, so step, totals and lastProgress stay as
        // they were.
        if (forceLength != 0 && particle.lastForceLength != 0) {
            double cosAngle = (force.forceX * particle.lastForceX + force.forceY * particle.lastForceY + force.forceZ * particle.lastForceZ) /
                    (forceLength * particle.lastForceLength);
            totalSizeSquared -= particle.stepLength * particle.stepLength;
            totalSize -= particle.stepLength;
            if ((particle.lastProgress * cosAngle) > 0) {
                particle.stepLength += cosAngle * 0.45;
            } else {
                particle.stepLength += cosAngle * 0.15;
            }
            if (particle.stepLength > maxSize) {
                particle.stepLength = maxSize;
            } else if (particle.stepLength < MIN_RADIUS) {
                particle.stepLength = MIN_RADIUS;
            }
            // Fixed mode-1 particles also shrink by 1 - 0.066(degree+1) after the clamp, from
            // ×0.934 at degree 0 to ×0.67 at degree 4, so they can fall below MIN_RADIUS and soon
            // stop moving.
            if (layoutMode == 1 && !particle.movable) {
                particle.stepLength *= (1 - .066 * (particle.degree + 1));
            }
            totalSize += particle.stepLength;
            totalSizeSquared += particle.stepLength * particle.stepLength;
            particle.lastProgress = cosAngle;
        }
    }

    /**
     * Moves by exactly stepLength along the force direction; the force's size matters only through
     * the cosine in adjustSize. The centroid sum shifts by the same step and the force is kept for
     * the next comparison; a zero force changes nothing, including the stored force.
     */
    protected void moveParticle(Particle particle, Force force,  double forceLength) {
        if (forceLength > 0) {
            double forceFactor = particle.stepLength / forceLength;
            double stepX = force.forceX * forceFactor;
            double stepY = force.forceY * forceFactor;
            double stepZ = force.forceZ * forceFactor;
            particle.posX += stepX;
            particle.posY += stepY;
            particle.posZ += stepZ;
            centroid.forceX += stepX;
            centroid.forceY += stepY;
            centroid.forceZ += stepZ;
            particle.lastForceLength = forceLength;
            particle.lastForceX = force.forceX;
            particle.lastForceY = force.forceY;
            particle.lastForceZ = force.forceZ;
        }
    }


// ** reset methods

    public void reset() {
        // The next doLayoutCore rebuilds all of these through prepare.
        graph = null;
        particles = null;
        activeParticles = null;
        edgeRepulsion = null;
        edgeAttraction = null;
    }

// private methods

    private void applyPositions() {
        // Writes x/y for every particle, fixed ones included, which get back the x/y they started
        // with; z is discarded.
        for (int i = particles.length-1; i >= 0; i--) {
            Particle p = particles[i];
            graph.setCenter(p.node, p.posX, p.posY);
        }
    }

    private static final int squareInt(int x) {
        return x * x;
    }

    private static final double squareDouble(double x) {
        return x * x;
    }

    /**
     * Preferred length of an edge: nodeDistance unless the edge-length provider gives a positive
     * value. In mode 1 an edge with both ends outside the sphere keeps close to its drawn length,
     * 0.95*distance + 1, minus both radii and at least 1 with node size: centers 200 apart with
     * radii 15 and 10 give 191 - 25 = 166.
     */
    private double computeEdgeLength(Edge e) {
        double length = nodeDistance ;
        DataProvider edgeLengthDP = graph.getDataProvider(edgeLengthKey);
        if (edgeLengthDP != null && edgeLengthDP.getDouble(e) > 0) {
            length = edgeLengthDP.getDouble(e);
        }

        if (layoutMode == 1) {
            DataProvider sphereDP = graph.getDataProvider(sphereOfActionKey);
            if (!sphereDP.getBool(e.target()) && !sphereDP.getBool(e.source())) {
                double deltaX = graph.getCenterX(e.target()) - graph.getCenterX(e.source());
                double deltaY = graph.getCenterY(e.target()) - graph.getCenterY(e.source());
                length = Math.sqrt(deltaX * deltaX + deltaY * deltaY) * 0.95 + 1;
                if (considerNodeSize) {
                    length = Math.max(1.0,
                            length - (particles[e.target().index()].radius + particles[e.source().index()].radius));
                }
            }
        }

        return length;
    }
    public int getRepulsionType() {
        return repulsionType;
    }

    /**
     * Out-of-range values throw and leave the field unchanged; a new value only takes effect at
     * the next prepare, which bakes it into scale and the constants.
     */
    public void setRepulsionType(int repulsionType) {
        if (repulsionType <= 2 && repulsionType >= 0) {
            this.repulsionType = (byte) repulsionType;
        } else {
            throw new IllegalArgumentException("Repulsion must lie within [0,2]");
        }
    }
    public int getAttractionType() {
        return attractionType;
    }

    /**
     * Sets the type of attraction force exerted by connected nodes onto each
     * other. Possible values are [0..2] for constant, linear, or
     * quadratic attraction, respectively.
     */

    public void setAttractionType(int attractionType) {
        // As with repulsion, out-of-range values throw and the change reaches the force constants
        // only at the next prepare.
        if (attractionType <= 2 && attractionType >= 0) {
            this.attractionType = (byte) attractionType;
        } else {
            throw new IllegalArgumentException("Attraction must lie within [0,2]");
        }
    }
}
