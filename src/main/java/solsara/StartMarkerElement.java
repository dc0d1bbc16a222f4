package solsara;

/**
 * A marker at the start position of a viewport container.
 */
public class StartMarkerElement extends MarkerElement {
}
