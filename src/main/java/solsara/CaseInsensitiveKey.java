/*
 * Key pairing a numeric id with a name; two keys are equal when the ids match and the names match
 * ignoring case.
 */
package solsara;

import java.util.Locale;

public class CaseInsensitiveKey
{
	public long id = -1;
	public String name = null;

	public CaseInsensitiveKey( long id, String name )
	{
		this.id = id;
		this.name = name;
	}

	@Override
	public boolean equals( Object o )
	{
		if( o == null ) return false;

		if( o == this ) return true;

		if( !(o instanceof CaseInsensitiveKey) ) return false;

		CaseInsensitiveKey k = (CaseInsensitiveKey)o;

		// A null name in this key throws NullPointerException here; a null name only in the other
		// key gives false.
		if( name.equalsIgnoreCase( k.name ) && id == k.id ) return true;

		return false;
	}

	@Override
	public int hashCode()
	{
		// Case-folded so that keys equal ignoring case hash alike
		return name.toUpperCase( Locale.ROOT ).toLowerCase( Locale.ROOT ).hashCode() + (int)(id ^ (id >>> 32));
	}
}
