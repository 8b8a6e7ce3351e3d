package app.layout.flow;

import app.util.event.GraphEvent;
import app.util.Timer;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.InvalidBoundsException;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import graph.shortest.ShortestPaths;

/**
 * Minimum cost flow computed by capacity scaling with successive
 * shortest augmenting paths.
 */
class MinCostFlow {
	// pointer to graph
	private Graph graph;

	// LowerCap[k]: lower bound for the amount of flow on the edge with (index) number k
	private int[] lowerCapacity;
	// UpperCap[k]: upper bound for the amount of flow on the edge with (index) number k
	private int[] upperCapacity;
	// CEdge[k]: cost of the edge with (index) number k
	private int[] cost; 
	// CNode[k]: supply of the node with (index) number k
	private int[] supply;

	private int[] distance; // heap key
	private int[] potential;
	private int[] flow;	

	// number of edges in graph
	private int edgeCount;
	// number of nodes in graph
	private int nodeCount;
	// sufficiently high capacity for an edge
	private int bigCapacity;

	private Statistics stats = new Statistics();
	private boolean checkCycles = false; // test for optimality
	private boolean valid = true;
	
	private MinHeap heap; // used by findAugmentingPath
	private HeapNode[] nodeLabels;
	private int[] pathNodes;
	private int pathLength; // number of nodes on current path


	public MinCostFlow() {
	}

	public String getStatistics() {
		return stats.toString();
	}

	public void setCheckCycles(boolean check) {
		checkCycles = check;
	}

	public void invalidate(GraphEvent e) {
		valid = false;
	}

