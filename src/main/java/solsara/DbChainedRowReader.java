/*
 * Reads one row piece from a block buffer and writes its column values out, carrying bytes of a
 * column that continues into the next piece across calls. A caller runs reset, then setBuffer and
 * the other setters, then readRow, and afterwards reads hasFailed, getValueText and
 * getNumericValue. readRow checks two type bytes, parseHeader fills the shared ColumnLayout with
 * directory positions, and the selected slot leads to a row offset that parseRowPiece decodes by
 * its flag byte. readColumns walks the length-prefixed columns. It decodes each through the
 * ColumnTemplate or falls back to hex with optional LOB resolution, and sends values to the
 * thread's table writer when the DbRecoverer bridge is active or to the CsvWriter2 otherwise.
 */
package solsara;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DbChainedRowReader {
    private static final Logger LOG = LoggerFactory.getLogger(DbChainedRowReader.class);

    /**
     * Offsets passed to it index into the buffer handed over by setBuffer.
     */
    private final BlockReader3 blockReader = new BlockReader3();
    /**
     * Filled by parseHeader on every readRow call and read back by readRow to find the row.
     */
    private final ColumnLayout layout = new ColumnLayout();
    /**
     * When null, values routed through emit are dropped.
     */
    private CsvWriter2 rowSink;
    /**
     * Bytes of a column that continues into the next row piece; kept across readRow calls and
     * cleared only by reset or once joined with the continuation.
     */
    private final ByteArrayOutputStream pendingBytes = new ByteArrayOutputStream(1024);
    /**
     * Set from two header bytes by the parseRowPiece branches that read them; -1 after reset and
     * left unchanged by branches that read nothing.
     */
    private int numericValue;
    /**
     * Space-separated hex of four header bytes, set by the same branches as numericValue.
     */
    private String valueText;
    /**
     * delimiter and separator are used only by emit, when the writer is present but not enabled.
     */
    private String delimiter;
    /**
     * Logical column position across pieces; readColumns advances it per emitted or null column,
     * and only reset clears it, so a continued column keeps its template index.
     */
    private int columnIndex;
    /**
     * readRow can return true while this is set, so callers must check both.
     */
    private boolean failed;
    private String separator;
    private ColumnTemplate tableMeta;
    /**
     * Index into rowColumns for the row-prefix strings; parseRowPiece overwrites it from the byte
     * at piece offset + 3 when flag 0x40 is set.
     */
    private int rowIndex;
    /**
     * Zero together with a positive headerCount suppresses all column output while indexes still
     * advance; readRow also uses it to step through slot entries four bytes apart.
     */
    private int outputMode;
    /**
     * -1 after reset; when positive, the strings in rowColumns at rowIndex are written before
     * logical column 0.
     */
    private int headerCount;
    private ArrayList rowColumns;
    private ByteBuffer buffer;
    /**
     * Added as a count of two-byte entries to the directory position in readRow.
     */
    private int bufferBase;
    /**
     * True only in branches that test flag bit 0x01 and find it set; readColumns then holds the
     * piece's last column in pendingBytes.
     */
    private boolean isPieceStart;
    /**
     * True only in branches where flag bit 0x02 is set; readColumns then joins pendingBytes into
     * this piece's first column.
     */
    private boolean spansBlock;

    void setOutputMode(int mode) {
        outputMode = mode;
    }

    void skipBlock() {
    }

    void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    void setRowIndex(int index) {
        rowIndex = index;
    }

    /**
     * readColumns casts each element to String[] and indexes it by rowIndex.
     */
    void setRowColumns(ArrayList columns) {
        rowColumns = columns;
    }

    /**
     * ByteBuffer.order changes the passed buffer object itself, so other holders of it see the new
     * order. This must follow reset, which nulls buffer, and precede readRow.
     */
    void setBuffer(ByteBuffer buffer, int bufferBase, boolean bigEndian) {
        this.buffer = buffer;
        this.bufferBase = bufferBase;
        if (bigEndian) {
            this.buffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            this.buffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        blockReader.setBuffer(this.buffer);
    }

    /**
     * pendingBytes is cleared here, so calling this between pieces of one chained row drops the
     * carried bytes.
     */
    void reset(CsvWriter2 writer, ColumnTemplate template, String delimiter, String separator) {
        buffer = null;
        bufferBase = 0;
        rowSink = writer;
        // Compared by identity before tableMeta is replaced, so the LOB resolver is rebuilt and
        // retried only when a different template object arrives.
        if (tableMeta != template) {
            lobResolver = null;
            lobIndexes = null;
            lobResolverTried = false;
        }
        tableMeta = template;
        this.delimiter = delimiter;
        this.separator = separator;
        rowIndex = -1;
        failed = false;
        columnIndex = 0;
        pendingBytes.reset();
        outputMode = 0;
        headerCount = -1;
        isPieceStart = false;
        spansBlock = false;
        valueText = null;
        numericValue = -1;
        rowColumns = null;
    }

    /**
     * Returns false only when a type check fails or piece parsing throws; a rejected or
     * out-of-range row offset returns true with failed set.
     */
    boolean readRow() {
        // Byte 0 must be 6 and byte 20 must be 1; otherwise the method sets failed and returns
        // before parseHeader touches layout.
        int blockType = blockReader.readUnsignedByte(0);
        if (blockType != 6) {
            LOG.error("SOLSARA:  Error: This block is not table data block, its KCBH type is {}", blockType);
            failed = true;
            return false;
        }
        int txType = blockReader.readUnsignedByte(20);
        if (txType != 1) {
            if (txType == 2) {
                LOG.error("SOLSARA:  Error: this block is index block");
            } else {
                LOG.error("SOLSARA:  Error: Unknown KTBBH type {}", txType);
            }
            failed = true;
            return false;
        }
        // Must run first because the slot and row directory positions below come from layout.
        parseHeader();
        // With slotArrayStart 114 and outputMode 0, the slot is read at 114. If it holds 5,
        // rowDirEnd is 126 and bufferBase is 0, the row offset is read at 126 + 10 = 136, and a
        // value of 7936 with dirStart 100 gives absolute offset 8036.
        int slotPos = layout.slotArrayStart + outputMode * 4;
        int slotOffset = blockReader.readUInt16(slotPos);
        int rowOffset = blockReader.readUInt16(layout.rowDirEnd + slotOffset * 2 + bufferBase * 2);
        int absOffset = rowOffset + layout.dirStart;
        // 0xFFFF and values below firstRowOffset are rejected without reading the piece.
        if (rowOffset != 0xFFFF && rowOffset >= layout.firstRowOffset) {
            if (absOffset < buffer.capacity()) {
                // Any exception from piece parsing, including a NumberFormatException from the hex
                // parsing, becomes a false return with failed set.
                try {
                    parseRowPiece(absOffset);
                    return true;
                } catch (Exception e) {
                    LOG.error("SOLSARA:  Error: in processCols in DB Chain class");
                    LOG.error("Exception: {}", e.getMessage());
                    failed = true;
                    return false;
                }
            } else {
                failed = true;
                LOG.error("\r\n>>>>>>>> WARNING >>>>>>>>\r\nRow offset is out of bound\r\n<<<<<<<< WARNING <<<<<<<<\r\n");
                return true;
            }
        } else {
            LOG.error("Row offset in KDBR is {} , this row is updated and same space is not used!\r\n", rowOffset);
            failed = true;
            return true;
        }
    }

    /**
     * The order matters: dirStart needs the space mode and slot count, the column count and first
     * row offset are read relative to dirStart, and rowDirEnd needs slotArrayStart and the column
     * count.
     */
    private void parseHeader() {
        readSegmentSpaceMode();
        readSlotCount();
        computeRowStart();
        readColumnCount();
        readFirstRowOffset();
        computeSlotArrayStart();
        computeRowDirEnd();
    }

    private void readSegmentSpaceMode() {
        // A value above 16 selects ASSM, which adds eight bytes to dirStart.
        if (blockReader.readUnsignedByte(38) > 16) {
            layout.segmentSpaceMode = "ASSM";
        } else {
            layout.segmentSpaceMode = "MSSM";
        }
    }

    private void readSlotCount() {
        // Byte 36 is read for little-endian buffers and byte 37 otherwise.
        if (blockReader.getByteOrder() == ByteOrder.LITTLE_ENDIAN) {
            layout.slotCount = blockReader.readByte(36);
        } else {
            layout.slotCount = blockReader.readByte(37);
        }
    }

    private void computeRowStart() {
        int i;
        if (layout.segmentSpaceMode.equalsIgnoreCase("ASSM")) {
            i = 8;
        } else {
            i = 0;
        }
        // Each counted slot adds 24 bytes to 44: a count of 2 gives 44 + 48 + 8 = 100 in ASSM and
        // 92 in MSSM.
        layout.dirStart = 44 + layout.slotCount * 24 + i;
    }

    private void readColumnCount() {
        layout.columnCount = blockReader.readUnsignedByte(layout.dirStart + 1);
    }

    private void readFirstRowOffset() {
        layout.firstRowOffset = blockReader.readUnsignedShort(layout.dirStart + 2);
    }

    private void computeSlotArrayStart() {
        // dirStart 100 gives 114.
        layout.slotArrayStart = layout.dirStart + 14;
    }

    private void computeRowDirEnd() {
        // Four bytes per counted entry: slotArrayStart 114 and a count of 3 give 126.
        layout.rowDirEnd = layout.slotArrayStart + 4 * layout.columnCount;
    }

    String getValueText() {
        return valueText;
    }

    int getNumericValue() {
        return numericValue;
    }

    boolean hasFailed() {
        return failed;
    }

    // The row flag byte selects the header length and which extra fields follow it.
    private void parseRowPiece(int offset) throws Exception {
        // Branches are tested in order and the first match wins. 0x4C takes the first (header 10);
        // 0x49 fails the second and third on bits 0x01 and 0x04 and takes the fourth (header 16);
        // 0x00 reaches the last-but-one (header 9).
        int flags = blockReader.readUnsignedByte(offset);
        if ((flags & 0x20) <= 0 && (flags & 8) > 0 && (flags & 4) > 0 && (flags & 0x40) > 0) {
            int headerLen = 10;
            // Flag 0x40 adds a byte at offset + 3 that gives rowIndex; branches without it leave
            // rowIndex as it was.
            rowIndex = blockReader.readUnsignedByte(offset + 3);
            isPieceStart = false;
            spansBlock = false;
            readColumns(offset, headerLen);
            // Branches that read no trailing four and two bytes leave valueText and numericValue
            // untouched and set failed.
            failed = true;
        } else if ((flags & 0x20) <= 0 && (flags & 8) > 0 && (flags & 4) <= 0 && (flags & 0x40) > 0 && (flags & 1) <= 0) {
            int headerLen = 16;
            rowIndex = blockReader.readUnsignedByte(offset + 3);
            isPieceStart = false;
            spansBlock = false;
            readColumns(offset, headerLen);
            String rawText = blockReader.readHexString(offset + 10, 4);
            String hexPart = blockReader.readHexString(offset + 14, 2);
            failed = false;
            valueText = rawText;
            // readHexString output is space-separated, as the "00 00 00 00" check below relies on,
            // so characters 0, 1, 3 and 4 skip the space: "1A 2B" gives 0x1A2B = 6699.
            numericValue = Integer.parseInt(
                    String.valueOf(hexPart.charAt(0)) + hexPart.charAt(1) + hexPart.charAt(3) + hexPart.charAt(4), 16);
        } else if ((flags & 0x20) <= 0 && (flags & 8) > 0 && (flags & 4) > 0 && (flags & 0x40) <= 0) {
            int headerLen = 9;
            isPieceStart = false;
            spansBlock = false;
            readColumns(offset, headerLen);
            failed = true;
        } else if ((flags & 1) > 0 && (flags & 0x20) <= 0 && (flags & 8) > 0) {
            int headerLen;
            String rawText;
            String hexPart;
            // Without 0x40 the fields sit one byte earlier and the header is 15 bytes instead of
            // 16.
            if ((flags & 0x40) <= 0) {
                headerLen = 15;
                rawText = blockReader.readHexString(offset + 9, 4);
                hexPart = blockReader.readHexString(offset + 13, 2);
            } else {
                headerLen = 16;
                rawText = blockReader.readHexString(offset + 10, 4);
                hexPart = blockReader.readHexString(offset + 14, 2);
                rowIndex = blockReader.readUnsignedByte(offset + 3);
            }
            isPieceStart = true;
            if ((flags & 2) > 0) {
                spansBlock = true;
            } else {
                spansBlock = false;
            }
            // A false return means a column ran past the buffer; the piece still counts as read
            // and failed ends up false.
            if (!readColumns(offset, headerLen)) {
                LOG.error("SOLSARA:  Warning:  Error for print column data in DBChainedRowActions");
            }
            valueText = rawText;
            numericValue = Integer.parseInt(
                    String.valueOf(hexPart.charAt(0)) + hexPart.charAt(1) + hexPart.charAt(3) + hexPart.charAt(4), 16);
            failed = false;
        } else if ((flags & 1) > 0 && (flags & 0x20) <= 0) {
            int headerLen;
            String rawText;
            String hexPart;
            if ((flags & 0x40) <= 0) {
                headerLen = 9;
                rawText = blockReader.readHexString(offset + 3, 4);
                hexPart = blockReader.readHexString(offset + 7, 2);
            } else {
                headerLen = 10;
                rawText = blockReader.readHexString(offset + 4, 4);
                hexPart = blockReader.readHexString(offset + 8, 2);
                rowIndex = blockReader.readUnsignedByte(offset + 3);
            }
            isPieceStart = true;
            if ((flags & 2) > 0) {
                spansBlock = true;
            } else {
                spansBlock = false;
            }
            if (!readColumns(offset, headerLen)) {
                LOG.error("SOLSARA:  Warning:  Error for print column data in DBChainedRowActions");
            }
            valueText = rawText;
            numericValue = Integer.parseInt(
                    String.valueOf(hexPart.charAt(0)) + hexPart.charAt(1) + hexPart.charAt(3) + hexPart.charAt(4), 16);
            failed = false;
        } else if ((flags & 4) > 0 && (flags & 1) <= 0 && (flags & 2) <= 0 && (flags & 0x10) <= 0 && (flags & 8) <= 0 && (flags & 0x20) <= 0 && (flags & 0x40) <= 0 && (flags & 0x80) <= 0) {
            int headerLen = 3;
            isPieceStart = false;
            spansBlock = false;
            readColumns(offset, headerLen);
            failed = true;
        } else if ((flags & 2) > 0 && (flags & 4) > 0 && (flags & 0x40) <= 0) {
            int headerLen = 3;
            spansBlock = true;
            isPieceStart = false;
            readColumns(offset, headerLen);
            failed = true;
        } else if ((flags & 2) > 0 && (flags & 1) <= 0 && (flags & 4) <= 0 && (flags & 0x10) <= 0 && (flags & 8) <= 0 && (flags & 0x20) <= 0 && (flags & 0x40) <= 0 && (flags & 0x80) <= 0) {
            int headerLen = 9;
            spansBlock = true;
            isPieceStart = false;
            readColumns(offset, headerLen);
            String rawText = blockReader.readHexString(offset + 3, 4);
            String hexPart = blockReader.readHexString(offset + 7, 2);
            // Four zero bytes mark failed and keep the previous valueText and numericValue.
            if ("00 00 00 00".equals(rawText)) {
                failed = true;
            } else {
                failed = false;
                valueText = rawText;
                numericValue = Integer.parseInt(
                        String.valueOf(hexPart.charAt(0)) + hexPart.charAt(1) + hexPart.charAt(3) + hexPart.charAt(4), 16);
            }
        } else if ((flags & 0x20) > 0 && (flags & 8) > 0) {
            int headerLen;
            String rawText;
            String hexPart;
            if ((flags & 0x40) > 0) {
                headerLen = 10;
                rawText = blockReader.readHexString(offset + 4, 4);
                hexPart = blockReader.readHexString(offset + 8, 2);
                rowIndex = blockReader.readUnsignedByte(offset + 3);
            } else {
                headerLen = 9;
                rawText = blockReader.readHexString(offset + 3, 4);
                hexPart = blockReader.readHexString(offset + 7, 2);
            }
            // isPieceStart follows bit 0x01 here, while spansBlock stays false.
            isPieceStart = (flags & 1) > 0;
            spansBlock = false;
            readColumns(offset, headerLen);
            failed = false;
            valueText = rawText;
            numericValue = Integer.parseInt(
                    String.valueOf(hexPart.charAt(0)) + hexPart.charAt(1) + hexPart.charAt(3) + hexPart.charAt(4), 16);
        } else if ((flags & 8) > 0 && (flags & 1) <= 0 && (flags & 2) <= 0 && (flags & 4) <= 0 && (flags & 0x10) <= 0 && (flags & 0x20) <= 0 && (flags & 0x40) <= 0 && (flags & 0x80) <= 0) {
            int headerLen = 15;
            isPieceStart = false;
            spansBlock = false;
            readColumns(offset, headerLen);
            String rawText = blockReader.readHexString(offset + 9, 4);
            String hexPart = blockReader.readHexString(offset + 13, 2);
            failed = false;
            valueText = rawText;
            numericValue = Integer.parseInt(
                    String.valueOf(hexPart.charAt(0)) + hexPart.charAt(1) + hexPart.charAt(3) + hexPart.charAt(4), 16);
        } else if ((flags & 0x10) > 0 && (flags & 4) > 0 && (flags & 0x40) <= 0) {
            int headerLen = 3;
            isPieceStart = false;
            spansBlock = (flags & 2) > 0;
            readColumns(offset, headerLen);
            failed = true;
        } else if ((flags & 8) <= 0 && (flags & 1) <= 0 && (flags & 2) <= 0 && (flags & 4) <= 0 && (flags & 0x10) <= 0 && (flags & 0x20) <= 0 && (flags & 0x40) <= 0 && (flags & 0x80) <= 0) {
            int headerLen = 9;
            isPieceStart = false;
            spansBlock = false;
            readColumns(offset, headerLen);
            String rawText = blockReader.readHexString(offset + 3, 4);
            String hexPart = blockReader.readHexString(offset + 7, 2);
            failed = false;
            valueText = rawText;
            numericValue = Integer.parseInt(
                    String.valueOf(hexPart.charAt(0)) + hexPart.charAt(1) + hexPart.charAt(3) + hexPart.charAt(4), 16);
        } else {
            // Flag bytes matching no branch, such as 0x80 alone or 0x10 alone, are only logged and
            // marked failed.
            String described = blockReader.describeFlags(offset);
            LOG.error("SOLSARA:  Warning: this kind of flag byte is not processed in DBChainedRowAction: {}", described);
            failed = true;
        }
    }

    /**
     * Reads the column count at offset + 2 and walks the columns from offset + headerLen; returns
     * false once a length byte or data byte lies past the buffer.
     */
    private boolean readColumns(int offset, int headerLen) throws Exception {
        int columnCount = blockReader.readUnsignedByte(offset + 2);
        int pos = 0;
        int col = 0;
        StringBuilder builder = new StringBuilder(64);
        boolean outOfBounds = false;
        int capacity = buffer.capacity();
        Object placeholder = null;
        loop:
        while (col < columnCount) {
            builder.setLength(0);

            // Stops before reading a length byte at or beyond capacity.
            if (offset + headerLen + pos > capacity - 1) {
                outOfBounds = true;
                break;
            }

            int len = blockReader.readUnsignedByte(offset + headerLen + pos);

            // Length 255 is a null column with no data bytes; it advances columnIndex even when
            // output is suppressed or tableMeta is null.
            if (len == 255) {
                pos++;
                if (tableMeta != null && !(outputMode == 0 && headerCount > 0)) {
                    if (headerCount > 0 && columnIndex == 0) {
                        // Row-prefix strings go out once per row, just before logical column 0.
                        for (String name : (String[]) rowColumns.get(rowIndex)) {
                            if (DbRecoverer.isBridgeActive())
                                DbRecoverer.getThreadTableWriter().insertValue(name);
                            else
                                emit(name);
                        }
                    }
                    if (DbRecoverer.isBridgeActive())
                        DbRecoverer.getThreadTableWriter().insertValue(null);
                    else
                        emit(null);
                }
                col++;
                columnIndex++;
                continue;
            }
            // Length 254 means the next two bytes hold the length: the marker sits at p, the
            // length at p+1 and p+2, and the data starts at p+3 after the pos++ below.
            if (len == 254) {
                pos++;
                // Both length bytes must lie inside the buffer.
                if (offset + headerLen + pos > capacity - 2) {
                    outOfBounds = true;
                    break;
                }
                len = blockReader.readUnsignedShort(offset + headerLen + pos);
                pos++;
            }
            pos++;

            int dataStart = offset + headerLen + pos;
            int k = 0;
            // Bytes past capacity are not read but still counted, so pos ends after the declared
            // length and outOfBounds ends the walk after this column.
            while (k < len) {
                int idx = offset + headerLen + pos;
                if (idx <= capacity - 1) {
                    builder.append(blockReader.readHexByte(idx));
                } else {
                    outOfBounds = true;
                }
                k++;
                pos++;
            }

            if (tableMeta != null) {
                if (outOfBounds == false) {
                    byte[] bytes = blockReader.readBytes(dataStart, len);
                    // A head piece stashes its last column without emitting it or advancing
                    // columnIndex, so the next piece decodes the joined bytes under the same
                    // index.
                    if ((isPieceStart && col == columnCount - 1) || (spansBlock && isPieceStart && columnCount == 1 && col == 0)) {
                        pendingBytes.write(bytes, 0, bytes.length);
                    } else {
                        byte[] emitBytes = bytes;
                        // A continuation piece appends its first column to the stashed bytes,
                        // earlier bytes first: 3 stashed bytes plus 5 new give an 8-byte value,
                        // and pendingBytes is emptied.
                        if ((spansBlock && columnCount >= 2 && col == 0)
                                || (spansBlock && columnCount == 1 && !isPieceStart && col == 0)) {
                            pendingBytes.write(bytes, 0, bytes.length);
                            emitBytes = pendingBytes.toByteArray();
                            pendingBytes.reset();
                        }
                        // The template is selected by the logical index, not the piece-local col.
                        tableMeta.selectColumn(columnIndex);
                        if (tableMeta.decode(emitBytes)) {
                            // Same suppression and row-prefix rules as for null columns.
                            if (!(outputMode == 0 && headerCount > 0)) {
                                if (headerCount > 0) {
                                    if (columnIndex == 0) {
                                        for (String name : (String[]) rowColumns.get(rowIndex)) {
                                            if (DbRecoverer.isBridgeActive())
                                                DbRecoverer.getThreadTableWriter().insertValue(name);
                                            else
                                                emit(name);
                                        }
                                    }
                                    if (DbRecoverer.isBridgeActive())
                                        DbRecoverer.getThreadTableWriter().insertValue(tableMeta.getDecodedValue());
                                    else
                                        emit(tableMeta.getDecodedValue());
                                } else {
                                    if (DbRecoverer.isBridgeActive())
                                        DbRecoverer.getThreadTableWriter().insertValue(tableMeta.getDecodedValue());
                                    else
                                        emit(tableMeta.getDecodedValue());
                                }
                            }
                        } else {
                            // Values the template cannot decode fall back to hex, replaced by the
                            // LOB resolver's result when it returns one.
                            String text = HexUtil.toHexString(emitBytes);
                            String resolved = resolveLob(columnIndex, text);
                            if (resolved != null) {
                                text = resolved;
                            }

                            if (!(outputMode == 0 && headerCount > 0)) {
                                if (headerCount > 0) {
                                    if (columnIndex == 0) {
                                        for (String colName : (String[]) rowColumns.get(rowIndex)) {
                                            if (DbRecoverer.isBridgeActive())
                                                DbRecoverer.getThreadTableWriter().insertValue(colName);
                                            else
                                                emit(colName);
                                        }
                                    }
                                    if (DbRecoverer.isBridgeActive()) {
                                        String value = text;
                                        // Text longer than 4000 characters is cut to 4000 only for
                                        // the table writer; the CSV path gets the full text.
                                        if (value.length() > 4000)
                                            value = value.substring(0, 4000);
                                        DbRecoverer.getThreadTableWriter().insertValue(value);
                                    } else {
                                        emit(text);
                                    }
                                } else {
                                    if (DbRecoverer.isBridgeActive()) {
                                        String value = text;
                                        if (value.length() > 4000)
                                            value = value.substring(0, 4000);
                                        DbRecoverer.getThreadTableWriter().insertValue(value);
                                    } else {
                                        emit(text);
                                    }
                                }
                            }
                        }
                        // Advances for every column handled here, but not for a stashed one.
                        columnIndex++;
                    }
                } else {
                    // An out-of-bounds column gets a marker only on the CSV path, and columnIndex
                    // does not advance.
                    if (!DbRecoverer.isBridgeActive()) {
                        emit("*This column is out of block already*");
                    }
                }
            }
            col++;
            if (outOfBounds) {
                break loop;
            }
        }
        return !outOfBounds;
    }

    /**
     * Returns null unless the writer is enabled, the hex text has at least 40 characters and
     * getColumnTypeName reports blob, clob or nclob in any case. Otherwise it returns the
     * extractor's value, or the original text when that is null.
     */
    private String resolveLob(int columnIdx, String text) {
        if (rowSink == null || !rowSink.isEnabled()) {
            return null;
        }
        if (tableMeta == null || text == null || text.length() < 40) {
            return null;
        }
        String typeName = tableMeta.getColumnTypeName();
        if (typeName == null
                || !(typeName.equalsIgnoreCase("blob")
                || typeName.equalsIgnoreCase("clob")
                || typeName.equalsIgnoreCase("nclob"))) {
            return null;
        }
        if (!ensureLobResolver()) {
            return null;
        }
        // Stores the 1-based column number in shared static AppConfig state before extraction;
        // index 2 becomes 3.
        AppConfig.currentLobColumnNo = columnIdx + 1;
        boolean isBlob = typeName.equalsIgnoreCase("blob");
        String lobValue = lobResolver.extractLobValue(text, isBlob);
        return lobValue != null ? lobValue : text;
    }

    /**
     * Built at most once per template by ensureLobResolver; reset clears these three fields when
     * the template object changes.
     */
    private LobExtractor lobResolver;
    private int[] lobIndexes;
    private boolean lobResolverTried;

    /**
     * Makes one attempt per template: lobResolverTried blocks retries after a failed attempt,
     * including a null index array, until reset sees a different template.
     */
    private boolean ensureLobResolver() {
        if (lobResolver != null) {
            return true;
        }
        if (lobResolverTried || tableMeta == null) {
            return false;
        }
        lobResolverTried = true;
        lobIndexes = lookupColumnIndexes(tableMeta.getColumnTypes());
        if (lobIndexes == null) {
            return false;
        }
        lobResolver = new LobExtractor();
        // The same lock as BlockParser's resolver set-up, which saves and restores the same flag.
        synchronized (BlockParser.class) {
            boolean debugPrev = AppConfig.debugMode;
            try {
                AppConfig.debugMode = false;
                lobResolver.readBlockIndexes(lobIndexes);
                lobResolver.canUseLobIndex();
                return true;
            } catch (Exception e) {
                LOG.error("SOLSARA: Error initializing chained row CSV LOB resolver: {}", e.getMessage());
                // Dropping the resolver with lobResolverTried already set keeps it from being
                // rebuilt for this template.
                lobResolver = null;
                return false;
            } finally {
                AppConfig.debugMode = debugPrev;
            }
        }
    }

    /**
     * Maps each type name through AppConfig.typeMap; missing or non-Integer entries become -1, and
     * a null array yields null, which stops resolver setup.
     */
    private int[] lookupColumnIndexes(String[] names) {
        if (names == null) {
            return null;
        }
        int[] indexes = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            Object found = AppConfig.typeMap.get(names[i]);
            indexes[i] = found instanceof Integer ? ((Integer) found).intValue() : -1;
        }
        return indexes;
    }

    /**
     * An enabled writer takes the value directly. Otherwise the value is wrapped in the delimiter
     * and followed by the separator: "abc" with delimiter ' and separator ; appends 'abc'; and
     * null appends '';.
     */
    private void emit(String value) {
        if (rowSink == null) return;
        if (rowSink.isEnabled()) {
            rowSink.writeValue(value);
        } else {
            String text = value != null ? value : "";
            rowSink.appendRaw(delimiter + text + delimiter + separator);
        }
    }
}
