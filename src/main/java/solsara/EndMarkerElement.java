package solsara;

/**
 * A marker at the end position of a viewport container.
 */
public class EndMarkerElement extends MarkerElement {
}
