package solsara;

/**
 * A marker at the mid position of a viewport container.
 */
public class MidMarkerElement extends MarkerElement {
}