	/**
	 * Computes the flow, such that the given supply can be
	 * transported along the edges of the graph which have
	 * positive lower bounds (lCap) and upper bounds (uCap).
	 * @param G the graph
	 * @param lCap lower bounds for the edges (const), may be null
	 * @param uCap upper bounds for the edges (const)
	 * @param cost the cost of the edges
	 * @param b the supply of the nodes: b(v) gt 0 specifies supply of node v
	 *								   b(v) lt 0 specifies demand of node v
	 * @param flow receives the computed flow of every edge
	 * @param potential receives the node potentials of the dual solution, may be null
	 * @return min cost of feasible flow
	 */
	public int computeFlow(
			Graph G,
			DataProvider lCap, DataProvider uCap, DataProvider cost, DataProvider b,
			EdgeVisitor flow,
			NodeMap potential)
	{
		stats.reset();

		initialize(G, lCap, uCap, cost, b);

		int maxCost = 0;
		int maxBound = 0;

		EdgeCursor ec = G.edges();
		while(ec.ok()) {
			int index = ec.edge().index();

			// might get invalid if cost < -(2 second power 31)
			int absCost = Math.abs(this.cost[index]);
			if(absCost > maxCost) {
				maxCost = absCost;
			}

			if(this.upperCapacity[index] > maxBound) {
				maxBound = this.upperCapacity[index];
			}
			ec.next();
		}
		// Dividing instead of multiplying tests nodeCount * maxCost for int overflow without
		// overflowing itself.
		if(Integer.MAX_VALUE / nodeCount < maxCost) {
			throw new RuntimeException("Internal error: maxPathCost overflow!");
		}
		// No path without repeated nodes costs more than nodeCount times the largest absolute edge
		// cost, so artificial edges priced at this value are used only when ordinary edges cannot
		// carry the flow. With 5 nodes and a largest absolute cost of 7 the price is 35.
		int maxPathCost = nodeCount * Math.max(maxCost, 1); // max cost of a loop

		// artificial edges (added later!)
		EdgeList art = new EdgeList();

		// connect every node with the first node in both directions
		Node s = G.firstNode();

		NodeCursor nc = G.nodes();

		while(nc.ok()) {
			Node v = nc.node();
			if(!(v == s)) {
				// Joining every node to the first node in both directions guarantees a residual
				// path from any excess to any deficit; flow left on these edges at the end means
				// the supplies cannot be met.
				art.add(G.createEdge(v, s));
				art.add(G.createEdge(s, v));
			}
			nc.next();
		}
		// Re-read after the artificial edges were added, so the arrays below cover their indices
		// too.
		edgeCount = G.edgeCount();
		this.potential = new int[nodeCount];
		this.flow = new int[edgeCount];
		int[] excess = new int[nodeCount];
		Edge[] pred = new Edge[nodeCount];
		int[] excessCap = new int[edgeCount];
		int[] excessCost = new int[edgeCount];
		int[] excessFlow = new int[edgeCount];

		// set excess data from supplies
		nc = G.nodes();
		while(nc.ok()) {
			Node v = nc.node();
			int index = v.index();
			int bCap = this.supply[index];
			int absbCap = Math.abs(bCap);
			if(absbCap > maxBound) {
				maxBound = absbCap;
			}
			excess[index] = bCap;
			nc.next();
		}
		// set excess data from artificial edges
		EdgeCursor ac = art.edges();
		while(ac.ok()) {
			Edge e = ac.edge();
			int index = e.index();
			excessCap[index] = Integer.MAX_VALUE;
			excessCost[index] = maxPathCost;
			excessFlow[index] = Integer.MAX_VALUE;
			ac.next();
		}
		// set excess data from ordinary edges:
		// residual capacities, costs, excess at incident nodes
		EdgeList keepReversed = new EdgeList();

		EdgeCursor ec2 = G.edges();
		while(ec2.ok()) {
			Edge e = ec2.edge();
			int index = e.index();
			Node source = e.source();
			int sovi = source.index();
			Node target = e.target();
			int tovi = target.index();
			// Only artificial edges hold Integer.MAX_VALUE here, so they never read the per-edge
			// arrays filled in initialize.
			if(excessCap[index] != Integer.MAX_VALUE) {
				excessCap[index] = this.upperCapacity[index]; // temp. uCap
				excessCost[index] = this.cost[index]; // temp. cost
				// A positive lower bound is sent at once: for lCap 2 and uCap 5 the source excess
				// drops by 2, the target excess rises by 2, and only 3 units of capacity stay
				// free.
				int lower = this.lowerCapacity[index];
				if(lower != 0) {
					excess[sovi] -= lower;
					excess[tovi] += lower;
					excessCap[index] -= lower;
				}
				// From here on flow[i] + excessFlow[i] equals excessCap[i] for every edge; every
				// later update changes both sides by the same amount.
				excessFlow[index] = excessCap[index]; // temp. flow
				// An edge with negative cost is saturated up front and then reversed, so every
				// residual edge starts with a non-negative cost. For cost -4 and residual capacity
				// 3, the source loses 3 units of excess, the target gains 3, and the edge is
				// searched with cost 4 until it is turned back after the scaling loop.
				if(excessCost[index] < 0) {
					keepReversed.add(e);
					excess[sovi] -= excessCap[index];
					excess[tovi] += excessCap[index];
					excessCost[index] = -excessCost[index];
					G.reverseEdge(e);
				}
			}
			ec2.next();
		}

		int delta = 1;
		// delta starts at the smallest power of two above maxBound * edgeCount / nodeCount
		// squared. For maxBound 100, 20 edges and 10 nodes the quotient is 20 and delta becomes
		// 32. Halving down to 1 makes the last phase exact.
		int scale = maxBound * edgeCount / (nodeCount * nodeCount);
		while(delta <= scale) {
			delta *= 2;
		}

		while(delta > 0) {
			// saturate all negative cost edges having at least that residual cap
			stats.scalings++;

			EdgeCursor ec3 = G.edges();
			while(ec3.ok()) {
				Edge e = ec3.edge();
				int i = e.index();
				Node vs = e.source();
				int sovi = vs.index();
				Node vt = e.target();
				int tovi = vt.index();
				int costv = excessCost[i] + this.potential[sovi] - this.potential[tovi];

				// if residual capacity >= delta and cost < 0
				if(excessFlow[i] >= delta && costv < 0) {
					excess[tovi] += excessFlow[i];
					excess[sovi] -= excessFlow[i];
					this.flow[i] = excessCap[i];
					excessFlow[i] = 0;
				} else if(this.flow[i] >= delta && costv > 0)  {

					// if flow >= delta and cost > 0
					excess[sovi] += this.flow[i];
					excess[tovi] -= this.flow[i];
					this.flow[i] = 0;
					excessFlow[i] = excessCap[i];
				}
				ec3.next();
			}
			NodeCursor nc2 = G.nodes();
			while(nc2.ok()) {
				Node v = nc2.node();
				int sovi = v.index();
				// Augments from v while it keeps at least delta excess. If no deficit of at least
				// delta is reachable, the rest waits for a smaller delta.
				while(excess[sovi] >= delta) {
					// search an augmenting chain
					stats.augmentations++;

					Node dest = findAugmentingPath(
							v, delta,
							excessCost, excessFlow, this.flow, excess, pred);

					if(dest == null) {
						break; // no path from excess to deficit
					}

					int di = dest.index();

					// push flow along augmenting path
					// determine correction
					int amount = excess[sovi];

					Node w = dest;
					while( w != v ) {
						Edge e = pred[w.index()];
						int i = e.index();
						int u;
						// pred[x] reaches x either forward, when x is its target, or backward
						// against existing flow, when x is its source; a backward step cancels
						// flow.
						if(w == e.target()) {
							// direct path
							u = excessFlow[i];
							w = e.source();
						} else {
							u = this.flow[i];
							w = e.target();
						}

						if(u < amount) {
							amount = u;
						}
					}
					// also check if enough for deficit
					if(amount > -excess[di]) {
						amount = -excess[di];
					}

					// update flow and residual capacities
					w = dest;
					while(w != v) {
						Edge e = pred[w.index()];
						int i = e.index();
						if(w == e.target())
						{
							// direct path
							this.flow[i] += amount;
							excessFlow[i] -= amount;
							w = e.source();
						} else {
							this.flow[i] -= amount;
							excessFlow[i] += amount;
							w = e.target();
						}
					}
					excess[sovi] -= amount;
					excess[di] += amount;
				}
				nc2.next();
			}
			delta /= 2;
		}

		// reverse edges
		EdgeCursor c = keepReversed.edges();
		while(c.ok()) {
			Edge e = c.edge();
			int i = e.index();
			// Flow on a reversed edge counts units sent back against the up-front saturation, so
			// the original-direction flow is capacity minus it: with residual capacity 3 and 1
			// unit pushed back, the result is 2.
			this.flow[i] = excessCap[i] - this.flow[i];
			G.reverseEdge(e);
			c.next();
		}

		// remove artificial edges and check if a feasible flow was found
		boolean feasible = true;
		// All artificial edges are removed before the exception below is raised, so the graph is
		// returned without them even when no feasible flow exists.
		EdgeCursor ac2 = art.edges();
		while(ac2.ok()) {
			Edge e = ac2.edge();
			int i = e.index();
			if(this.flow[i] != 0) {
				feasible = false;
			}
			ac2.next();
		}

		EdgeCursor ac3 = art.edges();
		while(ac3.ok()) {
			Edge e = ac3.edge();
			G.removeEdge(e);
			ac3.next();
		}

		if(!feasible) {
			throw new RuntimeException("Internal error: no feasible flow found!");
		}

		int minCost = 0;

		// save solution
		EdgeCursor ec4 = G.edges();
		while(ec4.ok()) {
			Edge e = ec4.edge();
			int i = e.index();
			// Lower bounds shifted out at the start are added back before the cost is summed with
			// the original edge costs.
			this.flow[i] += this.lowerCapacity[i];
			minCost += this.flow[i] * this.cost[i];
			flow.setInt(e, this.flow[i]);
			ec4.next();
		}
		int minPotential = Integer.MAX_VALUE;
		for(int vi = 0; vi < nodeCount; vi++) { // find minimum potential
			if(this.potential[vi] < minPotential) {
				minPotential = this.potential[vi];
			}
		}
		// Shifting all potentials by one amount leaves every reduced cost unchanged; the smallest
		// reported potential becomes 0.
		if( potential != null ) { // subtract min potential to fulfill CS exactly
			NodeCursor nc2 = G.nodes();
			
			while(nc2.ok()) {
				Node v = nc2.node();
				
				potential.setInt(v, this.potential[v.index()] - minPotential);
				nc2.next();
			}
		}
		// Each node not reached by an earlier check starts its own Bellman-Ford of up to nodeCount
		// times edgeCount steps; visited skips nodes already covered.
		if( checkCycles ) { // test for negative cost cycle in residual graph
			int[] visited = new int[nodeCount]; // test connectivity
			for(int vi = 0; vi < nodeCount; vi++) {
				if(visited[vi] == 0 && !isOptimal(vi, visited)) {
					throw new RuntimeException("Internal error: negative cost cycle found!");
				}
			}
		}
		stats.stopTimer();
		return minCost;
	}

