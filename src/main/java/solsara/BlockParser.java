/*
 * Decodes one database block held in a ByteBuffer and turns its rows into column values for one of
 * three sinks: a bridge table writer, a logging session, or a CsvWriter2. createInstance picks a
 * parser by version. A caller then calls openBuffer, sets the output, template, DBF list and row
 * range, and calls parse, which dispatches on the type byte at offset 0 to a header reader or to
 * parseRows. Row parsing walks the table and row directories computed into parserState and decodes
 * length-prefixed columns through columnTemplate. It also follows chained or migrated row pieces
 * into other blocks, read through BlockIo and the DBF list, while many fields carry state between
 * these calls until openBuffer clears them.
 */
package solsara;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.function.IntSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract only as the base of the version parsers createInstance returns; it declares no abstract
 * method of its own.
 */
public abstract class BlockParser {
    private static final Logger LOG = LoggerFactory.getLogger(BlockParser.class);

    /**
     * Versions 7 to 11 each map to their own parser, and 12, 18, 19, 21, 23 and 26 share
     * BlockParser12. Any other version from 13 to 30, such as 15, logs an error yet still gets
     * BlockParser12, while versions such as 5 or 31 return null, so callers must check for null.
     */
    public static BlockParser createInstance(int version) {
        switch (version) {
            case 7:
                return new BlockParserV7();
            case 8:
                return new BlockParserV8();
            case 9:
                return new BlockParserV9();
            case 10:
                return new BlockParserV10();
            case 11:
                return new BlockParserV11();
            case 12:
            case 18:
            case 19:
            case 21:
            case 23:
            case 26:
                return new BlockParser12();
            default:
                if (version > 12 && version <= 30) {
                    LOG.error("Oracle DB version {} not explicitly supported, using BlockParser12 fallback", version);
                    return new BlockParser12();
                }
                LOG.error("Unsupported Oracle DB version: {}", version);
                return null;
        }
    }

    /**
     * Set by parseSegmentBlock when byte 20 is 5 and not cleared by resetState, so once true it
     * stays true for later blocks.
     */
    public boolean segmentHeader = false;
    /**
     * Two-byte length read at offset 124 by readHeaderLobs; it sizes both rawData and rawString.
     */
    public int dataLength;

    protected ByteBuffer buffer;
    protected BlockReader3 reader;
    protected CsvWriter2 output;
    protected ColumnTemplate columnTemplate;
    /**
     * Created lazily by initLobResolver; csvResolverInitialized records that an attempt was made,
     * so a failed setup is not tried again until openBuffer clears the flag.
     */
    private LobExtractor csvLobResolver;
    private int[] csvColumnTypes;
    private boolean csvResolverInitialized;
    /**
     * Offsets computed by readBlockHeader or readChainHeader; the row readers for the current
     * buffer depend on them being filled before they read.
     */
    protected ColumnLayout parserState = new ColumnLayout();
    protected boolean bigEndian;
    protected boolean retry;
    protected boolean rowChainEnabled;
    protected boolean skipHidden;
    protected boolean clusterMode;
    protected boolean chainMode;
    /**
     * Set by setRowRange: parseRowAt reads columns below rowEnd directly and from rowStart on
     * follows locators, and rowOffset is passed as the tablespace number when the DBF for those
     * hops is looked up, with -1 turning that path off.
     */
    protected int rowStart;
    protected int rowEnd;
    protected long rowOffset = -1;
    /**
     * Set true when parseClusterRows fills clusterObjects or indexObjects; enableSegmentScan
     * clears it.
     */
    protected boolean segmentScan;
    protected String separator = " ";
    protected String quote = "\"";
    protected long blockAddress;
    protected StringBuilder rdbaText = new StringBuilder(16);
    protected int blockType;
    protected int fileBlockSize;
    protected int fileOffset;
    protected long blockId = -1;
    protected long targetBlock = -1;
    protected long dataLen = -1;
    protected int fileNumber = -1;
    protected long relativeFileNo = -1;
    protected long tablespaceNo = -1;
    protected String headerString;
    protected String dataDirectory;
    protected String objectName;
    protected ArrayList columnMetas;
    protected String segmentName;
    protected String tableName;
    protected int recoveredRows;
    /**
     * Counts rows recovered across blocks against the limit from rowCountSupplier; resetState
     * leaves it alone, so only resetProcessed sets it back to 0.
     */
    protected long processedCount = 0;
    /**
     * Index of the table directory entry being parsed; 0 while columnLimit is above 0 means rows
     * are buffered in rowValues instead of written.
     */
    protected int currentColumn = -1;
    protected int columnCount;
    /**
     * Above 0, parseRows reads table 0 plus only the table with this index; 0 or less reads every
     * table.
     */
    protected int columnLimit = -1;
    /**
     * One String[] per slot of table 0, with null for skipped slots, looked up later by the
     * clusterMember byte of member rows.
     */
    protected ArrayList rowValues;
    protected int clusterMember = -1;
    protected ArrayList dbfList;
    protected long relativeFile = -1;
    protected long tablespaceId = -1;
    protected FileChannel fileChannel;
    /**
     * Slot index inside the current table entry; parseChainRow starts the chain in this block at
     * this slot.
     */
    protected int currentSlot;
    protected DbChainedRowReader chainWalker = new DbChainedRowReader();
    protected ClusterBlockParser clusterReader = new ClusterBlockParser();
    protected String rawString;
    protected byte[] rawData;
    protected long dataObjectId;
    protected String lobPath;
    protected long lobOffset = -1;
    protected String objectIdText;
    protected long fileSize;
    protected String blockHeader;
    protected String clusterName;
    protected String clusterDataDir;
    protected int objectType = -1;
    protected ArrayList clusterObjects;
    protected ArrayList indexObjects;
    private LinkedHashMap columnMap;
    /**
     * Supplies the row limit checked before each row; a negative value means no limit.
     */
    private java.util.function.IntSupplier rowCountSupplier = () -> AppConfig.DEFAULT_THREAD_CODE;

    /**
     * Single-bit masks tested against the first byte of a row.
     */
    private static final int FLAG_1 = 1;
    private static final int FLAG_2 = 2;
    private static final int FLAG_4 = 4;
    private static final int FLAG_8 = 8;
    private static final int FLAG_16 = 16;
    private static final int FLAG_32 = 32;
    private static final int FLAG_64 = 64;
    private static final int FLAG_128 = 128;

    /**
     * resetState clears output, template, DBF list, tablespace and row range. Those setters must
     * therefore be called after openBuffer; separator and quote are kept. processedCount survives, so a row limit spans blocks
     * until resetProcessed.
     */
    public void openBuffer(ByteBuffer buffer, boolean bigEndian) {
        this.buffer = buffer;
        this.bigEndian = bigEndian;
        // resetState runs first, and the byte order is applied before the buffer reaches reader,
        // so the reader gets it with its final order.
        resetState();
        this.buffer.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        reader.setBuffer(this.buffer);
    }

    /**
     * Clears per-block state only: separator, quote, retry, clusterMode, segmentScan,
     * segmentHeader, processedCount, columnMap and the raw header results keep their values from
     * earlier blocks.
     */
    private void resetState() {
        dataDirectory = null;
        columnTemplate = null;
        csvLobResolver = null;
        csvColumnTypes = null;
        csvResolverInitialized = false;
        output = null;
        blockId = -1;
        targetBlock = -1;
        columnMetas = null;
        dataLen = -1;
        segmentName = null;
        tableName = null;
        fileNumber = -1;
        relativeFileNo = -1;
        headerString = null;
        tablespaceNo = -1;
        rdbaText.setLength(0);
        recoveredRows = 0;
        columnCount = 0;
        currentColumn = -1;
        blockType = 0;
        skipHidden = false;
        columnLimit = -1;
        rowValues = null;
        clusterMember = -1;
        chainMode = false;
        rowStart = 0;
        rowEnd = 0;
        rowOffset = -1;
        dbfList = null;
        relativeFile = -1;
        fileChannel = null;
        currentSlot = 0;
        tablespaceId = -1;
        rowChainEnabled = false;
        objectName = null;
        objectType = -1;
        lobPath = null;
        lobOffset = -1;
    }

    public void setRetry(boolean value) {
        retry = value;
    }

    /**
     * Besides storing the flag that HexUtil uses to split RDBAs into file and block numbers, this
     * calls chainWalker.skipBlock.
     */
    public void setRowChained(boolean value) {
        rowChainEnabled = value;
        chainWalker.skipBlock();
    }

    public void setBlockAddress(long value) {
        blockAddress = value;
    }

    public void setTargetBlock(long value) {
        targetBlock = value;
    }

    public void setColumnTemplate(ColumnTemplate template) {
        columnTemplate = template;
    }

    public void setColumnMetas(ArrayList metas) {
        columnMetas = metas;
    }

    public void clearColumnMetas() {
        columnMetas = null;
    }

    public void setTablespaceId(long value) {
        tablespaceId = value;
    }

    public void setSeparator(String value) {
        separator = value;
    }

    public void setQuote(String value) {
        quote = value;
    }

    public void setOutput(CsvWriter2 writer) {
        output = writer;
    }

    /**
     * Sets skipHidden, which makes parseRow keep only rows with bit 16 set and lets
     * readNextLocation follow such pieces.
     */
    public void setFullRowMode(boolean value) {
        skipHidden = value;
    }

    /**
     * resetState sets this back to -1, so it must be set again after each openBuffer.
     */
    public void setColumnLimit(int value) {
        columnLimit = value;
    }

    public void setDbfList(ArrayList list) {
        dbfList = list;
    }

    public void setRelativeFile(long value) {
        relativeFile = value;
    }

    /**
     * The path becomes objectName, which readClusterBlock and readClusterContent read for blocks
     * in the current relative file.
     */
    public void setChannel(FileChannel channel, String path) {
        fileChannel = channel;
        objectName = path;
    }

    /**
     * Sends blocks whose byte 20 is 2 to parseClusterRows; this takes precedence over chainMode in
     * parseRows.
     */
    public void enableSegmentScan() {
        clusterMode = true;
        segmentScan = false;
    }

