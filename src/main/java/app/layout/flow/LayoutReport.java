package app.layout.flow;

/**
 * What GridFlowLayouter measured on its last layout. Times are milliseconds
 * per phase; width, height, area and edge lengths are in grid units (edges
 * run along grid lines, so an edge's length is |dx| + |dy|). Bends, crossings
 * and lengths cover the edges the cut kept; cut edges return as straight
 * lines. The swap, reverse and round counts come from the balanced cut only.
 */
public class LayoutReport {
	/**
	 * Every field is a plain public int that starts at Java's default 0, so a time or count the
	 * layouter never sets reads as 0, not as missing.
	 */
	public int cutTime;
	public int cutCount;
	public int preprocessTime;
	public int orderSize;
	public int orderingTime;
	public int placementTime;
	public int revertTime;
	public int totalTime;
	public int bendCount;
	public int crossingCount;
	public int width;
	public int height;
	public int area;
	public int edgeLength;
	public int maxEdgeLength;
	public int rowCount;
	public int columnCount;
	public int swapCount;
	public int reverseCount;
	public int roundCount;
}
