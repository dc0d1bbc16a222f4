package solsara;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The column layout of one unloaded table and the decoder of its stored values. A template has one
 * section per table of the segment: a plain table has one; a cluster table has the cluster key
 * columns in section 0 and the member table's own columns in section 1. The parser selects the
 * section (selectTable) and the column (selectColumn), then decodes the column bytes.
 * Registered templates are shared; withPath gives each unload its own copy.
 */
public class ColumnTemplate {

    /** One table section: its name and its columns. */
    static final class Section {
        final String name;
        final List<String> names = new ArrayList<>();
        final List<String> types = new ArrayList<>();

        Section(String name) {
            this.name = name;
        }
    }

    private final List<Section> sections = new ArrayList<>();
    private String schema;
    private String name;
    private String path;
    private String outputDir;
    private Charset charset;
    private String[] suffixes;
    private int state;

    private int tableIndex;
    private int columnIndex;
    private String decodedValue;

    public ColumnTemplate() {
    }

    ColumnTemplate(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    /** Makes this a one-column template. */
    public void load(String colName, String colType) {
        sections.clear();
        Section s = new Section(colName);
        s.names.add(colName);
        s.types.add(colType);
        sections.add(s);
        tableIndex = 0;
        columnIndex = 0;
    }

    void addSection(String sectionName, List<String> names, List<String> types) {
        Section s = new Section(sectionName);
        s.names.addAll(names);
        s.types.addAll(types);
        sections.add(s);
    }

    private ColumnTemplate copy() {
        ColumnTemplate c = new ColumnTemplate(schema, name);
        c.sections.addAll(sections);
        c.path = path;
        c.outputDir = outputDir;
        c.charset = charset;
        c.suffixes = suffixes == null ? null : suffixes.clone();
        c.state = state;
        return c;
    }

    /** A copy bound to the data file it is unloaded to. */
    public ColumnTemplate withPath(String dataFile) {
        ColumnTemplate c = copy();
        c.path = dataFile;
        return c;
    }

    public void setOutputDir(String dir) {
        this.outputDir = dir;
    }

    /** Charset of the character columns; null or an unknown name means the database charset. */
    public void setDecodeCharset(String charsetName) {
        this.charset = ValueDecoder.toCharset(charsetName);
    }

    public void setState(int state) {
        this.state = state;
    }

    public String[] getSuffixes() {
        return suffixes;
    }

    // -- Column lists over all sections --

    public int getColumnCount() {
        int n = 0;
        for (Section s : sections) {
            n += s.names.size();
        }
        return n;
    }

    /** Columns of the selected section. */
    public int getStoredColumnCount() {
        return tableIndex < sections.size() ? sections.get(tableIndex).names.size() : 0;
    }

    public String[] getColumnNames() {
        List<String> out = new ArrayList<>();
        for (Section s : sections) {
            out.addAll(s.names);
        }
        return out.toArray(new String[0]);
    }

    /** Type names as typeMap and Oracle DDL spell them: "long raw", "TIMESTAMP WITH TIME ZONE". */
    public String[] getColumnTypes() {
        String[] types = getColumnTypeCodes();
        for (int i = 0; i < types.length; i++) {
            types[i] = types[i] == null ? null : types[i].replace('_', ' ');
        }
        return types;
    }

    /** Type names as templates store them, with underscores: "LONG_RAW". */
    public String[] getColumnTypeCodes() {
        List<String> out = new ArrayList<>();
        for (Section s : sections) {
            out.addAll(s.types);
        }
        return out.toArray(new String[0]);
    }

    // -- Selection and decoding --

    public void selectTable(int index) {
        this.tableIndex = index;
        this.columnIndex = 0;
    }

    public void selectColumn(int index) {
        this.columnIndex = index;
    }

    /** Type name of the selected column, null past the last column. */
    public String getColumnTypeName() {
        if (tableIndex >= sections.size()) {
            return null;
        }
        List<String> types = sections.get(tableIndex).types;
        return columnIndex < types.size() ? types.get(columnIndex) : null;
    }

    /**
     * Decodes the bytes of the selected column by its type; the text is then read with
     * getDecodedValue. False when the type has no text form here (BLOB, CLOB, unknown) or the
     * bytes are not a valid value; the caller then keeps the bytes as hex.
     */
    public boolean decode(byte[] bytes) {
        decodedValue = null;
        String type = getColumnTypeName();
        if (type == null || bytes == null) {
            return false;
        }
        String kind = normalizeType(type);
        // The bridge's writer binds DATE and TIMESTAMP values from their bytes: the caller keeps them as hex.
        if (DbRecoverer.isBridgeActive() && (kind.equals("date") || kind.startsWith("timestamp"))) {
            return false;
        }
        String value;
        switch (kind) {
            case "number":
            case "float":
                value = ValueDecoder.decodeNumber(bytes);
                break;
            case "date":
                value = ValueDecoder.decodeDate(bytes);
                break;
            case "timestamp":
                value = ValueDecoder.decodeTimestamp(bytes);
                break;
            case "timestamp with time zone":
                value = ValueDecoder.decodeTimestampTz(bytes);
                break;
            case "timestamp with local time zone":
                value = ValueDecoder.decodeTimestampLtz(bytes);
                break;
            case "varchar2":
            case "varchar":
            case "char":
            case "long":
            case "clean":
                value = ValueDecoder.decodeChar(bytes, charset);
                break;
            case "nvarchar2":
            case "nvarchar":
            case "nchar":
                value = ValueDecoder.decodeNChar(bytes);
                break;
            case "raw":
            case "long raw":
            case "hexraw":
                value = HexUtil.bytes2HexString(bytes);
                break;
            case "ignore":
                value = "";
                break;
            default:
                return false;
        }
        decodedValue = value;
        return value != null;
    }

    public String getDecodedValue() {
        return decodedValue;
    }

    /** "VARCHAR2(30)", "LONG_RAW" and "clean varchar2" become "varchar2", "long raw", "varchar2". */
    static String normalizeType(String type) {
        String t = type.trim().toLowerCase(Locale.ROOT).replace('_', ' ');
        int p = t.indexOf('(');
        if (p >= 0) {
            t = t.substring(0, p).trim();
        }
        if (t.startsWith("clean ")) {
            t = t.substring(6).trim();
        }
        return t;
    }
}
