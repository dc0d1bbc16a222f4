/*
 * Groups a byte buffer, initially null, with a long position and an int length.
 */
package solsara;

import java.nio.ByteBuffer;

class BufferSlice {
    ByteBuffer buffer = null;
    long position;
    int length;
}