	/**
	 * A freshly created edge map is passed as lower bounds instead of null.
	 */
	public int computeFlow(
			Graph G,
			DataProvider uCap, DataProvider cost, DataProvider b,
			EdgeVisitor flow,
			NodeMap potential)
	{
		DataProvider lCap = G.createEdgeMap();
		return computeFlow(G, lCap, uCap, cost, b, flow, potential);
	}

	/**
	 * Finds the maximum s-t flow value, then routes exactly that amount at minimum cost; the
	 * second call overwrites the flow written by maxFlow.
	 */
	public int computeFlowBetween(
			Graph G,
			Node s, Node t,
			DataProvider uCap, DataProvider cost,
			EdgeVisitor flow,
			NodeMap potential)
	{
		int mf = ShortestPaths.maxFlow(G, s, t, uCap, flow);
		NodeMap b = G.createNodeMap();
		b.setInt(s, mf);
		b.setInt(t,  -mf);
		return computeFlow(G, uCap, cost, b, flow, potential);
	}

	private class Statistics
	{
		private String timeString;
		private Timer timer = new Timer();
		int scalings;
		int augmentations;
		int extractMins;

		public Statistics() {
		}

		/**
		 * timeString stays "0" until stopTimer runs at the end of a successful computeFlow, so a
		 * run ending in an exception reports no time.
		 */
		public void reset()
		{
			scalings = 0;
			augmentations = 0;
			extractMins = 0;
			timeString = "0";
			timer.reset();
			timer.start();
		}

