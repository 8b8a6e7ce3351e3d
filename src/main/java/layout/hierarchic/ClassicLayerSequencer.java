/*
 * Orders the nodes inside each layer of a layered graph so that edges between adjacent layers
 * cross as little as possible. sequenceLayers fills the layers through a directed search from a
 * temporary root. computeCrossingsTotal then alternates downward and upward barycenter or median
 * sweeps, optionally with pairwise transposing, keeps the best order and may realign chains of
 * single-in, single-out nodes under a shared root, and up to 20 restarts with random out-edge
 * orders try to beat that count. The positions array and each layer's Path describe the same
 * order, and after a change the steps rewrite one from the other. Numeric group keys keep repeated
 * groups contiguous within a layer, port sides add penalties to the counts, and all working state
 * lives in fields between initLayout and collectLayers.
 */
package layout.hierarchic;

import app.algo.InterruptHandler;
import graph.algo.PathSearch;
import app.graph.CellList;
import app.graph.DataProvider;
import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeVisitor;
import app.graph.Graph;
import app.graph.ListCell;
import app.graph.Node;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.graph.Path;
import app.graph.PointCursor;
import app.layout.EdgeDataKeys;
import app.layout.PortType;
import app.util.Log;
import graph.util.Maps;
import app.util.SeededRandom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//  Classic layer sequencing algorithm.
public class ClassicLayerSequencer implements Sequencer
{
	/**
	 * Layer index of each node, read when the layers are filled and by layerDistance; released in
	 * collectLayers.
	 */
	private NodeMap layerAssignment;

	// an array of list cells used for layer crossings calculation
	private ListCell[] crossingCursors;

	// the (relative) positions of the nodes in their respective layers
	private int[] positions;

	// helper array for sorting layers
	private Node[] orderBuffer;

	// per node values for barycenter / median barycenter heuristic
	private double[] barycenters;

	// helper array for the median computation
	private int[] sortBuffer;

	// edge comparator
	private Comparator edgeIndexComparator;

	// used to sort nodes within layers
	private Comparator barycenterComparator;

	private Graph graph;

	private int layerCount;

	/**
	 * One Path per layer with the nodes in their current left-to-right order; the cell order and
	 * the positions array describe the same order and are brought back in step by rebuildOrder,
	 * sortLayer or assignIndices after one of them changes.
	 */
	private Path[] layers;

	/**
	 * Created in initLayout with a fixed seed and used for the random out-edge orders of the
	 * restart runs.
	 */
	private SeededRandom random;

	/**
	 * Milliseconds allowed since startTime; with the default 0, withinTimeLimit holds only until
	 * the first millisecond has passed.
	 */
	private long timeLimit;
	private long startTime;


	/**
	 * Best total from the last sequenceLayers, including the port-side penalties added by
	 * countCrossings.
	 */
	private int crossings;

	/**
	 * Names the ordering mode of the sequencer.
	 */
	public static final byte MODE_BARYCENTER = 0x00;

	/**
	 * Names the ordering mode of the sequencer.
	 */
	public static final byte MODE_MEDIAN = 0x01;

	/**
	 * Holds the current ordering mode.
	 */
	private byte mode = MODE_BARYCENTER;

	/**
	 * Specifies whether or not adjacent nodes within layers should be transposed.
	 */
	private boolean compacting = false;

	/**
	 * Set whether or not adjacent nodes within layers should be transposed.
	 */
	public void setCompacting(boolean compacting)
	{
		this.compacting = compacting;
	}

	/**
	 * Returns whether or not adjacent nodes within layers are transposed.
	 */
	public boolean isCompacting()
	{
		return compacting;
	}

	/**
	 * Set the ordering mode.
	 *
	 * @see #MODE_BARYCENTER
	 * @see #MODE_MEDIAN
	 */
	public void setMode(byte mode)
	{
		this.mode = mode;
	}

	/**
	 * Returns the currently selected ordering mode.
	 *
	 * @see #MODE_BARYCENTER
	 * @see #MODE_MEDIAN
	 */
	public byte getMode()
	{
		return mode;
	}

	/**
	 * Set whether or not the sequenzer should check for vertical segment flips.
	 */
	public void setFlipping(boolean flipping)
	{
		this.flipping = flipping;
	}

	/**
	 * Returns whether or not the sequenzer should check for vertical segment flips
	 */
	public boolean isFlipping()
	{
		return flipping;
	}

	/**
	 * Specifies whether or not to check for segment flips.
	 */
	private boolean flipping = true;


	private boolean useEdgeWeights = false;


	private static final boolean verbose = false;

	/**
	 * Key of the node data provider holding group keys; initLayout turns grouping on exactly when
	 * the graph has a provider under this key.
	 */
	public static final Object GROUP_KEY = "y.layout.hierarchic.ClassicLayerSequencer.GROUP_KEY";

	/**
	 * Per layer, the ascending group indices that occur on at least two nodes of that layer, or
	 * null when none does.
	 */
	private int[][] groupSlots;
	/**
	 * Per node index, its group index when that group repeats in the node's layer, else
	 * Integer.MIN_VALUE, which inGroup never matches.
	 */
	private int[] groupIndex;

	/**
	 * Set a time limit for this sequencer in milli seconds.
	 */
	public void setTimeLimit(long limit)
	{
		timeLimit = limit;
	}


	/**
	 * Returns the current number of crossings in the result.
	 */
	public int getCrossings()
	{
		return crossings;
	}

	/**
	 * Does the actual sequencing work.
	 */
	public Path[] sequenceLayers(app.layout.Graph graph, NodeMap layerMap, int nl)
	{
		// initLayout must come first: it allocates positions, the buffers and the comparators that
		// every later step reads.
		initLayout((Graph) graph, layerMap, nl);

		// The first order of each layer is the visit order of a directed search over the existing
		// out-edge order.
		rebuildLayers(false);

		// Filled before computeCrossingsTotal, whose group-aware steps read it.
		groupIndex = new int[graph.nodeCount()];
		Arrays.fill(groupIndex, Integer.MIN_VALUE);

		if(grouped)
		{
			groupSlots = new int[layers.length][];
			//create list of group-indices occurring more than once for each layer
			for(int i = 0; i < layers.length; ++i)
			{
				// Example: keys 3, 5, 3 in one layer leave seen {3, 5} and repeated {3}, so
				// groupSlots for that layer becomes {3}.
				Set seen = new HashSet();
				Set repeated = new HashSet();
				for(NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next())
				{
					Object groupKey = getNodeGroupKey(nc.node());
					if(groupKey instanceof Number)
					{
						// Keys are compared by intValue, so any Number works and a fractional key
						// is truncated.
						Integer groupIndex = new Integer(((Number) groupKey).intValue());
						if(!seen.add(groupIndex))
						{
							repeated.add(groupIndex);
						}
					}
				}
				if(repeated.size() > 0)
				{
					List l = new ArrayList(repeated);
					// Ascending order is needed by the binarySearch below and by sortGroupSlot,
					// which handles groups in this order.
					Collections.sort(l);
					groupSlots[i] = new int[l.size()];
					for(int j = 0; j < l.size(); ++j)
					{
						groupSlots[i][j] = ((Integer) l.get(j)).intValue();
					}
				}
			}
			// update numeric group-index-array
			for(int i = 0; i < layers.length; ++i)
			{
				for(NodeCursor nc = layers[i].nodes(); nc.ok(); nc.next())
				{
					final Node n = nc.node();
					final Object groupKey = getNodeGroupKey(n);
					if(groupKey instanceof Number)
					{
						// A group with a single member in this layer is treated as ungrouped here,
						// since there is nothing to keep together.
						if(groupSlots[i] != null && Arrays.binarySearch(groupSlots[i], ((Number) groupKey).intValue()) >= 0)
						{
							// this group occurs more than once in this layer
							groupIndex[n.index()] = ((Number) groupKey).intValue();
						}
						else
						{
							// mark as no group index
							groupIndex[n.index()] = Integer.MIN_VALUE;
						}
					}
				}
			}
		}

		// Optimizes the search-derived order; later runs must beat this count.
		int bestCrossings = computeCrossingsTotal();

		// further runs with random edge orders
		if(withinTimeLimit() && bestCrossings > 0)
		{

			// stored keeps the best positions; every run fills each layer with the same node set,
			// since layerAssignment does not change, so a saved order stays valid across runs.
			int[] stored = copyOrder();
			// At most 20 restarts, ending early at zero crossings or when time runs out.
			for(int k = 0;
				k < 20 && bestCrossings > 0 && withinTimeLimit(); k++)
			{
				// Random out-edge orders change the search's visit order and so the starting order
				// of every layer.
				rebuildLayers(true);

				int crossingCount = computeCrossingsTotal();
				if(crossingCount < bestCrossings)
				{
					saveOrder(stored);
					bestCrossings = crossingCount;
				}

			}
			// The lists still hold the last run's order, so positions are restored first and
			// rebuildOrder rewrites the lists from them.
			restoreOrder(stored);
			rebuildOrder();
		}

		crossings = bestCrossings;
		return collectLayers();
	}

