package solsara;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a legacy exp dump (conventional path).
 *
 * <p>Layout: byte 0x03, the character set id (2 bytes, big-endian), then text lines ending in
 * "\n": {@code EXPORT:Vnn.nn.nn}, {@code D<user>}, {@code R<mode>}, the buffer size, and the
 * object statements. {@code CONNECT <user>} sets the schema of what follows and
 * {@code TABLE "<name>"} the table. The table's {@code INSERT INTO "<name>" ("A", ...) VALUES
 * (:1, ...)} line is followed by binary data, all little-endian: the column count (2 bytes), per
 * column its type code and maximum length (2 bytes each) and, for character types, its charset id
 * (2 bytes) and form (1 byte, 2 = national); then the rows, each column as a 2-byte length and the
 * value bytes (length 0xFFFE = NULL) and a 0x0000 end of row; then 0xFFFF ends the table and the
 * text lines go on, up to {@code EXIT}. LONG, LONG RAW and LOB values come as chunks, each with a
 * 2-byte length, closed by a zero-length chunk.</p>
 */
public final class ExpReader {
    private static final Logger logger = LoggerFactory.getLogger(ExpReader.class);
    private static final byte[] MAGIC = "EXPORT:V".getBytes(StandardCharsets.US_ASCII);
    private static final int NULL_LENGTH = 0xFFFE;
    private static final int END_OF_TABLE = 0xFFFF;
    private static final Pattern QUOTED = Pattern.compile("\"((?:[^\"]|\"\")*)\"");

    private final Path dumpPath;
    private final Charset charset;

    public ExpReader(Path dumpPath) throws IOException {
        this.dumpPath = dumpPath;
        byte[] head = readHead(dumpPath);
        if (!isExpHeader(head)) {
            throw new IOException("Not an exp dump: " + dumpPath);
        }
        this.charset = CharsetLookup.forCodePage(ByteCodec.readU16BE(head, 1));
    }

    /** True when the file starts like an exp dump. */
    public static boolean isExpDump(Path file) throws IOException {
        return isExpHeader(readHead(file));
    }

    /**
     * Adds one plan per table of the dump, with the byte range of its rows, and a note with the
     * dump's header lines.
     */
    public void listTables(RebuildOutput output) throws IOException {
        try (DumpInput in = DumpInput.open(dumpPath, 3)) {
            String version = in.readLine(charset);
            String user = in.readLine(charset);
            String mode = in.readLine(charset);
            output.addNote("exp dump " + version + ", user " + user.substring(1) + ", mode " + mode.substring(1)
                    + ", charset " + charset.name());
            String schema = user.substring(1);
            String table = null;
            String line;
            while ((line = in.readLine(charset)) != null && !line.equals("EXIT")) {
                if (line.startsWith("CONNECT ")) {
                    schema = line.substring(8).trim();
                } else if (line.startsWith("TABLE ")) {
                    table = unquote(line.substring(6).trim());
                } else if (line.startsWith("INSERT INTO ") && table != null) {
                    List<ColumnInfo2> columns = readColumns(in, columnNames(line));
                    long start = in.position();
                    while (readRow(in, columns) != null) {
                        // Skips the rows to find where the table ends.
                    }
                    long end = in.position() - 2;
                    output.addPlan(new RebuildStep(schema, table, DumpMode.EXP, columns, start, end, false));
                    logger.info("exp table found: {}.{}, columns={}, dataRange={}..{}", schema, table,
                            columns.size(), start, end);
                    table = null;
                }
            }
        }
    }

    public int readRows(RebuildStep table, int startRow, BlobStore blobStore, ProgressListener progress,
                        ListConsumer consumer) throws IOException {
        try (DumpInput in = DumpInput.open(dumpPath, table.getDataStart())) {
            return DumpValueDecoder.handRows(() -> readRow(in, table.getColumns()), table, startRow, blobStore,
                    progress, consumer, charset, in);
        }
    }

    /** Raw values of one row, or null at the end-of-table mark. */
    private static List<byte[]> readRow(DumpInput in, List<ColumnInfo2> columns) throws IOException {
        List<byte[]> values = new ArrayList<>(columns.size());
        for (ColumnInfo2 column : columns) {
            int length = in.u16LE();
            if (values.isEmpty() && length == END_OF_TABLE) {
                return null;
            }
            if (length == NULL_LENGTH) {
                values.add(null);
            } else if (isChunked(column.getTypeCode())) {
                ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                while (length != 0) {
                    chunks.writeBytes(in.bytes(length));
                    length = in.u16LE();
                }
                values.add(chunks.toByteArray());
            } else {
                values.add(in.bytes(length));
            }
        }
        int endOfRow = in.u16LE();
        if (endOfRow != 0) {
            throw new IOException("Bad end of row 0x" + Integer.toHexString(endOfRow) + " at offset "
                    + (in.position() - 2));
        }
        return values;
    }

    private List<ColumnInfo2> readColumns(DumpInput in, List<String> names) throws IOException {
        int count = in.u16LE();
        if (count != names.size()) {
            throw new IOException("Column count " + count + " does not match INSERT list of " + names.size()
                    + " at offset " + in.position());
        }
        List<ColumnInfo2> columns = new ArrayList<>(count);
        for (String name : names) {
            int type = in.u16LE();
            int maxLength = in.u16LE();
            String typeName = ColumnTypeNames.typeName(type);
            if (type == 1 || type == 8 || type == 96 || type == 112) {
                in.u16LE();
                if (in.u8() == 2 && type != 8) {
                    typeName = "N" + typeName;
                }
            }
            columns.add(new ColumnInfo2(name, type, typeName, maxLength, 0, 0));
        }
        return columns;
    }

    private static boolean isChunked(int typeCode) {
        return typeCode == 8 || typeCode == 24 || typeCode == 112 || typeCode == 113;
    }

    /** Names between the parentheses after the table name of an INSERT line. */
    private static List<String> columnNames(String insert) {
        Matcher table = QUOTED.matcher(insert);
        int from = table.find() ? table.end() : 0;
        int to = insert.lastIndexOf(") VALUES");
        Matcher m = QUOTED.matcher(insert.substring(insert.indexOf('(', from) + 1, to < 0 ? insert.length() : to));
        List<String> names = new ArrayList<>();
        while (m.find()) {
            names.add(m.group(1).replace("\"\"", "\""));
        }
        return names;
    }

    private static String unquote(String name) {
        Matcher m = QUOTED.matcher(name);
        return m.lookingAt() ? m.group(1).replace("\"\"", "\"") : name;
    }

    private static byte[] readHead(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return in.readNBytes(3 + MAGIC.length);
        }
    }

    private static boolean isExpHeader(byte[] head) {
        if (head.length < 3 + MAGIC.length || head[0] != 0x03) {
            return false;
        }
        for (int i = 0; i < MAGIC.length; i++) {
            if (head[3 + i] != MAGIC[i]) {
                return false;
            }
        }
        return true;
    }
}
