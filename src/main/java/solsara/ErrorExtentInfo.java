/*
 * Mutable record of one extent's disk number, allocation unit, flags and extent number, with a
 * one-line text form that shows all four.
 */
package solsara;

public class ErrorExtentInfo            {
    public long             diskNumber;
    public long             allocUnit;
    public int              xptrFlags;
    public long             extentNumber;

    @Override
    public String toString()    {
        return "Error extent info.: disk# " + this.diskNumber + " au# " + this.allocUnit
                + " xptrFlags# " + xptrFlags + " xnum# " + this.extentNumber;
    }
}
