package app.layout;

/**
 * The geometry of one node: upper-left corner and size. The record is live,
 * the layout graph keeps it, so changes show in the graph at once.
 */
public class NodeLayout {
	/**
	 * Package-private because Graph writes the fields directly, for example in setSize. A new
	 * record starts with its corner at (0,0).
	 */
	double x;
	double y;
	double width;
	double height;

	/**
	 * Package-private. Graph.getLayout creates the records on demand.
	 */
	NodeLayout(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/** Moves the upper-left corner to (x,y). */
	public void setLocation(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
