package app.layout;

/**
 * The side of a node an edge end is attached to: 1 top, 2 bottom, 4 right,
 * 8 left. Any other code leaves the side undefined.
 */
public class PortType {
	private final byte type;

	private PortType(byte type) {
		this.type = type;
	}

	/** Returns the instance for the given side code. */
	public static PortType of(byte type) {
		// Every call makes a new instance, so compare with getType or the is-methods, not with ==.
		return new PortType(type);
	}

	public byte getType() {
		return type;
	}

	public boolean isTop() {
		return type == 1;
	}

	public boolean isBottom() {
		return type == 2;
	}

	public boolean isRight() {
		return type == 4;
	}

	public boolean isLeft() {
		return type == 8;
	}

	public boolean isUndefined() {
		// Only the exact codes 1, 2, 4 and 8 name a side. A combination such as 5 counts as
		// undefined.
		return !(isTop() || isBottom() || isRight() || isLeft());
	}
}