    public void disableSegmentScan() {
        clusterMode = false;
    }

    /**
     * Used by parseRows only while clusterMode is off; resetState clears it, so it must be set
     * after openBuffer.
     */
    public void enableChainScan() {
        chainMode = true;
    }

    /**
     * An end of 0 makes parseRowAt read the first rowStart columns (or all of them) in one pass.
     */
    public void setRowSpan(int start, long offset) {
        setRowRange(start, offset, 0);
    }

    public void setRowRange(int start, long offset, int end) {
        // Negative start or end become 0; setRowRange(-3, 7, 2) gives rowStart 0, rowEnd 2 and
        // rowOffset 7, and rowStart 0 turns the locator path in parseRowAt off.
        rowStart = Math.max(start, 0);
        rowEnd = Math.max(end, 0);
        rowOffset = offset;
    }

    public long getBlockId() {
        return blockId;
    }

    public long getBlockSize() {
        return dataLen;
    }

    /**
     * Returns segmentName, the hex word a header reader took at offset 96, 268 or 24 depending on
     * block type.
     */
    public String getObjectName() {
        return segmentName;
    }

    /**
     * Returns tableName, the hex word at offset 60 that only the readers for block types 16 and 35
     * set.
     */
    public String getSegmentName() {
        return tableName;
    }

    public int getFileNumber() {
        return fileNumber;
    }

    public long getRelativeFileNo() {
        return relativeFileNo;
    }

    public String getHeaderString() {
        return headerString;
    }

    public long getTablespaceNo() {
        return tablespaceNo;
    }

    public String getRdbaText() {
        return rdbaText.toString();
    }

    public int getRecoveredRows() {
        return recoveredRows;
    }

    public int getBlockType() {
        return blockType;
    }