		public void stopTimer()
		{
			timeString = timer.toString();
		}

		public String toString() {
			return "\nMinCostFlow-Statistics:\n   Time: " + timeString+
			"\n   Scalings: " + scalings +
			"\n   Augmentations : " + augmentations +
			"\n   ExtractMins: " + extractMins;
		}

	}



	private void initialize( Graph G, DataProvider lCap, DataProvider uCap, DataProvider cost, DataProvider b) {
		graph = G;
		edgeCount = graph.edgeCount();
		nodeCount = graph.nodeCount();
		lowerCapacity = new int[edgeCount];
		upperCapacity = new int[edgeCount];
		this.cost = new int[edgeCount];
		supply = new int[nodeCount];
		distance = new int[nodeCount]; // only valid for one path computation

		heap = new MinHeap(nodeCount);
		nodeLabels = new HeapNode[nodeCount];// heap node type (includes node number)
		pathNodes = new int[nodeCount];

		// check supply values
		int sumb = 0;
		// bigCapacity is one more than the total positive supply and replaces an upper capacity of
		// Integer.MAX_VALUE; supplies 3, 5 and -8 give 9.
		bigCapacity = 1;
		NodeCursor nc = graph.nodes();
		while(nc.ok()) {
			Node v = nc.node();
			int vi = v.index();

			nodeLabels[vi] = new HeapNode(v, vi);

			supply[vi] = b.getInt(v);
			sumb += supply[vi];
			if(supply[vi] > 0) {
				bigCapacity += supply[vi];
			}
			nc.next();
		}
		// An unbalanced supply is only reported, not rejected.
		if(sumb != 0) {
			System.err.println("Warning: supply constraint broken!");
		}

		EdgeCursor c = graph.edges();
		while(c.ok()) {
			Edge e = c.edge();

			int ei = e.index();
			this.cost[ei] = cost.getInt(e);

			if(lCap != null) {
				this.lowerCapacity[ei] = lCap.getInt(e);
			}

			this.upperCapacity[ei] = uCap.getInt(e);

			if(this.lowerCapacity[ei] < 0 || this.upperCapacity[ei] < 0) {
				throw new InvalidBoundsException("found negative capacity");
			}
			if(this.lowerCapacity[ei] > this.upperCapacity[ei]) {
				throw new InvalidBoundsException("found lCap > uCap");
			}
			if(this.upperCapacity[ei] == Integer.MAX_VALUE) {
				this.upperCapacity[ei] = bigCapacity;
				// Since lCap may not exceed uCap, an infinite lower bound can only come with an
				// infinite upper bound, so it is checked only here.
				if (this.lowerCapacity[ei] == Integer.MAX_VALUE) {
					throw new InvalidBoundsException("found infinite lCap");
				}
			}
			c.next();
		}
	}

