/*
 * Identifies a cached page by file offset and page index; equality and hash use exactly these two
 * fields.
 */
package solsara;

public class PageCacheKey {
	// -- Cache Key
    public int pageIndex = -1;
    public long offset = -1;
	public PageCacheKey (long offset, int pageIndex){
		this.offset = offset;
		this.pageIndex = pageIndex;
	}
	@Override
	public int hashCode() {
		// Folds the 64-bit offset to an int and adds the index: offset 4096 with page 2 hashes to
		// 4098.
		return (int) (offset ^ (offset >>> 32)) + pageIndex;
	}
	@Override
	public boolean equals (Object obj){
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof PageCacheKey))
			return false;
		return this.pageIndex == ((PageCacheKey) obj).pageIndex && this.offset == ((PageCacheKey) obj).offset;
	}
}
