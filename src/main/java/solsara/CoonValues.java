/*
 * Immutable bundle of four points labelled north, east, south and west, with a toString that
 * prints all four. The constructor stores the given Point2D.Float references as they are, so the
 * point objects themselves can still change.
 */
package solsara;

import java.awt.geom.Point2D;

public final
class CoonValues {
    public final Point2D.Float north;
    public final Point2D.Float east;
    public final Point2D.Float south;
    public final Point2D.Float west;

    public CoonValues(
            Point2D.Float north,
            Point2D.Float east,
            Point2D.Float south,
            Point2D.Float west
    ) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    @Override
    public String toString() {
        return "CoonValues{"
                + "north=" + north
                + ", east=" + east
                + ", south=" + south
                + ", west=" + west
                + '}';
    }
}