    /**
     * Returns rawString, the hex text of the inline data kept by readRawHeader or readHeaderLobs.
     */
    public String getLobPath() {
        return rawString;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public LinkedHashMap getColumnMap() {
        return columnMap;
    }

    public String getBlockHeader() {
        return blockHeader;
    }

    public boolean isSegmentScan() {
        return segmentScan;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getClusterDataDir() {
        return clusterDataDir;
    }

    public ArrayList getClusterObjects() {
        return clusterObjects;
    }

    public ArrayList getIndexObjects() {
        return indexObjects;
    }

    /**
     * Returns objectType: the byte parseClusterRows read for member lists, 0 for index lists, or
     * -1 after openBuffer.
     */
    public int getRowCount() {
        return objectType;
    }

    /**
     * Returns lobPath, the 10-byte hex dump taken by readRawHeader at offset 24 or by
     * readHeaderLobs at offset 84.
     */
    public String getLobDirectory() {
        return lobPath;
    }

    public long getLobOffset() {
        return lobOffset;
    }

    public void resetProcessed() {
        processedCount = 0;
    }

    public void setRowCountSupplier(java.util.function.IntSupplier supplier) {
        // A null supplier puts the default back.
        rowCountSupplier = supplier != null ? supplier : () -> AppConfig.DEFAULT_THREAD_CODE;
    }

    int currentRowLimit() {
        // Called before each row, so a supplier whose value changes takes effect in the middle of
        // a block.
        return rowCountSupplier.getAsInt();
    }

    public void parse() {
        try {
            // An exception from any step stops only this block: it is logged with the block
            // address and RDBA text, and fields already set keep their values.
            parseBlock();
        } catch (Exception e) {
            LOG.error("Cannot analyze block# {} rdba={}", blockAddress, rdbaText);
            LOG.error("Unexpected error", e);
        }
    }

    private void parseBlock() throws Exception {
        if (retry) {
            retry = false;
        }
        // The type byte at offset 0 selects the reader; types not listed leave only blockType and
        // rdbaText updated.
        int type = reader.readUByte(0);
        blockType = type;
        rdbaText.setLength(0);
        // rdbaText holds the hex word at offset 4; parseChainRow later starts chains from it.
        rdbaText.append(reader.readHexWord(4));
        // Cleared so a stale id from the previous block cannot pass the targetBlock filter;
        // readBlockId sets it again for row blocks.
        blockId = -1;
        switch (type) {
            case 16:
                parseTableHeader();
                break;
            case 18:
                parseClusterHeader();
                break;
            case 35:
                parseDataHeader();
                break;
            case 36:
                parseIndexHeader();
                break;
            case 11:
                parseHeader();
                break;
            case 27:
            case 40:
                readRawHeader();
                break;
            case 6:
                parseSegmentBlock();
                break;
            default:
                break;
        }
    }

    private void parseSegmentBlock() throws Exception {
        // When byte 20 is 5, byte 82 chooses between the column map and inline header data.
        // parseRows still runs afterwards but acts only on byte 20 values 1 and 2, so for such
        // blocks it just calls onRowStart.
        if (reader.readUByte(20) == 5) {
            segmentHeader = true;
            if (reader.readUByte(82) == 24) {
                readColumnMap();
            } else {
                readHeaderLobs();
            }
        }
        parseRows();
    }

    protected void parseHeader() {
        // Fixed fields at offsets 52, 368, 96 and 332; nothing here depends on columnMetas or on
        // rows.
        fileNumber = reader.readShort(52);
        relativeFileNo = reader.readUInt(368);
        headerString = reader.readHexWord(96);
        tablespaceNo = reader.readUInt(332);
    }

    protected void parseTableHeader() {
        // The extent count at 92 and the list at 108 feed readColumnMetas, which does nothing
        // unless setColumnMetas supplied a list.
        readColumnMetas(reader.readUInt(92), 108);
        dataLen = reader.readUInt(100);
        segmentName = reader.readHexWord(96);
        tableName = reader.readHexWord(60);
    }

    protected void parseDataHeader() {
        readColumnMetas(reader.readUInt(264), 280);
        dataLen = reader.readUInt(272);
        segmentName = reader.readHexWord(268);
        tableName = reader.readHexWord(60);
    }

    protected void parseClusterHeader() {
        // Same offsets as parseIndexHeader: count at 20, list at 36, length at 28, name at 24;
        // tableName is not set.
        readColumnMetas(reader.readUInt(20), 36);
        dataLen = reader.readUInt(28);
        segmentName = reader.readHexWord(24);
    }

    protected void parseIndexHeader() {
        readColumnMetas(reader.readUInt(20), 36);
        dataLen = reader.readUInt(28);
        segmentName = reader.readHexWord(24);
    }

    // Each entry is 8 bytes: a 4-byte RDBA followed by a 4-byte length.
    private void readColumnMetas(long count, int offset) {
        // Without a list from setColumnMetas the extents are skipped. With offset 108, entry 2
        // sits at 124 and its length at 128.
        if (columnMetas == null) {
            return;
        }
        for (int i = 0; i < count; i++) {
            int entryPos = offset + i * 8;
            String rdba = reader.readHexWord(entryPos);
            // Extent as Record: state = file number, length = first block, timestamp = block count.
            Record entry = new Record();
            entry.state = HexUtil.toFileNumber(rdba, rowChainEnabled);
            entry.length = HexUtil.toBlockNumber(rdba, rowChainEnabled);
            entry.timestamp = reader.readUInt(entryPos + 4);
            columnMetas.add(entry);
        }
    }

    protected void readRawHeader() {
        rawString = null;
        rawData = null;
        lobPath = null;
        dataObjectId = reader.readUInt(20);
        lobPath = reader.hexDump(24, 10);
        objectIdText = reader.readHex(34, 2) + reader.readHex(36, 4);
        lobOffset = reader.readUInt(44);
        fileSize = reader.readUInt(48);
        // The inline data runs from offset 56 to 4 bytes before the end; in an 8192-byte block
        // that is 8192 - 60 = 8132 bytes.
        int inlinedLobLength = reader.size() - 56 - 4;
        rawData = reader.readBytes(56, inlinedLobLength);
        // The 112 characters cut from the front and 8 from the end match the 56 header bytes and 4
        // trailing bytes if hexDump writes two characters per byte.
        String hexBlock = reader.hexDump(0, reader.size()).substring(112);
        rawString = hexBlock.substring(0, hexBlock.length() - 8);
    }

    protected void readHeaderLobs() {
        rawString = null;
        rawData = null;
        lobPath = reader.hexDump(84, 10);
        // The two-byte length at 124 sizes the data that starts at 128; rawString keeps 2 *
        // dataLength characters after the first 256, the same span at two characters per byte.
        dataLength = reader.readShort(124);
        rawData = reader.readBytes(128, dataLength);
        String hexBlock = reader.hexDump(0, reader.size()).substring(256);
        rawString = hexBlock.substring(0, 2 * dataLength);
    }

    protected void readColumnMap() {
        // Entries are 8 bytes each from offset 184, with a short id at +2 and a 4-byte hex key at
        // +4, so entry 3 is read from 208. A repeated key keeps the newest id but its first
        // position in the LinkedHashMap.
        int columns = reader.readShort(120);
        LinkedHashMap map = new LinkedHashMap(columns);
        int slotOffset = 184;
        for (int i = 0; i < columns; i++) {
            int id = reader.readShort(slotOffset + 2);
            String tableId = reader.readHex(slotOffset + 4, 4);
            map.put(tableId, id);
            slotOffset += 8;
        }
        columnMap = map;
    }

    protected void parseRows() throws Exception {
        onRowStart();
        // Byte 20 selects the layout: 2 goes to the cluster or chain scanner depending on mode, 1
        // to the table directory walk, and other values do nothing.
        int type = reader.readUByte(20);
        switch (type) {
            case 2:
                if (clusterMode) {
                    parseClusterRows();
                } else if (chainMode) {
                    parseChainedRows();
                }
                break;
            case 1:
                readBlockHeader();
                // Here columnCount holds the number of table directory entries, not a column
                // count.
                columnCount = parserState.tableCount;
                readBlockId();
                // A targetBlock of 0 or less lets every block through.
                if (targetBlock <= 0 || targetBlock == blockId) {
                    IndexRange range = new IndexRange();
                    int currentSlotBase = parserState.tableDirectoryOffset;
                    int outColumn = 0;
                    for (int i = 0; i < columnCount; i++) {
                        // Table 0 is always read, because with columnLimit set its rows fill
                        // rowValues for the later table. With columnLimit 2 and three tables,
                        // tables 0 and 2 are parsed, table 1 is skipped, and outColumn selects
                        // template tables 0 and 1.
                        if (i == 0 || columnLimit <= 0 || columnLimit == i) {
                            currentColumn = i;
                            if (columnTemplate != null) {
                                columnTemplate.selectTable(outColumn++);
                            }
                            // Each directory entry is 4 bytes: the first slot index and the number
                            // of slots, which parseRowRange uses.
                            range.startIndex = reader.readUShort(currentSlotBase);
                            range.endIndex = reader.readUShort(currentSlotBase + 2);
                            currentSlotBase += 4;
                            parseRowRange(range);
                        } else {
                            // Skipped entries still advance 4 bytes so the next entry stays
                            // aligned.
                            currentSlotBase += 4;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called at the start of parseRows; the base class does nothing here.
     */
    protected void onRowStart() {
    }

    protected void readBlockId() {
        // A zero value at offset 24 becomes -1, which never equals a positive targetBlock.
        long value = reader.readUInt(24);
        blockId = (value != 0) ? value : -1;
    }

    protected void parseChainedRows() throws Exception {
        readChainHeader();
        readBlockId();
        if (targetBlock > 0 && targetBlock != blockId) {
            return;
        }
        // The directory found by readChainHeader must start with a 0 byte; the short at +8 gives
        // the row count, and 2-byte row offsets relative to pos follow from +36.
        int pos = parserState.directoryOffset;
        if (reader.readUByte(pos) != 0) {
            return;
        }
        int rowCount = reader.readUShort(pos + 8);
        if (rowCount <= 0) {
            return;
        }
        int offsetBase = pos + 36;
        int[] offsets = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            offsets[i] = reader.readUShort(offsetBase + i * 2);
        }
        for (int i = 0; i < rowCount; i++) {
            // Checked before each row: with a limit of 100 and processedCount already 100, the
            // method returns at once, even in the middle of a block.
            int limit = currentRowLimit();
            if (limit >= 0 && processedCount >= limit) {
                return;
            }
            int start = offsets[i];
            if (start < 0) {
                continue;
            }
            int end = nextRowOffset(pos, offsets, start);
            if (parseRowAt(pos + start, end)) {
                recoveredRows++;
                processedCount++;
            }
        }
    }

    // A row ends where the nearest following row begins, or at the end of the block.
    private int nextRowOffset(int pos, int[] offsets, int start) {
        // With offsets {8000, 7900, 7950} and start 7900 the result is pos + 7950, while start
        // 8000 has no larger offset and ends at the buffer capacity.
        int end = Integer.MAX_VALUE;
        for (int offset : offsets) {
            if (offset > start && offset < end) {
                end = offset;
            }
        }
        if (end != Integer.MAX_VALUE) {
            return pos + end;
        }
        return buffer.capacity();
    }

    private boolean parseRowAt(int pos, int limit) {
        if (columnTemplate == null) {
            return false;
        }
        // Needs a template with at least one column; every value here is decoded against template
        // table 0.
        int columns = columnTemplate.getColumnCount();
        if (columns <= 0) {
            return false;
        }
        int capacity = buffer.capacity();
        // The first two bytes at pos are passed over before the first length byte.
        int start = pos + 2;
        if (start >= capacity || start >= limit) {
            return false;
        }
        columnTemplate.selectTable(0);
        String[] row = new String[columns];
        // The locator path runs only when setRowRange gave a non-negative offset and a rowStart
        // strictly inside the column count; for 8 columns, rowStart 5 with offset 0 qualifies and
        // rowStart 8 does not.
        boolean useLobRange = rowOffset >= 0 && rowStart > 0 && rowStart < columns;
        int firstEnd = Math.min(rowEnd, columns);
        // Without a usable rowEnd (0, or not below the column count), one pass reads either every
        // column or the first rowStart of them, and a locator right after them leads to the rest.
        if (firstEnd <= 0 || firstEnd >= columns) {
            int count = useLobRange ? rowStart : columns;
            int next = readColumnValues(reader, start, limit, row, 0, count);
            if (next < 0) {
                return false;
            }
            if (useLobRange) {
                RowLocation locator = findLocator(next, limit);
                if (locator != null) {
                    readLobChain(locator, count, row);
                }
            }
        } else {
            // Otherwise columns below rowEnd are read here, and those up to rowStart come after a
            // flagged locator or from a second column run. With 8 columns, rowEnd 3 and rowStart
            // 6, columns 0 to 2 come from here, 3 to 5 next, and 6 and 7 through readLobChain.
            int next = readColumnValues(reader, start, limit, row, 0, firstEnd);
            if (next < 0) {
                return false;
            }
            int end = useLobRange ? rowStart : columns;
            if (end <= firstEnd || end > columns) {
                end = columns;
            }
            RowLocation locator = useLobRange ? readLobLocator(next, limit) : null;
            if (locator != null) {
                int afterLocator = locator.offset;
                if (readColumnValues(reader, afterLocator, limit, row, firstEnd, end - firstEnd) < 0) {
                    return false;
                }
                readLobChain(locator, end, row);
            } else {
                // readRowColumns returns -1 on failure, and then the whole tail from rowEnd is
                // fetched again through readRowCluster.
                int chainOffset = readRowColumns(next, limit, row, firstEnd, end);
                if (chainOffset < 0) {
                    if (!readRowCluster(next, limit, firstEnd, row)) {
                        return false;
                    }
                } else if (useLobRange) {
                    RowLocation locator2 = findLocator(chainOffset, limit);
                    if (locator2 != null) {
                        readLobChain(locator2, end, row);
                    }
                }
                // If that path left every column from rowEnd on null, readRowCluster gets one more
                // try; it clears and refills that tail in place.
                if (useLobRange && !hasNonNullColumn(row, firstEnd, columns)
                        && readRowCluster(next, limit, firstEnd, row)) {
                    // the fallback re-read fills the row itself; its result is not needed here
                }
            }
        }
        // Values reach the sink only after the whole row parsed, so a row that fails part way
        // writes nothing.
        for (String value : row) {
            setColumnValue(value);
        }
        finishRow();
        return true;
    }

    private RowLocation readLobLocator(int pos, int limit) {
        if (pos < 0 || pos + 9 > buffer.capacity() || pos + 9 > limit) {
            return null;
        }
        int flagsFirst = reader.readUByte(pos);
        // Bits 32 and 8 must both be set in the first byte. Bit 64 adds one header byte, so the
        // 6-byte locator sits at pos+4 instead of pos+3 and column data resumes at pos+10 instead
        // of pos+9.
        if ((flagsFirst & FLAG_32) <= 0 || (flagsFirst & FLAG_8) <= 0) {
            return null;
        }
        boolean extended = (flagsFirst & FLAG_64) > 0;
        int locatorPos = extended ? pos + 4 : pos + 3;
        int endPos = extended ? pos + 10 : pos + 9;
        if (endPos > buffer.capacity() || endPos > limit) {
            return null;
        }
        RowLocation locator = readLocator(locatorPos, limit);
        if (locator != null) {
            locator.offset = endPos;
        }
        return locator;
    }

    /**
     * An RDBA as spaced hex, a slot number, and for readLobLocator the position just after the
     * locator.
     */
    private static final class RowLocation {
        String rdba;
        int slot = -1;
        int offset = -1;
    }

    /**
     * Carries the next column index and any partial column bytes from one block to the next in
     * readLobChain.
     */
    private static final class ColumnState {
        int position;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
    }

    /**
     * Offsets in a block read by readLobChain: data header start, stored row count, row directory
     * start, and the chosen table's first slot.
     */
    private static final class RowDirectory {
        int headerOffset;
        int rowCount;
        int slotOffset;
        int slotCount;
    }

    /**
     * Result of readRowFlags: header length in columnType, the bit 1 and bit 2 flags, and the next
     * piece's RDBA and slot if there is one.
     */
    private static final class RowFlags {
        int columnType;
        boolean hasFlag;
        boolean hasLob;
        String lobRdba;
        int lobSlot = -1;
    }

    private void parseClusterMembers(int pos, int rowCount) {
        objectType = rowCount;
        segmentScan = true;
        blockHeader = reader.readHex(pos + 16, 4);
        int slot = 0;
        // The short at pos+8 gives the entry count, and 2-byte entry offsets relative to pos start
        // at pos+28. Only entries whose byte +4 is 10 and byte +15 is 4 or 254 are kept, and type
        // 254 entries get blockOffset -1.
        int memberCount = reader.readUShort(pos + 8);
        clusterObjects = new ArrayList(memberCount + 1);
        // Index results from an earlier block are cleared so only this block's member list is
        // visible.
        clearIndexState();
        int elementPos = 28;
        for (int i = 0; i < memberCount; i++) {
            slot = reader.readUShort(pos + elementPos);
            elementPos += 2;
            int objectPos = slot + pos;
            int type = reader.readUByte(objectPos + 15);
            if (reader.readUByte(objectPos + 4) != 10 || (type != 4 && type != 254)) {
                continue;
            }
            ObjectListEntry object = new ObjectListEntry();
            object.objectNumber = reader.readHex(objectPos, 4);
            object.name = reader.hexDump(objectPos + 5, 10);
            object.blockOffset = (type == 4) ? Long.parseLong(reader.hexDump(objectPos + 16, 4), 16) : -1;
            clusterObjects.add(object);
        }
        if (!clusterObjects.isEmpty()) {
            // A new ObjectListEntry is passed as the comparator, so the order is whatever that
            // class's compare defines.
            clusterObjects.sort(new ObjectListEntry());
        }
    }

    private void parseIndexObjects(int pos) {
        objectType = 0;
        segmentScan = true;
        int slot = 0;
        // Entry offsets start at pos+36; an entry is kept when byte +34 is 10 and byte +45 is 4,
        // and its block offset is parsed as hex from the 4 bytes at +46.
        int memberCount = reader.readUShort(pos + 8);
        clusterName = reader.readHex(pos + 20, 4);
        clusterDataDir = reader.readHex(pos + 24, 4);
        indexObjects = new ArrayList(memberCount + 1);
        // Member results from an earlier block are cleared, the counterpart of clearIndexState in
        // parseClusterMembers.
        clearRowState();
        int elementPos = 36;
        for (int i = 0; i < memberCount; i++) {
            slot = reader.readUShort(pos + elementPos);
            elementPos += 2;
            int objectPos = slot + pos;
            if (reader.readUByte(objectPos + 34) != 10 || reader.readUByte(objectPos + 45) != 4) {
                continue;
            }
            IndexListEntry index = new IndexListEntry();
            index.indexName = reader.hexDump(objectPos + 2, 32);
            index.name = reader.hexDump(objectPos + 35, 10);
            index.blockOffset = Long.parseLong(reader.hexDump(objectPos + 46, 4), 16);
            indexObjects.add(index);
        }
        if (!indexObjects.isEmpty()) {
            indexObjects.sort(new IndexListEntry());
        }
    }

    private void clearClusterState() {
        clusterObjects = null;
        indexObjects = null;
        blockHeader = null;
        clusterName = null;
        clusterDataDir = null;
    }

    private void clearIndexState() {
        indexObjects = null;
        clusterName = null;
        clusterDataDir = null;
    }

    private void clearRowState() {
        clusterObjects = null;
        blockHeader = null;
    }

    protected void parseClusterRows() throws Exception {
        readChainHeader();
        readBlockId();
        if (targetBlock > 0 && targetBlock != blockId) {
            return;
        }
        int pos = parserState.directoryOffset;
        // The unsigned first directory byte selects the list: above 0 a member list, 0 an index
        // list.
        int rowCount = reader.readUByte(pos);
        if (rowCount > 0) {
            parseClusterMembers(pos, rowCount);
        } else if (rowCount == 0) {
            parseIndexObjects(pos);
        } else {
            objectType = rowCount;
            clearClusterState();
        }
    }

    protected void readObjectType() {
        int objectType = reader.readUByte(38);
        // Byte 38 above 16 counts as ASSM, which adds 8 bytes of padding in the offset
        // calculations.
        parserState.segmentSpaceType = (objectType > 16) ? "ASSM" : "MSSM";
    }

    protected void readRowFormat() {
        // The signed count byte is read at 37 for big-endian blocks and at 36 otherwise;
        // readRowDirectory chooses the same way from the reader's byte order.
        parserState.itlCount = (bigEndian) ? reader.readByte(37) : reader.readByte(36);
    }

    protected void readSlotTable() {
        boolean assmPad = isAssm();
        int assmPadSize = assmPad ? 8 : 0;
        int extraSlot = 44;
        // With 2 entries in ASSM layout this gives 44 + 2 * 24 + 8 = 100.
        parserState.dataHeaderOffset = extraSlot + (parserState.itlCount * 24) + assmPadSize;
    }

    protected void readSlotOffset() {
        boolean assmPad = isAssm();
        int assmPadSize = assmPad ? 8 : 0;
        int extraSlot = 44;
        int defaultSlot = extraSlot + (parserState.itlCount * 24) + assmPadSize;
        // Computed like readSlotTable, but passed through findSlotTable before use.
        parserState.directoryOffset = findSlotTable(defaultSlot, assmPadSize);
    }

    // Tries a few nearby header layouts when the computed offset does not hold a plausible slot table.
    private int findSlotTable(int defaultSlot, int assmPadSize) {
        if (isValidSlotTable(defaultSlot)) {
            return defaultSlot;
        }
        int base = 44 + assmPadSize;
        // With defaultSlot 100 and ASSM padding the candidates are 76, 76, 52 and 124; if none
        // passes, 100 is kept.
        int[] candidates = new int[]{defaultSlot - 24, base + 24, base, defaultSlot + 24};
        for (int candidate : candidates) {
            if (candidate != defaultSlot && isValidSlotTable(candidate)) {
                return candidate;
            }
        }
        return defaultSlot;
    }

    private boolean isValidSlotTable(int pos) {
        int capacity = (buffer == null) ? 0 : buffer.capacity();
        // A plausible table needs 36 header bytes, a first byte of at most 32, and a slot count of
        // at most half the capacity whose 2-byte entries fit. Its first slot must also lie inside
        // the block, and an empty table passes.
        if (pos < 0 || pos + 36 > capacity) {
            return false;
        }
        int type = reader.readUByte(pos);
        if (type > 32) {
            return false;
        }
        int slotCount = reader.readUShort(pos + 8);
        if (slotCount < 0 || slotCount > capacity / 2) {
            return false;
        }
        if (pos + 36 + slotCount * 2 > capacity) {
            return false;
        }
        if (slotCount == 0) {
            return true;
        }
        int firstSlot = reader.readUShort(pos + 36);
        return firstSlot >= 0 && pos + firstSlot < capacity;
    }

    protected void readRowCount() {
        // The byte after the data header's first byte is the number of table directory entries.
        parserState.tableCount = reader.readUByte(parserState.dataHeaderOffset + 1);
    }

    protected void readFirstSlot() {
        // Stored as rowCount; parseRowSlot and readNextLocation treat row pointers below it as
        // empty.
        parserState.rowCount = reader.readShort(parserState.dataHeaderOffset + 2);
    }

    protected void readSlotStart() {
        // Table entries start 14 bytes after the data header and take 4 bytes each, so with the
        // data header at 100 and 2 tables, rows start at 114 + 8 = 122.
        parserState.tableDirectoryOffset = parserState.dataHeaderOffset + 14;
    }

    protected void readSlotEnd() {
        parserState.rowDirectoryOffset = parserState.tableDirectoryOffset + 4 * parserState.tableCount;
    }

    protected void readBlockHeader() {
        // The order matters: each step reads offsets the previous ones stored, from the entry
        // count to the data header to the directories.
        readObjectType();
        readRowFormat();
        readSlotTable();
        readRowCount();
        readFirstSlot();
        readSlotStart();
        readSlotEnd();
    }

    protected void readChainHeader() {
        // Computes only directoryOffset, through the checked search, and not the table or row
        // directories.
        readObjectType();
        readRowFormat();
        readSlotOffset();
    }

    private boolean isAssm() {
        return "ASSM".equalsIgnoreCase(parserState.segmentSpaceType);
    }

    protected void parseRowRange(IndexRange range) throws Exception {
        // endIndex is used as the slot count and startIndex as the first slot: for startIndex 2,
        // endIndex 3 and the row directory at 122, pointers come from 126, 128 and 130.
        int rows = range.endIndex;
        int rowcnt = range.startIndex;
        IndexSlot slot = new IndexSlot();
        // Buffering starts fresh for table 0 when columnLimit is set, sized to the slot count.
        if (currentColumn == 0 && columnLimit > 0 && columnTemplate != null) {
            rowValues = new ArrayList(rows);
        }
        for (int i = 0; i < rows; i++) {
            int offset = i * 2 + rowcnt * 2 + parserState.rowDirectoryOffset;
            slot.pointer = reader.readUShort(offset);
            currentSlot = i;
            int limit = currentRowLimit();
            if (limit >= 0 && processedCount >= limit) {
                return;
            }
            // processedCount rises only when parseRowSlot raised recoveredRows, so skipped and
            // deleted slots do not use up the limit.
            int before = recoveredRows;
            parseRowSlot(slot);
            if (before != recoveredRows) {
                processedCount++;
            }
        }
    }

    protected void parseRowSlot(IndexSlot slot) throws Exception {
        // Slot pointers are relative to the data header. 65535 or a pointer below the stored row
        // count marks an empty slot, and table 0 gets a null placeholder so rowValues keeps one
        // entry per slot.
        int rPos = slot.pointer + parserState.dataHeaderOffset;
        if (slot.pointer == 65535 || slot.pointer < parserState.rowCount) {
            if (currentColumn == 0 && columnLimit > 0) {
                rowValues.add(null);
            }
            return;
        }
        if (rPos < buffer.capacity()) {
            parseRow(rPos);
        } else if (currentColumn == 0 && columnLimit > 0) {
            rowValues.add(null);
        }
    }

    protected void parseRow(int rPos) throws Exception {
        // The combinations below are tested in order and the first match wins, so moving a branch
        // changes which rows are read.
        int flags = reader.readUByte(rPos);
        boolean isDeleted = (flags & FLAG_16) > 0;
        boolean fData = (flags & FLAG_128) > 0;
        boolean fCluKeys = (flags & FLAG_32) > 0;
        boolean isHead = (flags & FLAG_8) > 0;
        boolean isFirst = (flags & FLAG_4) > 0;
        boolean fCCols = (flags & FLAG_64) > 0;
        boolean isStored = (flags & FLAG_1) > 0;
        boolean f2 = (flags & FLAG_2) > 0;
        // skipHidden inverts the selection: false skips rows with bit 16, true keeps only those
        // rows.
        if (!skipHidden && isDeleted) {
            if (currentColumn == 0 && columnLimit > 0 && columnTemplate != null) {
                rowValues.add(null);
            }
            return;
        }
        if (skipHidden && !isDeleted) {
            if (currentColumn == 0 && columnLimit > 0 && columnTemplate != null) {
                rowValues.add(null);
            }
            return;
        }
        // Rows with bit 128 are read with a 19-byte header and are not counted in recoveredRows.
        if (fData) {
            readRowData(rPos, 19);
            return;
        }
        // This and the next branch need bit 16, so they act only in skipHidden mode; here a
        // lockByte of 60 or 44 at +2 drops the row.
        if (fCluKeys && isDeleted && isHead && isFirst && !fCCols && !isStored && !f2) {
            if (skipHidden) {
                int lockByte = reader.readUByte(rPos + 2);
                if (lockByte == 60 || lockByte == 44) {
                    return;
                }
                if (readRowData(rPos, 3)) {
                    recoveredRows++;
                }
            }
            return;
        }
        if (fCluKeys && isDeleted && isHead && isFirst && fCCols && !isStored && !f2) {
            if (skipHidden) {
                int cols = 4;
                // Bit 64 makes the header 4 bytes, and byte +3 is read as clusterMember to pick
                // the buffered row for table 0.
                clusterMember = reader.readUByte(rPos + 3);
                if (readRowData(rPos, cols)) {
                    recoveredRows++;
                }
            }
            return;
        }
        if (fCluKeys && isHead && isFirst && !fCCols && !isDeleted) {
            if (readRowData(rPos, 3)) {
                recoveredRows++;
            }
            return;
        }
        if (fCCols && fCluKeys && isHead && isFirst) {
            int cols = 4;
            clusterMember = reader.readUByte(rPos + 3);
            if (readRowData(rPos, cols)) {
                recoveredRows++;
            }
            return;
        }
        if (!fCluKeys && isHead && isFirst && fCCols) {
            return;
        }
        if (!fCluKeys && isHead && isFirst && !fCCols) {
            return;
        }
        // Bit 32 without bits 8 and 4 sends the row to the migration readers, with bit 64 choosing
        // the 10-byte variant.
        if (fCluKeys && !isHead && !isFirst && !fCCols) {
            parseMigrationRow(rPos);
            return;
        }
        if (fCluKeys && !isHead && !isFirst && fCCols) {
            parseClusterMemberRow(rPos);
            return;
        }
        if (isStored && !fCluKeys) {
            return;
        }
        if (isFirst && !isStored && !f2 && !isDeleted && !isHead && !fCluKeys && !fCCols && !fData) {
            return;
        }
        if (f2 && isFirst && !fCCols) {
            return;
        }
        if (f2 && !isStored && !isFirst && !isHead && !fCluKeys && !fCCols && !fData && !isDeleted) {
            return;
        }
        // Any remaining row with bits 32 and 8 is treated as the head of a chain that starts in
        // this block.
        if (fCluKeys && isHead) {
            parseChainRow(rPos, fCCols);
            return;
        }
        if (isDeleted && isFirst && !fCCols) {
            return;
        }
        if (isDeleted && !isStored && !f2 && !isFirst && !isHead && !fCluKeys && !fCCols && !fData) {
            return;
        }
        if (isHead && !isStored && !f2 && !isFirst && !isDeleted && !fCluKeys && !fCCols && !fData) {
            return;
        }
        if (!isHead && !isStored && !f2 && !isFirst && !isDeleted && !fCluKeys && !fCCols && !fData) {
            return;
        }
        // A combination no rule matches is logged with its hex byte and the row is skipped.
        LOG.error("SOLSARA: Unhandled flag byte: {} RDBA={}", reader.byteHex(rPos), rdbaText);
    }

    private void parseMigrationRow(int rPos) throws Exception {
        int cols = 9;
        // The 9-byte header holds the next piece's 4-byte RDBA at +3 and its 2-byte slot at +7.
        String rdba = reader.spacedHex(rPos + 3, 4);
        String slot = reader.spacedHex(rPos + 7, 2);
        if (!readRowData(rPos, cols)) {
            LOG.error("SOLSARA: Error printing migration row columns");
            return;
        }
        // checkDbfInfo must run before walkChain, because readChainedRow reads same-file blocks
        // with the fileBlockSize and fileOffset it sets.
        if (checkDbfInfo()) {
            LOG.error("SOLSARA: Cannot get DBF info for rFile# {}", relativeFile);
            return;
        }
        prepareRow();
        // For a table other than 0, the rows of table 0 are read from the RDBA's block through
        // ClusterBlockParser and handed to the walker.
        if (currentColumn > 0) {
            ArrayList rows = readClusterContent(rdba);
            if (rows == null) {
                LOG.error("SOLSARA: Cannot get cluster content");
                return;
            }
            chainWalker.setRowColumns(rows);
            chainWalker.setHeaderCount(columnLimit);
        }
        walkChain(rdba, parseRdba(slot));
        // Raised even when readChainedRow reported an error; walkChain has already subtracted one
        // then, so the count stays unchanged.
        recoveredRows++;
        finishRow();
    }

    private void parseClusterMemberRow(int rPos) throws Exception {
        int cols = 10;
        // Like parseMigrationRow but one byte later: clusterMember at +3, RDBA at +4 and slot at
        // +8, and the walker gets rowValues to print the buffered columns.
        String rdba = reader.spacedHex(rPos + 4, 4);
        String slot = reader.spacedHex(rPos + 8, 2);
        clusterMember = reader.readUByte(rPos + 3);
        if (!readRowData(rPos, cols)) {
            LOG.error("SOLSARA: Error printing cluster member migration row");
            return;
        }
        if (checkDbfInfo()) {
            LOG.error("SOLSARA: Cannot get DBF info for rFile# {}", relativeFile);
            return;
        }
        prepareRow();
        chainWalker.setRowColumns(rowValues);
        chainWalker.setRowIndex(clusterMember);
        chainWalker.setHeaderCount(columnLimit);
        walkChain(rdba, parseRdba(slot));
        recoveredRows++;
        finishRow();
    }

    private void parseChainRow(int rPos, boolean fCCols) throws Exception {
        prepareRow();
        if (fCCols) {
            chainWalker.setRowColumns(rowValues);
            clusterMember = reader.readUByte(rPos + 3);
            chainWalker.setRowIndex(clusterMember);
            chainWalker.setHeaderCount(columnLimit);
        }
        if (checkDbfInfo()) {
            LOG.error("SOLSARA: Cannot get DBF info for rFile# {}", relativeFile);
            return;
        }
        // The chain starts at this block's own RDBA and slot; later hops use the RDBA text and
        // number the walker extracted.
        walkChain(rdbaText.toString(), currentSlot);
        recoveredRows++;
        finishRow();
    }

    private void prepareRow() {
        // Each row gets a walker reset to the current sink settings; setOutputMode receives the
        // table index.
        chainWalker.reset(output, columnTemplate, quote, separator);
        chainWalker.setOutputMode(currentColumn);
    }

    private void walkChain(String rdba, int slot) {
        while (true) {
            // readChainedRow returns true on error; the loop ends only then or when the walker
            // reports failure.
            if (readChainedRow(rdba, slot)) {
                // Cancels the count the caller adds after walkChain.
                recoveredRows--;
                LOG.error("SOLSARA: Error in chained row. RDBA={} slot={}", rdba, slot);
                return;
            }
            if (chainWalker.hasFailed()) {
                return;
            }
            rdba = chainWalker.getValueText();
            slot = chainWalker.getNumericValue();
        }
    }

    private void finishRow() {
        // Sinks are tried in a fixed order, bridge writer, then logging session, then CsvWriter2,
        // and a disabled writer gets a raw CRLF instead of endRow.
        if (DbRecoverer.isBridgeActive()) {
            try {
                DbRecoverer.getThreadTableWriter().addRow();
            } catch (Exception e) {
                LOG.error("SOLSARA: Error finalizing row: {}", e.getMessage());
            }
        } else if (DbRecoverer.isLoggingActive() && DbRecoverer.getThreadSession() != null) {
            try {
                DbRecoverer.getThreadSession().endRow();
            } catch (Exception e) {
                LOG.error("SOLSARA: Error finalizing SQLite row: {}", e.getMessage());
            }
        } else if (output != null) {
            if (output.isEnabled()) {
                output.endRow();
            } else {
                output.appendRaw("\r\n");
            }
        }
    }

    // Parses a spaced hex pair such as "0a 1b" into an int.
    private int parseRdba(String rdba) {
        // Characters 0, 1, 3 and 4 are joined, so "0a 1b" becomes 0x0a1b = 2587; the text must be
        // at least 5 characters long.
        return Integer.parseInt(rdba.charAt(0) + "" + rdba.charAt(1) + rdba.charAt(3) + rdba.charAt(4), 16);
    }

    protected boolean readRowData(int rPos, int colOffset) throws Exception {
        // The column count is the byte at +2 and columns start at rPos + colOffset, each with a
        // 1-byte length, 255 for null, or 254 followed by a 2-byte length. For leading bytes 02 c1
        // 02 ff, column 0 is two bytes and column 1 is null.
        int cCount = reader.readUByte(rPos + 2);
        int rLen = 0;
        int len;
        int cIndex = 0;
        boolean errorFound = false;
        int j = 0;
        int cCapacity = buffer.capacity();
        String[] values = null;
        // While table 0 is buffered, values collects the decoded strings and j advances once per
        // stored column.
        if (currentColumn == 0 && columnLimit > 0 && columnTemplate != null) {
            values = new String[columnTemplate.getStoredColumnCount()];
        }
        while (cIndex < cCount) {
            // Running past the block end marks an error, but the columns already read are still
            // emitted.
            if (rPos + colOffset + rLen > cCapacity - 1) {
                errorFound = true;
                break;
            }
            len = reader.readUByte(rPos + colOffset + rLen);
            if (len == 255) {
                rLen++;
                emptyColumn(cIndex, values, j);
                if (values != null && currentColumn == 0) {
                    j++;
                }
                cIndex++;
                continue;
            }
            if (len == 254) {
                rLen++;
                // The two length bytes must lie inside the block, else the row ends as an overflow.
                if (rPos + colOffset + rLen + 2 > cCapacity) {
                    errorFound = true;
                    if (columnTemplate != null) {
                        logOutOfBlock();
                    }
                    cIndex++;
                    break;
                }
                len = reader.readShort(rPos + colOffset + rLen);
                rLen += 2;
            } else {
                rLen++;
            }
            int now = rPos + colOffset + rLen;
            if (now + len > cCapacity) {
                errorFound = true;
                if (columnTemplate != null) {
                    logOutOfBlock();
                }
                // The cut-off column counts as read, so cIndex is not 0 and the partial row still
                // gets its row end.
                rLen += len;
                cIndex++;
                break;
            }
            if (columnTemplate != null) {
                readColumn(cIndex, reader.readBytes(now, len), values, j);
                if (values != null && currentColumn == 0) {
                    j++;
                }
            }
            rLen += len;
            cIndex++;
        }
        // Buffered table 0 stores the row instead of writing it; otherwise a row with at least one
        // column is ended on the active sink in the same order as finishRow.
        if (columnTemplate != null) {
            if (currentColumn == 0 && columnLimit > 0) {
                rowValues.add(values);
            } else if (cIndex != 0) {
                if (DbRecoverer.isBridgeActive()) {
                    try {
                        DbRecoverer.getThreadTableWriter().addRow();
                    } catch (Exception e) {
                        LOG.error("SOLSARA: Error adding line: {}", e.getMessage());
                    }
                } else if (DbRecoverer.isLoggingActive() && DbRecoverer.getThreadSession() != null) {
                    try {
                        DbRecoverer.getThreadSession().endRow();
                    } catch (Exception e) {
                        LOG.error("SOLSARA: Error adding SQLite line: {}", e.getMessage());
                    }
                } else if (output.isEnabled()) {
                    output.endRow();
                } else {
                    output.appendRaw("\r\n");
                }
            }
        }
        return !errorFound;
    }

    private void logOutOfBlock() {
        // The marker text stands in for the column value on every sink except the bridge writer.
        if (!DbRecoverer.isBridgeActive()) {
            writeColumn("*Column out of block*");
        }
    }

    private void readColumn(int colid, byte[] bytes, String[] values, int rowCol) {
        columnTemplate.selectColumn(colid);
        String value;
        // Bytes the template cannot decode become hex, then get a LOB lookup; for the bridge
        // writer the text is cut at 4000 characters.
        if (columnTemplate.decode(bytes)) {
            value = columnTemplate.getDecodedValue();
        } else {
            value = HexUtil.toHex(bytes);
            String lobValue = resolveLob(colid, value);
            if (lobValue != null) {
                value = lobValue;
            }
            if (DbRecoverer.isBridgeActive() && value.length() > 4000) {
                value = value.substring(0, 4000);
            }
        }
        // Three routes: store into the buffered row for table 0; for another table with
        // columnLimit, column 0 first writes the buffered row of clusterMember; otherwise write
        // straight through.
        if (currentColumn == 0 && columnLimit > 0 && values != null) {
            values[rowCol] = value;
        } else if (columnLimit > 0) {
            if (colid == 0) {
                flushRowValues();
            }
            setColumnValue(value);
        } else {
            setColumnValue(value);
        }
    }

    /**
     * Resolves only for an enabled CSV writer, a hex value of at least 40 characters (20 bytes),
     * and a BLOB, CLOB or NCLOB column. It sets the global AppConfig.currentLobColumnNo to the 1-based
     * column number.
     */
    private String resolveLob(int colid, String hexValue) {
        // Every early exit returns null, so the caller keeps the hex text.
        if (output == null || !output.isEnabled() || columnTemplate == null) {
            return null;
        }
        if (hexValue == null || hexValue.length() < 40) {
            return null;
        }
        String typeName = columnTemplate.getColumnTypeName();
        if (typeName == null) {
            return null;
        }
        if (!typeName.equalsIgnoreCase("blob")
                && !typeName.equalsIgnoreCase("clob")
                && !typeName.equalsIgnoreCase("nclob")) {
            return null;
        }
        if (!initLobResolver()) {
            return null;
        }
        AppConfig.currentLobColumnNo = colid + 1;
        boolean binary = typeName.equalsIgnoreCase("blob");
        String value = csvLobResolver.extractLobValue(hexValue, binary);
        // If extraction yields null the hex comes back unchanged, so a non-null result can always
        // replace the value.
        return (value != null) ? value : hexValue;
    }

    private boolean initLobResolver() {
        if (csvLobResolver != null) {
            return true;
        }
        // Setup is attempted once per openBuffer: the flag stays set after a failure, and a null
        // type array also counts as a failure.
        if (csvResolverInitialized || columnTemplate == null) {
            return false;
        }
        csvResolverInitialized = true;
        csvColumnTypes = toColumnTypes(columnTemplate.getColumnTypes());
        if (csvColumnTypes == null) {
            return false;
        }
        csvLobResolver = new LobExtractor();
        // The class lock keeps setups of different parsers apart, because AppConfig.debugMode is a
        // shared global that is switched off during the index reads and put back in finally.
        synchronized (BlockParser.class) {
            boolean debugSaved = AppConfig.debugMode;
            try {
                AppConfig.debugMode = false;
                csvLobResolver.readBlockIndexes(csvColumnTypes);
                csvLobResolver.canUseLobIndex();
                return true;
            } catch (Exception e) {
                LOG.error("SOLSARA: Error initializing CSV LOB resolver: {}", e.getMessage());
                csvLobResolver = null;
                return false;
            } finally {
                AppConfig.debugMode = debugSaved;
            }
        }
    }

    private int[] toColumnTypes(String[] typeNames) {
        if (typeNames == null) {
            return null;
        }
        // Each name is looked up in AppConfig.typeMap; names without an Integer value become -1,
        // and the result has the input's length.
        int[] types = new int[typeNames.length];
        for (int i = 0; i < typeNames.length; i++) {
            Object value = AppConfig.typeMap.get(typeNames[i]);
            types[i] = (value instanceof Integer) ? (Integer) value : -1;
        }
        return types;
    }

    private void emptyColumn(int cIndex, String[] values, int j) {
        if (columnTemplate == null) {
            return;
        }
        // Routes a null column the way readColumn routes a value, except that buffered table 0
        // stores it as an empty string.
        if (columnLimit > 0) {
            if (cIndex == 0 && currentColumn > 0) {
                flushRowValues();
                setColumnValue(null);
            } else if (currentColumn == 0 && values != null) {
                values[j] = "";
            } else {
                setColumnValue(null);
            }
        } else {
            setColumnValue(null);
        }
    }

    private void flushRowValues() {
        // Writes the buffered row at index clusterMember; a null entry, left for a skipped slot,
        // writes nothing.
        String[] row = (String[]) rowValues.get(clusterMember);
        if (row != null) {
            for (String value : row) {
                setColumnValue(value);
            }
        }
    }

    private void setColumnValue(String value) {
        // Same sink order as finishRow; a sink error is logged and the value dropped.
        if (DbRecoverer.isBridgeActive()) {
            try {
                DbRecoverer.getThreadTableWriter().insertValue(value);
            } catch (Exception e) {
                LOG.error("SOLSARA: Error setting column value: {}", e.getMessage());
            }
        } else if (DbRecoverer.isLoggingActive() && DbRecoverer.getThreadSession() != null) {
            try {
                DbRecoverer.getThreadSession().addColumn(value);
            } catch (Exception e) {
                LOG.error("SOLSARA: Error setting SQLite column value: {}", e.getMessage());
            }
        } else {
            writeColumn(value);
        }
    }

    private void writeColumn(String value) {
        if (output == null) {
            return;
        }
        // A disabled writer gets quote, value, quote and separator appended: with the defaults,
        // abc becomes "abc" plus a space and null becomes two quotes.
        if (output.isEnabled()) {
            output.writeValue(value);
        } else {
            String text = value != null ? value : "";
            output.appendRaw(quote + text + quote + separator);
        }
    }

    /**
     * Example seek: block 10 with block size 8192 and fileOffset 0 is byte 81920. BlockIo.readBlock is
     * tried before a direct channel read.
     */
    private ByteBuffer readBlockByRdba(String rowId, long curOffset) {
        // The RDBA is split by the rowChainEnabled rule, and the DBF is looked up by file number
        // and the curOffset tablespace.
        long blockId = HexUtil.toBlockNumber(rowId, rowChainEnabled);
        long fileId = HexUtil.toFileNumber(rowId, rowChainEnabled);
        FileSettings dbf = findDbf(fileId, curOffset);
        if (dbf == null) {
            LOG.error("SOLSARA: Cannot find DBF for rFile# {} TS# {} RDBA={}", fileId, curOffset, rowId);
            return null;
        }
        try {
            // A fresh buffer is allocated for each hop in the target file's block size and this
            // parser's byte order.
            ByteBuffer block = ByteBuffer.allocate(dbf.blockSize);
            block.order(bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            long seek = blockId * dbf.blockSize + dbf.fileOffset;
            if (BlockIo.readBlock(dbf.name, block, seek, dbf.blockSize)) {
                return block;
            }
            // When BlockIo.readBlock reports failure, the file is opened and one read is made from
            // the computed position.
            BlockIo.openFile(dbf.name);
            FileChannel ch = BlockIo.channelAt(seek);
            block.clear();
            ch.read(block);
            return block;
        } catch (Exception e) {
            LOG.error("SOLSARA: Error reading block by RDBA {}: {}", rowId, e.getMessage());
            return null;
        }
    }

    private boolean readChainedRow(String rowId, int slot) {
        long blockId = HexUtil.toBlockNumber(rowId, rowChainEnabled);
        long fileId = HexUtil.toFileNumber(rowId, rowChainEnabled);
        try {
            ByteBuffer block;
            // Blocks in the current relative file use the size and offset from checkDbfInfo;
            // others need a DBF entry for their own file number.
            if (fileId == relativeFile) {
                block = readClusterBlock(blockId);
            } else {
                block = readDbfBlock(blockId, fileId, rowId);
                if (block == null) {
                    return true;
                }
            }
            chainWalker.setBuffer(block, slot, bigEndian);
            // Inverted so that true means the row piece could not be read.
            return !chainWalker.readRow();
        } catch (Exception e) {
            LOG.error("SOLSARA: Error reading chained row: {}", e.getMessage());
            return true;
        }
    }

    private ByteBuffer readClusterBlock(long blockId) throws Exception {
        // Reads from objectName, the path given to setChannel; a failed BlockIo.readBlock replaces
        // fileChannel with a channel opened at the seek position.
        ByteBuffer block = ByteBuffer.allocate(fileBlockSize);
        long seek = blockId * fileBlockSize + fileOffset;
        if (BlockIo.readBlock(objectName, block, seek, fileBlockSize)) {
            return block;
        }
        fileChannel = BlockIo.openChannel(objectName, seek);
        block.clear();
        fileChannel.read(block);
        return block;
    }

    private ByteBuffer readDbfBlock(long blockId, long fileId, String rowId) throws Exception {
        FileSettings dbf = findDbfByFile(fileId);
        if (dbf == null) {
            LOG.error("SOLSARA: Cannot find DBF for rFile# {} RDBA={}", fileId, rowId);
            return null;
        }
        // Size and offset come from the matched DBF entry: block 10 in a 16384-byte file at offset
        // 0 is read from byte 163840.
        ByteBuffer block = ByteBuffer.allocate(dbf.blockSize);
        long seek = blockId * dbf.blockSize + dbf.fileOffset;
        BlockIo.openFile(dbf.name);
        FileChannel ch = BlockIo.channelAt(seek);
        block.clear();
        ch.read(block);
        return block;
    }

    private FileSettings findDbfByFile(long fileId) {
        // Prefers the tablespace given to setTablespaceId.
        return findDbf(fileId, tablespaceId);
    }

    /**
     * dbfc.rfileNo is compared with the file number and dbfc.tablespaceNo with the tablespace number. An
     * exact match on both wins, and only with a non-negative tablespace. Otherwise the first entry
     * with the file number is used.
     */
    private FileSettings findDbf(long fileId, long tablespaceId) {
        if (dbfList == null) {
            return null;
        }
        for (FileSettings dbfc : (ArrayList<FileSettings>) dbfList) {
            if (dbfc.rfileNo == fileId && tablespaceId >= 0 && dbfc.tablespaceNo == tablespaceId) {
                return dbfc;
            }
        }
        for (FileSettings dbfc : (ArrayList<FileSettings>) dbfList) {
            if (dbfc.rfileNo == fileId) {
                LOG.debug("Guessed DBF for rFile# {} using current DBF list", fileId);
                return dbfc;
            }
        }
        return null;
    }

    ArrayList readClusterContent(String rowId) {
        long blockId = HexUtil.toBlockNumber(rowId, rowChainEnabled);
        long fileId = HexUtil.toFileNumber(rowId, rowChainEnabled);
        try {
            ByteBuffer block;
            // Reads the block holding the RDBA the way readChainedRow does, then lets
            // clusterReader parse it; null comes back on any failure or when parse returns false.
            if (fileId == relativeFile) {
                block = ByteBuffer.allocate(fileBlockSize);
                long seek = blockId * fileBlockSize + fileOffset;
                fileChannel = BlockIo.openChannel(objectName, seek);
                block.clear();
                fileChannel.read(block);
            } else {
                FileSettings dbf = findDbfByFile(fileId);
                if (dbf == null) {
                    return null;
                }
                block = ByteBuffer.allocate(dbf.blockSize);
                long seek = blockId * dbf.blockSize + dbf.fileOffset;
                BlockIo.openFile(dbf.name);
                FileChannel ch = BlockIo.channelAt(seek);
                block.clear();
                ch.read(block);
            }
            clusterReader.open(block, bigEndian, columnTemplate);
            ArrayList columns = null;
            if (clusterReader.parse()) {
                columns = clusterReader.getRows();
            }
            // clusterReader is closed on both the normal and the exception path.
            clusterReader.close();
            return columns;
        } catch (Exception e) {
            clusterReader.close();
            LOG.error("SOLSARA: Error getting cluster content: {}", e.getMessage());
            return null;
        }
    }

    // Returns true when no data file matches the current relative file number.
    private boolean checkDbfInfo() {
        // Prefers an entry matching both the relative file and tablespaceId, then any entry for
        // the file; a match stores the block size and file offset that readClusterBlock and
        // readClusterContent use.
        for (FileSettings dbf : (ArrayList<FileSettings>) dbfList) {
            if (dbf.rfileNo == relativeFile && dbf.tablespaceNo == tablespaceId) {
                fileBlockSize = dbf.blockSize;
                fileOffset = dbf.fileOffset;
                return false;
            }
        }
        for (FileSettings dbf : (ArrayList<FileSettings>) dbfList) {
            if (dbf.rfileNo == relativeFile) {
                fileBlockSize = dbf.blockSize;
                fileOffset = dbf.fileOffset;
                LOG.debug("Guessed DBF for rFile# {} using current DBF list", relativeFile);
                return false;
            }
        }
        LOG.error("SOLSARA: Cannot find DBF for rFile# {}", relativeFile);
        return true;
    }

    private boolean readRowCluster(int rowPos, int limit, int startColumn, String[] values) {
        // Clears values from startColumn, follows the locator chain from there, and reports
        // whether any of those columns got a value.
        RowLocation locator = findLocator(rowPos, limit);
        if (locator == null) {
            return false;
        }
        clearColumns(values, startColumn);
        readLobChain(locator, startColumn, values);
        return hasNonNullColumn(values, startColumn, values.length);
    }

    private int readRowColumns(int rowPos, int limit, String[] values, int startColumn, int endColumn) {
        int capacity = reader.size();
        if (rowPos < 0 || rowPos >= capacity || rowPos >= limit) {
            return -1;
        }
        int headerPos = rowPos;
        // Up to two leading bytes are passed over, the pair 44, 0 or a single 0 byte, each only
        // while inside limit; then one byte gives the column count.
        if (headerPos + 2 < capacity && headerPos + 2 < limit) {
            int marker0 = reader.readUByte(headerPos);
            int marker1 = reader.readUByte(headerPos + 1);
            if (marker0 == 44 && marker1 == 0) {
                headerPos += 2;
            } else if (headerPos + 1 < capacity && headerPos + 1 < limit && marker0 == 0) {
                headerPos += 1;
            }
        } else if (headerPos + 1 < capacity && headerPos + 1 < limit && reader.readUByte(headerPos) == 0) {
            headerPos += 1;
        }
        if (headerPos >= capacity || headerPos >= limit) {
            return -1;
        }
        int columnCount = reader.readUByte(headerPos++);
        if (columnCount < 0) {
            return -1;
        }
        // The count byte caps the request: a count of 2 with columns 3 to 5 requested (endColumn
        // 6) reads only columns 3 and 4.
        int requested = Math.min(columnCount, endColumn - startColumn);
        if (requested < 0 || requested > values.length - startColumn) {
            return -1;
        }
        return readColumnValues(reader, headerPos, limit, values, startColumn, requested);
    }

    // Reads length-prefixed column values (255 = null, 254 = two-byte length follows); returns the next position or -1.
    private int readColumnValues(BlockReader3 source, int pos, int limit, String[] values, int startColumn, int columnCount) {
        // Starting at bytes 02 c1 02 ff 01 80, three columns read as two bytes, null, then one
        // byte, and the position after 80 is returned. A length reaching past limit or capacity
        // returns -1 and leaves earlier values set.
        int capacity = source.size();
        int column = startColumn;
        int end = Math.min(values.length, startColumn + columnCount);
        while (column < end) {
            if (pos >= capacity || pos >= limit) {
                return -1;
            }
            int len = source.readUByte(pos++);
            if (len == 255) {
                values[column++] = null;
                continue;
            }
            if (len == 254) {
                if (pos + 2 > capacity || pos + 2 > limit) {
                    return -1;
                }
                len = source.readShort(pos);
                pos += 2;
            }
            if (pos + len > capacity || pos + len > limit) {
                return -1;
            }
            byte[] bytes = source.readBytes(pos, len);
            pos += len;
            values[column] = decodeColumn(column, bytes);
            column++;
        }
        return pos;
    }

    private String decodeColumn(int colid, byte[] bytes) {
        // Always selects template table 0, unlike readColumn, which uses the table already
        // selected; the hex, LOB and 4000-character rules match readColumn.
        columnTemplate.selectTable(0);
        columnTemplate.selectColumn(colid);
        if (columnTemplate.decode(bytes)) {
            return columnTemplate.getDecodedValue();
        }
        String value = HexUtil.toHex(bytes);
        String lobValue = resolveLob(colid, value);
        if (lobValue != null) {
            return lobValue;
        }
        if (DbRecoverer.isBridgeActive() && value.length() > 4000) {
            return value.substring(0, 4000);
        }
        return value;
    }

    private boolean hasNonNullColumn(String[] values, int start, int end) {
        // The range is clamped to the array, so start -1 or an end past the length still checks
        // only existing entries, and an empty range returns false.
        int first = Math.max(start, 0);
        int last = Math.min(end, values.length);
        for (int i = first; i < last; i++) {
            if (values[i] != null) {
                return true;
            }
        }
        return false;
    }

    private void clearColumns(String[] values, int startColumn) {
        int first = Math.max(startColumn, 0);
        for (int i = first; i < values.length; i++) {
            values[i] = null;
        }
    }

    private RowLocation findLocator(int pos, int limit) {
        // If the 6 bytes at pos do not form a locator, a leading byte 6 is passed over once and
        // the read tried again at pos+1.
        RowLocation locator = readLocator(pos, limit);
        if (locator != null) {
            return locator;
        }
        if (pos < limit && reader.readUByte(pos) == 6) {
            return readLocator(pos + 1, limit);
        }
        return null;
    }

    private RowLocation readLocator(int pos, int limit) {
        // A locator is a 4-byte RDBA plus a 2-byte slot; an RDBA of four zero bytes yields null.
        if (pos < 0 || pos + 6 > buffer.capacity() || pos + 6 > limit) {
            return null;
        }
        String rdba = reader.spacedHex(pos, 4);
        if ("00 00 00 00".equals(rdba)) {
            return null;
        }
        int slot = parseRdba(reader.spacedHex(pos + 4, 2));
        if (slot < 0) {
            return null;
        }
        RowLocation locator = new RowLocation();
        locator.rdba = rdba;
        locator.slot = slot;
        return locator;
    }

    // Follows the row pieces from block to block, at most 1024 hops.
    private void readLobChain(RowLocation first, int startColumn, String[] values) {
        RowLocation current = first;
        ColumnState state = new ColumnState();
        state.position = Math.max(startColumn, 0);
        int hops = 0;
        // Stops at the first unreadable block, when no next piece is found, when every column is
        // filled, or after 1024 hops, so a chain that loops cannot run forever.
        while (current != null && hops++ < 1024 && state.position < values.length) {
            // rowOffset serves as the tablespace number when looking up each block's DBF.
            ByteBuffer block = readBlockByRdba(current.rdba, rowOffset);
            if (block == null) {
                return;
            }
            RowLocation next = readNextLocation(block, current.slot, state, values);
            current = next;
        }
    }

    private RowLocation readNextLocation(ByteBuffer block, int slot, ColumnState state, String[] values) {
        BlockReader3 source = new BlockReader3(block);
        // The block must have byte 0 equal to 6 and byte 20 equal to 1, the same values parseBlock
        // and parseRows send to the table directory walk.
        if (source.readUByte(0) != 6 || source.readUByte(20) != 1) {
            return null;
        }
        RowDirectory directory = readRowDirectory(source);
        if (directory == null || slot < 0 || slot >= directory.rowCount) {
            return null;
        }
        // As in parseRowRange, the position is the row directory plus (table start slot + slot) *
        // 2: a directory at 122, start 2 and slot 1 gives 128.
        int slotListPos = directory.slotOffset + directory.slotCount * 2 + slot * 2;
        if (slotListPos < 0 || slotListPos + 2 > source.size()) {
            return null;
        }
        int rowOffset = source.readUShort(slotListPos);
        // Empty slots use the same test as parseRowSlot.
        if (rowOffset == 65535 || rowOffset < directory.rowCount) {
            return null;
        }
        int rowPos = directory.headerOffset + rowOffset;
        if (rowPos < 0 || rowPos >= source.size()) {
            return null;
        }
        int flags = source.readUByte(rowPos);
        // Outside skipHidden mode, a piece with bit 16 ends the chain.
        if (!skipHidden && (flags & FLAG_16) > 0) {
            return null;
        }
        RowFlags rowFlags = readRowFlags(source, rowPos, flags);
        if (rowFlags == null) {
            return null;
        }
        if (!readColumnRun(source, rowPos, rowFlags.columnType, rowFlags.hasFlag, rowFlags.hasLob, state, values)) {
            return null;
        }
        if (rowFlags.lobRdba == null || rowFlags.lobSlot < 0) {
            return null;
        }
        RowLocation next = new RowLocation();
        next.rdba = rowFlags.lobRdba;
        next.slot = rowFlags.lobSlot;
        return next;
    }

    private RowDirectory readRowDirectory(BlockReader3 source) {
        // Repeats the readSlotTable arithmetic for a block this parser does not hold, choosing the
        // count byte by the reader's byte order.
        boolean assmPad = source.readUByte(38) > 16;
        int assmPadSize = assmPad ? 8 : 0;
        int extraSlot = 44;
        int entrySize = 24;
        int slotStart = extraSlot + ((source.order() == ByteOrder.LITTLE_ENDIAN) ? source.readByte(36) : source.readByte(37)) * entrySize + assmPadSize;
        if (slotStart < 0 || slotStart + 14 > source.size()) {
            return null;
        }
        int tableId = source.readUByte(slotStart + 1);
        if (tableId <= 0) {
            return null;
        }
        // The table entry follows currentColumn and falls back to 0 when the block has fewer
        // tables: currentColumn 3 in a 2-table block reads entry 0.
        int dumpId = Math.max(currentColumn, 0);
        if (dumpId >= tableId) {
            dumpId = 0;
        }
        int rowCount = source.readShort(slotStart + 2);
        int slotPos = slotStart + 14 + dumpId * 4;
        if (slotPos + 4 > source.size()) {
            return null;
        }
        int slotCount = source.readUShort(slotPos);
        // Row pointers start after every table entry, 4 bytes each.
        int slotOffset = slotStart + 14 + 4 * tableId;
        RowDirectory directory = new RowDirectory();
        directory.headerOffset = slotStart;
        directory.rowCount = rowCount;
        directory.slotCount = slotCount;
        directory.slotOffset = slotOffset;
        return directory;
    }

    private RowFlags readRowFlags(BlockReader3 source, int rowPos, int rowFlags) {
        boolean lFlagCluKeys = (rowFlags & FLAG_32) > 0;
        boolean lFlagLockId = (rowFlags & FLAG_8) > 0;
        boolean lFlagLast = (rowFlags & FLAG_4) > 0;
        boolean lFlagCClusMember = (rowFlags & FLAG_64) > 0;
        boolean lFlagHasCols = (rowFlags & FLAG_1) > 0;
        boolean lFlagHasLobLocator = (rowFlags & FLAG_2) > 0;
        RowFlags out = new RowFlags();
        out.hasFlag = lFlagHasCols;
        out.hasLob = lFlagHasLobLocator;
        // The matched rule sets the header length later used as the column start, and rules with a
        // locator field read the next piece's RDBA and slot at +3, +4, +9 or +10. Rules are tested
        // in order, and an unmatched combination returns null, which ends the chain.
        if (lFlagCluKeys && lFlagLockId && lFlagLast && !lFlagCClusMember) {
            out.columnType = 3;
            return out;
        }
        if (!lFlagCluKeys && lFlagLockId && lFlagLast) {
            out.columnType = lFlagCClusMember ? 10 : 9;
            return out;
        }
        if (lFlagCluKeys && !lFlagLockId && !lFlagLast) {
            out.columnType = lFlagCClusMember ? 10 : 9;
            int locatorPos = lFlagCClusMember ? rowPos + 4 : rowPos + 3;
            readLobLocatorField(source, locatorPos, out);
            return out;
        }
        if (lFlagHasCols && !lFlagCluKeys && lFlagLockId) {
            out.columnType = lFlagCClusMember ? 16 : 15;
            int locatorPos = lFlagCClusMember ? rowPos + 10 : rowPos + 9;
            readLobLocatorField(source, locatorPos, out);
            return out;
        }
        if (lFlagHasCols && !lFlagCluKeys) {
            out.columnType = lFlagCClusMember ? 10 : 9;
            int locatorPos = lFlagCClusMember ? rowPos + 4 : rowPos + 3;
            readLobLocatorField(source, locatorPos, out);
            return out;
        }
        if (lFlagLast && !lFlagHasCols) {
            out.columnType = 3;
            return out;
        }
        if (lFlagCluKeys && lFlagLockId) {
            out.columnType = lFlagCClusMember ? 10 : 9;
            int locatorPos = lFlagCClusMember ? rowPos + 4 : rowPos + 3;
            readLobLocatorField(source, locatorPos, out);
            return out;
        }
        if (lFlagLockId && !lFlagHasCols && !lFlagHasLobLocator && !lFlagLast && !lFlagCluKeys && !lFlagCClusMember) {
            out.columnType = 15;
            readLobLocatorField(source, rowPos + 9, out);
            return out;
        }
        if (!lFlagLockId && !lFlagHasCols && !lFlagHasLobLocator && !lFlagLast && !lFlagCluKeys && !lFlagCClusMember) {
            out.columnType = 9;
            readLobLocatorField(source, rowPos + 3, out);
            return out;
        }
        return null;
    }

    private void readLobLocatorField(BlockReader3 source, int pos, RowFlags flags) {
        // A field past the block end or a zero RDBA leaves lobRdba null, which readNextLocation
        // treats as the end of the chain.
        if (pos < 0 || pos + 6 > source.size()) {
            return;
        }
        String rdba = source.spacedHex(pos, 4);
        if ("00 00 00 00".equals(rdba)) {
            return;
        }
        flags.lobRdba = rdba;
        flags.lobSlot = parseRdba(source.spacedHex(pos + 4, 2));
    }

    // A column split across row pieces is buffered until its remainder arrives in the next piece.
    private boolean readColumnRun(BlockReader3 source, int rowPos, int columnType, boolean lFlagHasCols, boolean lFlagHasLobLocator, ColumnState state, String[] values) {
        // The column count is at +2 and data starts columnType bytes in, the same layout
        // readRowData reads with colOffset.
        int columnCount = source.readUByte(rowPos + 2);
        int pos = rowPos + columnType;
        int capacity = source.size();
        for (int column = 0; column < columnCount; column++) {
            if (state.position >= values.length) {
                return true;
            }
            if (pos >= capacity) {
                return false;
            }
            int len = source.readUByte(pos++);
            if (len == 255) {
                // A null while a split column is pending is not stored, so the position waits for
                // the rest of that column.
                if (state.buffer.size() == 0) {
                    values[state.position++] = null;
                }
                continue;
            }
            if (len == 254) {
                if (pos + 2 > capacity) {
                    return false;
                }
                len = source.readShort(pos);
                pos += 2;
            }
            if (pos + len > capacity) {
                return false;
            }
            byte[] bytes = source.readBytes(pos, len);
            pos += len;
            // With bit 1 the last column is held back as the first part of a split value, and with
            // bit 2 the next piece's first column is appended to it; 3000 bytes in one piece and
            // 1000 in the next decode as one 4000-byte column.
            boolean asWhole = lFlagHasCols && column == columnCount - 1;
            boolean combineWithBuffer = lFlagHasLobLocator && column == 0 && state.buffer.size() > 0;
            if (asWhole) {
                state.buffer.write(bytes, 0, bytes.length);
                continue;
            }
            byte[] value = bytes;
            if (combineWithBuffer) {
                state.buffer.write(bytes, 0, bytes.length);
                value = state.buffer.toByteArray();
                state.buffer.reset();
            }
            // Decoding uses the overall column position, so template columns stay aligned across
            // pieces.
            values[state.position] = decodeColumn(state.position, value);
            state.position++;
        }
        return true;
    }
}
