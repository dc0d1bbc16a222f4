/*
 * Map key built from an offset and a width, equal when both fields match.
 */
package solsara;

public class RowKey
{
	public long offset;
	public int width;

	public RowKey( long offset, int width )
	{
		this.offset = offset;
		this.width = width;
	}

	@Override
	public boolean equals( Object o )
	{
		if( o == null ) return false;

		if( o == this ) return true;

		if( !(o instanceof RowKey) ) return false;

		return offset == ((RowKey)o).offset && width == ((RowKey)o).width;
	}

	@Override
	public int hashCode()
	{
		// Folds the 64-bit offset into 32 bits before adding the width.
		return (int)(offset ^ (offset >>> 32)) + width;
	}
}
