/*
 * Exposes a fixed window of another DataSource as its own source. Positions count from the window
 * start, and reads stop at the window end. Properties are a snapshot of the delegate's, taken at
 * construction, plus the window bounds. Closing reaches the delegate only when closeDelegate marks
 * it as owned.
 */
package solsara;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SubRangeSource implements DataSource {
	private final DataSource delegate;
	private final String id;
	private final String displayName;
	private final long startOffset;
	private final long length;
	private final boolean closeDelegate;
	private final Map<String, String> metadata;

	public SubRangeSource(DataSource delegate, String id, String displayName, long startOffset, long length, boolean closeDelegate) {
		if (startOffset < 0 || length < 0) {
			throw new IllegalArgumentException("startOffset and length must be non-negative");
		}
		this.delegate = Objects.requireNonNull(delegate, "delegate");
		this.id = Objects.requireNonNull(id, "id");
		this.displayName = Objects.requireNonNull(displayName, "displayName");
		this.startOffset = startOffset;
		this.length = length;
		this.closeDelegate = closeDelegate;
		this.metadata = new LinkedHashMap<>(delegate.getProperties());
		this.metadata.put("rangeStart", Long.toString(startOffset));
		this.metadata.put("rangeLength", Long.toString(length));
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public String getDisplayName() {
		return this.displayName;
	}

	@Override
	public long getSize() {
		return this.length;
	}

	@Override
	public int read(long position, ByteBuffer target) throws IOException {
		// An out-of-range position leaves the target empty, with position and limit 0, and returns
		// -1.
		if (position < 0 || position >= this.length) {
			target.clear();
			target.flip();
			return -1;
		}
		long remaining = this.length - position;
		int maxRead = (int) Math.min(target.capacity(), remaining);
		// When the whole buffer fits inside the window, the delegate reads straight into it.
		// Otherwise a temporary buffer sized to the rest of the window limits the read; e.g.
		// length 100, position 90 and capacity 64 give a 10-byte buffer.
		if (maxRead == target.capacity()) {
			return this.delegate.read(this.startOffset + position, target);
		}
		ByteBuffer buffer = ByteBuffer.allocate(maxRead);
		int read = this.delegate.read(this.startOffset + position, buffer);
		target.clear();
		if (read > 0) {
			buffer.flip();
			// After the copy, the target stays in write mode with its position at the number of
			// bytes read.
			target.put(buffer);
		}
		return read;
	}

	@Override
	public Map<String, String> getProperties() {
		return Map.copyOf(this.metadata);
	}

	@Override
	public void close() throws IOException {
		if (this.closeDelegate) {
			this.delegate.close();
		}
	}
}