	/**
	 * Dijkstra search with reduced costs over forward edges with at least delta capacity and
	 * backward edges with at least delta flow. It stops at the first extracted node with a deficit
	 * of at least delta and returns it, with pred leading back to s, or null.
	 */
	private Node findAugmentingPath(
			Node s, int delta,
			int[] cost, int[] capacity, int[] flow, int[] excess, Edge[] pred)
	{
		int svi;
		int i;

		// clear distance array
		for(i = 0; i < nodeCount; i++)
		{
			// Integer.MAX_VALUE marks a node not yet reached and decides between insert and
			// decreaseKey below.
			distance[i] = Integer.MAX_VALUE;
		}

		Node dest = null;
		// initialize heap

		svi = s.index();
		distance[svi] = 0;

		heap.clear();
		heap.insert(0, nodeLabels[svi]);

		pathLength = 0;

		while(!heap.isEmpty())
		{
			stats.extractMins++;
			// remove from heap
			HeapNode sHeapNode = heap.peek();
			heap.remove(sHeapNode);

			Node v = sHeapNode.node;
			int vi = sHeapNode.index;

			// pathNodes collects every node taken from the heap, not only the nodes on the
			// returned path.
			pathNodes[pathLength++] = vi;

			if(excess[vi] <= -delta) {
				// sufficient deficit node found
				dest = v;
				break;
			}
			// costt below equals distance[v] plus the reduced cost of the edge; a backward step
			// negates the cost.
			int distv = distance[vi] + this.potential[vi];

			// direct edges
			Edge e = v.firstOutEdge();
			while(e != null)  {
				i = e.index();
				if(capacity[i] >= delta) {
					Node t = e.target();
					int ti = t.index();
					int costt = distv - this.potential[ti] + cost[i];
					if(costt < distance[ti]) {
						// path through v to t is shorter
						if(distance[ti] == Integer.MAX_VALUE) // infinity
						{
							heap.insert(costt, nodeLabels[ti]);
						}
						else {
							heap.decreaseKey(nodeLabels[ti], costt);
						}
						distance[ti] = costt;
						pred[ti] = e;
					}
				}
				e = e.nextOutEdge();
			}

			// reverse edges
			e = v.firstInEdge();
			while(e != null)
			{
				i = e.index();
				if(flow[i] >= delta) {
					Node t = e.source();
					int ti = t.index();
					int costt = distv - this.potential[ti] - cost[i];
					if(costt < distance[ti]) {
						// path through v to t is shorter
						if(distance[ti] == Integer.MAX_VALUE) // infinity
						{
							heap.insert(costt, nodeLabels[ti]);
						}
						else {
							heap.decreaseKey(nodeLabels[ti], costt);
						}
						distance[ti] = costt;
						pred[ti] = e;
					}
				}
				e = e.nextInEdge();
			}
		}
		if(dest != null) {
			// update potential
			int distt = distance[dest.index()];
			for(int i2 = pathLength - 1; i2 >= 0; i2--)
			{
				// only update nodes on path
				int v = pathNodes[i2];
				// Only nodes taken from the heap change; each has distance at most distt, so each
				// potential moves by zero or a negative amount.
				this.potential[v] += (distance[v] - distt);
			}
		}
		return dest;
	}
	/**
	 * Bellman-Ford from vi with original costs over the final residual graph: forward while flow
	 * is below the upper capacity, backward while above the lower one. Any edge still relaxing after
	 * nodeCount - 1 rounds means a negative cost cycle reachable from vi.
	 */
	private boolean isOptimal(int vi, int[] visited)
	{
		for(int i = 0; i < nodeCount; i++) {
			distance[i] = Integer.MAX_VALUE;
		}

		distance[vi] = 0;
		visited[vi] = 1;

		for(int i = 0; i <= graph.nodeCount() - 1; i++) {
			EdgeCursor c = graph.edges();
			while(c.ok()) {
				Edge e = c.edge(); // Bellman-Ford without heap!
				int ei = e.index();
				Node vs = e.source();
				int vsi = vs.index();
				Node vt = e.target();
				int vti = vt.index();
				if(this.flow[ei] < this.upperCapacity[ei] &&
						distance[vsi] != Integer.MAX_VALUE &&
						distance[vti] > distance[vsi] + this.cost[ei])
				{
					distance[vti] = distance[vsi] + this.cost[ei];
					visited[vti] = 1;
				}
				if(this.flow[ei] > this.lowerCapacity[ei] &&
						distance[vti] != Integer.MAX_VALUE &&
						distance[vsi] > distance[vti] - this.cost[ei])
				{
					distance[vsi] = distance[vti] - this.cost[ei];
					visited[vsi] = 1;
				}
				c.next();
			}
		}
		EdgeCursor c = graph.edges();
		while(c.ok()) {// check feasibility
			Edge e = c.edge();
			int ei = e.index();
			Node vs = e.source();
			int vsi = vs.index();
			Node vt = e.target();
			int vti = vt.index();
			if(distance[vsi] != Integer.MAX_VALUE &&
					this.flow[ei] < this.upperCapacity[ei] &&
					distance[vti] > distance[vsi] + this.cost[ei])
			{
				return false;
			}
			if(distance[vti] != Integer.MAX_VALUE &&
					this.flow[ei] > this.lowerCapacity[ei] &&
					distance[vsi] > distance[vti] - this.cost[ei])
			{
				return false;
			}
			c.next();
		}
		return true;
	}

