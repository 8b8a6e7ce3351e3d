package app.layout.settings;

/**
 * A group of settings that a layouter hands out, such as the spacing of the circular layouter.
 */
public interface LayoutSettings {
}
