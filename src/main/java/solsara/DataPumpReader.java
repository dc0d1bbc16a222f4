package solsara;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a Data Pump (expdp) dump file, uncompressed and unencrypted.
 *
 * <p>Layout, all big-endian: a header block holding the file version 0x0301 (2 bytes), the
 * character set id (2), the block size (4), the offset and length of the master table (8 each),
 * the database version and the platform (32 bytes of text each, NUL-padded). The master table is
 * an XML {@code ROWSET} with one {@code TABLE_T} per table: {@code SCHEMA_OBJ/OWNER_NAME} and
 * {@code NAME}, the {@code COL_LIST_ITEM}s ({@code NAME}, {@code TYPE_NUM}, {@code LENGTH},
 * {@code PRECISION_NUM}, {@code SCALE}, {@code CHARSETFORM}) and {@code DUMP_POSITION} /
 * {@code DUMP_LENGTH} of the table's row stream. Each row of the stream is the row marker 0x3C
 * followed by the columns, each as a length byte (0..250), or 0xFE and a 2-byte length, or 0xFF
 * for NULL, and the value bytes. LONG, LONG RAW and LOB values come as chunks in that form, closed
 * by a zero-length chunk.</p>
 */
public final class DataPumpReader {
    private static final Logger logger = LoggerFactory.getLogger(DataPumpReader.class);
    private static final int FILE_VERSION = 0x0301;
    private static final int ROW_MARKER = 0x3C;

    private final Path dumpPath;
    private final Charset charset;
    private final long masterOffset;
    private final int masterLength;
    private final String header;

    public DataPumpReader(Path dumpPath) throws IOException {
        this.dumpPath = dumpPath;
        byte[] head;
        try (DumpInput in = DumpInput.open(dumpPath, 0)) {
            head = in.bytes(88);
        }
        if (ByteCodec.readU16BE(head, 0) != FILE_VERSION) {
            throw new IOException("Not a Data Pump dump: " + dumpPath);
        }
        int charsetId = ByteCodec.readU16BE(head, 2);
        this.charset = CharsetLookup.forCodePage(charsetId);
        this.masterOffset = ByteCodec.readU64BE(head, 8);
        this.masterLength = (int) ByteCodec.readU64BE(head, 16);
        this.header = "Data Pump dump " + text(head, 24) + ", platform " + text(head, 56) + ", block size "
                + ByteCodec.readU32BE(head, 4) + ", charset " + charset.name();
    }

    /**
     * Adds one plan per table of the master table, with the byte range of its rows, and a note
     * with the dump's header.
     */
    public void listTables(RebuildOutput output) throws IOException {
        output.addNote(header);
        byte[] master;
        try (DumpInput in = DumpInput.open(dumpPath, masterOffset)) {
            master = in.bytes(masterLength);
        }
        NodeList tables;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            tables = factory.newDocumentBuilder().parse(new ByteArrayInputStream(master))
                    .getElementsByTagName("TABLE_T");
        } catch (Exception e) {
            throw new IOException("Unreadable Data Pump master table in " + dumpPath, e);
        }
        for (int t = 0; t < tables.getLength(); t++) {
            Element table = (Element) tables.item(t);
            Element object = child(table, "SCHEMA_OBJ");
            String schema = text(object, "OWNER_NAME");
            String name = text(object, "NAME");
            List<ColumnInfo2> columns = new ArrayList<>();
            NodeList items = table.getElementsByTagName("COL_LIST_ITEM");
            for (int i = 0; i < items.getLength(); i++) {
                Element item = (Element) items.item(i);
                int type = number(item, "TYPE_NUM");
                String typeName = ColumnTypeNames.typeName(type);
                columns.add(new ColumnInfo2(text(item, "NAME"), type,
                        number(item, "CHARSETFORM") == 2 ? "N" + typeName : typeName,
                        number(item, "LENGTH"), number(item, "SCALE"), number(item, "PRECISION_NUM")));
            }
            long start = Long.parseLong(text(table, "DUMP_POSITION"));
            long end = start + Long.parseLong(text(table, "DUMP_LENGTH"));
            output.addPlan(new RebuildStep(schema, name, DumpMode.EXPDP, columns, start, end, false));
            logger.info("Data Pump table found: {}.{}, columns={}, dataRange={}..{}", schema, name,
                    columns.size(), start, end);
        }
    }

    public int readRows(RebuildStep table, int startRow, BlobStore blobStore, ProgressListener progress,
                        ListConsumer consumer) throws IOException {
        try (DumpInput in = DumpInput.open(dumpPath, table.getDataStart())) {
            return DumpValueDecoder.handRows(() -> readRow(in, table.getColumns()), table, startRow, blobStore,
                    progress, consumer, charset, in);
        }
    }

    private static List<byte[]> readRow(DumpInput in, List<ColumnInfo2> columns) throws IOException {
        int marker = in.u8();
        if (marker != ROW_MARKER) {
            throw new IOException("Bad row marker 0x" + Integer.toHexString(marker) + " at offset "
                    + (in.position() - 1));
        }
        List<byte[]> values = new ArrayList<>(columns.size());
        for (ColumnInfo2 column : columns) {
            int type = column.getTypeCode();
            if (type != 8 && type != 24 && type != 112 && type != 113) {
                values.add(readValue(in));
                continue;
            }
            byte[] chunk = readValue(in);
            if (chunk == null) {
                values.add(null);
                continue;
            }
            ByteArrayOutputStream chunks = new ByteArrayOutputStream();
            while (chunk.length > 0) {
                chunks.writeBytes(chunk);
                chunk = readValue(in);
            }
            values.add(chunks.toByteArray());
        }
        return values;
    }

    /** One length-prefixed value; null for NULL. */
    private static byte[] readValue(DumpInput in) throws IOException {
        int length = in.u8();
        if (length == 0xFF) {
            return null;
        }
        return in.bytes(length == 0xFE ? in.u16BE() : length);
    }

    private static Element child(Element parent, String tag) throws IOException {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(tag)) {
                return (Element) node;
            }
        }
        throw new IOException("Data Pump master table lacks " + tag + " under " + parent.getNodeName());
    }

    private static String text(Element parent, String tag) throws IOException {
        return child(parent, tag).getTextContent().trim();
    }

    /** 0 when the element is absent or empty, as PRECISION_NUM is for character columns. */
    private static int number(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        String value = nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    private static String text(byte[] head, int offset) {
        int end = offset;
        while (end < offset + 32 && head[end] != 0) {
            end++;
        }
        return new String(head, offset, end - offset, StandardCharsets.US_ASCII);
    }
}
