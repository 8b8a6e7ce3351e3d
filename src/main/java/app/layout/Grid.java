package app.layout;

/**
 * A square grid with its origin at (0,0). A layouter with grid snapping
 * enabled moves node centers and bends to the nearest grid point.
 */
public class Grid {
	private double spacing = 10;

	public Grid() {
	}

	/** Sets the distance between neighbouring grid lines. */
	public void setSpacing(double spacing) {
		this.spacing = spacing;
	}

	/** Returns the grid coordinate nearest to c. */
	double snap(double c) {
		// Zero or negative spacing leaves coordinates unchanged instead of dividing by zero.
		if (spacing <= 0) {
			return c;
		}
		// Halves round up. With spacing 10, 14.9 gives 10, 15 gives 20, and -15 gives -10.
		return Math.floor(c / spacing + 0.5) * spacing;
	}
}
