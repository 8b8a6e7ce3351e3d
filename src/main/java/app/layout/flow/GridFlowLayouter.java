/*
 * Lays out a graph on a grid by passing it through a pipeline: a cut method runs on a CutGraph
 * wrapper, a Preprocessor turns the result into a LayoutGraph, NodeOrdering and EdgePlacer work
 * from the preprocessor's root, and the positions are applied scaled by gridSize before the cut is
 * reverted. The shared timer is restarted before each stage, and each stage's time is stored in a
 * LayoutReport together with the placer's metrics and the cut counts. The option fields are read
 * only when doLayoutCore and createAlgorithm run, so they must be set before a layout starts.
 */
package app.layout.flow;

import app.util.Log;
import app.util.Timer;
import app.layout.AbstractLayouter;
import app.layout.grid.model.LayoutGraph;
import app.layout.Graph;
import app.layout.Grid;
import app.graph.NodeCursor;
import app.graph.NodeMap;
import app.layout.cut.BalancedCutMethod;
import app.layout.cut.CutGraph;
import app.layout.cut.CutMethod;
import app.layout.cut.SimpleCutMethod;

public class GridFlowLayouter extends AbstractLayouter {

	public static final short MODE_FIRST = 0;
	public static final short MODE_SECOND = 1;
	private boolean alternate = true;
	private boolean allowSwap = true;
	private boolean allowReverse = true;
	private boolean simple = false;
	private short mode = MODE_FIRST;
	private int gridSize = 50;
	private LayoutReport result = null;
	private Timer timer = new Timer();
	private boolean compaction = false;
	private static final boolean debugEnabled = false;
	protected Grid grid = null;

	public GridFlowLayouter() {
		super();
		// Self-loop and label layouting are switched off, and this layouter's own Grid is
		// installed so that setGridSize can keep its spacing in step with gridSize.
		this.setSelfLoopLayouterEnabled(false);
		this.setLabelLayouterEnabled(false);       
		grid = new Grid();
		this.setGrid(grid);
		this.setGridEnabled(true);
	}
	/**
	 * Sets the allow-reverse option passed to the balanced cut method.
	 * @param allow the new value
	 */
	public void setAllowReverse(boolean allow) {
		allowReverse = allow;
	}
	public boolean isAllowReverse() {
		return allowReverse;
	}
	public void setAllowSwap(boolean allow) {
		allowSwap = allow;
	}
	public boolean isAllowSwap() {
		return allowSwap;
	}
	public void setGridSize(int size) {
		// Zero and negative sizes are rejected before any state changes, so gridSize and the grid
		// spacing stay as they were.
		if (size<1) {
			throw new IllegalArgumentException("Illegal value for grid size: "+size);
		}
		gridSize = size;
		grid.setSpacing(gridSize);
	}
	public int getGridSize() {
		return gridSize;
	}
	/**
	 * Sets the mode of operation, MODE_FIRST or MODE_SECOND.
	 * @param mode the mode
	 */
	public void setMode(short mode) {
		this.mode = mode;
	}
	public void setAlternate(boolean alternating) {
		alternate = alternating;
	}
	public boolean isAlternate() {
		return alternate;
	}
	public boolean isSimple() {
		return simple;
	}
	public void setSimple(boolean simple) {
		this.simple = simple;
	}
	public short getMode() {
		return mode;
	}

	public void setCompaction(boolean compaction) {
		this.compaction = compaction;		
	}

