package solsara;

import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * REDO LOG PARSER
 * 
 * Parses the records and change vectors of a redo log file.
 */
public class RedoLogParser {

    /**
     * Upper bound on a record length after rounding to 4 bytes. A larger or negative length counts
     * as an error and abandons the rest of the block.
     */
    private static final int MAX_LOG_BYTES = 1024 * 1024;

    // ===== STATE =====

    /** The redo log file reader */
    private final DumpFileReader logFile;

    /** Byte reader for the file endianness */
    private final ByteOrderCodec byteReader;

    /** Redo file sequence number (derived from fileHeader) */
    private Uint32Value sequence;

    /** First SCN in the log (derived from fileHeader) */
    private Uint64Value firstScn;

    /** Next SCN in the log (derived from fileHeader) */
    private Uint64Value nextScn;

    /** Resetlogs value from the last LWN header */
    private long resetlogsScn;

    /** Current SCN (from last LWN header) */
    private Uint64Value currentScn;

    /** Block number of the first LWN header of the current group */
    private int lwnBlock;

    /** Record callback, if defined */
    private RecordListener listener;

    /** Parsing statistics */
    private ParseStats stats;

    // ===== CONSTRUCTOR =====

    public RedoLogParser(ByteOrderCodec byteReader, DumpFileReader logFile) {
        // Sequence and SCN fields stay null when the file has no header.
        this.byteReader = byteReader;
        this.logFile = logFile;
        this.stats = new ParseStats();
        if (logFile.getHeader() != null) {
            this.sequence = logFile.getHeader().getSequence();
            this.firstScn = logFile.getHeader().getFirstScn();
            this.nextScn = logFile.getHeader().getNextScn();
        }
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    // ===== MAIN PARSING =====

    /**
     * Parse all LWN blocks from the redo log.
     *
     * @return Parsing statistics
     */
    public ParseStats parse() {

        // Walks blocks from 2 up to blockCount and cuts records out of each block; a record may
        // span blocks. Records are queued and parsed once their LWN group is complete, in
        // LwnMember's natural ordering rather than file order. Stops at the first block that fails
        // to read or starts with two zero bytes.
        int blockSize = logFile.getBlockSize();
        long blockCount = logFile.getBlockCount();

        // Blocks 0 and 1 hold the file header, so records start at block 2.
        int block = 2;  // Start after header blocks
        int nextLwn = block;
        int members = 0;
        int lwnCount = 0;

        PriorityQueue<LwnMember> queue = new PriorityQueue<>();
        byte[] recordData = null;
        int recordSize = 0;
        int recordOffset = 0;
        LwnMember currentMember = null;

        while (block < blockCount) {

            byte[] blockData;
            try {
                blockData = logFile.readBlock(block);
            } catch (RedoException e) {
                stats.errorCount++;
                break;
            }

            // Check for end of data
            if (blockData[0] == 0 && blockData[1] == 0) {
                // Everything after the first block whose first two bytes are zero is ignored,
                // including any record still being assembled.
                break;
            }

            stats.blocksProcessed++;
            // Record data starts after the 16-byte block header, both for new records and for
            // continuations.
            int offset = 16;

            // Check for LWN header at block start
            if (block == nextLwn && (blockData[offset + 4] & 0x04) != 0) {

                // Calculate LWN size
                byteReader.readUShort(blockData, offset + 24);
                // The LWN length is counted in blocks. A header at block 10 with length 3 puts the
                // next expected header at block 13, and the group is complete after block 12.
                int lwnSize = (int)byteReader.readUInt32(blockData, offset + 28);

                nextLwn = block + lwnSize;

                // Read LWN SCN and resetlogs value
                currentScn = byteReader.readScn(blockData, offset + 40);
                resetlogsScn = byteReader.readUInt32(blockData, offset + 64);

                // The member count and lwnBlock come only from the first LWN header of a group.
                // lwnCount counts headers until the group is flushed.
                if (lwnCount == 0) {
                    lwnBlock = block;
                    members = byteReader.readUShort(blockData, offset + 26);
                }

                lwnCount++;
                stats.lwnCount++;
            }

            // Process records in this block
            while (offset < blockSize) {

                // Continues a record begun in an earlier block, copying the lesser of what is
                // missing and what is left. With blockSize 512, offset 16 and 700 bytes missing,
                // 496 are copied and 204 wait for the next block.
                if (recordSize > 0) {

                    // We are parsing a multi-part record
                    int neededSize = Math.min(recordSize, blockSize - offset);
                    System.arraycopy(blockData, offset, recordData, recordOffset, neededSize);
                    recordSize -= neededSize;
                    offset += neededSize;
                    recordOffset += neededSize;

                    // A record still incomplete when the loop ends is never queued or parsed.
                    if (recordSize == 0 && currentMember != null) {
                        // Complete record
                        currentMember.data = recordData;
                        queue.add(currentMember);
                        currentMember = null;
                        recordData = null;
                    }

                } else {
                    // Start of new record

                    if (offset + 20 >= blockSize) {
                        break;  // Not enough data
                    }

                    // Read record length and round to 4-byte boundary
                    int length = (int)byteReader.readUInt32(blockData, offset);
                    // Rounds up to a multiple of 4, so 13 becomes 16. The 32-bit length is cast to
                    // int first, so values of 2^31 or more turn negative and are rejected below.
                    // The top three values round to 0 and end the block as if no records followed.
                    length = (length + 3) & ~3;

                    if (length == 0) {
                        break;  // End of records
                    }

                    if (length < 0 || length > MAX_LOG_BYTES) {
                        stats.errorCount++;
                        break;  // Invalid record length
                    }

                    // Read SCN and subscn
                    long scnBase = byteReader.readUShort(blockData, offset + 6);
                    long scnWrap = byteReader.readUInt32(blockData, offset + 8);
                    // Joins a 16-bit base (offset 6) with a 32-bit wrap (offset 8). Base 0x0001
                    // and wrap 0x00000002 give 0x100000002.
                    long scn = scnBase << 32 | scnWrap;

                    int subscn = byteReader.readUShort(blockData, offset + 12);

                    // Create member record
                    currentMember = new LwnMember();
                    currentMember.offset = offset;
                    currentMember.scn = new Uint64Value(scn);
                    currentMember.size = length;
                    currentMember.block = block;
                    currentMember.subScn = subscn;

                    // A record ending exactly at the block end counts as complete here.
                    if (offset + length <= blockSize) {

                        // Complete record within block
                        recordData = new byte[length];
                        System.arraycopy(blockData, offset, recordData, 0, length);
                        currentMember.data = recordData;
                        queue.add(currentMember);
                        currentMember = null;
                        recordData = null;
                        offset += length;
                    } else {
                        // Record spans multiple blocks
                        recordData = new byte[length];
                        // The rest of the block goes to this record. Setting offset to blockSize
                        // ends the inner loop, and the remaining bytes come from the following
                        // blocks.
                        int firstPart = blockSize - offset;
                        System.arraycopy(blockData, offset, recordData, 0, firstPart);
                        recordSize = length - firstPart;
                        recordOffset = firstPart;
                        offset = blockSize;
                    }

                    stats.recordCount++;
                }
            }

            // Check if we have a complete LWN
            if ((block + 1) == nextLwn && lwnCount == members) {

                // Process all members of this LWN in queue order
                while (!queue.isEmpty()) {
                    // Reached when the block just read is the last of the LWN and as many LWN
                    // headers were seen as the first one announced. The whole queue is drained,
                    // and a failing member only raises errorCount.
                    LwnMember member = queue.poll();
                    try {
                        parseBlock(member);
                    } catch (RedoException error) {
                        stats.errorCount++;
                        // Continue processing
                    }
                }

                // Resetting makes the next LWN header start a new group and reread the member
                // count.
                lwnCount = 0;
                stats.checkpointCount++;
            }

            block++;
        }

        // Process any remaining members
        while (!queue.isEmpty()) {
            // Members of a group that never completed are still parsed once the file ends.
            LwnMember member = queue.poll();
            try {
                parseBlock(member);
            } catch (RedoException error) {
                stats.errorCount++;
            }
        }

        return stats;
    }

    /**
     * Parse a complete block (record).
     *
     * @param member Record to parse
     */
    public void parseBlock(LwnMember member) {

        // Parses the change vectors of one queued record. Records shorter than 20 bytes or without
        // the active flag (0x01) are skipped silently. Throws RedoException when the header or a
        // field list runs past the record's own length field.
        byte[] data = member.getData();
        if (data == null || data.length < 20) {
            return;
        }

        // Read record header
        int blockSize = (int)byteReader.readUInt32(data, 0);
        // The length is taken unrounded from the record's first 4 bytes and bounds the vector walk
        // below.
        int flags = data[4] & 0xFF;

        if ((flags & 0x01) == 0) {
            return;  // Not an active record
        }

        // Records carrying the LWN flag (0x04) have a 68-byte header and others 24, matching
        // RedoBlock.getRecordHeaderSize.
        int headerSize = ((flags & 0x04) != 0) ? 68 : 24;

        if (headerSize > blockSize) {
            throw new RedoException(50046, "block: " + member.block +
                    ", offset: " + member.offset + ": too small log record, header size: " +
                    headerSize + ", field size: " + blockSize);
        }

        int offset = headerSize;
        int change = 0;
        // The two buffers alternate, so each RedoRecord is cleared and reused two vectors later. A
        // listener that keeps one must copy what it needs.
        RedoRecord[] player = new RedoRecord[2];
        player[0] = new RedoRecord();
        player[1] = new RedoRecord();

        // Parse all change vectors
        int prevIndex = -1;
        while (offset < blockSize) {

            // Check for EOF
            if (offset + 24 > data.length) {
                // Stops when fewer than 24 bytes are left in the array, even if the length field
                // claims more.
                break;
            }

            // Alternate between 2 records, so we can look at previous change vector without having to clone it
            int currIndex = prevIndex == -1 ? 0 : 1 - prevIndex;
            RedoRecord record = player[currIndex];
            record.clear();

            // Record index within LWN block
            record.changeNumber = ++change;

            // Parse record header fields
            record.cls = byteReader.readUShort(data, offset + 2);
            record.afn = byteReader.readUShort(data, offset + 4) & 0xFFFF;
            record.dba = (int) byteReader.readUInt32(data, offset + 8);
            record.changeScn = byteReader.readScn(data, offset + 12);

            record.flagsWord = 0;
            record.seq = data[offset + 20];
            record.rawOpCode = data[offset + 21];

            // Column count derived from the total length
            int totalFieldSize = (record.cls >= 15) ? (record.cls - 15) / 2 : -1;

            // data[] is signed, so a set high bit is moved into hasExtendedFlag, leaving a rawOpCode
            // of 0 to 127.
            if ((record.rawOpCode & 0x80) != 0) {
                record.rawOpCode &= 0x007F;
                record.hasExtendedFlag = true;
            }

            int headerSize1;
            // At or above this version the vector header is 32 bytes, with the slot at offset 24
            // and undo flags at offset 28. Below it the header is 24 bytes and both are 0.
            if (byteReader.getVersion() >= 0x0C100000) {
                headerSize1 = 32;
                record.flags = (short) byteReader.readUShort(data, offset + 28);
                record.conUid = (short)byteReader.readUShort(data, offset + 24);
            } else {
                headerSize1 = 24;
                record.flags = 0;
                record.conUid = 0;
            }

            // CV field list starts after header
            if (offset + headerSize1 + 1 >= blockSize) {
                // The 2-byte field list length at offset + headerSize1 must lie inside the record.
                throw new RedoException(50046, "block: " + member.block + ", offset: " + member.offset + ": position of field list outside of record");
            }

            // Read high byte first regardless of the file's byte order. Bytes 0x05 0x01 give
            // 0x0501, the value checked for the carry-over below.
            record.opCode = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);

            int cvListSize = byteReader.readUShort(data, offset + headerSize1);

            // The field list starts with its own length in bytes. With headerSize1 24 and
            // cvListSize 6 there are 2 fields, the list is padded to 8 bytes, and data begins 32
            // bytes into the vector.
            record.size = headerSize1 + ((cvListSize + 2) & 0xFFFC);
            record.scn = member.scn;
            record.subScn = member.subScn;
            // Derived from totalLength: 25 gives 5, and anything below 15 gives -1.
            record.columnCount = totalFieldSize;
            record.blockBytes = data;
            record.offset = (int) offset;
            // member.offset is the record's offset within its first block. Block 10, blockSize
            // 512, member.offset 16 and offset 68 give 5204. The long cast keeps large files from
            // overflowing int.
            record.absoluteOffset = (long) member.block * logFile.getBlockSize() + member.offset + offset;  // File position of raw change vector data
            record.headerSize = headerSize1;
            record.fieldCount = (cvListSize - 2) / 2;
            record.dataOffset = headerSize1 + ((cvListSize + 2) & 0xFFFC);

            // Calculate total change vector size including data fields
            for (int i = 1; i <= record.fieldCount ; i++) {
                // Each field is padded to 4 bytes, so a length of 5 adds 8.
                int fieldLength = byteReader.readUShort(data, offset + headerSize1 + (i * 2));
                record.size += (fieldLength + 3) & 0xFFFC;

                // Check for overflow
                if (offset + record.size > blockSize) {
                    throw new RedoException(50046, "block: " + member.block + ", offset: " + member.offset + ": position of field list outside of record");
                }
            }

            // Reset before applyRecord, so the parser always sees -1 here. The carry-over below is
            // set afterwards, so only the listener sees it.
            record.altDataObjectNumber = -1;
            record.altObjectNumber = -1;

            // ===== PROCESS CHANGE VECTOR =====
            try {
                // A failure in one vector is dropped, so that vector is still counted and reported
                // and the walk continues.
                applyRecord(record);
            } catch (Exception e) {
                // Ignored so the remaining change vectors are still parsed
            }

            // Only a preceding vector with operation code 0x0501 passes its object numbers on.
            if (prevIndex != -1 && player[prevIndex].opCode == 0x0501) {
                // Carry over the object numbers of a preceding 5.1 record
                record.altObjectNumber = player[prevIndex].objectNumber;
                record.altDataObjectNumber = player[prevIndex].dataObjectNumber;
            }

            // Update statistics
            stats.opCodeCounts.merge(record.opCode, 1, Integer::sum);

            // Callback to downstream listener
            if (listener != null) {
                // previous is the earlier vector of the same record, or null for the first one.
                listener.onRecord(record, member, prevIndex != -1 ? player[prevIndex] : null);
            }

            // Chain previous record
            prevIndex = currIndex;

            // Next change vector
            offset += record.size;
        }
    }

