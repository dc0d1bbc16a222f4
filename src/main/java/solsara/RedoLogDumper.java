/*
 * Turns a redo log file into a text dump, written to the configured output file or to standard
 * output. dump() opens the file, prints fixed banner and option lines and an optional file header,
 * then runs a RedoLogParser whose listener passes each change vector to processRecord.
 * processRecord applies the option filters and the record limit, updates the statistics fields,
 * and prints a record header for the first vector of each record. printChangeVector then splits
 * the opcode into a layer and a sub-op and hands each layer to its own printer, which finds
 * payload fields with RedoRecord.locateField and reads them through the ByteOrderCodec. The
 * statistics fields live on the instance and feed the closing summary and the getters.
 */
package solsara;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Main dump engine for Oracle redo log files.
 * Writes to the output file given in DumpOptions, or to stdout when none is set.
 */
public class RedoLogDumper {

    private static final String VERSION = "1.0.0";
    private static final String BUILD_DATE = "2024-12-17";

    // Statistics
    private long recordCount = 0;
    /**
     * Counts every change vector that passes the filters, so it is at least recordCount when
     * records are printed; recordCount only counts vectors whose changeNumber is 1.
     */
    private long changeVectorCount = 0;
    /**
     * Copied from the parser's statistics after parse() returns, so it stays zero while records
     * are still being processed.
     */
    private int lwnCount = 0;
    /**
     * Collects listener exceptions during the parse and then adds the parser's own error count, so
     * the summary shows one combined total.
     */
    private int errorCount = 0;
    /**
     * Keyed by the full 16-bit opcode (layer in the high byte, sub-op in the low byte), with one
     * increment per printed change vector.
     */
    private Map<Integer, Long> opCounts = new HashMap<>();

    // SCN range
    private Uint64Value firstScn = null;
    /**
     * Together with firstScn this is null until the first record header is printed; printSummary
     * prints the SCN range only when both are set.
     */
    private Uint64Value lastScn = null;

    // Reset per invocation, otherwise unused
    private long spareCount = 0;
    private long spareTotal = 0;

    // Set once a first change vector arrives after the record limit is reached
    private boolean maxRecordsReached = false;

    /**
     * Throws IllegalArgumentException for a null or empty source path before any state changes or
     * any file is opened; otherwise it resets the counters, so one instance can be reused for
     * several dumps in sequence.
     */
    public void dump(DumpOptions options) throws IOException, RedoException {
        if (options.getSourceFile() == null || options.getSourceFile().isEmpty()) {
            throw new IllegalArgumentException("Source file is required");
        }

        // Reset state per invocation for proper reuse
        resetState();

        // Both resources are closed in reverse order when the block exits, including when the
        // parser throws a RedoException or an IOException.
        try (
            IndentWriter out = options.getOutputFile() != null
                ? new IndentWriter(options.getOutputFile())
                : new IndentWriter();
            DumpFileReader reader = new DumpFileReader()
        ) {
            // The file has to be opened before readHeader and getByteReader, which the steps below
            // depend on.
            reader.open(options.getSourceFile());

            // The header is read even when the file header section is not shown, because
            // printSummary needs its block size.
            RedoLogHeader header = reader.readHeader();

            // Print dump header
            printHeader(out, options);

            // Print redo log info
            printRedoInfo(out, options);

            // Print file header if requested
            if (options.isShowFileHeader()) {
                printFileHeader(out, header, reader);
            }

            // Parse and dump redo records
            ByteOrderCodec codec = reader.getByteReader();
            // The parser shares this reader and codec with the change vector printers, so every
            // payload offset is decoded with the same byte order.
            RedoLogParser parser = new RedoLogParser(codec, reader);

            // The listener runs once for each change vector the parser produces, and second is
            // passed on to processRecord.
            parser.setListener((record, lwn, second) -> {
                // Any exception from processing one vector is caught here and counted, so a bad
                // vector does not stop the parse; the message is printed only at verbosity 3 or
                // higher.
                try {
                    processRecord(out, options, record, lwn, second, codec, parser);
                } catch (Exception e) {
                    errorCount++;
                    if (options.getVerbosity() >= 3) {
                        out.println("*** ERROR processing record: " + e.getMessage());
                    }
                }
            });

            // parse() drives every call of the listener above, so the statistics are complete only
            // after it returns.
            RedoLogParser.ParseStats stats = parser.parse();
            lwnCount = stats.lwnCount;
            // Uses += so that errors counted by the listener are kept and not overwritten by the
            // parser's count.
            errorCount += stats.errorCount;

            // Print summary
            if (options.isShowSummary()) {
                printSummary(out, options, header, reader);
            }
        }
    }

    /**
     * Puts every field back to its initial value; dump() calls it before opening any resources.
     */
    private void resetState() {
        recordCount = 0;
        changeVectorCount = 0;
        lwnCount = 0;
        errorCount = 0;
        opCounts.clear();
        firstScn = null;
        lastScn = null;
        spareCount = 0;
        spareTotal = 0;
        maxRecordsReached = false;
    }