	// port side flags of edges
	private static final int BACKWARD = -1;
	/**
	 * Ordered BACKWARD < NEUTRAL < FORWARD; the tie rules in the crossing counters compare these
	 * values directly.
	 */
	private static final int NEUTRAL = 0;
	private static final int FORWARD = 1;
	/**
	 * Per edge index flags for the source port side, or null when the graph has no source port
	 * provider.
	 */
	private int[] topEdgeFlags;
	/**
	 * Per edge index flags for the target port side, or null when there is no target port
	 * provider.
	 */
	private int[] bottomEdgeFlags;

	/**
	 * Right gives FORWARD; left or top (source side) and left or bottom (target side) give
	 * BACKWARD; null or any other type gives NEUTRAL. Right is tested first, so a type that is
	 * both right and left counts as FORWARD.
	 */
	private void initEdgeFlags()
	{
		final DataProvider typeTop = graph.getDataProvider(EdgeDataKeys.SOURCE_PORT);
		final DataProvider typeBottom = graph.getDataProvider(EdgeDataKeys.TARGET_PORT);
		// Both arrays are reset so flags from an earlier run are not reused when a provider is
		// absent now.
		topEdgeFlags = null;
		bottomEdgeFlags = null;
		// used to minimize edge crossings at the top
		if(typeTop != null)
		{
			topEdgeFlags = new int[graph.edgeCount()];
			EdgeCursor ec = graph.edges();
			while(ec.ok())
			{
				final Edge e = ec.edge();
				final PortType tt = (PortType) typeTop.get(e);
				if(tt == null)
				{
					topEdgeFlags[e.index()] = NEUTRAL;
				}
				else if(tt.isRight())
				{
					topEdgeFlags[e.index()] = FORWARD;
				}
				else if(tt.isLeft() || tt.isTop())
				{
					topEdgeFlags[e.index()] = BACKWARD;
				}
				else
				{
					topEdgeFlags[e.index()] = NEUTRAL;
				}
				ec.next();
			}
		}

		// used to minimize edge crossings at the bottom
		if(typeBottom != null)
		{
			bottomEdgeFlags = new int[graph.edgeCount()];
			final EdgeCursor ec = graph.edges();
			while(ec.ok())
			{
				final Edge e = ec.edge();
				final PortType tb = (PortType) typeBottom.get(e);
				if(tb == null)
				{
					bottomEdgeFlags[e.index()] = NEUTRAL;
				}
				else if(tb.isRight())
				{
					bottomEdgeFlags[e.index()] = FORWARD;
				}
				else if(tb.isLeft() || tb.isBottom())
				{
					bottomEdgeFlags[e.index()] = BACKWARD;
				}
				else
				{
					bottomEdgeFlags[e.index()] = NEUTRAL;
				}
				ec.next();
			}
		}
	}

	// initialize private variables
	private void initLayout(final Graph graph, final NodeMap layerMap, final int nl)
	{
		// Starts the clock that withinTimeLimit measures against.
		startTime = System.currentTimeMillis();

		this.graph = graph;
		this.layerAssignment = layerMap;
		this.layerCount = nl;

		// Sorts ascending by barycenter; Arrays.sort on objects is stable, so equal values keep
		// their current order.
		barycenterComparator = new Comparator()
		{
			public int compare(Object a, Object b)
			{
				double diff = barycenters[((Node) a).index()] -
						barycenters[((Node) b).index()];
				if(diff > 0)
				{
					return 1;
				}
				if(diff < 0)
				{
					return -1;
				}
				return 0;
			}
		};

		// Every run restarts the random sequence from the same seed.
		random = new SeededRandom(666L);

		// Layer indices in layerMap must lie in 0..nl-1, or filling the layers throws an array
		// index exception.
		layers = new Path[nl];
		for(int i = 0; i < layers.length; i++)
		{
			layers[i] = new Path();
		}

		// Sized from the node count before rebuildLayers adds its temporary root.
		positions = new int[this.graph.nodeCount()];
		orderBuffer = new Node[this.graph.nodeCount()];
		barycenters = new double[this.graph.nodeCount() + 1];
		sortBuffer = new int[this.graph.nodeCount()];

		// Each comparator receives the same positions array; the byte selects its ordering.
		edgeIndexComparator = new OrderComparator(positions, (byte) 2);
		incomingComparator = new OrderComparator(positions, (byte) 1);
		outgoingComparator = new OrderComparator(positions, (byte) 0);
		edgeOrderComparator = new OrderComparator(positions, (byte) 3);
		edgeSortComparator = new OrderComparator(positions, (byte) 4);

		// This replaces any value given to setGrouped.
		grouped = this.graph.getDataProvider(GROUP_KEY) != null;

		// Puts the adjacency lists into the comparators' order before the first search.
		this.graph.sortEdges(edgeSortComparator, edgeOrderComparator);

		initEdgeFlags();
	}

	// cleanup temporary references
	private Path[] collectLayers()
	{
		// Drops the per-run references and hands the layers to the caller.
		layerAssignment = null;
		crossingCursors = null;

		orderBuffer = null;
		barycenters = null;
		sortBuffer = null;

		edgeIndexComparator = null;
		barycenterComparator = null;
		incomingComparator = null;
		outgoingComparator = null;

		graph = null;

		Path[] l = layers;
		layers = null;
		groupIndex = null;

		return l;
	}