    public ByteOrderCodec getByteReader() {
        return byteReader;
    }

    public DumpFileReader getLogFile() {
        return logFile;
    }

    public Uint32Value getSequence() {
        return sequence;
    }

    public Uint64Value getFirstScn() {
        return firstScn;
    }

    public Uint64Value getNextScn() {
        return nextScn;
    }

    public Uint64Value getCurrentScn() {
        return currentScn;
    }

    public long getResetlogsScn() {
        return resetlogsScn;
    }

    public ParseStats getStats() {
        return stats;
    }

    /**
     * Apply the base field parser to a redo record.
     */
    private void applyRecord(RedoRecord record) {

        // Base field parser
        BaseFieldParser.parse(byteReader, record);
    }

    private void applyTransaction(RedoRecord record) {

        try {
            DictionaryRecordParser.parse(byteReader, record);
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyDataChange(RedoRecord record) {
        int[] fieldPos = new int[] { 0 };
        int[] fieldLen = new int[] { 0 };
        int[] fieldCnt = new int[] { 0 };

        try {
            if (RedoRecord.locateFields(byteReader, record, fieldPos, fieldLen, fieldCnt, 50201)) {
                BaseFieldParser.parseFields(byteReader, record, fieldLen[0], fieldCnt[0]);
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyIndexChange(RedoRecord record) {
        try {
            IndexHandler.parse(byteReader, record);
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyRollback(RedoRecord record) {
        try {
            DeleteParser.parse(byteReader, record);
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyTableChange(RedoRecord record) {
        try {
            TableHandler.parse(byteReader, record);
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyLobChange(RedoRecord record) {
        try {
            LobHandler.parse(byteReader, record);
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyDdl(RedoRecord record) {
        try {
            DdlKeywordParser.parseDdl(byteReader, record);
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyCommit(RedoRecord record) {
        try {
            CommitHandler.parse(byteReader, record);
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyCursor(RedoRecord record) {
        try {
            CursorHandler.parse(byteReader, record);
        } catch (Exception e) {
            // Ignored
        }
    }

    private void applyTempChange(RedoRecord record) {
        try {
            TempHandler.parse(byteReader, record);
        } catch (Exception e) {
            // Ignored
        }
    }

    // ===== INNER CLASSES =====

    /**
     * Callback interface for parsed records.
     */
    public interface RecordListener {

        /**
         * Called for each parsed redo record.
         *
         * @param record The decoded redo record
         * @param member The parent LwnMember being processed
         * @param previous The previous redo record in this LwnMember (null on first record)
         */
        public void onRecord(RedoRecord record, LwnMember member, RedoRecord previous);
    }

    /**
     * Parsing statistics collector.
     */
    public static class ParseStats {

        /**
         * blocksProcessed counts non-empty blocks read and lwnCount counts LWN headers.
         * checkpointCount counts groups flushed from the queue. errorCount counts block read
         * failures, bad record lengths and RedoExceptions from parseBlock.
         */
        public int blocksProcessed;
        public int recordCount;
        public int lwnCount;
        public int checkpointCount;
        public int errorCount;
        public Map<Integer, Integer> opCodeCounts;

        public ParseStats() {
            this.opCodeCounts = new HashMap<>();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ParseStats{\n");
            sb.append("  blocksProcessed=").append(blocksProcessed).append("\n");
            sb.append("  recordCount=").append(recordCount).append("\n");
            sb.append("  lwnCount=").append(lwnCount).append("\n");
            sb.append("  checkpointCount=").append(checkpointCount).append("\n");
            sb.append("  errorCount=").append(errorCount).append("\n");
            sb.append("  opCodeCounts={\n");
            // Lists the 20 most frequent operation codes, highest count first. Ties keep HashMap
            // iteration order, which is unspecified.
            opCodeCounts.entrySet().stream()
                    .sorted(Map.Entry.<Integer, Integer>comparingByValue().reversed())
                    .limit(20)
                    .forEach(entry -> sb.append(String.format("    0x%04X (%s): %d\n",
                            entry.getKey(), RedoRecord.OpCodeNames.opName(entry.getKey()), entry.getValue())));
            sb.append("  }\n");
            sb.append("}");
            return sb.toString();
        }
    }
}
