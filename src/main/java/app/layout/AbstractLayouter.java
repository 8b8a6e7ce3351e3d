package app.layout;

import app.graph.Edge;
import app.graph.EdgeCursor;
import app.graph.EdgeList;
import app.graph.Node;
import app.graph.NodeCursor;
import app.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the layouters. doLayout runs the core layout of the subclass, then
 * the enabled stages: self-loop routing, parallel-edge routing and grid
 * snapping. All stages are on by default except grid snapping, which also
 * needs a grid.
 */
public abstract class AbstractLayouter implements Layouter {
	/** Distance between neighbouring edges of a parallel group. */
	private static final double PARALLEL_EDGE_DISTANCE = 10;

	private boolean selfLoopLayouterEnabled = true;
	private boolean parallelEdgeLayouterEnabled = true;
	private Grid grid;
	private boolean gridEnabled = false;
	private boolean verbose = false;
	private boolean incremental = false;

	public AbstractLayouter() {
	}

	/** Returns canLayoutCore(graph). */
	public boolean canLayout(Graph graph) {
		return canLayoutCore(graph);
	}

	/** Runs the core layout, then the enabled stages. */
	public void doLayout(Graph graph) {
		if (verbose) Log.log(this, "core layout");
		// The core layout runs first because the stages below work on the routes it leaves.
		// Snapping runs last, so it also moves the bends that the earlier stages add.
		doLayoutCore(graph);
		if (selfLoopLayouterEnabled) {
			if (verbose) Log.log(this, "routing self-loops");
			layoutSelfLoops(graph);
		}
		if (parallelEdgeLayouterEnabled) {
			if (verbose) Log.log(this, "routing parallel edges");
			layoutParallelEdges(graph);
		}
		// Grid snapping needs both the flag and a grid. With the flag on and no grid set, the
		// stage is skipped without notice.
		if (gridEnabled && grid != null) {
			if (verbose) Log.log(this, "snapping to grid");
			snapToGrid(graph);
		}
	}

	public abstract boolean canLayoutCore(Graph graph);

	public abstract void doLayoutCore(Graph graph);

	public void setSelfLoopLayouterEnabled(boolean enabled) {
		selfLoopLayouterEnabled = enabled;
	}

	public void setParallelEdgeLayouterEnabled(boolean enabled) {
		parallelEdgeLayouterEnabled = enabled;
	}

	/** This graph model has no labels, so there is no label stage to switch. */
	public void setLabelLayouterEnabled(boolean enabled) {
	}

	public void setGrid(Grid grid) {
		this.grid = grid;
	}

	public void setGridEnabled(boolean enabled) {
		gridEnabled = enabled;
	}

	/** Logs the stages as they run. */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	/** In incremental mode, self-loops that already have bends keep their route. */
	public void setIncremental(boolean incremental) {
		this.incremental = incremental;
	}

	private void layoutSelfLoops(Graph graph) {
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			// In incremental mode only a self-loop that already has bends keeps its route. One
			// with no bends is routed anyway.
			if (e.isSelfLoop() && !(incremental && graph.getLayout(e).size() > 0)) {
				EdgeLayoutUtils.createSelfLoop(graph, e);
			}
		}
	}

	// The first edge of each group of edges between the same two nodes keeps
	// its route; the others follow it at growing distances on both sides.
	private void layoutParallelEdges(Graph graph) {
		Map groups = new HashMap();
		// Groups are kept in the order their first edge was seen, so the result does not depend on
		// HashMap iteration order.
		List order = new ArrayList();
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			Edge e = ec.edge();
			// Self-loops are never grouped here, even when the self-loop stage is off.
			if (e.isSelfLoop()) continue;
			Node s = e.source(), t = e.target();
			// The end nodes are ordered by index, so edges in either direction share one group.
			// Lists compare by content, so two keys with the same nodes match.
			List key = s.index() < t.index() ? Arrays.asList(new Object[] {s, t}) : Arrays.asList(new Object[] {t, s});
			EdgeList group = (EdgeList)groups.get(key);
			if (group == null) {
				group = new EdgeList();
				groups.put(key, group);
				order.add(group);
			}
			group.add(e);
		}
		for (int i = 0; i < order.size(); i++) {
			EdgeList group = (EdgeList)order.get(i);
			if (group.size() > 1) {
				// popFirst takes the first edge out of the group, and the rest are spread around
				// its route. A group of one edge is left as it is.
				Edge first = group.popFirst();
				EdgeLayoutUtils.distributeEdgeRoutes(graph, first, group, PARALLEL_EDGE_DISTANCE);
			}
		}
	}

	private void snapToGrid(Graph graph) {
		for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
			Node v = nc.node();
			// Only centers and bends are snapped. End points are stored relative to the centers,
			// so they move with the nodes and are not rounded themselves.
			graph.setCenter(v, grid.snap(graph.getCenterX(v)), grid.snap(graph.getCenterY(v)));
		}
		for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
			EdgeLayout el = graph.getLayout(ec.edge());
			for (int i = 0; i < el.size(); i++) {
				el.set(i, grid.snap(el.get(i).getX()), grid.snap(el.get(i).getY()));
			}
		}
	}
}
