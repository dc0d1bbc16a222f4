/*
 * Finds the bootstrap$ segment from the first block header of the system datafile, or from preset
 * file and tablespace maps, and exports its rows to bootstrap$.dat. It then scans such a file for
 * CREATE CLUSTER and CREATE TABLE lines that carry a STORAGE clause, turns each into a
 * BootstrapEntry in the context's dictEntries, writes those entries as "unload table" statements
 * to dict.ddl, and prints a one-line summary per entry. All state lives in the shared DbRecoverer
 * context: the block buffer, the CSV writer, the file maps and the entry list. bootstrap$.dat must
 * exist before the definitions are loaded, unless a manual copy exists, and entries must be in
 * dictEntries before they are written or printed.
 */
package solsara;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class BootstrapLoader {
    private static final Logger LOG = LoggerFactory.getLogger(BootstrapLoader.class);
    /**
     * Shared recovery state. This class replaces and overwrites its dataBuffer and appends to its
     * dictEntries; block size, offsets, database version, byte order and output directory are also
     * read from it.
     */
    private final DbRecoverer context;

    BootstrapLoader(DbRecoverer context) {
        this.context = context;
    }

    /**
     * Only builds the templates in memory and drops the returned factory; generateBootstrapFile
     * calls initAll again to get its own reference.
     */
    void initTemplates() {
        ColumnTemplateFactory.initAll();
        LOG.error("copyColumnTemplateFiles: System templates initialized in memory (no file copy needed)");
    }

    /**
     * Returns false if the template is missing, the block number derived from the header is not
     * positive, or any step throws; the export itself runs only for a positive block number.
     */
    boolean generateBootstrapFile(String sysFilePath) {
        boolean result = true;
        FileChannel channel = null;
        try {
            BlockIo.prepareFile(sysFilePath);
            LOG.error("bootstraping the sysFilePath is {}", sysFilePath);
            // The read position is headerOffset blocks into the file plus dataOffset, e.g. 1 *
            // 8192 + 0 = 8192 for an 8 KB block with no data offset.
            channel = BlockIo.openChannel(context.headerOffset * context.blockSizeOverride + context.dataOffset);
            // readBlock sets the limit to blockSizeOverride, and a limit above capacity would
            // throw, so the buffer is reallocated whenever its size differs from the configured
            // block size.
            if (context.dataBuffer.capacity() != context.blockSizeOverride) {
                context.dataBuffer = null;
                context.dataBuffer = ByteBuffer.allocate(context.blockSizeOverride);
            }
            context.dataBuffer.clear();
            readBlock(channel, context.dataBuffer, context.blockSizeOverride);
            long currTablespaceNO;
            long currRFileNO;
            String rdbafromSYSBlock1 = "";
            try {
                // Without preset relative file numbers, the numbers and the header string are
                // parsed from the block just read; with them, both numbers come from the two maps
                // keyed by this path, and the header string is a fixed value that depends only on
                // the database version.
                if (context.rfileMap == null) {
                    context.blockAnalyzer.setBlockAddress(1L);
                    context.blockAnalyzer.setRetry(true);
                    context.blockAnalyzer.openBuffer(context.dataBuffer, context.bigEndian);
                    context.blockAnalyzer.parse();
                    rdbafromSYSBlock1 = context.blockAnalyzer.getHeaderString();
                    currTablespaceNO = context.blockAnalyzer.getTablespaceNo();
                    currRFileNO = context.blockAnalyzer.getRelativeFileNo();
                    LOG.error("find kcvfhrdb in system01.dbf file header, kcvfhrdb is {}", rdbafromSYSBlock1);
                    // For version 9 the header string is followed one step further: the block it
                    // points to is read and a new string is taken from it.
                    if (context.dbVersion == 9) {
                        rdbafromSYSBlock1 = context.readHeaderRdb(rdbafromSYSBlock1, channel, sysFilePath);
                        LOG.error("find 9i real kcvfhrdb, kcvfhrdb is {}", rdbafromSYSBlock1);
                    }
                } else {
                    currTablespaceNO = context.tablespaceMap.get(sysFilePath).longValue();
                    currRFileNO = context.rfileMap.get(sysFilePath).intValue();
                    rdbafromSYSBlock1 = "00 40 02 08";
                    LOG.error("ignoring file header , using kcvfhrdb as {}", rdbafromSYSBlock1);
                    if (context.dbVersion == 9) {
                        rdbafromSYSBlock1 = "00 40 01 79";
                        LOG.error("ignoring file header , using 9i kcvfhrdb as {}", rdbafromSYSBlock1);
                    }
                }
            } catch (Exception e) {
                LOG.error("Unexpected error", e);
                LOG.error("SYSTEM01.DBF header is corrupted, now set currTablespaceNO=0  currRFileNO=1 and probing the bootstrap$ object ");
                currTablespaceNO = 0;
                currRFileNO = 1;
            }
            ColumnTemplateFactory factory = ColumnTemplateFactory.initAll();
            ColumnTemplate tpl = factory.getTemplate("bootstrap$");
            if (tpl != null) {
                // withPath returns the template to use, so the result is kept; it names the same
                // bootstrap$.dat that the writer opens below, and values are decoded as ascii.
                tpl = tpl.withPath(context.dataDirPath + "./bootstrap$.dat");
                tpl.setDecodeCharset("ascii");
            } else {
                LOG.error("ERROR: bootstrap$ template not found in registry");
                result = false;
            }
            // Only a positive block number leads to an export; otherwise the method returns false
            // without opening the output file.
            long rdbablock = HexUtil.rdbaToBlock(rdbafromSYSBlock1, false);
            if (rdbablock > 0) {
                context.csvWriter.open(context.dataDirPath + "./bootstrap$.dat");
                LOG.error("generating bootstrap$.dat, using db version as {} currRFileNO is {} currTablespaceNO is {} bootstrap$ block number is  {}",
                        Integer.valueOf(context.dbVersion), Long.valueOf(currRFileNO), Long.valueOf(currTablespaceNO), Long.valueOf(rdbablock));
                // The writer is closed even when the export throws; that exception then reaches
                // the outer catch and the method returns false.
                try {
                    context.exportSegment(currRFileNO, rdbablock, currTablespaceNO, tpl, context.csvWriter, context.solsaRaFlag, -1);
                } finally {
                    context.csvWriter.close();
                }
            } else {
                result = false;
                LOG.error("Error to get RDBA block number.");
            }
        } catch (Exception e) {
            result = false;
            LOG.error("Unexpected error", e);
        }
        return result;
    }

    /**
     * Reads one block of the file at sysFilePath at position block * blockSizeOverride +
     * dataOffset (block 100 with 8 KB blocks and no offset gives 819200) and returns the string at
     * byte 76 of it. It overwrites the shared dataBuffer, so the first header block read earlier
     * is no longer in it.
     */
    String readHeaderRdb(String rdbafromSYSBlock1, FileChannel channel2, String sysFilePath)
            throws Exception {
        long rdbablock = HexUtil.rdbaToBlock(rdbafromSYSBlock1, false);
        FileChannel channel = BlockIo.openChannel(sysFilePath, rdbablock * context.blockSizeOverride + context.dataOffset);
        context.dataBuffer.clear();
        readBlock(channel, context.dataBuffer, context.blockSizeOverride);
        BlockReader3 b3 = new BlockReader3();
        b3.setBuffer(context.dataBuffer);
        String kcvfhrdb = b3.readString(76);
        return kcvfhrdb;
    }

    /**
     * Reads exactly one block: the limit stops a read past bufferSize, and a shorter read clears
     * the buffer and throws EOFException. The caller's buffer must hold at least bufferSize bytes.
     */
    static void readBlock(FileChannel channel, ByteBuffer buf, int bufferSize) throws IOException {
        buf.clear();
        buf.limit(bufferSize);
        int bytesRead = BlockIo.readInto(channel, buf);
        if (bytesRead != bufferSize) {
            buf.clear();
            throw new java.io.EOFException("Incomplete bootstrap block read: " + bytesRead + "/" + bufferSize);
        }
        // Flipping leaves position 0 and limit bufferSize, so parsers read the block from its
        // first byte.
        buf.flip();
    }

    /**
     * Uses ./manual/bootstrap$.dat when it exists, is a regular file and is non-empty; otherwise
     * uses bootstrap$.dat in the data directory. Both branches make the same six calls in the same
     * order (the two clusters, then OBJ$, TAB$, COL$ and USER$), and the method returns true
     * whenever it returns normally.
     */
    boolean loadBootstrapDefinitions() {
        String manualPath = "./manual/";
        File tableFile = new File(manualPath + "bootstrap$.dat");
        LOG.debug("the manual path for bootstrap$ is {}bootstrap$.dat", manualPath);
        if (tableFile.exists() && !tableFile.isDirectory() && tableFile.length() != 0) {
            LOG.debug("the manual load bootstrap$.dat exists & not empty, using it:{}bootstrap$.dat", manualPath);
            context.generateSegmentTemplateFor(manualPath + "bootstrap$.dat", "C_OBJ#", null, 3);
            context.generateSegmentTemplateFor(manualPath + "bootstrap$.dat", "C_USER#", null, 3);
            context.generateSegmentTemplateFor(manualPath + "bootstrap$.dat", "OBJ$", "OBJ$( OBJ# number, DATAOBJ# number, OWNER# number,\n    NAME clean varchar2(30), NAMESPACE ignore, SUBNAME varchar2(30),\n    TYPE# number, CTIME ignore, MTIME ignore, STIME ignore,\n    STATUS ignore, REMOTEOWNER ignore, LINKNAME ignore,\n    FLAGS ignore, OID$ hexraw)", 2);
            context.parseTableEntry(manualPath + "bootstrap$.dat", "TAB$",
                    "TAB$( OBJ# number, DATAOBJ# number,\n    TS# number, FILE# number, BLOCK# number,\n    BOBJ# number, TAB# number, COLS number, CLUCOLS number,\n    PCTFREE$ ignore, PCTUSED$ ignore, INITRANS ignore, MAXTRANS ignore,\n    FLAGS ignore, AUDIT$ ignore, ROWCNT ignore, BLKCNT ignore,\n    EMPCNT ignore, AVGSPC ignore, CHNCNT ignore, AVGRLN ignore,\n    AVGSPC_FLB ignore, FLBCNT ignore,\n    ANALYZETIME ignore, SAMPLESIZE ignore,\n    DEGREE ignore, INSTANCES ignore,\n    INTCOLS ignore, KERNELCOLS number, PROPERTY number)");
            context.parseTableEntry(manualPath + "bootstrap$.dat", "COL$",
                    "COL$( OBJ# number, COL# number , SEGCOL# number,\n    SEGCOLLENGTH ignore, OFFSET ignore, NAME char(30),\n    TYPE# number, LENGTH number, FIXEDSTORAGE ignore,\n    PRECISION# number, SCALE number, NULL$ ignore, DEFLENGTH ignore,\n    DEFAULT$ ignore, INTCOL# number, PROPERTY number,\n    CHARSETID number, CHARSETFORM number)");
            context.parseTableEntry(manualPath + "bootstrap$.dat", "USER$",
                    "USER$( USER# number, NAME varchar2(30))");
            return true;
        } else {
            LOG.debug("the manual load bootstrap$.dat not exists, using default :{}./bootstrap$.dat", context.dataDirPath);
            context.generateSegmentTemplateFor(context.dataDirPath + "./bootstrap$.dat", "C_OBJ#", null, 3);
            context.generateSegmentTemplateFor(context.dataDirPath + "./bootstrap$.dat", "C_USER#", null, 3);
            context.generateSegmentTemplateFor(context.dataDirPath + "./bootstrap$.dat", "OBJ$", "OBJ$( OBJ# number, DATAOBJ# number, OWNER# number,\n    NAME clean varchar2(30), NAMESPACE ignore, SUBNAME varchar2(30),\n    TYPE# number, CTIME ignore, MTIME ignore, STIME ignore,\n    STATUS ignore, REMOTEOWNER ignore, LINKNAME ignore,\n    FLAGS ignore, OID$ hexraw)", 2);
            context.parseTableEntry(context.dataDirPath + "./bootstrap$.dat", "TAB$", "TAB$( OBJ# number, DATAOBJ# number,\n    TS# number, FILE# number, BLOCK# number,\n    BOBJ# number, TAB# number, COLS number, CLUCOLS number,\n    PCTFREE$ ignore, PCTUSED$ ignore, INITRANS ignore, MAXTRANS ignore,\n    FLAGS ignore, AUDIT$ ignore, ROWCNT ignore, BLKCNT ignore,\n    EMPCNT ignore, AVGSPC ignore, CHNCNT ignore, AVGRLN ignore,\n    AVGSPC_FLB ignore, FLBCNT ignore,\n    ANALYZETIME ignore, SAMPLESIZE ignore,\n    DEGREE ignore, INSTANCES ignore,\n    INTCOLS ignore, KERNELCOLS number, PROPERTY number)");
            context.parseTableEntry(context.dataDirPath + "./bootstrap$.dat", "COL$", "COL$( OBJ# number, COL# number , SEGCOL# number,\n    SEGCOLLENGTH ignore, OFFSET ignore, NAME char(30),\n    TYPE# number, LENGTH number, FIXEDSTORAGE ignore,\n    PRECISION# number, SCALE number, NULL$ ignore, DEFLENGTH ignore,\n    DEFAULT$ ignore, INTCOL# number, PROPERTY number,\n    CHARSETID number, CHARSETFORM number)");
            context.parseTableEntry(context.dataDirPath + "./bootstrap$.dat", "USER$", "USER$( USER# number, NAME varchar2(30))");
            return true;
        }
    }

    /**
     * Adds at most one entry: the first line that holds the CREATE prefix plus clsName and a
     * complete STORAGE clause. clsType 3 searches for a cluster and clsType 2 for a table.
     */
    void parseStorageEntry(String ctlgFileName, String clsName, String oracleDef, int clsType) {
        BufferedReader r = null;
        String aline;
        boolean found = false;
        BootstrapEntry obj = new BootstrapEntry();
        String pattern = null;

        switch (clsType) {
            case 3:
                pattern = "CREATE CLUSTER ";
                break;
            case 2:
                pattern = "CREATE TABLE ";
                break;
        }

        try {
            r = new BufferedReader(new FileReader(ctlgFileName));
            while ((aline = r.readLine()) != null) {
                String aUC = aline.toUpperCase();
                // Matching is case-insensitive because the line is uppercased, and clsName is
                // trimmed and uppercased too; the prefix, the name and the storage clause must all
                // be on one line.
                int pos = aUC.indexOf(pattern + clsName.trim().toUpperCase());
                if (pos >= 0) {
                    int storPos = aUC.indexOf("STORAGE (");
                    if (storPos >= 0) {
                        int objNoPos, extPos;

                        // Skips the 7 characters of "STORAGE", so the later searches only see text
                        // after that word.
                        aUC = aUC.substring(storPos + 7);
                        objNoPos = aUC.indexOf("OBJNO");
                        if (objNoPos < 0) {
                            // A line with an incomplete storage clause is skipped and the scan
                            // moves on to the next line.
                            continue;
                        }

                        extPos = aUC.indexOf("EXTENTS (");
                        if (extPos < 0) {
                            continue;
                        }

                        // Takes the text between OBJNO and "EXTENTS (" as the segment number, then
                        // FILE to BLOCK as the file and BLOCK to the first ')' as the block.
                        // Example: "STORAGE (OBJNO 2 EXTENTS (FILE 1 BLOCK 144))" gives segment 2,
                        // file 1, block 144. A non-numeric value throws, the outer catch logs it,
                        // and nothing is added.
                        obj.segObjNo = Long.parseLong(aUC.substring(objNoPos + 5, extPos).trim());

                        if ((objNoPos = aUC.indexOf("FILE")) < 0) {
                            continue;
                        }

                        if ((extPos = aUC.indexOf("BLOCK")) < 0) {
                            continue;
                        }

                        obj.file = Integer.parseInt(aUC.substring(objNoPos + 4, extPos).trim());

                        if ((objNoPos = aUC.indexOf("BLOCK")) < 0) {
                            continue;
                        }

                        if ((extPos = aUC.indexOf(')')) < 0) {
                            continue;
                        }

                        obj.block = Long.parseLong(aUC.substring(objNoPos + 5, extPos).trim());

                        // The entry keeps clsType as its kind, tablespace 0, the given definition
                        // text and the lowercased name, which writeDictDdl and logObjectType use
                        // later.
                        obj.kind = clsType;
                        obj.tablespace = 0;
                        obj.ddlText = oracleDef;
                        obj.tableName = clsName.trim().toLowerCase();
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                context.dictEntries.add(obj);
            }
        } catch (Exception e) {
            LOG.error("Error occured when parse Bootstrap file: {}", e.getMessage());
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ce) {
                }
            }
        }
    }

    /**
     * Adds at most one kind-0 entry for the first line that holds "CREATE TABLE " plus clsName and
     * a STORAGE clause containing TABNO.
     */
    void parseTableEntry(String ctlgFileName, String clsName, String oracleDef) {
        BufferedReader r = null;
        String aline;
        boolean found = false;
        BootstrapEntry obj = new BootstrapEntry();
        try {
            r = new BufferedReader(new FileReader(ctlgFileName));
            while ((aline = r.readLine()) != null) {
                String aUC = aline.toUpperCase();
                int pos = aUC.indexOf("CREATE TABLE " + clsName.trim().toUpperCase());
                if (pos >= 0) {
                    int storPos = aUC.indexOf("STORAGE (");
                    if (storPos >= 0) {
                        aUC = aUC.substring(storPos + 7);
                        int objNoPos, extPos;

                        objNoPos = aUC.indexOf("TABNO");
                        if (objNoPos < 0) {
                            continue;
                        }

                        extPos = aUC.indexOf(')');

                        if (extPos < 0) {
                            continue;
                        }

                        // The table number is the text from after TABNO up to the first ')'; e.g.
                        // " (TABNO 1) (OBJ# NUMBER, ...)" gives 1.
                        obj.tabNo = Integer.parseInt(aUC.substring(objNoPos + 5, extPos).trim());

                        objNoPos = aUC.indexOf(')');

                        if (objNoPos < 0) {
                            continue;
                        }

                        extPos = aUC.lastIndexOf(')');

                        if (extPos < 0) {
                            continue;
                        }

                        // The column list is everything after the first ')' up to and including
                        // the last one, trimmed, so for the example it is "(OBJ# NUMBER, ...)", in
                        // upper case.
                        obj.columnDefs = aUC.substring(objNoPos + 1, extPos + 1).trim();

                        obj.kind = 0;
                        obj.tablespace = 0;
                        obj.ddlText = oracleDef;
                        obj.tableName = clsName.trim().toLowerCase();

                        // File, block and segment number come from the entry that the context
                        // finds for this column list; if none is found they keep the values
                        // BootstrapEntry starts with.
                        BootstrapEntry clsObj = context.findTableDefinition(obj.columnDefs);
                        if (clsObj != null) {
                            obj.file = clsObj.file;
                            obj.block = clsObj.block;
                            obj.segObjNo = clsObj.segObjNo;
                        }
                        found = true;
                        break;
                    }
                }
            }
            if (found) {
                context.dictEntries.add(obj);
            }
        } catch (Exception e) {
            LOG.error("Error occured when parse Bootstrap file: {}", e.getMessage());
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (IOException ce) {
                }
            }
        }
    }

    /**
     * Rewrites dict.ddl in the data directory from entry fromEntry to the end of dictEntries.
     * Returns false if any entry has an unknown kind or any write or open fails.
     */
    boolean writeDictDdl(int fromEntry) {
        BootstrapEntry obj;
        int maxIndex = context.dictEntries.size();
        StringBuilder retbuf = new StringBuilder(512);
        boolean hasError = false;
        BufferedWriter w = null;

        try {
            w = new BufferedWriter(new FileWriter(context.dataDirPath + "./dict.ddl"));
            try {
                for (int count = fromEntry; count < maxIndex; count++) {
                    obj = (BootstrapEntry) (context.dictEntries.get(count));
                    retbuf.setLength(0);
                    switch (obj.kind) {
                        // Kind 2 gives one line, e.g. "unload table OBJ$(...) storage ( tablespace
                        // 0 segobjno 18 file 1 block 240);", followed by CRLF and then the
                        // platform line separator.
                        case 2:
                            retbuf.append("unload table ");
                            retbuf.append(obj.ddlText);
                            retbuf.append(" storage ( ");
                            retbuf.append("tablespace ");
                            retbuf.append(obj.tablespace);
                            retbuf.append(" ");
                            retbuf.append("segobjno ");
                            retbuf.append(obj.segObjNo);
                            retbuf.append(" ");
                            retbuf.append("file ");
                            retbuf.append(obj.file);
                            retbuf.append(" ");
                            retbuf.append("block ");
                            retbuf.append(obj.block);
                            retbuf.append(");\r\n");
                            w.write(retbuf.toString());
                            w.newLine();
                            break;

                        // Kind 3 entries, which parseStorageEntry creates for clusters, are not
                        // written.
                        case 3:
                            continue;

                        // Kind 0 puts the definition, the column list and the storage clause on
                        // separate lines and adds tabno to the storage clause.
                        case 0:
                            retbuf.append("unload table ");
                            retbuf.append(obj.ddlText);
                            retbuf.append("\r\n");
                            retbuf.append("    ");
                            retbuf.append(obj.columnDefs);
                            retbuf.append("\r\n");
                            retbuf.append("    storage ( ");
                            retbuf.append("tablespace ");
                            retbuf.append(obj.tablespace);
                            retbuf.append(" ");
                            retbuf.append("segobjno ");
                            retbuf.append(obj.segObjNo);
                            retbuf.append(" ");
                            retbuf.append("tabno ");
                            retbuf.append(obj.tabNo);
                            retbuf.append(" ");
                            retbuf.append("file ");
                            retbuf.append(obj.file);
                            retbuf.append(" ");
                            retbuf.append("block ");
                            retbuf.append(obj.block);
                            retbuf.append(");\r\n");
                            w.write(retbuf.toString());
                            w.newLine();
                            break;

                        // Any other kind, including 4, which logObjectType does accept, marks the
                        // result as failed, but the loop goes on with the next entry.
                        default:
                            hasError = true;
                            LOG.error("Unload object type {} is not exist.", obj.kind);
                            LOG.error("This Unload oject DDL is: {}", obj.ddlText);
                    }
                }
            } catch (Exception e) {
                hasError = true;
                LOG.error("Error when generate dict.ddl file {}", e.getMessage());
            }
            w.close();
        } catch (Exception e) {
            hasError = true;
            try {
                w.close();
            } catch (Exception ce) {
            }
            LOG.error("Error when generate dict.ddl file {}", e.getMessage());
        }
        return !hasError;
    }

    /**
     * Writes every entry, starting from index 0, through the context's writeDictDdl.
     */
    boolean writeAllDdl() {
        return context.writeDictDdl(0);
    }

    /**
     * Prints every entry through the context's logObjectType and does not stop at the first
     * failure; it returns true only if every entry succeeds, and so returns true for an empty
     * list.
     */
    boolean verifyAllObjects() {
        boolean hasError = false;
        int indexCount = context.dictEntries.size();
        for (int count = 0; count < indexCount; count++) {
            BootstrapEntry obj = (BootstrapEntry) context.dictEntries.get(count);
            if (!context.logObjectType(obj)) {
                hasError = true;
            }
        }
        return !hasError;
    }

    /**
     * Returns false only for a kind other than 0, 2, 3 or 4. Kind 3 prints nothing but counts as
     * success, and kind 4 prints like kind 2 with an extra iot marker.
     */
    boolean logObjectType(BootstrapEntry obj) {
        StringBuilder sb = new StringBuilder(64);

        switch (obj.kind) {
            case 2:
            case 4:
                // The widths only pad with spaces: a name longer than 8 characters or a number
                // with more than 4 digits is printed in full and shifts the later columns.
                sb.append(String.format("%-8s", obj.tableName));  // Padded object name
                sb.append(" │ seg: ");
                sb.append(String.format("%-4d", obj.segObjNo));
                if (obj.kind == 4)
                    sb.append(" │ iot");
                sb.append(" │ file: ");
                sb.append(String.format("%-4d", obj.file));
                sb.append(" │ block: ");
                sb.append(obj.block);
                HexUtil.printLine(sb.toString());
                break;

            case 3:
                break;

            case 0:
                sb.append(String.format("%-8s", obj.tableName));  // Padded object name
                sb.append(" │ seg: ");
                sb.append(String.format("%-4d", obj.segObjNo));  // Padded segment number
                sb.append(" │ tab: ");
                sb.append(String.format("%-2d", obj.tabNo));  // Padded table number
                sb.append(" │ file: ");
                sb.append(String.format("%-4d", obj.file));
                sb.append(" │ block: ");
                sb.append(obj.block);
                HexUtil.printLine(sb.toString());
                break;

            default:
                HexUtil.printError("Unknown object type " + obj.kind + ": " + obj.ddlText);
                return false;
        }

        return true;
    }
}