	public boolean isCompaction() {
		return this.compaction;
	}
	/**
	 * Returns the LayoutReport of the last layout of a graph with edges,
	 * or null if there was none yet.
	 */
	public LayoutReport getResult() {
		return result;
	}	
	@Override
	public boolean canLayoutCore(Graph G) {
		return true;
	}
	@Override
	public void doLayoutCore(Graph graph) {
		Timer mainTimer = new Timer();
		Log.log(this,1,"---->> Starting Layout algorithm:");
		// A graph without edges skips the whole pipeline: each node is sized to half the grid
		// size, for example 25 by 25 with the default 50, and result is left unchanged, so
		// getResult still returns the previous report.
		if (graph.edgeCount()==0) {
			NodeCursor nc = graph.nodes();
			while (nc.ok()) {
				graph.setSize(nc.node(),gridSize/2,gridSize/2);
				nc.next();
			}
			return;
		}
		CutGraph G = new CutGraph(graph);
		result = new LayoutReport();
		timer.start();
		CutMethod cutter = createAlgorithm();
		cutter.setGraph(G);
		cutter.apply();
		// Timer.stop returns the elapsed time, which is cast to int; the cut count is read only
		// after apply has run.
		result.cutTime  = (int)timer.stop();
		result.cutCount = G.getCutCount();
		timer.start();
		Preprocessor prepro = new Preprocessor(G);
		prepro.run();
		LayoutGraph lgraph = new LayoutGraph(prepro.getGraph());
		result.preprocessTime = (int)timer.stop();
		timer.start();
		NodeOrdering no = new NodeOrdering(lgraph);
		// Ordering and placement both take their root from the preprocessor, so prepro.run must
		// finish before either of them is set up.
		no.setRoot(prepro.getRoot());
		no.compute();
		result.orderSize = no.getOrderSize();
		result.orderingTime = (int)timer.stop();
		timer.start();
		EdgePlacer ep = new EdgePlacer(lgraph);
		ep.setCompaction(compaction);
		ep.setRoot(prepro.getRoot());
		ep.setMode(mode);
		ep.setStartMode((short) 0);
		// placement strategy depends on the alternate flag
		if (alternate) {
			ep.setStrategy(2);
		} else {
			ep.setStrategy(3);
		}

		NodeMap positions = lgraph.getGraph().createNodeMap();
		// Positions are computed on the layout graph and then mapped back by the preprocessor,
		// using gridSize and mode, before the cut is reverted.
		ep.computePositions(positions);
		prepro.applyPositions(gridSize,mode,positions);
		G.getGraph().disposeNodeMap(positions);
		result.placementTime = (int)timer.stop();
		timer.start();
		cutter.revert();
		result.revertTime = (int)timer.stop();
		result.totalTime = (int) mainTimer.stop();
		result.bendCount = ep.getBendCount();
		result.crossingCount = ep.getCrossingCount();
		result.width = ep.getWidth();
		result.height = ep.getHeight();
		result.area = ep.getArea();
		result.edgeLength = ep.getEdgeLength();
		result.maxEdgeLength = ep.getMaxEdgeLength();
		result.rowCount = ep.getRowCount();
		result.columnCount = ep.getColumnCount();
		// Only the balanced cut method reports swap, reverse and round counts; with the simple
		// method these report fields are never assigned here.
		if (cutter instanceof BalancedCutMethod) {
			BalancedCutMethod bcut = (BalancedCutMethod) cutter;
			result.swapCount = bcut.getSwapCount();
			result.reverseCount = bcut.getReverseCount();
			result.roundCount = bcut.getRoundCount();
		}
		Log.log(this,1,"Prof: ---> Total running time of the algorithm: "+mainTimer);
		Log.log(this,1,"<<---- Leaving algorithm");
	}

	/**
	 * When simple is set this returns a non-recursive SimpleCutMethod; otherwise it returns a
	 * recursive BalancedCutMethod with max rounds set to -1 and the current swap and reverse
	 * flags. Being protected, it can be overridden in a subclass to supply another CutMethod.
	 */
	protected CutMethod createAlgorithm() {
		if (simple) {
			SimpleCutMethod s = new SimpleCutMethod();
			s.setRecursive(false);
			return s;
		} else {
			BalancedCutMethod cm = new BalancedCutMethod();
			cm.setMaxRounds(-1);
			cm.setRecursive(true);
			cm.setAllowReverse(allowReverse);
			cm.setAllowSwap(allowSwap);
			return cm;
		}
	}
	
}