	// Binary min-heap; each HeapNode keeps its own position in the heap
	// so that its key (the external distance) can be decreased
	class MinHeap {
		private HeapNode[] items;
		private int size;

		public MinHeap(int capacity) 
		{
			// Slot 0 holds the siftUp sentinel and slot size + 1 the siftDown copy, hence two
			// extra slots.
			items = new HeapNode[capacity + 2];
			size = 0;
		}

		public void insert(int d, HeapNode item) 
		{
			size++;
			item.key = d;
			item.heapIndex = size;
			this.siftUp(size, item);
		}

		public void clear()
		{
			for(int i = 1; i <= size; i++)
			{
				items[i] = null;
			}
			size = 0;
		}

		public void siftUp(int holeIdx, HeapNode item)
		{
			// With the item itself in slot 0, the loop stops at the root without a bounds check,
			// since no key exceeds itself.
			items[0] = item;
			int parentHoleIdx = holeIdx/2;
			HeapNode parentHole = items[parentHoleIdx];
			while(parentHole.key > item.key)
			{
				items[holeIdx] = parentHole;
				parentHole.heapIndex = holeIdx;
				holeIdx = parentHoleIdx;
				parentHoleIdx = holeIdx >> 1;
				parentHole = items[parentHoleIdx];
			}
			items[holeIdx] = item;
			item.heapIndex = holeIdx;
		}

		public void siftDown(int holeIdx, HeapNode item) 
		{
			int minIdx = holeIdx << 1;
			items[size + 1] = items[size]; // sentinel node
			while(minIdx <= size) 
			{
				HeapNode min = items[minIdx];
				if(minIdx < size && items[minIdx + 1].key < min.key) {
					min = items[++minIdx];
				}
				if(item.key <= min.key) {
					break;
				}
				items[holeIdx] = min;
				min.heapIndex = holeIdx;
				holeIdx = minIdx;
				minIdx = holeIdx << 1;
			}
			items[holeIdx] = item;
			item.heapIndex = holeIdx;
		}

		public void remove(HeapNode item)
		{
			HeapNode last = items[size];
			items[size] = null;
			size--;
			if (item == last) 
			{
				return;
			}
			// The last element fills the removed slot and moves down or up depending on whether
			// its key is larger.
			if (last.key > item.key) 
			{
				this.siftDown(item.heapIndex, last);
			}
			else 
			{
				this.siftUp(item.heapIndex, last);
			}
		}

		/**
		 * Valid only when newDist does not exceed the current key, because it only sifts up;
		 * callers pass a strictly smaller distance.
		 */
		public void decreaseKey(HeapNode item, int newDist) { 
			item.key = newDist;
			this.siftUp(item.heapIndex, item);
		}

		public HeapNode peek() { 
			return items[1];
		}

		public boolean isEmpty() {
			return this.size == 0;
		}

		public int count() {
			return this.size;
		}
	}

	/**
	 * heapIndex is rewritten on every move so that decreaseKey and remove can find the node
	 * without a search.
	 */
	static class HeapNode {
		int key; // here: shortest distance
		Node node; // node from graph
		int index; // node index
		int heapIndex; // index in heap

		HeapNode(Node node, int index) 
		{
			this.node = node;
			this.index = index;
		}
	}
}
