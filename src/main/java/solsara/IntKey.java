/*
 * Wraps an int so it can serve as a hash key, with equality and hash code both taken from the
 * value.
 */
package solsara;

class IntKey        {
    int value;
    IntKey(int value)    {
        this.value = value;
    }
    @Override
    public boolean equals(Object other)  {
        return this.value==((IntKey)other).value;
    }
    @Override
    public int hashCode()   {
        return value;
    }
}
