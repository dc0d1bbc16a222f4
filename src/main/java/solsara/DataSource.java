package solsara;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A closeable source of raw bytes.
 */
public interface DataSource extends AutoCloseable {

    /**
     * Returns an identifier for this data source.
     *
     * @return identifier
     */
    String getId();

    /**
     * Returns a display name for this data source.
     *
     * @return display name
     */
    String getDisplayName();

    /**
     * Returns the size of this data source.
     *
     * @return size
     * @throws IOException if an I/O error occurs
     */
    long getSize() throws IOException;

    /**
     * Reads bytes from this data source into the given buffer.
     *
     * @param readPosition   start position in this data source
     * @param buffer buffer where the bytes will be written to
     * @return number of bytes read
     * @throws IOException if an I/O error occurs
     */
    int read(long readPosition, ByteBuffer buffer) throws IOException;

    /**
     * Returns the properties of this data source.
     *
     * @return map of property keys and values
     */
    Map<String, String> getProperties();

    /**
     * Closes the resources associated with this data source.
     *
     * @throws IOException if an I/O error occurs
     */
    @Override
    void close() throws IOException;
}
