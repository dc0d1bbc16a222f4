package solsara;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Buffered read of a dump file from a start offset, keeping the current file offset. Used by
 * ExpReader and DataPumpReader; reading past the end of the file throws EOFException.
 */
final class DumpInput implements AutoCloseable {
    private final InputStream in;
    private long position;

    private DumpInput(InputStream in, long position) {
        this.in = in;
        this.position = position;
    }

    static DumpInput open(Path file, long start) throws IOException {
        FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
        channel.position(start);
        return new DumpInput(new BufferedInputStream(Channels.newInputStream(channel), 1 << 16), start);
    }

    long position() {
        return position;
    }

    int u8() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Unexpected end of dump at offset " + position);
        }
        position++;
        return b;
    }

    int u16LE() throws IOException {
        return u8() | (u8() << 8);
    }

    int u16BE() throws IOException {
        return (u8() << 8) | u8();
    }

    byte[] bytes(int length) throws IOException {
        byte[] data = in.readNBytes(length);
        position += data.length;
        if (data.length < length) {
            throw new EOFException("Unexpected end of dump at offset " + position);
        }
        return data;
    }

    /**
     * Bytes up to the next newline, without it; null at the end of the file.
     */
    String readLine(Charset charset) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            position++;
            if (b == '\n') {
                return line.toString(charset);
            }
            line.write(b);
        }
        return line.size() == 0 ? null : line.toString(charset);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