    /**
     * Prints the absolute path of the output file when one is set, or "<stdout>" when it is not,
     * followed by system properties and a local timestamp.
     */
    private void printHeader(IndentWriter out, DumpOptions options) {
        out.println("Dump file " +
            (options.getOutputFile() != null
                ? new File(options.getOutputFile()).getAbsolutePath()
                : "<stdout>"));
        out.println("SolsaRa for Oracle - Redo Log Dumper");
        out.println("Version " + VERSION + " Build " + BUILD_DATE);
        out.println("Copyright (C) 2024 Example Corp");
        out.println();
        out.println("System: " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        out.println("Java: " + System.getProperty("java.version"));
        // If the local host name cannot be resolved, the banner still completes with "Host:
        // unknown" and the dump goes on.
        try {
            out.println("Host: " + InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            out.println("Host: unknown");
        }
        out.println();
        out.println("*** " +
            LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        out.println("*** Dump started");
        out.println();
    }

    /**
     * Lists the active filters; a DBA of 0, a negative container ID and a maximum of 0 or less
     * each mean the option is unset, so its line is left out.
     */
    private void printRedoInfo(IndentWriter out, DumpOptions options) {
        out.println("DUMP OF REDO FROM FILE '" + options.getSourceFile() + "'");
        out.println(" Opcodes " + options.getOpcodeFilter());
        out.println(" " + options.getRecordFilter());
        if (!options.getObjectFilter().isEmpty()) {
            out.println(" Objects: " + options.getObjectFilter());
        }
        if (!options.getXidFilter().isEmpty()) {
            out.println(" XIDs: " + options.getXidFilter());
        }
        if (options.getDba() != 0) {
            out.println(" DBA: " + BlockAddress.formatFileBlock(options.getDba()));
        }
        if (options.getContainerId() >= 0) {
            out.println(" Container ID: " + options.getContainerId());
        }
        if (options.getMaxRecords() > 0) {
            out.println(" Max records: " + options.getMaxRecords());
        }
        out.println();
        out.println();
    }

    /**
     * Many values here are fixed literals, not fields read from the file. Only the version,
     * database ID and name, activation ID, block count and size, group, thread, sequence,
     * resetlogs ID and the SCNs and times come from the header.
     */
    private void printFileHeader(IndentWriter out, RedoLogHeader header, DumpFileReader reader) {
        out.println(" FILE HEADER:");
        out.printf("\tCompatibility Vsn = %d=0x%08x%n", header.getVersionCode(), header.getVersionCode());
        out.printf("\tDb ID=%d=0x%x, Db Name='%s'%n", header.getDbid(), header.getDbid(), header.getDatabaseName());
        out.printf("\tActivation ID=%d=0x%x%n", header.getActivationId(), header.getActivationId());
        out.printf("\tControl Seq=%d=0x%x, File size=%d=0x%x%n",
            0, 0, header.getBlockCount(), header.getBlockCount());
        out.printf("\tFile Number=%d, Blksiz=%d, File Type=2 LOG%n",
            header.getGroup() == 0 ? 0 : header.getGroup(), header.getBlockSize());
        // A next SCN with all bits set is shown as "CURRENT", and the same test further down
        // blanks the next time and prints "No" for End-of-redo stream.
        out.printf(" descrip:\"T %04d, S %010d, SCN %s-%s\"%n",
            header.getThread(),
            header.getSequence().getUnsignedValue(),
            header.getFirstScn().toHex64NoFlag(),
            header.getNextScn().isAllOnes() ? "CURRENT" : header.getNextScn().toHex64NoFlag());
        // The sequence is cast to int so %08x prints its low 32 bits as eight hex digits.
        out.printf(" thread: %d nab: 0x%x seq: 0x%08x hws: 0x%x eot: %d dis: %d%n",
            header.getThread(), 0, (int) header.getSequence().getUnsignedValue(), 0, 0, 0);
        // A null last SCN is printed as sixteen zero digits, both here and on the Enabled scn
        // line.
        out.printf(" resetlogs count: 0x%08x scn: %s%n",
            header.getResetlogsId(),
            header.getLastScn() != null ? header.getLastScn().toHex64NoFlag() : "0x0000000000000000");
        out.printf(" prev resetlogs count: 0x%08x scn: %s%n",
            0, "0x0000000000000001");
        out.printf(" Low  scn: %s %s%n",
            header.getFirstScn().toHex64NoFlag(),
            RedoLogHeader.formatTime(header.getFirstTime()));
        out.printf(" Next scn: %s %s%n",
            header.getNextScn().isAllOnes() ? "0xffffffffffffffff" : header.getNextScn().toHex64NoFlag(),
            header.getNextScn().isAllOnes() ? "" : RedoLogHeader.formatTime(header.getNextTime()));
        out.printf(" Enabled scn: %s%n",
            header.getLastScn() != null ? header.getLastScn().toHex64NoFlag() : "0x0000000000000000");
        out.printf(" Thread closed scn: %s %s%n",
            header.getFirstScn().toHex64NoFlag(),
            RedoLogHeader.formatTime(header.getFirstTime()));
        out.println(" Real next scn: 0xffffffffffffffff");
        out.println(" Disk cksum: 0x0000 Calc cksum: 0x0000");
        out.println();
        out.println(" Terminal recovery stop scn: 0x0000000000000000");
        out.println(" Terminal recovery  01/01/1988 00:00:00");
        out.println(" Most recent redo scn: 0x0000000000000000");
        out.println(" Largest LWN: 0 blocks");
        out.println();
        out.printf(" End-of-redo stream : %s%n",
            header.getNextScn().isAllOnes() ? "No" : "Yes");
        out.println();
        out.println(" Unprotected mode");
        out.println(" Miscellaneous flags: 0x00000000");
        out.println();
        out.println(" Miscellaneous second flags: 0x0");
        out.println();
        out.println(" Thread internal enable indicator: thr: 0, seq: 0 scn: 0x0000000000000000");
        out.println(" Zero blocks: 0");
        out.println(" Format ID is 0");
        out.println(" Enabled redo threads: 1 ");
        out.println(" ");
    }

    /**
     * The filters are checked in a fixed order and the first one that fails drops the vector
     * silently; a dropped vector is neither counted nor printed.
     */
    private void processRecord(IndentWriter out, DumpOptions options,
            RedoRecord record, LwnMember lwn, RedoRecord second,
            ByteOrderCodec codec, RedoLogParser parser) {

        if (!options.isScnAllowed(record.scn)) {
            return;
        }
        if (!options.isOpcodeAllowed(record.opCode)) {
            return;
        }
        if (!options.isObjectAllowed(record.objectNumber)) {
            return;
        }
        if (!options.isDbaAllowed(record.dba)) {
            return;
        }
        if (!options.isContainerAllowed(record.conUid)) {
            return;
        }
        // XID filter - apply only if filter is set
        if (record.xid != null && !record.xid.isEmpty()) {
            if (!options.isXidAllowed(record.xid.toString())
                    && !options.getXidFilter().isEmpty()) {
                return;
            }
        }
        // Limit maxRecords
        if (options.getMaxRecords() > 0 && recordCount >= options.getMaxRecords()
                && (record.changeNumber == 1 || maxRecordsReached)) {
            maxRecordsReached = true;
            return;
        }

        // Track record number
        if (record.changeNumber == 1) {
            recordCount++;
            // firstScn is set only once per dump and lastScn on every new record, so together they
            // give the SCNs of the first and last records that were printed.
            if (firstScn == null) firstScn = record.scn;
            lastScn = record.scn;

            printRecordHeader(out, options, record, lwn, parser);
        }

        changeVectorCount++;
        // merge starts a new opcode at 1 and adds 1 to an existing count.
        opCounts.merge(record.opCode, 1L, Long::sum);

        printChangeVector(out, options, record, codec);
    }

    /**
     * The RBA comes from the parser's current sequence together with the block and offset of the
     * LWN member.
     */
    private void printRecordHeader(IndentWriter out, DumpOptions options,
            RedoRecord record, LwnMember lwn, RedoLogParser parser) {
        String rba = DumpFormat.formatRba(
            parser.getSequence().getUnsignedValue(),
            lwn.block, lwn.offset);
        // VLD defaults to 0x01 when the member has no data or four bytes or fewer; otherwise byte
        // 4 of that data is used as an unsigned value.
        int vld = 0x01;
        if (lwn.data != null && lwn.data.length > 4) {
            vld = lwn.data[4] & 0xFF;
        }

        // CON_UID is masked to its low 16 bits, so the number printed is never negative.
        out.printf("REDO RECORD - Thread:%d RBA: %s LEN: 0x%04x VLD: 0x%02x CON_UID: %d%n",
            parser.getLogFile().getHeader().getThread(),
            rba, lwn.size, vld, record.conUid & 0xFFFF);
        out.printf("SCN: %s SUBSCN:%3d %s%n",
            record.scn.toHex64NoFlag(),
            record.subScn,
            RedoLogHeader.formatTime(parser.getResetlogsScn()));
        out.println();

        // The LWN line needs both the showLwn option and bit 0x04 of VLD. For example, VLD 0x05
        // prints it and VLD 0x01 does not.
        if (options.isShowLwn() && (vld & 0x04) != 0) {
            String lwnRba = DumpFormat.formatRba(
                parser.getSequence().getUnsignedValue(),
                lwn.block, lwn.offset);
            out.printf("(LWN RBA: %s LEN: 0x%08x NST: 0x%04x SCN: %s)%n",
                lwnRba, lwn.size, 0x0001, parser.getCurrentScn().toHex64NoFlag());
        }
    }

    /**
     * Prints the CHANGE line, then the decoded detail at verbosity 1 or higher, then an optional
     * hex dump, and ends with a line holding one space.
     */
    private void printChangeVector(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec) {
        // Undo layer uses the data object id; others prefer the object id
        long objId;
        // Example: opcode 0x0502 gives layer (0x0502 >> 8) & 0xFF = 5, so OBJ is the data object
        // number. For other layers a zero object number falls back to the data object number. Both
        // are masked to unsigned 32 bits.
        int layer = (record.opCode >> 8) & 0xFF;
        if (layer == 5) {
            objId = record.dataObjectNumber & 0xFFFFFFFFL;
        } else {
            objId = record.objectNumber != 0 ? record.objectNumber & 0xFFFFFFFFL
                : (record.dataObjectNumber & 0xFFFFFFFFL);
        }

        out.printf("CHANGE #%d CON_ID:%d TYP:%d CLS:%d AFN:%d DBA:0x%08x OBJ:%d SCN:0x%016x SEQ:%d OP:%s ENC:%d RBL:%d FLG:0x%04x%n",
            record.changeNumber,
            record.conUid & 0xFFFF,
            record.rawOpCode & 0xFF,
            record.cls,
            record.afn,
            record.dba,
            objId,
            record.changeScn.getUnsignedValue(),
            record.seq & 0xFF,
            DumpFormat.opName(record.opCode),
            0, // ENC
            record.rbl,
            record.flags);

        if (options.getVerbosity() >= 1) {
            dispatchChangeVector(out, options, record, codec);
        }

        // The hex dump covers record.size bytes starting at record.dataOffset and is skipped when
        // there is no payload.
        if (options.isDumpHex() && record.payload != null) {
            out.println("Hex dump of change vector:");
            out.println(DumpFormat.hexDump(record.payload, record.dataOffset, record.size));
        }
        out.println(" ");
    }

    /**
     * The high byte of the opcode picks the layer printer and the low byte is passed on as the
     * sub-op. Example: 0x0B05 gives layer 11 and sub 5, which prints through printBlockOp as URP.
     */
    private void dispatchChangeVector(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec) {
        int layer = (record.opCode >> 8) & 0xFF;
        int sub = record.opCode & 0xFF;

        switch (layer) {
            case 5:
                printUndoOp(out, options, record, codec, sub);
                break;
            case 10:
                printIndexOp(out, options, record, codec, sub);
                break;
            case 11:
                printBlockOp(out, options, record, codec, sub);
                break;
            case 24:
                printDdlOp(out, options, record, codec, sub);
                break;
            case 4:
                printBlockCleanout(out, options, record, codec, sub);
                break;
            case 13:
                printLobOp(out, options, record, codec, sub);
                break;
            // Layers with no printer get a description only at verbosity 2 or higher; at verbosity
            // 1 they print nothing after the CHANGE line.
            default:
                if (options.getVerbosity() >= 2) {
                    out.println(DumpFormat.describeUnknownOp(record.opCode));
                }
                break;
        }
    }

    /**
     * Only sub-op 0x01 prints a line; the SCN comes from the change and every other value on the
     * line is a fixed literal.
     */
    private void printBlockCleanout(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int sub) {
        if (sub == 0x01) {
            out.println("Block cleanout record, scn:  " + record.changeScn.toHex64NoFlag()
                + " ver: 0x01 opt: 0x02 bigscn: Y compact: Y spare: 00000000, entries follow...");
        }
    }

    /**
     * Each handled sub-op looks for its own field ID with a fresh cursor. If the field is not
     * found nothing is printed, and a RedoException is shown only at verbosity 3.
     */
    private void printUndoOp(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int sub) {
        int[] cursor = {0};
        int[] offset = {0};
        int[] length = {0};

        try {
            switch (sub) {
                case 0x01:
                    if (RedoRecord.locateField(codec, record, cursor, offset, length, 50101)) {
                        printUndoBlockRedo(out, options, record, codec, offset[0], length[0]);
                    }
                    break;
                case 0x02:
                    if (RedoRecord.locateField(codec, record, cursor, offset, length, 50201)) {
                        printTxHeaderRedo(out, options, record, codec, offset[0], length[0]);
                    }
                    break;
                case 0x04:
                    if (RedoRecord.locateField(codec, record, cursor, offset, length, 50401)) {
                        printTxCommitRedo(out, options, record, codec, offset[0], length[0]);
                    }
                    break;
                default:
                    if (options.getVerbosity() >= 2) {
                        out.println("Undo operation " + sub);
                    }
                    break;
            }
        } catch (RedoException e) {
            if (options.getVerbosity() >= 3) {
                out.println("*** Parse error: " + e.getMessage());
            }
        }
    }

    /**
     * Returns without output when the field is shorter than 20 bytes, since reads go up to byte
     * pos+18. Bytes 6 and 7 and byte 19 are not read.
     */
    private void printUndoBlockRedo(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int pos, int len) {
        if (len < 20) return;
        byte[] payload = record.payload;

        int siz = codec.readUShort(payload, pos);
        int spc = codec.readUShort(payload, pos + 2);
        int flg = codec.readUShort(payload, pos + 4);
        int xidUsn = codec.readUShort(payload, pos + 8);
        int xidSlot = codec.readUShort(payload, pos + 10);
        int xidSqn = (int) codec.readUInt32(payload, pos + 12);
        int seq = codec.readUShort(payload, pos + 16);
        int rec = payload[pos + 18] & 0xFF;

        out.printf("ktudb redo: siz: %d spc: %d flg: 0x%04x seq: 0x%04x rec: 0x%02x%n",
            siz, spc, flg, seq, rec);
        out.printf("            xid:  0x%04x.%03x.%08x  %n", xidUsn, xidSlot, xidSqn);

        // Each flag bit maps to one Yes/No cell. Bit 0x01 clear means Regular undo. For example,
        // flg 0x0018 gives Regular undo, User undo done Yes and the Begin trans line from bit
        // 0x08.
        boolean regular = (flg & 0x01) == 0;
        boolean userDone = (flg & 0x10) != 0;
        boolean splitBuf = (flg & 0x04) != 0;
        boolean tempObj = (flg & 0x20) != 0;
        boolean tsUndo = (flg & 0x80) != 0;
        boolean userOnly = (flg & 0x40) != 0;

        out.printf("[Undo type  ] %s  [User undo done   ] %s  [Last buffer split] %s %n",
            regular ? "Regular undo" : "Temp undo  ",
            userDone ? "Yes" : " No",
            splitBuf ? "Yes" : " No");
        out.printf("[Temp object]          %s  [Tablespace Undo  ] %s  [User only        ] %s %n",
            tempObj ? "Yes" : " No",
            tsUndo ? "Yes" : " No",
            userOnly ? "Yes" : " No");
        out.printf("[FDA        ]  No %n");
        if ((flg & 0x08) != 0) {
            out.println("Begin trans    ");
        }
    }

    /**
     * Needs at least 21 bytes because the last fixed read is the byte at pos+20.
     */
    private void printTxHeaderRedo(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int pos, int len) {
        if (len < 21) return;
        byte[] payload = record.payload;

        int slt = codec.readUShort(payload, pos);
        int sqn = (int) codec.readUInt32(payload, pos + 4);
        int ubaAddr = (int) codec.readUInt32(payload, pos + 8);
        int ubaSeq = codec.readUShort(payload, pos + 12);
        int ubaRec = payload[pos + 14] & 0xFF;
        int flg = codec.readUShort(payload, pos + 16);
        int siz = codec.readUShort(payload, pos + 18);
        int fbi = payload[pos + 20] & 0xFF;

        // The parent XID reads up to byte pos+31, so it is decoded only from fields of 32 bytes or
        // more and otherwise prints as zeros.
        int pxidUsn = 0, pxidSlot = 0, pxidSqn = 0;
        if (len >= 32) {
            pxidUsn = codec.readUShort(payload, pos + 24);
            pxidSlot = codec.readUShort(payload, pos + 26);
            pxidSqn = (int) codec.readUInt32(payload, pos + 28);
        }

        out.printf("ktudh redo: slt: 0x%04x sqn: 0x%08x flg: 0x%04x siz: %d fbi: %d%n",
            slt, sqn, flg, siz, fbi);
        out.printf("            uba: 0x%08x.%04x.%02x    pxid:  0x%04x.%03x.%08x%n",
            ubaAddr, ubaSeq, ubaRec, pxidUsn, pxidSlot, pxidSqn);
    }

    /**
     * Needs at least 20 bytes, although the last byte read is at pos+16; bytes 2-3, 10-15 and 17
     * onward are not read.
     */
    private void printTxCommitRedo(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int pos, int len) {
        if (len < 20) return;
        byte[] payload = record.payload;

        // ktucm field offsets differ from ktudh
        int slt = codec.readUShort(payload, pos);
        int sqn = (int) codec.readUInt32(payload, pos + 4);
        int srt = payload[pos + 8] & 0xFF;
        int sta = payload[pos + 9] & 0xFF;
        int flg = payload[pos + 16] & 0xFF;

        out.printf("ktucm redo: slt: 0x%04x sqn: 0x%08x srt: %d sta: %d flg: 0x%x%n",
            slt, sqn, srt, sta, flg);
    }

    /**
     * The sub-op line is printed first, then the KTB section for every sub-op, including ones that
     * print nothing at lower verbosity.
     */
    private void printIndexOp(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int sub) {
        switch (sub) {
            case 0x02:
                out.println("index redo (kdxlin):  insert leaf row");
                break;
            case 0x04:
                out.println("index redo (kdxlde):  delete leaf row");
                break;
            default:
                if (options.getVerbosity() >= 2) {
                    out.println("index operation " + sub);
                }
                break;
        }
        // Print common transaction and block info
        printTxnBlockRedo(out, options, record, codec);
    }

    /**
     * Prints the KTB section before the KDO line, the reverse of printIndexOp. Unknown sub-ops are
     * shown in hex, so sub 0x0A prints as "0x0a".
     */
    private void printBlockOp(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int sub) {
        // Print common transaction info
        printTxnBlockRedo(out, options, record, codec);

        // KDO header line
        String kdoName;
        String rowDeps = "row dependencies Disabled";
        switch (sub) {
            case 0x02: kdoName = "IRP"; break;
            case 0x03: kdoName = "DRP"; break;
            case 0x04: kdoName = "LKR"; break;
            case 0x05: kdoName = "URP"; break;
            case 0x06: kdoName = "ORP"; break;
            case 0x08: kdoName = "CFA"; break;
            case 0x0B: kdoName = "QMI"; break;
            case 0x0C: kdoName = "QMD"; break;
            default:   kdoName = String.format("0x%02x", sub); break;
        }
        out.println("KDO Op code: " + kdoName + " " + rowDeps);

        // Parse block-level fields
        printIndexBlockOp(out, options, record, codec, sub);
    }

    /**
     * Prints the KTB redo section (transaction info) of a change vector.
     */
    private void printTxnBlockRedo(IndentWriter out, DumpOptions options, RedoRecord record, ByteOrderCodec codec) {
        // Fresh cursor state, so this lookup does not depend on any lookup done earlier for the
        // same record.
        int[] cursor = {0};
        int[] offset = {0};
        int[] length = {0};

        try {
            // Returns quietly when the field is missing or shorter than the four header bytes read
            // below.
            if (!RedoRecord.locateField(codec, record, cursor, offset, length, 90001)
                    || length[0] < 4) {
                return;
            }

            byte[] payload = record.payload;
            int op = payload[offset[0]] & 0xFF;
            int ver = payload[offset[0] + 1] & 0xFF;
            // The compat value is the high nibble of the third byte; for example, 0x30 gives
            // compat 3.
            int compat = (payload[offset[0] + 2] >> 4) & 0x0F;
            int padding = payload[offset[0] + 3] & 0xFF;

            // Header line
            out.println("KTB Redo ");
            out.printf("op: 0x%02x  ver: 0x%02x  %n", op, ver);
            out.printf("compat bit: %d (post-11) padding: %d%n", compat, padding);

            // Parse by opcode type (op & 0x0F)
            int opCode = op & 0x0F;
            String opName;
            switch (opCode) {
                case 0x01: opName = "F"; break;
                case 0x02: opName = "C"; break;
                case 0x03: opName = "Z"; break;
                case 0x04: opName = "L"; break;
                case 0x05: opName = "R"; break;
                case 0x06: opName = "N"; break;
                default:   opName = "?"; break;
            }

            // Fields start 4 or 8 bytes in, depending on the version bits
            int base = ((ver & 0x03) == 0) ? 4 : 8;
            if (opCode == 0x01) {
                // Just xid/uba, no itl
                if (length[0] >= base + 16) {
                    int xidUsn = codec.readUShort(payload, offset[0] + base);
                    int xidSlot = codec.readUShort(payload, offset[0] + base + 2);
                    int xidSqn = (int) codec.readUInt32(payload, offset[0] + base + 4);
                    int ubaAddr = (int) codec.readUInt32(payload, offset[0] + base + 8);
                    int ubaSeq = codec.readUShort(payload, offset[0] + base + 12);
                    int ubaRec = payload[offset[0] + base + 14] & 0xFF;

                    out.printf("op: %s  xid:  0x%04x.%03x.%08x    uba: 0x%08x.%04x.%02x%n",
                        opName, xidUsn, xidSlot, xidSqn, ubaAddr, ubaSeq, ubaRec);
                }
            } else if (opCode == 0x04) {
                // ITL info: xid, uba and optionally lock count and scn
                if (length[0] >= base + 24) {
                    int xidUsn = codec.readUShort(payload, offset[0] + base);
                    int xidSlot = codec.readUShort(payload, offset[0] + base + 2);
                    int xidSqn = (int) codec.readUInt32(payload, offset[0] + base + 4);
                    int ubaAddr = (int) codec.readUInt32(payload, offset[0] + base + 8);
                    int ubaSeq = codec.readUShort(payload, offset[0] + base + 12);
                    int ubaRec = payload[offset[0] + base + 14] & 0xFF;

                    int lockCount = 0;
                    long scn = 0;
                    // Lock count and SCN stay zero unless the field holds base+32 bytes. The SCN
                    // is built from a 32-bit low part and a 16-bit wrap: wrap 0x0001 with low
                    // 0x00000010 gives 0x0000000100000010.
                    if (length[0] >= base + 32) {
                        // lkc at offset 18, scn at offset 20
                        lockCount = codec.readUShort(payload, offset[0] + base + 18);
                        long scnLow = codec.readUInt32(payload, offset[0] + base + 20);
                        int scnWrap = codec.readUShort(payload, offset[0] + base + 24);
                        scn = scnLow | ((long) scnWrap << 32);
                    }

                    out.printf("op: %s  itl: xid:  0x%04x.%03x.%08x uba: 0x%08x.%04x.%02x%n",
                        opName, xidUsn, xidSlot, xidSqn, ubaAddr, ubaSeq, ubaRec);
                    out.printf("                      flg: C---    lkc:  %d     scn:  0x%016x%n", lockCount, scn);
                }
            } else if (opCode == 0x02) {
                // Just uba, no xid info at that position
                if (length[0] >= base + 8) {
                    int ubaAddr = (int) codec.readUInt32(payload, offset[0] + base);
                    int ubaSeq = codec.readUShort(payload, offset[0] + base + 4);
                    int ubaRec = payload[offset[0] + base + 6] & 0xFF;

                    out.printf("op: %s  uba: 0x%08x.%04x.%02x%n", opName, ubaAddr, ubaSeq, ubaRec);
                }
            }
        } catch (RedoException e) {
            // Silently ignore parse errors
        }
    }

    /**
     * Block operation parsing: block header fields followed by
     * type-specific detail fields.
     */
    private void printIndexBlockOp(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int sub) {
        // The two lookups share one cursor, so the second field ID is searched from where the
        // first lookup left off.
        int[] cursor = {0};
        int[] offset = {0};
        int[] length = {0};
        int pos = 0, len = 0;

        int bdba = 0, hdba = 0, maxfr = 0, itli = 0, ispac = 0, flags = 0;

        try {
            if (RedoRecord.locateField(codec, record, cursor, offset, length, 90001)
                && RedoRecord.locateField(codec, record, cursor, offset, length, 90002)) {
                pos = offset[0];
                len = length[0];
                byte[] payload = record.payload;

                // When either field is missing or shorter than 14 bytes, every header value stays
                // 0, and pos and len stay 0 as well. The sub-op printers below then see len 0 and
                // print their insufficient-data message or zero values.
                if (len >= 14) {
                    bdba = (int) codec.readUInt32(payload, pos);
                    hdba = (int) codec.readUInt32(payload, pos + 4);
                    maxfr = codec.readUShort(payload, pos + 8);
                    flags = payload[pos + 11] & 0xFF;
                    itli = payload[pos + 12] & 0xFF;
                    ispac = payload[pos + 13] & 0xFF;
                }
            }
        } catch (Exception e) {
            // Use defaults
        }

        // Block header info line
        String xtype = transactionTypeName(flags);
        out.printf("  xtype: %s flags: 0x%08x  bdba: 0x%08x  hdba: 0x%08x%n",
            xtype, flags, bdba, hdba);
        out.printf("itli: %d  ispac: %d  maxfr: %d%n", itli, ispac, maxfr);

        // Type-specific detail fields, placed after block header
        switch (sub) {
            case 0x02: // IRP
            case 0x06: // ORP
                printIrpOrpDetails(out, options, record, codec, pos, len);
                break;
            case 0x03: // DRP
                printTabnSlot(out, options, record, codec, pos, len);
                break;
            case 0x04: // LKR
                printTabnSlotTo(out, options, record, codec, pos, len);
                break;
            case 0x05: // URP
                printUrpDetails(out, options, record, codec, pos, len);
                break;
            case 0x08: // CFA
                printCfaDetails(out, options, record, codec, pos, len);
                break;
            default:
                // Generic: just print slot from offset 14
                int slot = len >= 18 ? codec.readUShort(record.payload, pos + 14) : 0;
                out.printf("tabn: 0 slot: %d(0x%x)%n", slot, slot);
                break;
        }

        // Columns are listed only when the option is set and the record reports at least one
        // column.
        if (options.isShowColumns() && record.columnCount > 0) {
            printColumns(out, options, record, codec);
        }
    }

    // Transaction type from the low two bits of the flags byte
    private String transactionTypeName(int type) {
        switch (type & 0x03) {
            case 1: return "XA";
            case 2: return "XR";
            case 3: return "CR";
            default: return "XA";
        }
    }

    // IRP/ORP details at offsets 16-44 relative to block header start
    private void printIrpOrpDetails(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int pos, int len) {
        // The fixed reads reach pos+44, and a field shorter than 48 bytes stops with a message.
        if (len < 48) {
            out.println("(insufficient data for IRP/ORP details)");
            return;
        }
        byte[] payload = record.payload;

        int fb = payload[pos + 16] & 0xFF;
        int lb = payload[pos + 17] & 0xFF;
        int cc = payload[pos + 18] & 0xFF;
        int sizeDelt = codec.readUShort(payload, pos + 40);
        int slot = codec.readUShort(payload, pos + 42);
        int tabn = payload[pos + 44] & 0xFF;

        out.printf("tabn: %d slot: %d(0x%x) size/delt: %d%n", tabn, slot, slot, sizeDelt);
        String flagText = DumpFormat.formatFlags((byte) fb);
        out.printf("fb: %s lb: 0x%x  cc: %d%n", flagText, lb, cc);

        // Head RID and Next RID lines
        // hrid printed when bit 0x08 set and bit 0x20 not set
        boolean isHead = (fb & 0x08) != 0;
        boolean isFirst = (fb & 0x20) != 0;
        // The head RID needs bit 0x08 set and bit 0x20 clear, and a zero first word suppresses it.
        // For example, fb 0x08 can print it and fb 0x28 never does.
        if (isHead && !isFirst) {
            int hridUsn = (int) codec.readUInt32(payload, pos + 20);
            int hridSlot = codec.readUShort(payload, pos + 24);
            if (hridUsn != 0) {  // Only print if nonzero
                out.printf("hrid: 0x%08x.%d%n", hridUsn, hridSlot);
            }
        }
        // nrid printed when bit 0x04 not set
        boolean isLast = (fb & 0x04) != 0;
        // The next RID is printed whenever bit 0x04 of fb is clear, including when its value is
        // zero.
        if (!isLast) {
            int nridBlk = (int) codec.readUInt32(payload, pos + 28);
            int nridSlot = codec.readUShort(payload, pos + 32);
            out.printf("nrid:  0x%08x.%d%n", nridBlk, nridSlot);
        }
        // The null marker depends only on the column count: "*" when cc is 0 and "-" otherwise.
        out.printf("null: %s%n", cc == 0 ? "*" : "-");
    }

    // DRP: tabn/slot
    private void printTabnSlot(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int pos, int len) {
        int slot = 0, tabn = 0;
        // Slot needs 20 bytes and tabn 21; shorter fields leave those values at zero.
        if (len >= 20) {
            slot = codec.readUShort(record.payload, pos + 16);
            if (len >= 21) {
                tabn = record.payload[pos + 18] & 0xFF;
            }
        }
        out.printf("tabn: %d slot: %d(0x%x)%n", tabn, slot, slot);
    }

    // LKR: has 'to' field
    private void printTabnSlotTo(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int pos, int len) {
        int slot = 0, tabn = 0, to = 0;
        if (len >= 20) {
            slot = codec.readUShort(record.payload, pos + 16);
            if (len >= 21) {
                tabn = record.payload[pos + 18] & 0xFF;
            }
            // With a field of 20 or 21 bytes, "to" is printed as 0.
            if (len >= 22) {
                to = record.payload[pos + 19] & 0xFF;
            }
        }
        out.printf("tabn: %d slot: %d to: %d%n", tabn, slot, to);
    }

    // URP: fb, lb, cc, tabn, slot, flag, lock, ckix, ncol, nnew
    private void printUrpDetails(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int pos, int len) {
        // All reads fall within pos..pos+25, so 26 bytes is enough. Lock is printed from the lb
        // byte.
        if (len < 26) {
            out.println("(insufficient data for URP details)");
            return;
        }
        byte[] payload = record.payload;

        int fb = payload[pos + 16] & 0xFF;
        int lb = payload[pos + 17] & 0xFF;
        int cc = payload[pos + 18] & 0xFF;
        int tabn = payload[pos + 19] & 0xFF;
        int slot = codec.readUShort(payload, pos + 20);
        int flag = payload[pos + 22] & 0xFF;
        int nnew = payload[pos + 23] & 0xFF;
        int ckix = payload[pos + 24] & 0xFF;
        int ncol = payload[pos + 25] & 0xFF;

        String flagText = DumpFormat.formatFlags((byte) fb);
        out.printf("tabn: %d slot: %d(0x%x) flag: 0x%02x lock: %d ckix: %d%n",
            tabn, slot, slot, flag, lb, ckix);
        out.printf("ncol: %d nnew: %d%n", ncol, nnew);
    }

    // CFA details
    private void printCfaDetails(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int pos, int len) {
        // Fields of fewer than 32 bytes stop with a message; the reads go up to pos+28.
        if (len < 32) {
            out.println("(insufficient data for CFA details)");
            return;
        }
        byte[] payload = record.payload;
        int nridBlk = (int) codec.readUInt32(payload, pos + 16);
        int nridSlot = codec.readUShort(payload, pos + 20);
        int slot = codec.readUShort(payload, pos + 24);
        int flag = payload[pos + 26] & 0xFF;
        int tabn = payload[pos + 27] & 0xFF;
        int lock = payload[pos + 28] & 0xFF;

        out.printf("tabn: %d slot: %d(0x%x) flag: 0x%02x%n", tabn, slot, slot, flag);
        out.printf("lock: %d nrid: 0x%08x.%d%n", lock, nridBlk, nridSlot);
    }

    /**
     * The loop ends when cursor[0] reaches record.fieldCount or when locateField returns false.
     */
    private void printColumns(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec) {
        int[] cursor = {0};
        int[] offset = {0};
        int[] length = {0};

        try {
            while (cursor[0] < record.fieldCount
                    && RedoRecord.locateField(codec, record, cursor, offset, length, 90100)) {

                // Fields found while the cursor is 2 or less are skipped. The first printed
                // column, at cursor 3, is labelled col 0, and a zero-length field prints as
                // *NULL*.
                if (cursor[0] > 2) {
                    int col = cursor[0] - 3;
                    if (length[0] == 0) {
                        out.printf("col %2d: *NULL*%n", col);
                    } else {
                        out.printf("col %2d: [%2d]  %s%n", col, length[0],
                            DumpFormat.columnValue(record.payload, offset[0], length[0]));
                    }
                }
            }
        } catch (RedoException e) {
            // Silently ignore parse errors
        }
    }

    private void printLobOp(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int sub) {
        out.println("LOB operation");
    }

    private void printDdlOp(IndentWriter out, DumpOptions options,
            RedoRecord record, ByteOrderCodec codec, int sub) {
        out.println("DDL operation");
    }

    /**
     * The file size and block count come from the reader; the counters come from this dump's
     * fields.
     */
    private void printSummary(IndentWriter out, DumpOptions options,
            RedoLogHeader header, DumpFileReader reader) {
        out.println();
        out.println("*** DUMP COMPLETED ***");
        out.println("Summary:");
        out.println("  Source file: " + options.getSourceFile());
        out.println("  File size: " + DumpFormat.formatSize(reader.getFileLength()));
        out.println("  Block size: " + header.getBlockSize() + " bytes");
        out.println("  Total blocks: " + reader.getBlockCount());
        out.println("  Redo records: " + recordCount);
        out.println("  Change vectors: " + changeVectorCount);
        out.println("  LWN count: " + lwnCount);
        out.println();

        if (firstScn != null && lastScn != null) {
            out.println("  SCN range: " + firstScn.toHex64NoFlag()
                + " - " + lastScn.toHex64NoFlag());
        }
        out.println();

        out.println("  OpCode distribution:");
        // Lists at most 20 opcodes, largest count first. Each key is split into layer.sub, so
        // 0x0B02 is printed as OP 11.2.
        opCounts.entrySet().stream()
            .sorted(Map.Entry.<Integer, Long>comparingByValue().reversed())
            .limit(20)
            .forEach(entry -> {
                int op = entry.getKey();
                out.printf("    OP %2d.%-2d (%s): %d%n",
                    (op >> 8) & 0xFF, op & 0xFF,
                    RedoRecord.OPCODE_NAMES.lookup(op),
                    entry.getValue());
            });

        out.println();
        out.println("  Errors encountered: " + errorCount);
        out.println();
        out.println("*** End of dump ***");
    }

    public long getRecordCount() { return recordCount; }
    public long getChangeVectorCount() { return changeVectorCount; }
    public int getLwnCount() { return lwnCount; }
    public int getErrorCount() { return errorCount; }
    /**
     * Returns a read-only view, so callers cannot change the counts. The view is backed by the
     * live map, so it reflects any later dump made with this instance.
     */
    public Map<Integer, Long> getOpCounts() { return Collections.unmodifiableMap(opCounts); }
}