	/**
	 * True while at most timeLimit milliseconds have passed since initLayout.
	 */
	private boolean withinTimeLimit()
	{
		if((System.currentTimeMillis() - startTime) > timeLimit)
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Gives each node that has a predecessor a random barycenter, then sorts each node's out-edges
	 * by their targets' values. A node with several predecessors gets a new value each time one of
	 * them is visited, and out-edge lists sorted earlier keep the older value.
	 */
	private void assignRandomBarycenters()
	{
		NodeCursor nc = graph.nodes();
		while(nc.ok())
		{
			NodeCursor sc = nc.node().successors();
			while(sc.ok())
			{
				barycenters[sc.node().index()] =
						random.nextInt();
				sc.next();
			}
			nc.node().sortOutEdges(new Comparator()
			{
				public int compare(Object a, Object b)
				{
					return (int) barycenters[((Edge) a).target().index()]
							- (int) barycenters[((Edge) b).target().index()];

				}
			});
			nc.next();
		}
	}

	// assign layers
	private void rebuildLayers(boolean random)
	{
		// The lists are emptied here; assignPositions rewrites positions at the end.
		for(int i = 0; i < layers.length; ++i)
		{
			layers[i].clear();
		}

		if(random)
		{

			// Random out-edge orders make the search below visit nodes in a different order.
			assignRandomBarycenters();

			// needed to reorder the edges
			Arrays.fill(positions, 0);
			graph.sortEdges(null, edgeOrderComparator);
		}

		// A temporary root with an edge to every node without in-edges lets one directed search
		// reach every node reachable from some source; its layer is set to 0 so the visit callback
		// can file it.
		Node h = graph.createNode();
		layerAssignment.setInt(h, 0);
		NodeCursor nc = graph.nodes();
		while(nc.ok())
		{
			// The check on h skips the root itself, which has no in-edges either.
			if(nc.node().inDegree() == 0 &&
					nc.node() != h)
			{
				graph.createEdge(h, nc.node());
			}
			nc.next();
		}

		// Nodes are appended to their layers in visit order, which fixes the left-to-right order
		// of each layer.
		PathSearch ps = new PathSearch()
		{
			public void visit(Node node, int id)
			{
				final int l = layerAssignment.getInt(node);
				layers[l].add(node);
			}
		};
		ps.setDirected(true);
		ps.start(graph, h);

		// drop the temporary root node from the first layer
		layers[0].popFirst();

		// The root was popped from layer 0 above, so no layer list still refers to it.
		graph.removeNode(h);
		// Positions become the list indices of the new order.
		assignPositions();
	}

	/**
	 * Sorts in-edge and out-edge lists with the position-based comparators; the crossing counters
	 * walk these lists and need them in position order.
	 */
	private void sortEdgesByPosition()
	{
		graph.sortEdges(incomingComparator, outgoingComparator);
	}

	/**
	 * Counts the crossings within all layers.
	 */
	private int countCrossings()
	{
		// Sorting comes first because layerCrossings and the port checks below read the adjacency
		// lists in position order.
		sortEdgesByPosition();

		int c = 0;
		for(int i = 1; i < layers.length; i++)
		{
			Path upper = layers[i - 1];
			Path lower = layers[i];
			c += layerCrossings(upper, lower);
		}

		//count crossings from start- or end-nodes
		//as crossings within the layer (for extra weight)
		NodeCursor nc = graph.nodes();
		while(nc.ok())
		{
			Node n = nc.node();
			if(topEdgeFlags != null)
			{
				int forward = 0;
				int backward = 0;
				int neutral = 0;
				// Each out-edge adds the earlier edges with a larger flag, that is the pairs out
				// of BACKWARD, NEUTRAL, FORWARD order. Example: flags FORWARD, NEUTRAL, BACKWARD
				// add 0, then 1, then 2, for 3.
				for(Edge ei = n.firstOutEdge(); ei != null; ei = ei.nextOutEdge())
				{
					switch(topEdgeFlags[ei.index()])
					{
						case BACKWARD:
							backward++;
							c += neutral + forward;
							break;
						case NEUTRAL:
							neutral++;
							c += forward;
							break;
						case FORWARD:
							forward++;
							break;
						default:
							break;
					}
				}
			}

			if(bottomEdgeFlags != null)
			{
				int forward = 0;
				int backward = 0;
				int neutral = 0;
				// The same count over in-edges with the target-side flags.
				for(Edge ei = n.firstInEdge(); ei != null; ei = ei.nextInEdge())
				{
					switch(bottomEdgeFlags[ei.index()])
					{
						case BACKWARD:
							backward++;
							c += neutral + forward;
							break;
						case NEUTRAL:
							neutral++;
							c += forward;
							break;
						case FORWARD:
							forward++;
							break;
						default:
							break;
					}
				}
			}
			nc.next();
		}

		return c;
	}

	// count crossings in a layer pair
	private int layerCrossings(CellList upper, CellList lower)
	{
		// Walks both layers in lockstep, handling the upper node before the lower node at each
		// index. An edge is entered in the opposite side's list when the walk meets its first end
		// and is charged in countNodeCrossings when the walk reaches its other end;
		// crossingCursors is rebuilt for each layer pair.
		PointCursor upc = upper.cursor();
		PointCursor lpc = lower.cursor();
		CellList crossUpper = new CellList();
		CellList crossLower = new CellList();
		crossingCursors = new ListCell[graph.nodeCount()];
		int c = 0;
		while(upc.ok() && lpc.ok())
		{
			c += countNodeCrossings((Node) upc.current(),
					crossUpper, crossLower, true);
			c += countNodeCrossings((Node) lpc.current(),
					crossLower, crossUpper, false);
			upc.next();
			lpc.next();
		}
		// just in case nodes are remaining
		while(upc.ok())
		{
			c += countNodeCrossings((Node) upc.current(),
					crossUpper, crossLower, true);
			upc.next();
		}
		while(lpc.ok())
		{
			c += countNodeCrossings((Node) lpc.current(),
					crossLower, crossUpper, false);
			lpc.next();
		}
		return c;
	}

	// perform crossing calculation for one node
	private int countNodeCrossings(Node node,
								   CellList crossFrom, CellList crossTo, boolean upper)
	{
		int cc = 0;
		int c = 0;
		int t = 0;
		ListCell end;
		// lazy crossing count
		if(crossingCursors[node.index()] != null)
		{
			// The stored cell is the last one added for this node, so the walk stops right after
			// it and visits every entry pending for this node.
			end = crossingCursors[node.index()].succ();
			ListCell lc = crossFrom.firstCell();
			while(lc != end)
			{
				// Each entry for this node is removed and crosses the t other entries still
				// pending ahead of it in the same list.
				if((Node) lc.getInfo() == node)
				{
					cc++;
					c += t;
					crossFrom.removeCell(lc);
				}
				else
				{
					t++;
				}
				lc = lc.succ();
			}
		}
		// Every edge ending here also crosses each edge still pending on the other side. Example:
		// upper a(0), b(1), lower x(0), y(1), edges a→y and b→x: index 0 enters y in the lower
		// list and b in the upper list; at index 1 b resolves with one lower entry pending, adding
		// 1, then y resolves with an empty upper list, for a total of 1.
		c += cc * crossTo.size();

		if(upper)
		{
			for(Edge ei = node.firstOutEdge(); ei != null; ei = ei.nextOutEdge())
			{
				Node other = ei.target();
				// The upper side uses >= and the lower side >, so an edge between equal positions
				// is entered once, by its upper end, and resolved by its lower end in the same
				// step.
				if(positions[other.index()] >= positions[node.index()])
				{
					crossingCursors[other.index()] = crossTo.add(other);
				}
			}
		}
		else
		{
			for(Edge ei = node.firstInEdge(); ei != null; ei = ei.nextInEdge())
			{
				Node other = ei.source();
				if(positions[other.index()] > positions[node.index()])
				{
					crossingCursors[other.index()] = crossTo.add(other);
				}
			}
		}

		return c;
	}

	/**
	 * Returns the best count and leaves positions and lists in that best order.
	 */
	private int computeCrossingsTotal()
	{
		if(grouped)
		{
			// With no crossing costs this only makes each repeated group contiguous before
			// counting.
			resetGroupSlots();
		}

		InterruptHandler.check();
		int[] stored = copyOrder();
		int bestCrossings = countCrossings();
		boolean down = true;

		int errorCtr = 0;
		// errorCtr is never reset, so the loop ends after the third sweep that fails to beat the
		// best, not necessarily in a row; sweeps alternate down and up and each starts from the
		// latest order, not the best one.
		while(errorCtr < 3 && withinTimeLimit() && bestCrossings > 0)
		{
			// sweep up/down the graph
			int crossingCount = sweep(down);
			if(crossingCount < bestCrossings)
			{
				saveOrder(stored);
				bestCrossings = crossingCount;
			}
			else
			{
				errorCtr++;
			}
			down = !down;
		}
		// Brings back the best order found by the sweeps.
		restoreOrder(stored);
		rebuildOrder();

		// try segment flipping
		if(flipping && bestCrossings > 0)
		{
			// Repeats forward and backward chain alignment while each round strictly lowers the
			// count; bestCrossings is a non-negative integer that drops every time, so the loop
			// ends.
			int lastFlip = 1;
			int flipCtr = 0;
			while(lastFlip == 1 && bestCrossings > 0)
			{
				resolveSegmentsForward();
				resolveSegmentsBackward();

				int crossingCount = countCrossings();
				if(crossingCount < bestCrossings)
				{
					lastFlip = 1;
					saveOrder(stored);
					bestCrossings = crossingCount;
				}
				else
				{
					lastFlip = -1;
				}
				flipCtr++;
			}
			// The last round did not improve, so the saved order is restored.
			restoreOrder(stored);
			rebuildOrder();
		}

		return bestCrossings;
	}

	// align the nodes of chains that start at a common root node
	private void resolveSegmentsForward()
	{
		// For each root from edgeMapForward, lays out the chains below it in the order they are
		// taken, reading slots from the stored order and writing positions; rebuildOrder applies
		// them to the lists at the end.
		EdgeVisitor chainRoot = edgeMapForward();
		int[] stored = copyOrder();
		CellList[][] chains = new CellList[graph.nodeCount()][];
		// Bottom-up pass: the first chain node met for a root is its deepest one, so the root's
		// level array is sized from it; level k collects edges entering nodes k+1 layers below the
		// root.
		for(int i = layers.length - 1; i >= 0; i--)
		{
			PointCursor pc = layers[i].cursor();
			while(pc.ok())
			{
				Node n = (Node) pc.current();
				if(n.inDegree() == 1 && n.outDegree() == 1)
				{
					Node root = (Node) chainRoot.get(n.firstOutEdge());
					if(root != null && chains[root.index()] == null)
					{
						int length = layerDistance(n, root);
						CellList[] rootChains = chains[root.index()] = new CellList[length + 1];
						for(int j = rootChains.length - 1; j >= 0; j--)
						{
							rootChains[j] = new CellList();
						}
					}
				}
				pc.next();
			}
		}
		// Top-down, left to right in each layer, so each level list follows the layer order of the
		// edges' lower ends; a non-chain node adds its incoming chain-end edges, a chain node its
		// single in-edge.
		for(int i = 0; i < layers.length; i++)
		{
			PointCursor pc = layers[i].cursor();
			while(pc.ok())
			{
				Node n = (Node) pc.current();
				if(n.inDegree() != 1 || n.outDegree() != 1)
				{
					for(Edge e = n.firstInEdge(); e != null; e = e.nextInEdge())
					{
						Node root = (Node) chainRoot.get(e);
						if(root != null)
						{
							int rootIndex = root.index();
							int level = layerDistance(n, root) - 1;
							chains[rootIndex][level].add(e);
						}
					}
				}
				else
				{
					Node root = (Node) chainRoot.get(n.firstOutEdge());
					if(root != null)
					{
						int rootIndex = root.index();
						int level = layerDistance(n, root) - 1;
						chains[rootIndex][level].add(n.firstInEdge());
					}
				}
				pc.next();
			}
		}
		NodeCursor nc = graph.nodes();
		while(nc.ok())
		{
			Node n = nc.node();
			// Only roots have level arrays; the first mapped out-edge drains the level-0 list, so
			// later out-edges of the same root find it empty.
			if(chains[n.index()] != null)
			{
				for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
				{
					Node root = (Node) chainRoot.get(e);
					if(root != null)
					{
						CellList[] rootChains = chains[root.index()];
						while(rootChains[0].size() > 0)
						{
							int level = 0;
							Edge last;
							// Follows the first entry of each level down until one ends at a
							// non-chain node; that marks the end of the chain placed now.
							while(true)
							{
								last = (Edge) rootChains[level].first();
								Node target = last.target();
								if(target.inDegree() != 1 || target.outDegree() != 1)
								{
									break;
								}
								level++;
							}
							((Edge) rootChains[level].popFirst()).target();
							level--;
							// current starts at the chain's lowest chain node and moves up one
							// layer per step; reference is the leftmost entry still left at the
							// same level.
							Node current = last.source();
							Node reference = ((Edge) rootChains[level].popFirst()).target();
							while(level >= 0)
							{
								// Each chain node takes the stored slot of the leftmost remaining
								// entry at its layer.
								if(stored[current.index()] != stored[reference.index()])
								{
									positions[current.index()] = stored[reference.index()];
								}
								current = current.firstInEdge().source();
								if(--level >= 0)
								{
									reference = ((Edge) rootChains[level].popFirst()).target();
								}
							}
						}
					}
				}
			}
			nc.next();
		}
		// Applies the new positions to the layer lists.
		rebuildOrder();
		graph.disposeEdgeMap(chainRoot);
	}

	// align the nodes of chains that end at a common root node
	private void resolveSegmentsBackward()
	{
		// Mirror of resolveSegmentsForward for chains above a root, with sources and targets
		// swapped and the layer scans reversed.
		EdgeVisitor chainRoot = edgeMapBackward();
		int[] stored = copyOrder();
		CellList[][] chains = new CellList[graph.nodeCount()][];
		// Top-down here, so the first chain node met for a root is the farthest one above it and
		// sizes its level array.
		for(int i = 0; i < layers.length; i++)
		{
			PointCursor pc = layers[i].cursor();
			while(pc.ok())
			{
				Node n = (Node) pc.current();
				if(n.inDegree() == 1 && n.outDegree() == 1)
				{
					Node root = (Node) chainRoot.get(n.firstInEdge());
					if(root != null && chains[root.index()] == null)
					{
						int length = layerDistance(root, n);
						CellList[] rootChains = chains[root.index()] = new CellList[length + 1];
						for(int j = rootChains.length - 1; j >= 0; j--)
						{
							rootChains[j] = new CellList();
						}
					}
				}
				pc.next();
			}
		}
		for(int i = layers.length - 1; i >= 0; i--)
		{
			PointCursor pc = layers[i].cursor();
			while(pc.ok())
			{
				Node n = (Node) pc.current();
				if(n.inDegree() != 1 || n.outDegree() != 1)
				{
					for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
					{
						Node root = (Node) chainRoot.get(e);
						if(root != null)
						{
							int rootIndex = root.index();
							int level = layerDistance(root, n) - 1;
							chains[rootIndex][level].add(e);
						}
					}
				}
				else
				{
					Node root = (Node) chainRoot.get(n.firstInEdge());
					if(root != null)
					{
						int rootIndex = root.index();
						int level = layerDistance(root, n) - 1;
						chains[rootIndex][level].add(n.firstOutEdge());
					}
				}
				pc.next();
			}
		}
		NodeCursor nc = graph.nodes();
		while(nc.ok())
		{
			Node n = nc.node();
			if(chains[n.index()] != null)
			{
				for(Edge e = n.firstInEdge(); e != null; e = e.nextInEdge())
				{
					Node root = (Node) chainRoot.get(e);
					if(root != null)
					{
						CellList[] rootChains = chains[root.index()];
						while(rootChains[0].size() > 0)
						{
							int level = 0;
							Edge last;
							while(true)
							{
								last = (Edge) rootChains[level].first();
								Node source = last.source();
								if(source.inDegree() != 1 || source.outDegree() != 1)
								{
									break;
								}
								level++;
							}
							((Edge) rootChains[level].popFirst()).source();
							level--;
							Node current = last.target();
							Node reference = ((Edge) rootChains[level].popFirst()).source();
							while(level >= 0)
							{
								if(stored[current.index()] != stored[reference.index()])
								{
									positions[current.index()] = stored[reference.index()];
								}
								current = current.firstOutEdge().target();
								if(--level >= 0)
								{
									reference = ((Edge) rootChains[level].popFirst()).source();
								}
							}
						}
					}
				}
			}
			nc.next();
		}
		rebuildOrder();
		graph.disposeEdgeMap(chainRoot);
	}

	/**
	 * Layer of pred minus layer of succ; callers pass the lower node first, so chain nodes always
	 * get a positive distance from their root.
	 */
	private int layerDistance(Node pred, Node succ)
	{
		return layerAssignment.getInt(pred) - layerAssignment.getInt(succ);
	}

	// maps the edges of chains below a node with several chain successors to that node
	private EdgeVisitor edgeMapForward()
	{
		// A node becomes a root only if at least two of its out-neighbours are chain nodes (one
		// in-edge, one out-edge) outside any repeated group; it then maps every edge along each
		// chain, down to and including the edge into the first non-chain node. Example: n with
		// chain children a and b and a child c of higher degree maps the chains from n→a and n→b,
		// but not n→c.
		EdgeVisitor chainRoot = Maps.createIndexEdgeMap(new Node[graph.edgeCount()]);
		NodeCursor nc = graph.nodes();
		while(nc.ok())
		{
			Node n = nc.node();
			if(n.outDegree() > 1)
			{
				int count = 0;
				for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
				{
					Node target = e.target();
					if(target.inDegree() == 1 && target.outDegree() == 1
							&& (!grouped || groupIndex[target.index()] == Integer.MIN_VALUE))
					{
						count++;
					}
				}
				if(count > 1)
				{
					for(Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge())
					{
						Edge chainEdge = e;
						Node target = chainEdge.target();
						// Once the root qualifies, chain children in a repeated group are mapped
						// too; only the qualifying count looks at groups.
						if(target.inDegree() == 1 && target.outDegree() == 1)
						{
							while(target.inDegree() == 1 && target.outDegree() == 1)
							{
								chainRoot.set(chainEdge, n);
								chainEdge = target.firstOutEdge();
								target = chainEdge.target();
							}
							chainRoot.set(chainEdge, n);
						}
					}
				}
			}
			nc.next();
		}
		return chainRoot;
	}

	// maps the edges of chains above a node with several chain predecessors to that node
	private EdgeVisitor edgeMapBackward()
	{
		// Same rule upward: at least two chain in-neighbours outside repeated groups, then every
		// chain edge up to the first non-chain node maps to n.
		EdgeVisitor chainRoot = Maps.createIndexEdgeMap(new Node[graph.edgeCount()]);
		NodeCursor nc = graph.nodes();
		while(nc.ok())
		{
			Node n = nc.node();
			if(n.inDegree() > 1)
			{
				int count = 0;
				for(Edge e = n.firstInEdge(); e != null; e = e.nextInEdge())
				{
					Node source = e.source();
					if(source.inDegree() == 1 && source.outDegree() == 1
							&& (!grouped || groupIndex[source.index()] == Integer.MIN_VALUE))
					{
						count++;
					}
				}
				if(count > 1)
				{
					for(Edge e = n.firstInEdge(); e != null; e = e.nextInEdge())
					{
						Edge chainEdge = e;
						Node source = chainEdge.source();
						if(source.inDegree() == 1 && source.outDegree() == 1)
						{
							while(source.inDegree() == 1 && source.outDegree() == 1)
							{
								chainRoot.set(chainEdge, n);
								chainEdge = source.firstInEdge();
								source = chainEdge.source();
							}
							chainRoot.set(chainEdge, n);
						}
					}
				}
			}
			nc.next();
		}
		return chainRoot;
	}

	// shuffle the nodes within each layer
	private void randomizePositions()
	{
		// The node at list index p goes to slot permutation[p], then cells and positions are
		// rewritten together; the permutation must hold each of 0..size-1 exactly once.
		for(int i = 0; i < layers.length; i++)
		{
			Path layer = layers[i];
			int[] permutation = random.distinctRandomInts(layer.size(), 0, layer.size());
			int p = 0;
			ListCell lc = layer.firstCell();
			while(lc != null)
			{
				Node n = (Node) lc.getInfo();
				orderBuffer[permutation[p]] = n;
				lc = lc.succ();
				p++;
			}
			int index = 0;
			ListCell cell = layer.firstCell();
			while(cell != null)
			{
				Node n = orderBuffer[index];
				cell.setInfo(n);
				positions[n.index()] = index;
				cell = cell.succ();
				index++;
			}
		}
	}

	// sort all layers downwards or upwards by their barycenters / medians
	private int sweep(final boolean down)
	{
		// Down sorts each layer from the second against the fixed layer above; up sorts from the
		// second last against the fixed layer below. Returns the crossing count of the new order.
		if(down)
		{
			for(int i = 1; i < layers.length; i++)
			{
				CellList layer = layers[i];
				PointCursor pc = layer.cursor();
				while(pc.ok())
				{
					Node n = (Node) pc.current();
					switch(mode)
					{
						case MODE_BARYCENTER:
							barycenters[n.index()] = barycenterOf(n, layer.size(), n.inEdges(), layers[i - 1].size());
							break;
						case MODE_MEDIAN:
							barycenters[n.index()] = medianPosition(n, layer.size(), n.predecessors(), layers[i - 1].size());
							break;
						default:
							break;
					}
					// A small term from the current position keeps ties near the current order.
					// Example: position 2 with 4 nodes in the layer above adds 2/12 ≈ 0.17.
					barycenters[n.index()] += (double) positions[n.index()] / (layers[i - 1].size() * 3);
					pc.next();
				}
				sortLayer(layer, barycenterComparator);
				// Transposes by edges to the fixed layer, then re-sorts the fixed layer's
				// out-edges, since this layer's positions moved.
				if(compacting)
				{
					transposeLayer(layer, true, false);
					updateWeights(layers[i - 1], false, true);
				}
				// Restores group contiguity, costing moves by in-edge crossings.
				if(grouped)
				{
					sortGroupSlot(i, true, false);
				}
			}
		}
		else
		{
			for(int i = layers.length - 2; i >= 0; i--)
			{
				CellList layer = layers[i];
				PointCursor pc = layer.cursor();
				while(pc.ok())
				{
					Node n = (Node) pc.current();
					switch(mode)
					{
						case MODE_BARYCENTER:
							barycenters[n.index()] = barycenterOf(n, layer.size(), n.edges(), layers[i + 1].size());
							break;
						case MODE_MEDIAN:
							barycenters[n.index()] = medianPosition(n, layer.size(), n.successors(), layers[i + 1].size());
							break;
						default:
							break;
					}
					barycenters[n.index()] += (double) positions[n.index()] / (layers[i + 1].size() * 3);
					pc.next();
				}
				sortLayer(layer, barycenterComparator);
				if(compacting)
				{
					transposeLayer(layer, false, true);
					updateWeights(layers[i + 1], true, false);
				}
				if(grouped)
				{
					sortGroupSlot(i, false, true);
				}
			}
		}
		// Compaction over all layers ends the sweep before counting.
		if(compacting)
		{
			compactLayers();
		}
		return countCrossings();
	}

	/**
	 * Median of the neighbours' positions. With none, the node's own position is scaled to the
	 * neighbour layer, e.g. 1 in a layer of 4 with 8 neighbours gives 2.0; an odd count gives the
	 * middle value; two give their integer average, e.g. 1 and 4 give 2.
	 */
	private double medianPosition(final Node n, int layerSize, NodeCursor nc, int neighbourLayerSize)
	{
		int count = nc.size();
		int p = 0;
		while(nc.ok())
		{
			sortBuffer[p] = positions[nc.node().index()];
			nc.next();
			p++;
		}
		Arrays.sort(sortBuffer, 0, count);
		int m = count / 2;
		if(count == 0)
		{
			return (double) (neighbourLayerSize * positions[n.index()]) / layerSize;
		}
		if(count % 2 == 1)
		{
			return sortBuffer[m];
		}
		if(count == 2)
		{
			return (sortBuffer[0] + sortBuffer[1]) / 2;
		}
		// For an even count above two, each middle value is weighted by the spread on the opposite
		// side, so the result leans toward the denser side. Example: 0, 1, 5, 9 gives left 1,
		// right 4 and (1*4 + 5*1) / 5 = 1 in integer division.
		int left = sortBuffer[m - 1] - sortBuffer[0];
		int right = sortBuffer[count - 1] - sortBuffer[m];
		if(left == 0 && right == 0)
		{
			// Both sides have zero spread, so this is the mean of the middle values; + binds
			// before >>.
			return sortBuffer[m - 1] + sortBuffer[m] >> 1;
		}
		return (sortBuffer[m - 1] * right + sortBuffer[m] * left) / (left + right);
	}

	/**
	 * Mean of the positions at the other end of each edge, with a port flag shifting an edge by
	 * 0.1 toward its side. Example: sources at 1 and 4, one with a FORWARD flag, give (1 + 4 +
	 * 0.1) / 2 = 2.55. With no edges the own position is scaled as in medianPosition.
	 */
	private double barycenterOf(final Node n, final int layerSize, EdgeCursor ec, final int neighbourLayerSize)
	{
		double sum = 0.0;
		if(ec.size() != 0)
		{
			while(ec.ok())
			{
				Edge e = ec.edge();
				// The edge's direction decides which end and which flag array apply, so the cursor
				// may hold edges of either direction.
				if(e.source() == n)
				{
					sum += (double) positions[e.target().index()];
					if(bottomEdgeFlags != null)
					{
						switch(bottomEdgeFlags[e.index()])
						{
							case BACKWARD:
								sum -= 0.1;
								break;
							case FORWARD:
								sum += 0.1;
								break;
							default:
								break;
						}
					}
				}
				else
				{
					sum += (double) positions[e.source().index()];
					if(topEdgeFlags != null)
					{
						switch(topEdgeFlags[e.index()])
						{
							case BACKWARD:
								sum -= 0.1;
								break;
							case FORWARD:
								sum += 0.1;
								break;
							default:
								break;
						}
					}
				}
				ec.next();
			}
			return sum / ec.size();
		}
		return (double) (neighbourLayerSize * positions[n.index()]) / layerSize;
	}

	/**
	 * Copies arr.length entries; arrays from copyOrder match positions in length.
	 */
	private void saveOrder(int[] arr)
	{
		System.arraycopy(positions, 0, arr, 0, arr.length);
	}

	private void restoreOrder(int[] arr)
	{
		System.arraycopy(arr, 0, positions, 0, arr.length);
	}

	private int[] copyOrder()
	{
		int[] arr = new int[positions.length];
		saveOrder(arr);
		return arr;
	}

	// assign positions to nodes from the layer order
	private void assignPositions()
	{
		// Positions become plain list indices, starting at 0 in each layer.
		for(int i = 0; i < layers.length; i++)
		{
			int pos = 0;
			PointCursor pc = layers[i].cursor();
			while(pc.ok())
			{
				positions[((Node) pc.current()).index()] = pos;
				pc.next();
				pos++;
			}
		}
	}

	// rebuild the layer ordering based on the positions array
	private void rebuildOrder()
	{
		// Inverse of assignPositions; the positions in each layer must form a permutation of
		// 0..size-1, otherwise two nodes land in one buffer slot.
		for(int i = 0; i < layers.length; ++i)
		{
			Path layer = layers[i];
			for(ListCell lc = layer.firstCell(); lc != null; lc = lc.succ())
			{
				Node n = (Node) lc.getInfo();
				orderBuffer[positions[n.index()]] = n;
			}
			int index = 0;
			for(ListCell lc = layer.firstCell(); lc != null; lc = lc.succ())
			{
				lc.setInfo(orderBuffer[index++]);
			}
		}
	}

	// sort a layer with the given comparator and update the positions array
	private void sortLayer(CellList layer, Comparator comp)
	{
		// Nodes are copied out, stably sorted with comp, written back into the same cells and
		// renumbered.
		PointCursor pc = layer.cursor();
		int p = 0;
		while(p < layer.size())
		{

			orderBuffer[p++] =
					(Node) pc.current();
			pc.next();
		}
		Arrays.sort(orderBuffer, 0, layer.size(), comp);
		p = 0;
		for(ListCell lc = layer.firstCell(); lc != null; lc = lc.succ())
		{
			lc.setInfo(orderBuffer[p]);
			positions[orderBuffer[p].index()]
					= p;
			p++;
		}

	}

	private void print(String s)
	{
		System.out.println(s);
	}

	// transpose adjacent nodes in all layers while the last layer improves
	private void compactLayers()
	{
		boolean changed = true;
		while(changed)
		{
			changed = false;
			for(int i = 0; i < layers.length; i++)
			{
				Path layer = layers[i];
				// Each layer's edge lists are re-sorted first so transposeLayer reads them in
				// position order.
				resetWeights(layer);
				changed = transposeLayer(layer, true, true);
			}
		}
	}

	/**
	 * Re-sorts both edge lists of every node in the layer by current positions.
	 */
	private void resetWeights(Path layer)
	{
		NodeCursor nnc = layer.nodes();
		while(nnc.ok())
		{
			nnc.node().sortOutEdges(outgoingComparator);
			nnc.node().sortInEdges(incomingComparator);
			nnc.next();
		}
	}

	/**
	 * Like resetWeights, but limited to the chosen edge directions.
	 */
	private void updateWeights(Path layer, boolean useInEdges, boolean useOutEdges)
	{
		NodeCursor nnc = layer.nodes();
		while(nnc.ok())
		{
			if(useOutEdges)
			{
				nnc.node().
						sortOutEdges(outgoingComparator);
			}
			if(useInEdges)
			{
				nnc.node().
						sortInEdges(incomingComparator);
			}
			nnc.next();
		}
	}

	/**
	 * Makes one left-to-right and one right-to-left pass over adjacent pairs. A swapped node stays
	 * in the right cell and is compared with the next one, so it can move several places in one
	 * pass. useInEdges counts crossings through in-edges and useOutEdges through out-edges; both need edge lists
	 * sorted by current positions. With both set, a tie also swaps, but only a strict gain makes
	 * the result true.
	 */
	private boolean transposeLayer(final CellList layer, boolean useInEdges, boolean useOutEdges)
	{
		boolean improved = false;
		//From Left
		ListCell rightCell = layer.firstCell();
		for(int pIndex = 0; pIndex < layer.size() - 1; ++pIndex)
		{
			ListCell leftCell = rightCell;
			rightCell = leftCell.succ();
			final Node leftNode = (Node) leftCell.getInfo();
			final Node rightNode = (Node) rightCell.getInfo();

			// Two nodes swap only if both are outside repeated groups or both are in the same
			// group, so groups stay contiguous.
			if(grouped)
			{
				int leftGroup = groupIndex[leftNode.index()];
				int rightGroup = groupIndex[rightNode.index()];
				if((leftGroup != Integer.MIN_VALUE || rightGroup != Integer.MIN_VALUE) && leftGroup != rightGroup)
				{
					continue;
				}
			}

			int edgeCrossingLeft = 0;
			int edgeCrossingRight = 0;

			if(useInEdges)
			{
				// Left counts crossings with the nodes in their current order; Right counts them
				// as if the two were swapped.
				edgeCrossingLeft = edgeCrossings(leftNode,
						leftNode.firstInEdge(),
						rightNode,
						rightNode.firstInEdge());
				edgeCrossingRight = edgeCrossings(rightNode, rightNode.firstInEdge(),
						leftNode, leftNode.firstInEdge());
			}

			if(useOutEdges)
			{
				edgeCrossingLeft += outEdgeCrossings(leftNode,
						leftNode.firstOutEdge(), rightNode, rightNode.firstOutEdge());
				edgeCrossingRight += outEdgeCrossings(rightNode, rightNode.firstOutEdge(),
						leftNode, leftNode.firstOutEdge());
			}

			if(edgeCrossingLeft > edgeCrossingRight
					|| (useInEdges && useOutEdges && edgeCrossingRight == edgeCrossingLeft))
			{
				if(edgeCrossingLeft > edgeCrossingRight)
				{
					improved = true;
				}
				// Swaps positions and cells; rightCell now holds leftNode, which the next step
				// compares with its new right neighbour.
				int tmp = positions[leftNode.index()];
				positions[leftNode.index()] =
						positions[rightNode.index()];
				positions[rightNode.index()] = tmp;
				rightCell.setInfo(leftNode);
				leftCell.setInfo(rightNode);
			}
		}

		//From Right
		ListCell leftCell = layer.lastCell();
		for(int pIndex = layer.size() - 1; pIndex > 0; --pIndex)
		{
			// Mirror pass; after a swap leftCell holds the moved node, which is then compared with
			// the next node to its left.
			rightCell = leftCell;
			leftCell = rightCell.pred();
			final Node leftNode = (Node) leftCell.getInfo();
			final Node rightNode = (Node) rightCell.getInfo();

			if(grouped)
			{
				int leftGroup = groupIndex[leftNode.index()];
				int rightGroup = groupIndex[rightNode.index()];
				if((leftGroup != Integer.MIN_VALUE || rightGroup != Integer.MIN_VALUE) && leftGroup != rightGroup)
				{
					continue;
				}
			}

			int edgeCrossingLeft = 0;
			int edgeCrossingRight = 0;

			if(useInEdges)
			{
				edgeCrossingLeft = edgeCrossings(leftNode,
						leftNode.firstInEdge(),
						rightNode,
						rightNode.firstInEdge());
				edgeCrossingRight = edgeCrossings(rightNode, rightNode.firstInEdge(),
						leftNode, leftNode.firstInEdge());
			}

			if(useOutEdges)
			{
				edgeCrossingLeft += outEdgeCrossings(leftNode,
						leftNode.firstOutEdge(), rightNode, rightNode.firstOutEdge());
				edgeCrossingRight += outEdgeCrossings(rightNode, rightNode.firstOutEdge(),
						leftNode, leftNode.firstOutEdge());
			}

			if(edgeCrossingLeft > edgeCrossingRight
					|| (useInEdges && useOutEdges && edgeCrossingRight == edgeCrossingLeft))
			{
				if(edgeCrossingLeft > edgeCrossingRight)
				{
					improved = true;
				}
				int tmp = positions[leftNode.index()];
				positions[leftNode.index()] =
						positions[rightNode.index()];
				positions[rightNode.index()] = tmp;
				rightCell.setInfo(leftNode);
				leftCell.setInfo(rightNode);
			}
		}

		return improved;
	}

	private Comparator outgoingComparator;
	private Comparator incomingComparator;
	private Comparator edgeOrderComparator;
	private Comparator edgeSortComparator;

	/**
	 * Set by getGroupCount on its first call and not reset afterwards.
	 */
	private int cachedGroupCount = UNSET;

	private static final int ONE = 1;
	private static final int UNSET = -1;

	private boolean grouped = false;

	/**
	 * Set whether or not to group nodes.
	 */
	public void setGrouped(boolean grouped)
	{
		// initLayout replaces this with whether the graph has a GROUP_KEY provider.
		this.grouped = grouped;
	}

	/**
	 * Returns whether or not to use grouping.
	 */
	public boolean isGrouped()
	{
		return grouped;
	}

	/**
	 * Computes the count once and returns the cached value on later calls.
	 */
	private int getGroupCount()
	{
		if(cachedGroupCount < 0)
		{
			cachedGroupCount = computeGroupCount();
		}
		return cachedGroupCount;
	}

	/**
	 * Largest numeric group key plus one, or 0 when no node has one; keys need not be contiguous,
	 * e.g. keys 2 and 7 give 8.
	 */
	private int computeGroupCount()
	{
		int maxIdx = -1;
		NodeCursor nc = graph.nodes();
		while(nc.ok())
		{
			Object data = getNodeGroupKey(nc.node());
			if(data instanceof Number)
			{
				maxIdx = Math.max(maxIdx, ((Number) data).intValue());
			}
			nc.next();
		}
		return maxIdx + 1;
	}

	/**
	 * Both flags false make every move cost 0, so groups are only pulled together, without regard
	 * to crossings.
	 */
	private void resetGroupSlots()
	{
		for(int i = 0; i < layers.length; ++i)
		{
			sortGroupSlot(i, false, false);
		}
	}

	// sort the different groups of a layer so they are drawn together
	private void sortGroupSlot(int layerIdx, boolean useInEdges, boolean useOutEdges)
	{
		// Makes each slotted group of the layer contiguous. The foreign nodes between its first
		// and last member are split at ti: the first ti move before the group and the rest after
		// it. Slots are ascending, so groups with a smaller index are already contiguous when a
		// later group is handled. useInEdges and useOutEdges select in-edge and out-edge costs; with both false every
		// cost is 0 and the split uses no crossing information.
		int[] slots = groupSlots[layerIdx];
		// Null when no group repeats in this layer.
		if(slots == null)
		{
			return;
		}

		Path l = layers[layerIdx];
		CellList orderedNodes = new CellList();
		CellList nodesToMove = new CellList();
		// now for every possible group
		// check from left to right
		for(int i = 0; i < slots.length; ++i)
		{
			int gi = slots[i];
			ListCell start = null;
			ListCell end = null;
			orderedNodes.clear();
			nodesToMove.clear();

			// find the smallest range for the group
			boolean started = false;
			// Finds the first member, then scans to the end for the last member and stops.
			for(ListCell lc = l.firstCell();
				lc != null; lc = lc.succ())
			{
				if(inGroup(gi, (Node) lc.getInfo()))
				{
					start = lc;
					end = lc;

					for(lc = lc.succ(); lc != null; lc = lc.succ())
					{
						if(inGroup(gi, (Node) lc.getInfo()))
						{
							end = lc;
						}
					}
					started = true;
				}
				if(started)
				{
					break;
				}
			}

			if(start != end)
			{
				// collect the group members and the foreign nodes within the range
				ListCell lc = start;
				// Both lists hold the layer's cells, not nodes: orderedNodes gets the members from
				// start to end, nodesToMove the foreign cells between them in order.
				orderedNodes.addFirst(lc);
				for(lc = lc.succ(); lc != end;
					lc = lc.succ())
				{
					if(inGroup(gi, (Node) lc.getInfo()))
					{
						orderedNodes.add(lc);
					}
					else
					{
						nodesToMove.add(lc);
					}
				}
				orderedNodes.add(lc);

				if(nodesToMove.size() > 0)
				{

					ListCell[] cellsToMove = new ListCell[nodesToMove.size()];
					nodesToMove.toArray(cellsToMove);
					int[] moveCosts = new int[cellsToMove.length];
					// Integer.MAX_VALUE marks a cost not yet computed.
					Arrays.fill(moveCosts, Integer.MAX_VALUE);

					int moveCost = 0;

					// A negative cost means the cell is cheaper before the group than after it; if
					// even the last foreign cell prefers the left, all of them move left.
					moveCost = groupMoveCost(gi, l, orderedNodes,
							cellsToMove[cellsToMove.length - 1],
							useInEdges,
							useOutEdges);
					boolean flip = moveCost < 0;
					moveCosts[cellsToMove.length - 1] = moveCost;

					int ti = 0;
					// ti is the number of leading foreign cells placed before the group; the rest
					// go after it.
					if(cellsToMove.length == 1)
					{
						ti = flip ? 1 : 0;
					}
					else if(flip)
					{
						ti = cellsToMove.length;
					}
					else
					{
						// If the first cell prefers the right too, and the two end costs are not
						// both zero, every foreign cell goes after the group.
						moveCost = groupMoveCost(gi, l, orderedNodes,
								cellsToMove[0],
								useInEdges,
								useOutEdges);
						flip = moveCost < 0;
						moveCosts[0] = moveCost;

						// HACK local minimum tunneling
						boolean localMinimum =
								moveCosts[0] == 0
										&& moveCosts[cellsToMove.length - 1] == 0;

						if((!flip) && (!localMinimum))
						{
							ti = 0;
						}
						else
						{

							if(!localMinimum)//non zero costs from leftmost
							{
								// Binary search for the boundary between cells preferring left and
								// right; a zero cost counts like a negative one in the left half
								// and like a positive one in the right half.
								int high = cellsToMove.length - 1;
								int low = 0;
								// bin search
								while(high - low > 1)
								{
									int m = low + (high - low) / 2;
									moveCost = groupMoveCost(gi, l, orderedNodes,
											cellsToMove[m],
											useInEdges,
											useOutEdges);
									moveCosts[m] = moveCost;
									boolean moveRight = (moveCost == 0) ?
											m < (cellsToMove.length / 2) :
											moveCost < 0;
									if(moveRight)
									{
										low = m;
									}
									else
									{
										high = m;
									}
								}
								ti = low;
							}
							else
							{
								// Both end costs are zero: the foreign cells are split in half,
								// e.g. 4 cells give 2 before and 2 after.
								ti = cellsToMove.length / 2;
							}

							// If the split cell belongs to an earlier group, already contiguous,
							// ti is moved to an edge of that group's block so the block is not
							// cut.
							Node center = (Node) cellsToMove[ti].getInfo();
							int ci = groupIndex[center.index()];

							// moving to the right
							if(ci != Integer.MIN_VALUE && ci < gi)
							{
								// With a positive last cost, ti goes to the block's start, and the
								// whole block moves left only if its summed costs are negative.
								if(moveCost > 0)
								{
									while(ti > 0 && inGroup(ci, (Node) cellsToMove[ti - 1].getInfo()))
									{
										ti--;
									}
									if(moveCosts[ti] == Integer.MAX_VALUE)
									{
										moveCosts[ti]
												= groupMoveCost(gi, l, orderedNodes, cellsToMove[ti],
												useInEdges, useOutEdges);
									}
									// only rightward from the center of the other group?
									if(moveCosts[ti] < 0)
									{
										int sum = 0;
										int i2 = ti;
										for(; i2 < cellsToMove.length && inGroup(ci, (Node) cellsToMove[i2].getInfo());
											i2++)
										{
											if(moveCosts[i2] == Integer.MAX_VALUE)
											{
												moveCosts[i2] = groupMoveCost(gi, l, orderedNodes,
														cellsToMove[i2], useInEdges, useOutEdges);
											}
											sum += moveCosts[i2];
										}
										if(sum < 0)
										{
											ti = i2;
										}
									}
								}
								else
								{
									// Otherwise ti goes past the block's end, and the whole block
									// moves right if its costs, summed from the end backwards, are
									// positive.
									while(ti < cellsToMove.length && inGroup(ci, (Node) cellsToMove[ti].getInfo()))
									{
										ti++;
									}
									if(moveCosts[ti - 1] == Integer.MAX_VALUE)
									{
										moveCosts[ti - 1] = groupMoveCost(gi, l, orderedNodes,
												cellsToMove[ti - 1], useInEdges, useOutEdges);
									}
									//only leftward from the center of the other group?
									if(moveCosts[ti - 1] >= 0)
									{
										int sum = 0;
										int i2 = ti - 1;
										for(; i2 >= 0 && inGroup(ci, (Node) cellsToMove[i2].getInfo());
											i2--)
										{
											if(moveCosts[i2] == Integer.MAX_VALUE)
											{
												moveCosts[i2]
														= groupMoveCost(gi, l, orderedNodes,
														cellsToMove[i2], useInEdges, useOutEdges);
											}
											sum += moveCosts[i2];
										}
										if(sum > 0)
										{
											ti = i2 + 1;
										}
									}
								}
							}
						}
					}

					// now put all the nodes back together
					for(int q = 0; q < ti; q++)
					{
						// Cells are inserted before start in increasing order, and the loop below
						// inserts after end from the last down, so both sides keep their relative
						// order.
						l.removeCell(
								cellsToMove[ q ]);
						l.insertCellBefore(
								cellsToMove[ q ], start);
					}
					for(int q = cellsToMove.length - 1; q >= ti; q--)
					{
						l.removeCell(
								cellsToMove[ q ]);
						l.insertCellAfter(
								cellsToMove[ q ], end);
					}
					// Renumbers the layer so later groups and cost checks see the new order.
					assignIndices(l);
				}
			}
		}
	}

	// crossing cost difference between placing a cell before and after the members of a group
	private int groupMoveCost(int gi, CellList l, CellList cl, ListCell cell, boolean useInEdges, boolean useOutEdges)
	{
		// Cost is crossings with the group's left members if the cell moved before the group,
		// minus crossings with its right members if it moved after; the layer is put back before
		// returning. Example: 3 crossings on the left and 1 on the right give 2, favouring
		// placement after the group.
		if(!useInEdges && !useOutEdges)
		{
			return 0;
		}

		int cost = 0;

		int nodeIndex;
		// the actual node
		Node node = (Node) cell.getInfo();
		cell.pred();
		// the node to our right
		ListCell nextCell = cell.succ();
		nodeIndex = ((Node) cell.getInfo()).index();

		// After the move before the group, members that were left of the cell shift up by one, so
		// exactly those have positions below this bound.
		int targetidx = positions[nodeIndex] + 1;

		// place the cell before the first group member
		l.removeCell(cell);
		l.insertCellBefore(cell, (ListCell) cl.first());
		assignIndices(l);
		// Neighbours' edge lists are re-sorted for the new positions so the crossing counters
		// merge correctly.
		updateNodeEdges(node, useInEdges, useOutEdges);

		ListCell memberCell = cl.firstCell();

		// The group's end member lies right of every foreign cell, so this loop stops before the
		// list runs out, leaving memberCell at the first member to the right.
		while(positions[((Node) ((ListCell) memberCell.getInfo()).getInfo()).index()] < targetidx)
		{
			final Node member = (Node) ((ListCell) memberCell.getInfo()).getInfo();

			if(inGroup(gi, member))
			{
				if(useInEdges)
				{
					cost += edgeCrossings(node, node.firstInEdge(),
							member, member.firstInEdge());
				}
				if(useOutEdges)
				{
					cost += outEdgeCrossings(node, node.firstOutEdge(),
							member, member.firstOutEdge());
				}
			}
			memberCell = memberCell.succ();
		}

		// place the cell after the last group member
		l.removeCell(cell);
		l.insertCellAfter(cell, (ListCell) cl.last());
		assignIndices(l);
		updateNodeEdges(node, useInEdges, useOutEdges);

		while(memberCell != null)
		{
			Node member = (Node) ((ListCell) memberCell.getInfo()).getInfo();
			if(inGroup(gi, member))
			{
				if(useInEdges)
				{
					cost -= edgeCrossings(member, member.firstInEdge(),
							node, node.firstInEdge());
				}
				if(useOutEdges)
				{
					cost -= outEdgeCrossings(member, member.firstOutEdge(),
							node, node.firstOutEdge());
				}
			}
			memberCell = memberCell.succ();
		}


		// restore the original place
		l.removeCell(cell);
		// Reinserts before the saved successor and renumbers, so the layer order is as it was on
		// entry.
		l.insertCellBefore(cell, nextCell);
		assignIndices(l);
		updateNodeEdges(node, useInEdges, useOutEdges);

		return cost;
	}

	// update successor and predecessor edge order/crossings
	private void updateNodeEdges(Node n, boolean useInEdges, boolean useOutEdges)
	{
		// For each in-edge, re-sorts the source's out-edges; for each edge from n.edges(),
		// re-sorts the target's in-edges.
		if(useInEdges)
		{
			EdgeCursor ec = n.inEdges();
			while(ec.ok())
			{
				ec.edge().source().sortOutEdges(outgoingComparator);
				ec.next();
			}
		}
		if(useOutEdges)
		{
			EdgeCursor ec = n.edges();
			while(ec.ok())
			{
				ec.edge().target().sortInEdges(incomingComparator);
				ec.next();
			}
		}
	}

	/**
	 * forces is indexed in step with cl, whose entries are layer cells.
	 */
	private void printForces(CellList cl, int[] forces)
	{
		int i = 0;
		for(ListCell lc = cl.firstCell(); lc != null; lc = lc.succ())
		{
			Node n = (Node) ((ListCell) lc.getInfo()).getInfo();
			Log.print(" Node" + n.index() + "[" + getNodeGroupKey(n) + "] force " + forces[i]);
			i++;
		}
		Log.println("");
	}

	private void printLayer(CellList cl)
	{
		for(ListCell lc = cl.firstCell(); lc != null; lc = lc.succ())
		{
			Node n = (Node) lc.getInfo();
			Log.print(" Node" + n.index() + "[" + getNodeGroupKey(n) + "]");
		}
		Log.println("");
	}

	// helper method
	private void assignIndices(CellList cl)
	{
		// Renumbers only this layer, from 0.
		int index = 0;
		for(ListCell lc = cl.firstCell(); lc != null; lc = lc.succ())
		{
			positions[((Node) lc.getInfo()).index()] = index++;
		}
	}

	// uses gi to reference its group
	private boolean inGroup(int gi, final Node n)
	{
		// Integer.MIN_VALUE marks ungrouped nodes, so it never counts as a group.
		return gi == Integer.MIN_VALUE
				? false :
				groupIndex[n.index()] == gi;
	}

	private Object getNodeGroupKey(Node n)
	{
		// The provider is looked up on every call.
		DataProvider dp = graph.getDataProvider(GROUP_KEY);
		if(dp != null)
		{
			return dp.get(n);
		}
		return null;
	}

	/**
	 * Computes the number of edge crossings between two layer adjacent nodes.
	 */
	private int edgeCrossings(Node pred, Node succ)
	{
		// Sum of in-edge and out-edge crossings with pred placed left of succ.
		return edgeCrossings(pred, pred.firstInEdge(), succ, succ.firstInEdge())
				+ outEdgeCrossings(pred, pred.firstOutEdge(), succ, succ.firstOutEdge());
	}

	/**
	 * Computes the number of edge crossings between two associated sets of
	 * successor edges.
	 */
	private int outEdgeCrossings(Node pred, Edge pse, Node succ, Edge sse)
	{
		// Counts crossing out-edge pairs with pred left of succ by merging both lists by target
		// position, so both must be sorted by it; ls counts succ edges already passed, each of
		// which every later pred edge crosses. A shared target adds one when pred's target-side
		// flag is larger.
		int ls = 0;
		int cost = 0;
		while((pse != null) && (sse != null))
		{
			final Node ln = pse.target();
			final Node rn = sse.target();

			final int lp = positions[ln.index()];
			final int rp = positions[rn.index()];
			if(bottomEdgeFlags != null && (lp == rp))
			{
				// left has more weight
				if(this.bottomEdgeFlags[pse.index()]
						> this.bottomEdgeFlags[sse.index()])
				{
					cost++;
				}
			}
			// Equal positions take this branch, so edges to a common target cost nothing here.
			if(lp <= rp)
			{
				cost += ls;
				pse = pse.nextOutEdge();
			}
			else if(lp >= rp)
			{
				sse = sse.nextOutEdge();
				ls++;
			}
		}

		// Once succ's list is used up, every remaining pred edge lies right of all succ targets
		// and crosses all ls of them.
		while(pse != null)
		{
			pse = pse.nextOutEdge();
			cost += ls;
		}
		return cost;
	}

	/**
	 * Computes the number of edge crossings between two associated sets of
	 * predecessor edges.
	 */
	private int edgeCrossings(Node left,
							  Edge leftEdge, Node right, Edge rightEdge)
	{
		// Same merge over in-edges by source position. Example: left sources at 2 and 3, right
		// sources at 0 and 1: both right edges pass first, making ls 2, then each left edge adds
		// 2, for 4 crossings.
		int ls = 0;
		int cost = 0;

		Edge pse = leftEdge;
		Edge sse = rightEdge;

		while((pse != null) && (sse != null))
		{
			final Node ln = pse.source();
			final Node rn = sse.source();

			final int lp = positions[ln.index()];
			final int rp = positions[rn.index()];
			// Equal sources add one when the left edge's source-side flag is larger.
			if(topEdgeFlags != null && (lp == rp))
			{
				if(this.topEdgeFlags[pse.index()]
						> this.topEdgeFlags[sse.index()])
				{
					cost++;
				}
			}
			if(lp <= rp)
			{
				cost += ls;
				pse = pse.nextInEdge();
			}
			else if(lp >= rp)
			{
				sse = sse.nextInEdge();
				ls++;
			}
		}

		// remaining left edges cross all counted right edges
		while(pse != null)
		{
			pse = pse.nextInEdge();
			cost += ls;
		}

		return cost;
	}
}
