package app.layout;

/**
 * A complete layouter. It can also serve as the core of another one.
 */
public interface Layouter extends CoreLayouter {
}
