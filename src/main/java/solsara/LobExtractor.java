/*
 * Rebuilds LOB values by reading raw data blocks from the files in AppConfig.dataFiles and writing
 * the bytes into temporary database LOBs or in-memory buffers. The block addresses come from an
 * inode hex string, a LOB index tree, a SecureFile header block, or rows of the lobIndexQuery and
 * scannedPageQuery statements. The parse*Html methods only build HTML summaries (inodeHtml,
 * lobPrefixHtml), while parseSecureInode, parseSecureLobData and exportLobsForSegment write whole
 * values. All paths share mutable instance state: one block buffer parsed by blockReader, the
 * header fields and flags set by the inode parsers and then read by the write routines,
 * rdbaList/blockCountList handed from parser to writer, and caches of index nodes and file
 * settings kept across calls. Each write opens a target with openBlobStream or openClobWriter and
 * ends with closeStreams, and many public methods forward to LobSession, LobTextHelper and
 * IndexHelper, which are given this instance.
 */
package solsara;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Raw collections are used throughout, so element types are fixed only by the casts at each get:
 * rdbaList holds String, blockCountList holds Integer, the node cache holds IndexNode subclasses
 * and dbfFileCache holds FileSettings.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LobExtractor {

    private static final Logger logger = LoggerFactory.getLogger(LobExtractor.class);
    
    // Shared by all instances. Column settings are looked up under RowKey(currentLobObjectId,
    // currentLobColumnNo).
    static final Map lobColumnInfos = new ConcurrentHashMap(16);

    // Created once for AppConfig.dbVersion and reused for every block read here; its getters (raw
    // data, page number, LOB directory, index entries, column map) describe only the block of the
    // latest parse() call, so each result must be taken before the next read.
    final BlockParser blockReader = BlockParser.createInstance(AppConfig.dbVersion); 
    // Root index node per LOB column, looked up under RowKey(currentLobObjectId,
    // currentLobColumnNo); the root's level decides whether parseInodeHtml descends branch nodes
    // or reads the root itself as a leaf.
    final HashMap rootIndexNodes = new HashMap(16); 
    final int blockSize = 128; 
    
    // Index nodes already parsed, keyed by CaseInsensitiveKey(tablespace number, RDBA hex). Values
    // are BranchIndexNode or LeafIndexNode and the stored level tells which, so a hit lets later
    // descents and leaf-chain walks skip the block read.
    final HashMap indexNodeCache = new HashMap(32); 
    // Keys in the order their nodes were added to indexNodeCache; appended at the same points
    // where parseInodeHtml and walkLeafNodes cache a node.
    final LinkedList visitedIndexKeys = new LinkedList();
    
    // File settings cached by PageCacheKey(tablespace number, relative file number). A file found
    // by the file-number-only fallback of findDbfFile is cached under the requested tablespace, so
    // later lookups for that pair reuse it without searching again.
    final HashMap dbfFileCache = new HashMap(32);
    
    String dbName = null;
    
    // HTML fragments built by the parse*Html paths: inodeHtml holds the header and address
    // summary, lobPrefixHtml the start of the data closed with </html>; both get fixed Not found
    // texts when the index lookup fails.
    String inodeHtml = null;
    String lobPrefixHtml = null;
    
    // Upper-case type name; setLobPrefix and decodeBytes test it for "BLOB" and "CLOB" and decode
    // any other value with charsetName, so it must be set before text is decoded.
    String lobType = null;
    
    boolean spareFlag;  
    String sourceName = null;
    boolean useCharsetOverride;
    
    boolean spareOption;  
    
    // Initial capacity for in-memory buffers; any value under 1024, including zero or a negative,
    // is raised to 1024 by Math.max.
    int memoryBufferHint;
    
    // LOB identifier of the value being processed; matched without regard to case against index
    // entry names and against each data block's LOB directory in readCheckedBlock.
    String lobId = null;
    
    // Set by every inode parser from the flag byte at hex 4-6: bit 1 sets validFlag, bit 8 sets
    // both dataInRowFlag and inRowFlag, and bit 4 sets only inRowFlag when bit 8 is clear.
    // Example: flag 0x09 gives valid with data in row; 0x05 gives valid with only the inode in
    // row.
    boolean validFlag;  
    boolean inRowFlag;  
    boolean dataInRowFlag;  
    // futureByte, blockCount and byteLength come from header hex 6-8, 8-16 and 16-20. The write
    // routines treat blockCount as the number of whole blocks and byteLength as the bytes of the
    // following block that still belong to the value, zero meaning there is no partial block.
    int futureByte;  
    long blockCount;  
    int byteLength;  
    
    // Header hex 20-32, twelve characters kept as text and only displayed.
    String versionString = null;
    
    // Block addresses as 8-hex-character strings, rebuilt by each parser before a write.
    // blockCountList is filled only on the SecureFile paths and holds, at the same index, how many
    // consecutive blocks start at that address.
    ArrayList rdbaList = null; 
    ArrayList blockCountList = null; 
    
    // Charset for decoding text blocks; exportLobsForSegment sets it to a UTF-16 variant, and
    // decodeBytes and setLobPrefix use it except for a CLOB decoded with
    // AppConfig.defaultClobCharset.
    String charsetName = null; 
    
    // Holds only the most recently read block: readLobBlock refills it and blockReader parses it,
    // so a second read replaces the first block's contents.
    ByteBuffer buffer = ByteBuffer.allocate(8192); 
    
    // Column storage values copied from LobColumnInfo by writeHexDataFirstRdba; a chunkSize of
    // exactly 1024 switches RDBA decoding to the alternate form, here and wherever a column's
    // chunk size is tested.
    long tablespaceNo;
    int chunkSize;

    
    // Target connection: temporary LOBs are created on it and exportLobsForSegment commits each
    // batch on it.
    Connection connection = null;

    
    // Temporary LOBs of the value being written; closeStreams closes whichever is non-null outside
    // memory mode, and exportLobsForSegment binds them into batchInsert.
    CLOB clobTemp = null;
    BLOB blobTemp = null;

    // While inMemory is true, openBlobStream and openClobWriter return memoryStream or
    // memoryWriter instead of creating temporary LOBs and closeStreams only flushes;
    // extractLobValue sets and clears it around one value.
    private boolean inMemory = false;
    private ByteArrayOutputStream memoryStream;
    private StringWriter memoryWriter;
	
    
    // Chooses the output side of every write: true sends raw bytes to an OutputStream, false
    // decodes them into a Writer. writeBytes relies on the matching one of the pair being
    // non-null.
    boolean useBlobMode = false;
    boolean spareMode = false;
    
    Connection metaConnection = null;
    // Takes lobId as parameter 1 and returns LOB index rows as 64-hex-character strings in column
    // 1; read by writeFromLobIndex.
    PreparedStatement lobIndexQuery = null;
    
    Connection queryConnection = null; 
    // Takes lobId as parameter 1 and returns tablespace number, relative file number and block
    // number in columns 1 to 3 for each data block of that LOB.
    PreparedStatement scannedPageQuery = null;

    
    // Batched by exportLobsForSegment with parameter 1 a running number, 2 the LOB and 3 the LOB
    // id.
    OraclePreparedStatement batchInsert = null;

    
    // When true, readCheckedBlock keeps blocks whose page number or LOB id does not match instead
    // of dropping them.
    boolean tolerateMismatch = false; 

    
    // Rows inserted by the last exportLobsForSegment, summed from executeBatch result lengths and
    // reset to zero at the start of each export.
    long rowCount = 0;

    // The helpers are given this instance; the methods below that forward to them add no logic of
    // their own.
    final LobSession lobSession = new LobSession(this);
    final LobTextHelper textHelper = new LobTextHelper(this);
    final IndexHelper indexHelper = new IndexHelper(this);

    // The buffer is reallocated only when the block size changes. Byte order is reset every time,
    // because AppConfig.bigEndian decides big- or little-endian parsing for each read.
    private void ensureBuffer(int capacity) {
        if (buffer == null || buffer.capacity() != capacity) {
            buffer = ByteBuffer.allocate(capacity);
        }
        buffer.order(AppConfig.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    
    // Positions the channel at blockNo * blockSize + readOffset bytes and reads one block into
    // buffer, whose capacity ensureBuffer has just set to blockSize. Example: block 130 of an
    // 8192-byte-block file with offset 0 starts at byte 1064960. A short read throws EOFException,
    // so callers never parse a partial block.
    void readLobBlock(String filePath, long blockNo, int blockSize,
            int readOffset) throws Exception {
        ensureBuffer(blockSize);
        FileChannel fc = BlockIo.openChannel(filePath, blockNo * blockSize + readOffset);
        if (fc == null) {
            throw new IOException("Cannot open LOB file channel for " + filePath);
        }
        buffer.clear();
        int bytesRead = BlockIo.read(fc, buffer);
        if (bytesRead != blockSize) {
            throw new EOFException("Incomplete LOB block read at block " + blockNo + ": " + bytesRead + "/" + blockSize);
        }
    }

    // The public methods from here through writeAll forward to lobSession or textHelper unchanged.
    public boolean canUseLobIndex() {
        return lobSession.canUseLobIndex();
    }

    public void prepareLobIndex() {
        lobSession.prepareLobIndex();
    }

    public boolean canUseScanQuery() {
        return lobSession.canUseScanQuery();
    }

    public void prepareScanQuery() {
        lobSession.prepareScanQuery();
    }

    public BLOB getBlob() {
        return lobSession.getBlob();
    }

    public CLOB getClob() {
        return lobSession.getClob();
    }

    public void openBlobTemp() {
        lobSession.openBlobTemp();
    }

    public void openClobTemp() {
        lobSession.openClobTemp();
    }

    public void setConnection(Connection conn) {
        lobSession.setConnection(conn);
    }

    public void setLobStatement(OraclePreparedStatement os) {
        lobSession.setLobStatement(os);
    }

    public void writeValue(String hex) {
        textHelper.writeValue(hex);
    }

    public void writeAll(String hex) {
        textHelper.writeAll(hex);
    }

    /**
     * Collect LOB values into memory buffers instead of temporary database LOBs.
     */
    public String extractLobValue(String hex, boolean isBlob) {

        // Null or empty input returns an empty string at once, without touching the shared buffers
        // or temporary LOB fields.
        if (null == hex || hex.isEmpty()) {
            return "";
        }

        // Fresh buffers each call so nothing from a previous value reaches this one; with the flag
        // set, openBlobStream and openClobWriter hand out these buffers and closeStreams leaves
        // them open.
        inMemory = true;
        memoryStream = new ByteArrayOutputStream(Math.max(memoryBufferHint, 1024));
        memoryWriter = new StringWriter(Math.max(memoryBufferHint, 1024));
        blobTemp = null;
        clobTemp = null;

        try {
            // openBlobTemp and openClobTemp run with inMemory already set, so any target opened
            // through openBlobStream or openClobWriter during this call is one of the memory
            // buffers.
            if (isBlob) {
                this.openBlobTemp();
            } else {
                this.openClobTemp();
            }
            writeAll(hex);
            // A BLOB is returned as the hex form of the bytes collected in memoryStream, any other
            // type as the text collected in memoryWriter.
            if (isBlob) {
                return HexUtil.bytes2HexString(memoryStream.toByteArray());
            }
            return memoryWriter.toString();
        } catch (Exception ex) {
            logger.error("Exception to extract LOB value for CSV.");
            logger.error("{}", ex.getMessage());
            // Failures return null, which callers can tell apart from the empty string given for
            // empty input.
            return null;
        } finally {
            // Cleared in every case so later values go back to temporary LOBs.
            inMemory = false;
            memoryStream = null;
            memoryWriter = null;
        }
    }

    // Returns the in-memory stream, creating it on first use, or else creates a session-duration
    // temporary BLOB, opens it read-write and returns a binary stream from position 1, LOB
    // positions being 1-based. The LOB stays in blobTemp so closeStreams and the batch insert can
    // reach it.
    private OutputStream openBlobStream() throws Exception {

        if (inMemory) {
            if (memoryStream == null) {
                memoryStream = new ByteArrayOutputStream(
                        Math.max(memoryBufferHint, 1024));
            }
            return memoryStream;
        }

        blobTemp = BLOB.createTemporary(connection, true,
                oracle.sql.BLOB.DURATION_SESSION);
        blobTemp.open(BLOB.MODE_READWRITE);
        return blobTemp.setBinaryStream(1L);
    }

    // Character counterpart of openBlobStream: the in-memory StringWriter, or a new temporary CLOB
    // kept in clobTemp with a writer starting at position 1.
    private Writer openClobWriter() throws Exception {

        if (inMemory) {
            if (memoryWriter == null) {
                memoryWriter = new StringWriter(
                        Math.max(memoryBufferHint, 1024));
            }
            return memoryWriter;
        }

        clobTemp = CLOB.createTemporary(connection, true,
                oracle.sql.CLOB.DURATION_SESSION);
        clobTemp.open(CLOB.MODE_READWRITE);
        return clobTemp.setCharacterStream(1L);
    }

    // Flushes whichever side is non-null. Outside memory mode it also closes the stream or writer
    // and then every temporary LOB field that is set, ending the value; in memory mode nothing is
    // closed so the buffers can still be read.
    private void closeStreams(OutputStream os, Writer w)
            throws Exception {

        if (os != null) {
            os.flush();
            if (!inMemory) {
                os.close();
            }
        }
        if (w != null) {
            w.flush();
            if (!inMemory) {
                w.close();
            }
        }

        if (!inMemory) {
            if (blobTemp != null) {
                blobTemp.close();
            }
            if (clobTemp != null) {
                clobTemp.close();
            }
        }
    }





    public String getLobText() {
        return textHelper.getLobText();
    }

    public String getLobPath() {
        return textHelper.getLobPath();
    }

    public String getLobSummary() {
        return textHelper.getLobSummary();
    }

    
    // Builds inodeHtml and lobPrefixHtml for one LOB. Given inode hex, the header is read at fixed
    // hex positions (size 0-4, flag 4-6, future 6-8, blocks 8-16, bytes 16-20, version 20-32),
    // followed by either inline data or 8-character DBAs from hex 32. With null the inode is found
    // by descending the column's LOB index. Either way the header fields and flags of this
    // instance are overwritten.
    void parseInodeHtml(String hexData) throws Exception {
        
        if (hexData != null) {
            
            StringBuilder sb = new StringBuilder(512);
            
            sb.append("&nbsp;&nbsp;Inode:<br>&nbsp;&nbsp;&nbsp;&nbsp;Size:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            
            // Size is the first two bytes read as one unsigned hex number; for example "0054"
            // gives 84.
            sb.append(Integer.parseInt(hexData.substring(0, 4), 16));
            
            sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;Flag:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            
            String str = hexData.substring(4, 6);
            int flag = Integer.parseInt(str, 16);
            sb.append("0x");
            sb.append(str);
            sb.append("&nbsp;[&nbsp;");
            
            if ((flag & 1) != 0) {
                sb.append("Valid&nbsp;");
                validFlag = true;
            }
            else {
                validFlag = false;
            }
            
            // Bit 8 is tested before bit 4, so a flag with both set is reported only as DataInRow.
            if ((flag & 8) != 0) {
                sb.append("DataInRow&nbsp;]<br>");
                dataInRowFlag = true;
                inRowFlag = true;
            }
            else {
                dataInRowFlag = false;
                if ((flag & 4) != 0) {
                    sb.append("InodeInRow(ESIR)&nbsp;]<br>");
                    inRowFlag = true;
                }
                else {
                    inRowFlag = false;
                    sb.append("]<br>");
                }
            }
            
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;Future:&nbsp;&nbsp;&nbsp;");
            
            str = hexData.substring(6, 8);
            sb.append("0x");
            sb.append(str);
            futureByte = Integer.parseInt(str, 16);
            
            sb.append("&nbsp;(should be '0x00')<br>&nbsp;&nbsp;&nbsp;&nbsp;Blocks:&nbsp;&nbsp;&nbsp;");
            
            blockCount = Long.parseLong(hexData.substring(8, 16), 16);
            sb.append(blockCount);
            
            sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;Bytes:&nbsp;&nbsp;&nbsp;&nbsp;");
            
            byteLength = Integer.parseInt(hexData.substring(16, 20), 16);
            sb.append(byteLength);
            
            sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;Version:&nbsp;&nbsp;0x");
            
            versionString = hexData.substring(20, 32);
            sb.append(versionString);
            sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;");
            
            
            String lobData = null;
            if (dataInRowFlag) {
                sb.append("Inline data[");
                // Inline byte count is the hex length halved minus the 16 header bytes; for
                // example 72 hex characters give 36 - 16 = 20 bytes.
                sb.append(hexData.length() / 2 - 16);
                sb.append(']');
                lobData = hexData.substring(32);
            }
            else {
                
                sb.append("DBA Array[");
                
                // rdbaList is reused across calls and cleared here, so it holds only this inode's
                // addresses when writeHexDataFirstRdba reads it.
                if (rdbaList != null) {
                    rdbaList.clear();
                }
                else {
                    rdbaList = new ArrayList(16);
                }
                
                // Each DBA takes 8 hex characters after the 32-character header; for example 72
                // characters give (72 - 32) / 8 = 5 DBAs, and a trailing group shorter than 8 is
                // dropped by the integer division.
                int dbaCnt = (hexData.length() - 32) / 8;
                sb.append(dbaCnt);
                sb.append("]:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                int i, pos = 32, end = 40;  
                String dba = null; 
                for (i = 1; i <= dbaCnt; i++) {
                    sb.append("0x");
                    dba = hexData.substring(pos, end);
                    sb.append(dba);
                    rdbaList.add(dba);
                    pos = end;
                    end += 8;
                    // Addresses are shown four per line: after the 4th, 8th and so on a line break
                    // replaces the space.
                    if (i % 4 != 0) {
                        sb.append(' ');
                    }
                    else {
                        sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
                    }

                }
                
                // Only the first DBA's block is read, to get a prefix of the data for display.
                lobData = writeHexDataFirstRdba();
            }

            inodeHtml = sb.toString();
            // A null prefix, as when no address or file was found, yields an empty prefix line.
            setLobPrefix(lobData);
        }
        else {
            
            // With no hexData the inode is found by descending this column's LOB index from its
            // root node. rootIndexNodes is keyed by RowKey(currentLobObjectId, currentLobColumnNo), the same
            // key used for lobColumnInfos.
            resetIndexState();

            prepareIndexState();
            
            long dbaVal = -1;
            int blockCnt = 0;
            
            
            
            RowKey key = new RowKey(AppConfig.currentLobObjectId, AppConfig.currentLobColumnNo);
            IndexNode node = (IndexNode)rootIndexNodes.get(key);
            // No root for this column means the LOB cannot be located; the final else sets the Not
            // found texts.
            if (null != node) {
                
                int nodeLevel = node.level;
                // A positive level is a branch to descend, level 0 means the root is itself a
                // leaf; a negative root level sets neither HTML field here.
                if (nodeLevel > 0) {
                    LeafIndexNode leafNode = null;
                    // The node's fields split two address spaces: tablespaceNo and altDecode apply
                    // to index block RDBAs during the descent, while dataTablespaceNo and
                    // blockFlag are passed to parseInodeTree for the data block RDBAs.
                    final long dbNo = node.tablespaceNo; 
                    final long rawBlkNo = node.dataTablespaceNo; 
                    final boolean flag = node.blockFlag;
                    final boolean altDecode = node.altDecode;

                    String rawDba;
                    String rawDbaKey;
                    CaseInsensitiveKey caseInsensitiveKey;
                    int rFile;
                    long blkAddr;
                    // preRFile remembers the file of the last read so nodes in the same file reuse
                    // blockFileName, blockFileSize and blockOffset; -1 forces a lookup on the
                    // first read, which replaces the 8192 start value.
                    int preRFile = -1;
                    String blockFileName = null;
                    int blockFileSize = 8192; 
                    int blockOffset = 0;
                    Object leafEntry = null;
                    FileSettings dbFileObj = null;
                    try {
                        // Each pass asks readBranchRdba for the child address to follow in the
                        // current branch, then takes that child from indexNodeCache or reads and
                        // parses its block. A continue inside do-while still evaluates leafNode ==
                        // null, which is true, so the descent goes on; it stops on a leaf, a null
                        // or zero address, or any failure.
                        do {
                            
                            rawDba = readBranchRdba((BranchIndexNode)node);
                            
                            if ((null == rawDba) || rawDba.equals("00000000")) {
                                break;
                            }
                            
                            
                            rawDbaKey = rawDba;
                            caseInsensitiveKey = new CaseInsensitiveKey(dbNo, rawDbaKey);
                            // A cached node skips the file read: a level above 0 continues from
                            // that branch, level 0 ends with that leaf, and a negative level is
                            // logged and ends the search with no leaf.
                            leafEntry = indexNodeCache.get(caseInsensitiveKey);
                            if (leafEntry != null) {
                                nodeLevel = ((IndexNode)leafEntry).level;
                                if (nodeLevel > 0) {
                                    node = (IndexNode)leafEntry;
                                    continue;
                                }
                                else {
                                    if (nodeLevel == 0) {
                                        leafNode = (LeafIndexNode)leafEntry;
                                        break;
                                    }
                                    else {
                                        logger.error("Find next level index node. RDBA: {}, TS# {}, but node level is incorrect.", rawDbaKey, dbNo);
                                        logger.error("Node level is: {}", nodeLevel);
                                        break;
                                    }
                                }
                            }
                            
                            rFile = HexUtil.rdbaToFileNo(rawDbaKey, altDecode);
                            
                            blkAddr = HexUtil.rdbaToBlockNo(rawDbaKey, altDecode);
                            try {
                                
                                // File settings are looked up only when the file number differs
                                // from the previous read; a file that findDbfFile cannot match
                                // ends the descent with no leaf.
                                if (rFile != preRFile) {
                                    PageCacheKey dbfFileKey = new PageCacheKey(dbNo, rFile);
                                    dbFileObj = (FileSettings)dbfFileCache.get(dbfFileKey);
                                    if (dbFileObj != null) {
                                        blockFileName = dbFileObj.name;
                                        blockFileSize = dbFileObj.blockSize;
                                        blockOffset = dbFileObj.fileOffset;
                                        
                                        readLobBlock(blockFileName, blkAddr, blockFileSize, blockOffset);
                                        
                                        preRFile = rFile;
                                    }
                                    else {
                                        dbFileObj = findDbfFile(rFile, dbNo);
                                        if (null == dbFileObj) {
                                            logger.error("Not find data file for LOB index node. TS# {}, rFile# {}", dbNo, rFile);
                                            break;
                                        }
                                        
                                        dbfFileCache.put(dbfFileKey, dbFileObj);
                                        blockFileName = dbFileObj.name;
                                        blockFileSize = dbFileObj.blockSize;
                                        blockOffset = dbFileObj.fileOffset;
                                        
                                        readLobBlock(blockFileName, blkAddr, blockFileSize, blockOffset);
                                        
                                        preRFile = rFile;
                                    }
                                }
                                else {
                                    readLobBlock(blockFileName, blkAddr, blockFileSize, blockOffset);
                                }
                                
                                
                                
                                // The block is parsed with segment scan enabled so the parser
                                // gathers index-node content; only when isSegmentScan() reports
                                // true after parsing is the block taken as an index node,
                                // otherwise the loop stops with no leaf.
                                blockReader.setBlockAddress(blkAddr);
                                
                                blockReader.openBuffer(buffer, AppConfig.bigEndian);
                                
                                blockReader.enableSegmentScan();
                                
                                blockReader.parse();
                                
                                blockReader.disableSegmentScan();
                                if (blockReader.isSegmentScan()) {
                                    
                                    // getRowCount() serves as the node level: above 0 builds a
                                    // BranchIndexNode with getClusterObjects() as its child RDBAs,
                                    // 0 builds a LeafIndexNode whose next and previous links come
                                    // from getClusterName() and getClusterDataDir(). Each new node
                                    // is cached and recorded in visitedIndexKeys before use.
                                    nodeLevel = blockReader.getRowCount();
                                    if (nodeLevel > 0) {
                                        BranchIndexNode curNode = new BranchIndexNode();
                                        curNode.level = nodeLevel;
                                        curNode.blockHeader = blockReader.getBlockHeader();
                                        curNode.childRdbas = blockReader.getClusterObjects();
                                        visitedIndexKeys.add(caseInsensitiveKey);
                                        indexNodeCache.put(caseInsensitiveKey, curNode);
                                        node = curNode;
                                        continue;
                                    }
                                    else {
                                        if (nodeLevel == 0) {
                                            LeafIndexNode curNode = new LeafIndexNode();
                                            curNode.level = 0;
                                            curNode.nextRdba = blockReader.getClusterName();
                                            curNode.prevRdba = blockReader.getClusterDataDir();
                                            curNode.entries = blockReader.getIndexObjects();
                                            visitedIndexKeys.add(caseInsensitiveKey);
                                            indexNodeCache.put(caseInsensitiveKey, curNode);
                                            leafNode = curNode;
                                            break;
                                        }
                                        else {
                                            logger.error("Find next level index node. RDBA: {}, TS# {}, but node level is incorrect.", rawDbaKey, dbNo);
                                            logger.error("Node level is: {}", nodeLevel);
                                            break;
                                        }
                                    }
                                    
                                }
                                else {
                                    break;
                                }
                                
                            }
                            catch (Exception e) {
                                // A failed read or parse ends the loop; the outer catch covers
                                // failures in readBranchRdba and the casts of cached nodes.
                                logger.error("Exception to get leaf node for lob ID: {}", lobId);
                                logger.error("{}", e.getMessage());
                                
                                break;
                            }
                            
                        } while (leafNode == null);
                    }
                    catch (Exception e) {
                        logger.error("Exception to get leaf node for lob ID: {}", lobId);
                        logger.error("{}", e.getMessage());
                    }

                    // With no leaf, both HTML fields get the fixed Not found texts.
                    if (null == leafNode) {
                        inodeHtml = "&nbsp;&nbsp;Inode:&nbsp;&nbsp;Not found.";
                        lobPrefixHtml = "<br><br>LOB Prefix:&nbsp;&nbsp;&nbsp;</html>";
                        logger.error("Not get leaf index node for this LOB id: {}", lobId);
                    }
                    else {
                        // readLeafEntry yields this LOB's inode text from the leaf; only a
                        // 64-character value, a 32-character header plus four 8-character DBA
                        // slots, is parsed further.
                        String leafLobId = readLeafEntry(leafNode, lobId);
                        
                        if (null != leafLobId) {
                            
                            if (leafLobId.length() == 64) {
                                parseInodeTree(leafLobId, rawBlkNo, flag);
                            }
                            else {
                                inodeHtml = "&nbsp;&nbsp;Inode:&nbsp;&nbsp;Not found.";
                                lobPrefixHtml = "<br><br>LOB Prefix:&nbsp;&nbsp;&nbsp;</html>";
                                logger.error("Fetched information for iNode is not correct, current is: {}", leafLobId);
                            }
                        }
                        else {
                            inodeHtml = "&nbsp;&nbsp;Inode:&nbsp;&nbsp;Not found.";
                            lobPrefixHtml = "<br><br>LOB Prefix:&nbsp;&nbsp;&nbsp;</html>";
                            logger.error("Not find leaf index node which contains page no zero for LOB id: {}", lobId);
                        }
                    }
                }
                else {
                    // A leaf root supplies its own data tablespace and block flag to
                    // parseInodeTree.
                    if (nodeLevel == 0) {
                        LeafIndexNode leafNode = (LeafIndexNode)node;
                        
                        String leafLobId = readLeafEntry(leafNode, lobId);
                        
                        if (null != leafLobId) {
                            
                            if (leafLobId.length() == 64) {
                                parseInodeTree(leafLobId, leafNode.dataTablespaceNo, leafNode.blockFlag);
                            }
                            else {
                                inodeHtml = "&nbsp;&nbsp;Inode:&nbsp;&nbsp;Not found.";
                                lobPrefixHtml = "<br><br>LOB Prefix:&nbsp;&nbsp;&nbsp;</html>";
                                logger.error("Fetched information for iNode is not correct, current is: {}", leafLobId);
                            }
                        }
                        else {
                            inodeHtml = "&nbsp;&nbsp;Inode:&nbsp;&nbsp;Not found.";
                            lobPrefixHtml = "<br><br>LOB Prefix:&nbsp;&nbsp;&nbsp;</html>";
                            logger.error("Not find leaf index node which contains page no zero for LOB id:    {}", lobId);
                        }
                    }
                }
            }
            else {
                inodeHtml = "&nbsp;&nbsp;Inode:&nbsp;&nbsp;Not found.";
                lobPrefixHtml = "<br><br>LOB Prefix:&nbsp;&nbsp;&nbsp;</html>";
                logger.error("Not find root index node for LOB id: {}", lobId);
            }
        }
    }

    
    // HTML-only summary of a SecureFile inode: it sets inodeHtml, the flag fields and futureByte,
    // leaves blockCount, byteLength and versionString as they were, does not touch lobPrefixHtml,
    // and closes inodeHtml with </html> itself. Bit 64 of the flag byte is shown as SecureFile.
    void parseSecureInodeHtml(String hexData) throws Exception {
        
        if (hexData != null) {
            
            StringBuilder sb = new StringBuilder(512);
            
            sb.append("&nbsp;&nbsp;Inode:<br>&nbsp;&nbsp;&nbsp;&nbsp;Size:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            
            sb.append(Integer.parseInt(hexData.substring(0, 4), 16));
            
            sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;Flag:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            
            String str = hexData.substring(4, 6);
            int flag = Integer.parseInt(str, 16);
            sb.append("0x");
            sb.append(str);
            sb.append("&nbsp;[&nbsp;");
            
            int validFlag1 = flag & 1;
            int securefileFlag = flag & 64; 

            if (validFlag1 != 0) {
                sb.append("Valid&nbsp;");
                validFlag = true;
            }
            else {
                validFlag = false;
            }
            
            if ((flag & 8) != 0) {
                sb.append("DataInRow&nbsp;");
                dataInRowFlag = true;
                inRowFlag = true;
            }
            else {
                dataInRowFlag = false;
                if ((flag & 4) != 0) {
                    sb.append("InodeInRow(ESIR)&nbsp;");
                    inRowFlag = true;
                }
                else {
                    inRowFlag = false;
                }
            }
            
            if (securefileFlag != 0) {
                sb.append("SecureFile&nbsp;]<br>");
            }
            else {
                sb.append("&nbsp; ]<br>");
            }
            
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;Future:&nbsp;&nbsp;&nbsp;");
            
            str = hexData.substring(6, 8);
            sb.append("0x");
            sb.append(str);
            futureByte = Integer.parseInt(str, 16);
            
            // A future byte starting with 90 is labelled as a valid inode; anything else is only
            // logged and parsing goes on.
            if (str.startsWith("90")) {
                sb.append("&nbsp;[&nbsp;INODE&nbsp;Valid&nbsp;]");
            }
            else {
                
                logger.error("对于Securefile而言这个栏位总归是0x90，否则说明其具有压缩之类的特性，不处理");
            }
            sb.append("&nbsp;(should be '0x00')<br>");

            
            
            // Hex 8-12 is shown as a length, and everything from hex 12 is echoed as the raw
            // inode.
            sb.append("Layers: Lengths Array: INODE: "
                    + Integer.parseInt(hexData.substring(8, 12), 16) + "<br>");
            sb.append("INODE:<br>");
            sb.append(hexData.substring(12) + "&nbsp;");
            
            // The first hex character of the inode body picks the layout: 0 data in line, 2 a
            // chunk list in the row, 4 a pointer to a LOB header block; any other value is
            // reported as unknown.
            String securefileStoreStatus = hexData.substring(12, 13);

            if (securefileStoreStatus.startsWith("0")) {
                sb.append("<br>this securefile is stored in-line");
                // The nibble at hex 13 plus one is the size field's length n in bytes: the size
                // sits at hex 16 to 16 + 2n, a one-character version at 2n + 17, and the body
                // starts at 2n + 18. Example: nibble 2 gives n = 3, size at hex 16-22, version at
                // 23, data from 24.
                int secfileSizeLen = Integer.parseInt(hexData.substring(13, 14), 16) + 1;
                int secfileRealSize = Integer.parseInt(hexData.substring(16, 2 * secfileSizeLen + 16), 16);
                String secfileLobVersion = hexData.substring(2 * secfileSizeLen + 17, 2 * secfileSizeLen
                        + 18);

                sb.append("<br>the size length is " + secfileSizeLen + " real lob data size is "
                        + secfileRealSize + " byte secfile_lob_version is " + secfileLobVersion);

                sb.append("<br>prefix as char : "
                        + ValueDecoder.hexToChars(hexData.substring(2 * secfileSizeLen + 18)));
                sb.append("<br>prefix as bin: " + hexData.substring(2 * secfileSizeLen + 18));
            }
            else if (securefileStoreStatus.startsWith("2")) {
                sb.append("<br>this securefile is stored out-line & saved RDBA+CHUNK_SIZE");

                int secfileSizeLen = Integer.parseInt(hexData.substring(13, 14), 16) + 1;
                int secfileRealSize = Integer.parseInt(hexData.substring(16, 2 * secfileSizeLen + 16), 16);
                String secfileLobVersion = hexData.substring(2 * secfileSizeLen + 17, 2 * secfileSizeLen
                        + 18);

                // Size is shown in megabytes as a float; for example 3145728 bytes shows as 3.0.
                sb.append("<br>the size length is " + secfileSizeLen + " real lob data size is "
                        + ((float)secfileRealSize / 1024 / 1024) + " MB secfile_lob_version is "
                        + secfileLobVersion);

                // The byte at 2n + 18 is the chunk count minus one, so 00 means one chunk; entries
                // begin at 2n + 20.
                int chunkCnt = Integer.parseInt(hexData.substring(2 * secfileSizeLen + 18,
                        2 * secfileSizeLen + 20), 16) + 1;
                sb.append("<br> the chunk count is " + chunkCnt);

                int chunk_IndexStart = 2 * secfileSizeLen + 20;
                int chunk_IndexEnd = 0;
                int chunk_Count = 0;
                String chunk_rdba;
                int chunk_Blocks;
                int blockCountAll = 0;
                for (int i = 0; i < chunkCnt; i++) {
                    chunk_IndexEnd = chunk_IndexStart + 12;
                    chunk_Count = 0;

                    // An entry whose first byte starts with 2 is 7 bytes: tag, 4-byte RDBA and
                    // 2-byte block count; any other tag gives 6 bytes with a 1-byte count.
                    // Example: an entry at 24 tagged 2x has its RDBA at 26-34, its count at 34-38
                    // and the next entry at 38; otherwise the count is at 34-36 and the next entry
                    // at 36.
                    if (hexData.substring(chunk_IndexStart, chunk_IndexStart + 2).startsWith("2")) {

                        chunk_IndexEnd += 2;
                        chunk_rdba = hexData.substring(chunk_IndexStart + 2, chunk_IndexStart + 10);
                        chunk_Blocks = Integer.parseInt(hexData.substring(chunk_IndexStart + 10,
                                chunk_IndexStart + 14), 16);
                        sb.append("<br>chunk[").append(i).append("] rdba:").append(chunk_rdba)
                                .append(" blocks:").append(chunk_Blocks);

                    }
                    else {

                        chunk_rdba = hexData.substring(chunk_IndexStart + 2, chunk_IndexStart + 10);
                        chunk_Blocks = Integer.parseInt(hexData.substring(chunk_IndexStart + 10,
                                chunk_IndexStart + 12), 16);
                        sb.append("<br>chunk[").append(i).append("] rdba:").append(chunk_rdba)
                                .append(" blocks:").append(chunk_Blocks);
                    }
                    chunk_IndexStart = chunk_IndexEnd;

                    blockCountAll = blockCountAll + chunk_Blocks;
                }
                sb.append("<br>lobid: " + lobId + " block count is " + blockCountAll);
            }
            else if (securefileStoreStatus.startsWith("4")) {
                sb.append("<br>this securefile is stored out-line & saved in lob header block");

                int secfileSizeLen = Integer.parseInt(hexData.substring(13, 14), 16) + 1;

                long secfileRealSize = Long.parseLong(
                        hexData.substring(16, 2 * secfileSizeLen + 16), 16);
                String secfileLobVersion = hexData.substring(2 * secfileSizeLen + 17, 2 * secfileSizeLen
                        + 18);

                // Everything from 2n + 20 to the end is taken as the header block RDBA.
                String lhbRdba = hexData.substring(2 * secfileSizeLen + 20);
                sb.append("<br>the size length is ").append(secfileSizeLen)
                        .append(" real lob data size is ").append(((float)secfileRealSize / 1024 / 1024))
                        .append(" MB secfile_lob_version is ").append(secfileLobVersion);

                sb.append("<br>the lhb rdba is ").append(lhbRdba);
            }
            else {

                sb.append("<br>this secfile_store_status is strange !! can no process !");
            }
            sb.append("</html>");

            inodeHtml = sb.toString();

        }
    }

    // Writes a SecureFile value. The generic header fields are stored from their usual positions,
    // then the SecureFile size layout selects inline data, an in-row chunk list or a LOB header
    // block, each written to one target through writeHexData or writeInRowRdbaData. A null string
    // is only logged.
    void parseSecureInode(String hexData) throws Exception {
        
        if (hexData != null) {
            

            Integer.parseInt(hexData.substring(0, 4), 16);
            
            

            String str = hexData.substring(4, 6);
            int flag = Integer.parseInt(str, 16);
            
            
            if ((flag & 1) != 0) {
                
                validFlag = true;
            }
            else {
                validFlag = false;
            }
            
            if ((flag & 8) != 0) {
                
                dataInRowFlag = true;
                inRowFlag = true;
            }
            else {
                dataInRowFlag = false;
                if ((flag & 4) != 0) {

                    inRowFlag = true;
                }
                else {
                    inRowFlag = false;
                }
            }
            
            
            str = hexData.substring(6, 8);

            futureByte = Integer.parseInt(str, 16);
            
            blockCount = Long.parseLong(hexData.substring(8, 16), 16);
            
            byteLength = Integer.parseInt(hexData.substring(16, 20), 16);
            
            versionString = hexData.substring(20, 32);

            String lobData = null;

            
            // Same size-length layout as in parseSecureInodeHtml; n locates the inline data, the
            // chunk count and the header block RDBA below.
            int secfileSizeLen = Integer.parseInt(hexData.substring(13, 14), 16) + 1;
            
            long secfileRealSize = Long.parseLong(hexData.substring(16, 2 * secfileSizeLen + 16), 16);
            
            String secfileLobVersion = hexData.substring(2 * secfileSizeLen + 17, 2 * secfileSizeLen + 18);

            // With data in row, the body from 2n + 18 is the whole value and is written in one
            // step.
            if (dataInRowFlag) {
                
                lobData = hexData.substring(2 * secfileSizeLen + 18);
                
                writeHexData(lobData);

            }
            else {
                
                // In these two thread modes only a warning is logged; the out-of-line paths below
                // still run.
                if ((AppConfig.getThreadCode() == 5 && (AppConfig.defaultCodeA == 1))
                        || (AppConfig.getThreadCode() == 6 && (AppConfig.defaultCodeA == 1))) {
                    
                    logger.error("user should know that for securefile lob, the lob content block lacks pageno ,so if stored out-line it may wont't work in non-dictionary mode!");

                }
                
                
                String securefileStoreStatus = hexData.substring(12, 13);

                // Status 2: chunk entries are decoded as in parseSecureInodeHtml into rdbaList and
                // blockCountList, which writeInRowRdbaData then reads index by index.
                if (securefileStoreStatus.startsWith("2")) {

                    
                    int chunkCnt = Integer.parseInt(hexData.substring(2 * secfileSizeLen + 18,
                            2 * secfileSizeLen + 20), 16) + 1;

                    
                    // Both lists persist across calls and are cleared, so only this LOB's chunks
                    // remain.
                    if (rdbaList == null) {
                        rdbaList = new ArrayList(chunkCnt);
                    }
                    else {
                        rdbaList.clear();
                    }
                    if (blockCountList == null) {
                        blockCountList = new ArrayList(chunkCnt);
                    }
                    else {
                        blockCountList.clear();
                    }

                    

                    int chunk_IndexStart = 2 * secfileSizeLen + 20;
                    int chunk_IndexEnd = 0;
                    String chunk_rdba;
                    int chunk_Blocks;

                    int chunk_Count = 0;
                    int blockCountAll = 0;

                    

                    for (int i = 0; i < chunkCnt; i++) {
                        chunk_IndexEnd = chunk_IndexStart + 12;
                        chunk_Count = 0;

                        if (hexData.substring(chunk_IndexStart, chunk_IndexStart + 2).startsWith("2")) {

                            chunk_IndexEnd += 2;
                            chunk_rdba = hexData.substring(chunk_IndexStart + 2, chunk_IndexStart + 10);
                            chunk_Blocks = Integer.parseInt(hexData.substring(chunk_IndexStart + 10,
                                    chunk_IndexStart + 14), 16);
                        }
                        else {

                            chunk_rdba = hexData.substring(chunk_IndexStart + 2, chunk_IndexStart + 10);
                            chunk_Blocks = Integer.parseInt(hexData.substring(chunk_IndexStart + 10,
                                    chunk_IndexStart + 12), 16);
                        }
                        rdbaList.add(chunk_rdba);
                        blockCountList.add(chunk_Blocks);
                        chunk_IndexStart = chunk_IndexEnd;
                        blockCountAll = blockCountAll + chunk_Blocks;
                    }

                    
                    writeInRowRdbaData();

                }
                else if (securefileStoreStatus.startsWith("4")) {

                    
                    // Status 4: the chunk list lives in the header block at lhbRdba, decoded with
                    // the column's tablespace and the chunk-size-1024 switch.
                    String lhbRdba = hexData.substring(2 * secfileSizeLen + 20);
                    logger.error(
                            "large securefile lob find {} size is {} MB  lhb rdba is {} may take long time",
                            lobId, secfileRealSize / 1024 / 1024, lhbRdba);

                    
                    
                    
                    RowKey key = new RowKey(AppConfig.currentLobObjectId, AppConfig.currentLobColumnNo);
                    LobColumnInfo targetCol = (LobColumnInfo)lobColumnInfos.get(key);
                    if (null != targetCol) {
                        
                        long tablespaceNo = targetCol.tablespaceNo;
                        
                        boolean altDecode = targetCol.chunkSize == 1024;

                        
                        // probeInodeMap returns the header block's address-to-count map from
                        // getColumnMap(); iterating the LinkedHashMap keeps its insertion order,
                        // which becomes the chunk order, and a null result ends the method with
                        // nothing written.
                        LinkedHashMap probedRdbas2 = probeInodeMap(HexUtil.rdbaToFileNo(lhbRdba, altDecode),
                                HexUtil.rdbaToBlockNo(lhbRdba, altDecode), tablespaceNo);
                        if (null == probedRdbas2) {
                            logger.error("Not get chunk list from lob header block {} for lob id: {}", lhbRdba, lobId);
                            return;
                        }
                        int rdba2Size = probedRdbas2.size();

                        
                        if (rdbaList == null) {
                            rdbaList = new ArrayList(rdba2Size);
                        }
                        else {
                            rdbaList.clear();
                        }
                        if (blockCountList == null) {
                            blockCountList = new ArrayList(rdba2Size);
                        }
                        else {
                            blockCountList.clear();
                        }

                        probedRdbas2.forEach((k, v) -> {
                            rdbaList.add(k);
                            blockCountList.add(v);
                        });

                        
                        writeInRowRdbaData();

                    }
                    else {

                        logger.debug("Not find lob column info in loadLobInodeDatawithSec");
                        return;
                    }

                }
                else {

                    // Any other status writes nothing.
                    logger.error("the inode status is  {} will only process when it in 2( inode in row) 4 (inode in lhb)", securefileStoreStatus);
                }
            }

        }
        else {
            
            logger.error("securefile lob's column string lacks inode information, can not process; for securefile lob disable storage in row, there is no longer lob index, at least inode information or pointer stored in row");
        }
    }

    
    // Writes a value with the BasicFile header at hex 0-32 followed by inline data or DBAs from
    // hex 32. In the scanned-page thread modes, out-of-line data is read from scannedPageQuery
    // instead of the DBAs. A null string means the inode is only in the LOB index, which is read
    // through lobIndexQuery from page 0.
    void parseSecureLobData(String hexData) throws Exception {
        
        if (hexData != null) {
            
            Integer.parseInt(hexData.substring(0, 4), 16);
            
            String str = hexData.substring(4, 6);
            int flag = Integer.parseInt(str, 16);
            
            if ((flag & 1) != 0) {
                validFlag = true;
            }
            else {
                validFlag = false;
            }
            
            if ((flag & 8) != 0) {
                dataInRowFlag = true;
                inRowFlag = true;
            }
            else {
                dataInRowFlag = false;
                if ((flag & 4) != 0) {
                    inRowFlag = true;
                }
                else {
                    inRowFlag = false;
                }
            }
            

            
            str = hexData.substring(6, 8);

            futureByte = Integer.parseInt(str, 16);
            
            blockCount = Long.parseLong(hexData.substring(8, 16), 16);
            
            byteLength = Integer.parseInt(hexData.substring(16, 20), 16);
            
            versionString = hexData.substring(20, 32);

            String lobData = null;

            
            if (dataInRowFlag) {
                lobData = hexData.substring(32);
                writeHexData(lobData);
            }
            
            else {

                // For thread codes 5, 6 or 0 with defaultCodeA 1, blocks come from
                // scannedPageQuery in query order, and passing true stops the value at blockCount
                // whole blocks plus byteLength bytes.
                if ((AppConfig.getThreadCode() == 5 && (AppConfig.defaultCodeA == 1))
                        || (AppConfig.getThreadCode() == 6 && (AppConfig.defaultCodeA == 1))
                        || (AppConfig.getThreadCode() == 0 && (AppConfig.defaultCodeA == 1))) {
                    
                    OutputStream os = null;
                    Writer w = null;
                    if (useBlobMode) {
                        os = openBlobStream();
                    }
                    else {
                        w = openClobWriter();
                    }

                    writeFromScannedPages(os, w, true);

                    closeStreams(os, w);
                    return;
                }
                
                
                
                
                
                if (rdbaList != null) {
                    rdbaList.clear();
                }
                else {
                    rdbaList = new ArrayList(16);
                }

                
                
                // Same DBA split as parseInodeHtml: 8 hex characters per address after the
                // 32-character header.
                int dbaCnt = (hexData.length() - 32) / 8;
                int i, pos = 32, end = 40;  
                String dba = null; 
                for (i = 1; i <= dbaCnt; i++) {
                    dba = hexData.substring(pos, end);
                    rdbaList.add(dba);
                    pos = end;
                    end += 8;
                }

                // writeRdbaData may also continue from the LOB index when the in-row DBAs do not
                // cover the whole value.
                writeRdbaData();

            }
        }
        else {
            
            // In the scanned-page modes a null inode yields an empty value: the target is opened
            // and closed with nothing written.
            if ((AppConfig.getThreadCode() == 5 && (AppConfig.defaultCodeA == 1))
                    || (AppConfig.getThreadCode() == 6 && (AppConfig.defaultCodeA == 1))
                    || (AppConfig.getThreadCode() == 0 && (AppConfig.defaultCodeA == 1))) {
                
                OutputStream os = null;
                Writer w = null;
                if (useBlobMode) {
                    os = openBlobStream();
                }
                else {
                    w = openClobWriter();
                }

                closeStreams(os, w);
                return;
            }
            
            
            
            
            
            RowKey key = new RowKey(AppConfig.currentLobObjectId, AppConfig.currentLobColumnNo);
            LobColumnInfo targetCol = (LobColumnInfo)lobColumnInfos.get(key);
            if (null != targetCol) {
                
                int pagesPerChunk = targetCol.pagesPerChunk;
                
                long tablespaceNo = targetCol.tablespaceNo;
                int chunkSize = targetCol.chunkSize;
                
                OutputStream os = null;
                Writer w = null;
                if (useBlobMode) {
                    os = openBlobStream();
                }
                else {
                    w = openClobWriter();
                }

                // Start page 0 with no blocks counted makes writeFromLobIndex take blockCount and
                // byteLength from the first index row.
                writeFromLobIndex(0L, tablespaceNo, chunkSize, pagesPerChunk, os, w, 0L);

                closeStreams(os, w);
            }
            else {

                logger.debug("Not find lob column info in loadlobinodedata");
            }

        }
    }

    // Null input, as from a failed or rejected block read, is skipped so one bad block does not
    // stop the value.
    private void writeBytes(OutputStream out, Writer w, byte[] bytes)
            throws IOException {
        if (null == bytes)
            return;
        if (useBlobMode) {
            out.write(bytes);
        }
        else {
            w.write(decodeBytes(bytes));
        }
    }

    // CLOB text uses charsetName only when useCharsetOverride is set and
    // AppConfig.defaultClobCharset otherwise; every other lobType uses charsetName.
    private String decodeBytes(byte[] bytes) throws IOException {
        if (lobType.equals("CLOB")) {
            if (useCharsetOverride) {
                return new String(bytes, charsetName);
            }
            else {
                
                return new String(bytes, AppConfig.defaultClobCharset);
            }
        }
        else {
            
            return new String(bytes, charsetName);
        }
    }

    
    // Keeps the first totalLen bytes; null, a negative length or one not shorter than the array
    // returns the array itself. Example: an 8192-byte block with totalLen 500 yields a new
    // 500-byte array.
    private static byte[] truncateBytes(byte[] bytes, int totalLen) {
        if ((null == bytes) || (totalLen < 0) || (totalLen >= bytes.length)) {
            return bytes;
        }
        byte[] retVal = new byte[totalLen];
        System.arraycopy(bytes, 0, retVal, 0, totalLen);
        return retVal;
    }

    // Converts the hex to bytes and writes them to a freshly opened target that is closed straight
    // after, so the value is exactly these bytes.
    private void writeHexData(String hexData) throws Exception {
        if (useBlobMode) {
            OutputStream out = openBlobStream();
            writeBytes(out, null, HexUtil.hexString2Bytes(hexData));
            closeStreams(out, null);
        }
        else {
            Writer w = openClobWriter();
            writeBytes(null, w, HexUtil.hexString2Bytes(hexData));
            closeStreams(null, w);
        }
    }

    
    // Reads each chunk of the SecureFile lists: for chunk i it reads blockCountList[i] consecutive
    // blocks from the decoded address, each expected to carry page number i. Example: lists [A, B]
    // and [3, 2] read A to A+2 checked against 0, then B to B+1 checked against 1. Every block
    // that passes is written whole; no tail trimming happens here.
    private void writeInRowRdbaData() throws Exception {
        if (null == rdbaList) {
            return;
        }
        if (rdbaList.isEmpty()) {
            return;
        }
        
        int i = 1;
        
        
        
        RowKey key = new RowKey(AppConfig.currentLobObjectId, AppConfig.currentLobColumnNo);
        LobColumnInfo targetCol = (LobColumnInfo)lobColumnInfos.get(key);
        if (null != targetCol) {
            
            long tablespaceNo = targetCol.tablespaceNo;
            boolean altDecode = targetCol.chunkSize == 1024;

            
            int listSize = rdbaList.size();
            String rdba = null;

            OutputStream out = null;
            Writer w = null;
            if (useBlobMode) {
                out = openBlobStream();
            }
            else {
                w = openClobWriter();
            }

            byte[] bytes;
            
            
            long currentInstNo = 0;

            for (i = 0; i < listSize; i++) {
                rdba = (String)rdbaList.get(i);
                
                int rFile = HexUtil.rdbaToFileNo(rdba, altDecode);
                
                long blockNum = HexUtil.rdbaToBlockNo(rdba, altDecode);

                
                // The expected page number is the chunk index i.
                int curChunkSize = i;
                
                for (int j = 0; j < (Integer)blockCountList.get(i); j++) {
                    
                    bytes = readCheckedBlock(rFile, blockNum, tablespaceNo, curChunkSize);
                    blockNum++;
                    if (bytes != null) {
                        
                        writeBytes(out, w, bytes);
                    }
                }
            } 

            closeStreams(out, w);
        }
        else {

            // Without column info no target is opened and nothing is written.
            logger.debug("Not find lob column info in getLOBDataForEnableStorageInRowAndHaveRDBAArraywithSec");
            logger.debug("securefile lob id: {}, content will be empty", lobId);
        }

    }

    // Writes a BasicFile value from rdbaList, pagesPerChunk blocks per DBA, each block's page
    // number checked against its DBA's position. The first blockCount blocks go out whole, the
    // next one is cut to byteLength, and when the in-row list cannot hold the whole value the
    // remaining pages come from the LOB index.
    private void writeRdbaData() throws Exception {
        if (null == rdbaList) {
            return;
        }
        if (rdbaList.isEmpty()) {
            return;
        }
        
        int i = 1;
        
        
        
        RowKey key = new RowKey(AppConfig.currentLobObjectId, AppConfig.currentLobColumnNo);
        LobColumnInfo targetCol = (LobColumnInfo)lobColumnInfos.get(key);
        if (null != targetCol) {
            
            int pagesPerChunk = targetCol.pagesPerChunk;
            
            long tablespaceNo = targetCol.tablespaceNo;
            int chunkSize = targetCol.chunkSize;
            boolean altDecode = chunkSize == 1024;

            
            int listSize = rdbaList.size();
            
            int hasLargeSegment = 0;

            // hasLargeSegment tells whether data lies beyond the in-row DBAs. Fewer than 12 DBAs
            // never needs the index. With 12 or more, blockCount is compared with 12 *
            // pagesPerChunk; with 4 pages per chunk the limit is 48, so 50 blocks need the index,
            // 40 do not, and exactly 48 need it only if byteLength shows a partial 49th block.
            if (listSize < 12) {
                hasLargeSegment = 0;
            }
            else {
                int blockCountT = 12 * pagesPerChunk;
                if (blockCount < blockCountT) {
                    
                    hasLargeSegment = 0;

                }
                else if (blockCount > blockCountT) {
                    
                    hasLargeSegment = 1;
                }
                else if (blockCount == blockCountT) {
                    
                    
                    if (0 != byteLength) {
                        
                        hasLargeSegment = 1;
                    }
                    else {
                        
                        hasLargeSegment = 0;
                    }
                }
            }

            String rdba = null;

            OutputStream out = null;
            Writer w = null;
            if (useBlobMode) {
                out = openBlobStream();
            }
            else {
                w = openClobWriter();
            }

            byte[] bytes;
            
            
            long currentInstNo = 0;
            
            // Starts at -1 and rises once per DBA, so it equals the DBA's index, the page number
            // checked in each of its blocks, and ends as the last page read here.
            long curChunkSize = -1;

            for (i = 0; i < listSize; i++) {
                rdba = (String)rdbaList.get(i);
                
                int rFile = HexUtil.rdbaToFileNo(rdba, altDecode);
                
                long blockNum = HexUtil.rdbaToBlockNo(rdba, altDecode);
                
                curChunkSize++;
                for (int j = 0; j < pagesPerChunk; j++) {

                    
                    // Blocks within blockCount are written whole. Example: blockCount 5,
                    // pagesPerChunk 4, byteLength 100: DBA 0 gives blocks 1-4, DBA 1 gives block 5
                    // whole and its next block cut to 100 bytes.
                    if (currentInstNo < blockCount) {
                        currentInstNo++;
                        bytes = readCheckedBlock(rFile, blockNum, tablespaceNo, curChunkSize);
                        blockNum++;
                        writeBytes(out, w, bytes);
                    }
                    else {

                        bytes = readCheckedBlock(rFile, blockNum, tablespaceNo, curChunkSize);
                        
                        if (bytes != null) {
                            
                            // A zero byteLength means the value ends exactly on a block boundary,
                            // so the extra block is read but not written.
                            if (0 != byteLength) {
                                try {
                                    bytes = truncateBytes(bytes, byteLength);
                                    writeBytes(out, w, bytes);
                                }
                                catch (Exception e) {
                                    logger.error("Exception:  {}", e.getMessage());
                                }
                            }
                        }
                        // the tail block ends the whole RDBA walk
                        i = listSize;
                        break;
                    }
                }
            }

            if (hasLargeSegment != 0) {
                
                
                // The index read resumes at the page after the last one read here and carries the
                // block count so far, so it skips the header slots and keeps blockCount and
                // byteLength.
                writeFromLobIndex(curChunkSize + 1, tablespaceNo, chunkSize, pagesPerChunk, out, w,
                        currentInstNo);
            }

            closeStreams(out, w);

        }
        else {

            logger.debug("Not find lob column info in getLOBDataForEnableStorageInRowAndHaveRDBAArray");
        }
    }

    // Resolves the file for the tablespace and file number, caching it, reads and parses the
    // block, and returns the parser's raw data. Any failure is logged and gives null, which
    // writeBytes skips.
    private byte[] readBlockData(int rFile, long blockNum, long tablespaceNo) {
        PageCacheKey dbfFileKey = new PageCacheKey(tablespaceNo, rFile);
        FileSettings tmpFile = null;
        
        Object tmpObj = dbfFileCache.get(dbfFileKey);
        FileSettings dbFileObj = null;
        if (tmpObj != null) {
            dbFileObj = (FileSettings)tmpObj;
        }
        else {
            tmpFile = findDbfFile(rFile, tablespaceNo);
            if (tmpFile != null) {
                dbFileObj = tmpFile;
                dbfFileCache.put(dbfFileKey, dbFileObj);
            }
        }
        if (null != dbFileObj) {
            String filePath;
            int blockLen;
            int blockOffset;
            filePath = dbFileObj.name;
            blockLen = dbFileObj.blockSize;
            // fileOffset is used as a byte offset added to every block position in this file.
            blockOffset = dbFileObj.fileOffset;
            try {
                
                readLobBlock(filePath, blockNum, blockLen, blockOffset);
                
                blockReader.setBlockAddress(blockNum);
                blockReader.openBuffer(buffer, AppConfig.bigEndian);
                blockReader.parse();
                
                return blockReader.getRawData();
            }
            catch (Exception e) {
                logger.error("Exception to fetch LOB data from specified block.");
                logger.error("{}", e.getMessage());
                
            }
        }
        else {
            logger.error("Not find db rFile# {}, ts# {} for lob data analysis.", rFile,
                    tablespaceNo);
        }
        return null;
    }

    // Accepts the block only if its page number equals expectedBlockNo and its LOB directory
    // equals lobId ignoring case; otherwise returns null, unless tolerateMismatch keeps it. Both
    // checks read blockReader state left by readBlockData.
    private byte[] readCheckedBlock(int rFile, long blockNum, long tablespaceNo,
            long expectedBlockNo) {
        byte[] rawData = readBlockData(rFile, blockNum, tablespaceNo);
        if (null == rawData) {
            return null;
        }
        if ((expectedBlockNo != blockReader.getLobOffset())
                || (!blockReader.getLobDirectory().equalsIgnoreCase(lobId))) {
            if (tolerateMismatch) {
                return rawData;
            }
            else {
                logger.error("Lob ID {} pageNO {} not match Lob content block.", lobId,
                        expectedBlockNo);
                return null;
            }
        }
        else {
            return rawData;
        }
    }
    
    
    private LinkedHashMap probeInodeMap(int rFile, long blockNum, long tablespaceNo) {
        return probeInodeFromHeader(rFile, blockNum, tablespaceNo);
    }

    // Same lookup and read as readBlockData, but returns the parser's column map, which
    // parseSecureInode uses as the header block's chunk list. It logs at error level on every
    // call.
    private LinkedHashMap probeInodeFromHeader(int rFile, long blockNum, long tablespaceNo) {
        logger.error("probing inode from lob header block detail  ts#:{} rfile#:{} block#:{}", tablespaceNo, rFile, blockNum);
        PageCacheKey dbfFileKey = new PageCacheKey(tablespaceNo, rFile);
        FileSettings tmpFile = null;
        
        Object tmpObj = dbfFileCache.get(dbfFileKey);
        FileSettings dbFileObj = null;
        if (tmpObj != null) {
            dbFileObj = (FileSettings)tmpObj;
        }
        else {
            tmpFile = findDbfFile(rFile, tablespaceNo);
            if (tmpFile != null) {
                dbFileObj = tmpFile;
                dbfFileCache.put(dbfFileKey, dbFileObj);
            }
        }
        if (null != dbFileObj) {
            String filePath;
            int blockLen;
            int blockOffset;
            filePath = dbFileObj.name;
            blockLen = dbFileObj.blockSize;
            blockOffset = dbFileObj.fileOffset;
            try {
                
                readLobBlock(filePath, blockNum, blockLen, blockOffset);
                
                blockReader.setBlockAddress(blockNum);
                blockReader.openBuffer(buffer, AppConfig.bigEndian);
                blockReader.parse();
                
                return blockReader.getColumnMap();
            }
            catch (Exception e) {
                logger.error("Exception to fetch LOB data from specified block.");
                logger.error("{}", e.getMessage());
                
            }
        }
        else {
            logger.error("Not find db rFile# {}, ts# {} for lob data analysis.", rFile,
                    tablespaceNo);
        }
        return null;
    }

    // Writes data found through LOB index leaves, starting at startNode and following next links.
    // Entries matching lobId supply DBAs of blocksPerRdba blocks each; the first totalBlocks
    // blocks are written whole and the next is trimmed to tailBytes, which ends the walk. Blocks
    // here are not page-checked. Data blocks use dataTs and dataAltDecode, leaf blocks indexTs and
    // indexAltDecode.
    private void walkLeafNodes(OutputStream out, Writer w, long totalBlocks, int tailBytes,
            boolean dataAltDecode, boolean indexAltDecode, long dataTs, long indexTs,
            int blocksPerRdba, LeafIndexNode startNode) throws IOException {
        
        String rdba = null;
        byte[] bytes2;
        IndexListEntry entry;
        ArrayList idxList;
        int listSize;
        int cmpVal;
        boolean keyFound;
        CaseInsensitiveKey key;
        String nextLeafRdba;
        int rFile;
        long blockNum;
        int k;
        int failCnt = 0;
        int maxAttempts = 3;
        long currentInstNo = 0;
        LeafIndexNode leafNode2 = startNode;
        while (true) {
            
            keyFound = false;
            idxList = leafNode2.entries;
            listSize = idxList.size();
            for (int i = 0; i < listSize; i++) {
                entry = (IndexListEntry)idxList.get(i);
                // Scanning a leaf stops at the first entry that sorts after lobId, so entries are
                // taken to be in ascending case-insensitive order; every equal entry before that
                // point is used in turn.
                cmpVal = lobId.compareToIgnoreCase(entry.name);
                
                if (cmpVal < 0) {
                    break;
                }
                if (cmpVal == 0) {
                    keyFound = true;
                    String indexRowDataHex = entry.indexName;
                    // With page number 0 the entry starts with a 16-byte (32 hex char) LOB header
                    // ahead of the DBAs.
                    if (entry.blockOffset == 0) {
                        indexRowDataHex = indexRowDataHex.substring(32);
                    }
                    int dbaCnt = indexRowDataHex.length() / 8;
                    int dbaPos = 0;
                    int dbaEnd = 8;
                    
                    for (int j = 0; j < dbaCnt; j++) {
                        rdba = indexRowDataHex.substring(dbaPos, dbaEnd);
                        dbaPos += 8;
                        dbaEnd += 8;
                        // An all-zero DBA marks the end of the value and ends the whole walk.
                        if (rdba.equals("00000000")) {
                            return;
                        }
                        
                        rFile = HexUtil.rdbaToFileNo(rdba, dataAltDecode);
                        
                        blockNum = HexUtil.rdbaToBlockNo(rdba, dataAltDecode);
                        
                        for (k = 0; k < blocksPerRdba; k++) {


                            // Example: totalBlocks 3, blocksPerRdba 2, tailBytes 10: the first DBA
                            // gives blocks 1-2, the second gives block 3 whole and then 10 bytes
                            // of its next block.
                            if (currentInstNo < totalBlocks) {
                                currentInstNo++;
                                bytes2 = readBlockData(rFile, blockNum, dataTs);
                                blockNum++;
                                writeBytes(out, w, bytes2);
                            }
                            else {

                                bytes2 = readBlockData(rFile, blockNum, dataTs);
                                
                                if (bytes2 != null) {
                                    
                                    if (0 != tailBytes) {
                                        try {
                                            bytes2 = truncateBytes(bytes2, tailBytes);
                                            writeBytes(out, w, bytes2);
                                        }
                                        catch (Exception e) {
                                            logger.error("Exception: {}", e.getMessage());
                                        }
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            }
            // A value ending on a block boundary is complete once totalBlocks blocks are written,
            // with no tail block to read.
            if ((currentInstNo == totalBlocks) && (0 == tailBytes)) {
                
                return;
            }
            
            // failCnt is never reset, so the fourth leaf without a match over the whole walk ends
            // it: misses 1-3 raise failCnt to 3 and the next miss returns.
            if (!keyFound) {
                logger.error("Warning: None of record is found in this leaf node for LOB id: {}, times: {}", lobId, failCnt + 1);
                if (failCnt >= maxAttempts) {
                    return;
                }
                failCnt++;
            }
            
            nextLeafRdba = leafNode2.nextRdba;
            
            // A null or zero next link ends the chain before the value is complete, which is
            // logged after the loop.
            if ((null == nextLeafRdba) || nextLeafRdba.equals("00000000")) {
                break;
            }
            
            
            // Next leaves are cached under the index tablespace so later walks and descents reuse
            // them.
            key = new CaseInsensitiveKey(indexTs, nextLeafRdba);
            
            Object tmpObj = indexNodeCache.get(key);
            if (tmpObj != null) {
                
                leafNode2 = (LeafIndexNode)tmpObj;
                continue;
            }
            
            rFile = HexUtil.rdbaToFileNo(nextLeafRdba, indexAltDecode);
            
            blockNum = HexUtil.rdbaToBlockNo(nextLeafRdba, indexAltDecode);
            
            PageCacheKey dbfFileKey = new PageCacheKey(indexTs, rFile);
            
            tmpObj = dbfFileCache.get(dbfFileKey);
            FileSettings dbFileObj = null;
            if (tmpObj != null) {
                dbFileObj = (FileSettings)tmpObj;
            }
            else {
                
                FileSettings tmpFile = findDbfFile(rFile, indexTs);
                if (null != tmpFile) {
                    dbFileObj = tmpFile;
                    
                    dbfFileCache.put(dbfFileKey, dbFileObj);
                }
                else {

                    logger.error("Not find dbf file for rFile# {}, ts# {}", rFile, indexTs);
                    return;
                }
            }
            String curFilePath = dbFileObj.name;
            int curBlockSize = dbFileObj.blockSize;
            int curBlockOffset = dbFileObj.fileOffset;
            
            try {
                readLobBlock(curFilePath, blockNum, curBlockSize, curBlockOffset);
            }
            catch (Exception e) {
                logger.error("Exception to fetch next leaf node for LOB id: {}", lobId);
                logger.error("{}", e.getMessage());
                return;
            }
            
            blockReader.setBlockAddress(blockNum);
            
            blockReader.openBuffer(buffer, AppConfig.bigEndian);
            
            blockReader.enableSegmentScan();
            
            blockReader.parse();
            
            blockReader.disableSegmentScan();

            // As in the descent, a block that does not parse as an index node stops the walk, and
            // so does a non-leaf level where a leaf is expected.
            if (!blockReader.isSegmentScan()) {
                
                return;
            }
            
            int nodeLevel = blockReader.getRowCount();
            if ((nodeLevel > 0) || (nodeLevel < 0)) {
                logger.error("The next LOB index node is not leaf node. Its RDBA is: {}", nextLeafRdba);
                logger.error("The LOB data will be incomplete for lob id: {}", lobId);
                return;
            }
            LeafIndexNode curNode = new LeafIndexNode();
            curNode.level = 0;
            curNode.nextRdba = blockReader.getClusterName();
            curNode.prevRdba = blockReader.getClusterDataDir();
            curNode.entries = blockReader.getIndexObjects();
            visitedIndexKeys.add(key);
            indexNodeCache.put(key, curNode);
            leafNode2 = curNode;
        }
        logger.error("Not get complete data for LOB: {}", lobId);
    }

    
    // Decodes a 64-character inode from an index leaf: the same header as parseInodeHtml in hex
    // 0-32, then four 8-character DBA slots. Zero slots are skipped wherever they occur, so the
    // count shown is of non-zero slots. The first address is sampled for the prefix using the
    // given data tablespace and decode switch.
    private void parseInodeTree(String inodeData, long dbNo, boolean altDecode) throws Exception {
        
        StringBuilder sb = new StringBuilder(512);
        
        sb.append("&nbsp;&nbsp;Inode:<br>&nbsp;&nbsp;&nbsp;&nbsp;Size:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        
        String lobHeader = inodeData.substring(0, 32);
        
        sb.append(Integer.parseInt(lobHeader.substring(0, 4), 16));
        
        sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;Flag:&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        
        String str = lobHeader.substring(4, 6);
        int flag = Integer.parseInt(str, 16);
        sb.append("0x");
        sb.append(str);
        sb.append("&nbsp;[&nbsp;");
        
        if ((flag & 1) != 0) {
            sb.append("Valid&nbsp;");
            validFlag = true;
        }
        else {
            validFlag = false;
        }
        
        if ((flag & 8) != 0) {
            sb.append("DataInRow&nbsp;]<br>");
            dataInRowFlag = true;
            inRowFlag = true;
        }
        else {
            dataInRowFlag = false;
            if ((flag & 4) != 0) {
                sb.append("InodeInRow(ESIR)&nbsp;]<br>");
                inRowFlag = true;
            }
            else {
                inRowFlag = false;
                sb.append("]<br>");
            }
        }
        
        sb.append("&nbsp;&nbsp;&nbsp;&nbsp;Future:&nbsp;&nbsp;&nbsp;");
        
        str = lobHeader.substring(6, 8);
        sb.append("0x");
        sb.append(str);
        futureByte = Integer.parseInt(str, 16);
        
        sb.append("&nbsp;(should be '0x00')<br>&nbsp;&nbsp;&nbsp;&nbsp;Blocks:&nbsp;&nbsp;&nbsp;");
        
        blockCount = Long.parseLong(lobHeader.substring(8, 16), 16);
        sb.append(blockCount);
        
        sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;Bytes:&nbsp;&nbsp;&nbsp;&nbsp;");
        
        byteLength = Integer.parseInt(lobHeader.substring(16, 20), 16);
        sb.append(byteLength);
        
        sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;Version:&nbsp;&nbsp;0x");
        
        versionString = lobHeader.substring(20, 32);
        sb.append(versionString);
        
        
        sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;");
        
        String rdba = null;
        
        sb.append("DBA Array[");
        
        int dbaCnt = 0;
        int pos = 32, end = 40;
        ArrayList rdbas = new ArrayList(8);
        int i, j; 
        for (j = 0; j < 4; j++) {
            rdba = inodeData.substring(pos, end);
            pos = end;
            end += 8;
            if (!rdba.equals("00000000")) {
                
                dbaCnt++;
                rdbas.add(rdba);
            }
        }
        
        sb.append(dbaCnt);
        sb.append("]:<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        
        for (i = 0; i < dbaCnt; i++) {
            sb.append("0x");
            sb.append((String)rdbas.get(i));
            sb.append(' ');
        }
        inodeHtml = sb.toString();

        
        String lobPrefix = sampleLobPrefix(rdbas, dbNo, altDecode, blockCount, byteLength);
        setLobPrefix(lobPrefix);
    }

    // Same header decode as parseInodeTree without the HTML, then writes the value by walking leaf
    // nodes from node, bounded by this header's blockCount and byteLength. Exceptions from the
    // walk are logged and the target is still closed.
    private void writeInodeData(String inodeData, long dbNo, boolean dataAltDecode, long nodeTs,
            boolean altDecode, int blocksPerRdba, LeafIndexNode node) throws Exception {
        
        String lobHeader = inodeData.substring(0, 32);
        
        Integer.parseInt(lobHeader.substring(0, 4), 16);
        
        String str = lobHeader.substring(4, 6);
        int flag = Integer.parseInt(str, 16);
        if ((flag & 1) != 0) {
            validFlag = true;
        }
        else {
            validFlag = false;
        }
        if ((flag & 8) != 0) {
            dataInRowFlag = true;
            inRowFlag = true;
        }
        else {
            dataInRowFlag = false;
            if ((flag & 4) != 0) {
                inRowFlag = true;
            }
            else {
                inRowFlag = false;
            }
        }
        
        str = lobHeader.substring(6, 8);
        futureByte = Integer.parseInt(str, 16);
        
        blockCount = Long.parseLong(lobHeader.substring(8, 16), 16);
        
        byteLength = Integer.parseInt(lobHeader.substring(16, 20), 16);
        
        versionString = lobHeader.substring(20, 32);

        OutputStream out = null;
        Writer w = null;
        if (useBlobMode) {
            out = openBlobStream();
        }
        else {
            w = openClobWriter();
        }

        try {
            walkLeafNodes(out, w, blockCount, byteLength, dataAltDecode, altDecode, dbNo, nodeTs,
                    blocksPerRdba, node);
        }
        catch (Exception e) {
            logger.error("Exception to fetch LOB data through LOB index for LOB id:  {}", lobId);
            logger.error("{}", e.getMessage());
        }

        closeStreams(out, w);
    }

    // Limits the prefix to 60 hex characters (30 bytes), and BLOBs further to 32 (16 bytes) shown
    // as hex; text types are decoded with the same charset rule as decodeBytes. Example: a CLOB
    // prefix of 100 hex characters keeps 60, decoded from 30 bytes as UTF-16 into 15 characters.
    private void setLobPrefix(String lobPrefix) throws Exception {
        
        if (lobPrefix == null) {
            lobPrefixHtml = "<br><br>LOB Prefix:&nbsp;&nbsp;&nbsp;</html>";
        }
        else {
            
            if (lobPrefix.length() > 60) {
                lobPrefix = lobPrefix.substring(0, 60);
            }
            StringBuilder sb = new StringBuilder(128);
            
            sb.append("<br><br>LOB Prefix:&nbsp;&nbsp;&nbsp;");
            if (lobType.equals("BLOB")) {
                if (lobPrefix.length() > 32) {
                    lobPrefix = lobPrefix.substring(0, 32);
                }
                sb.append(lobPrefix);
                sb.append("</html>");
                lobPrefixHtml = sb.toString();
            }
            else {
                if (lobType.equals("CLOB")) {
                    if (useCharsetOverride) {
                        sb.append(new String(HexUtil.hexString2Bytes(lobPrefix), charsetName));
                    }
                    else {
                        
                        sb.append(new String(HexUtil.hexString2Bytes(lobPrefix),
                                AppConfig.defaultClobCharset));
                    }
                    sb.append("</html>");
                    lobPrefixHtml = sb.toString();
                }
                else {
                    sb.append(new String(HexUtil.hexString2Bytes(lobPrefix), charsetName));
                    sb.append("</html>");
                    lobPrefixHtml = sb.toString();
                }
            }
        }
    }

    // Reads the first DBA's block and returns the parser's getLobPath() result as the data prefix.
    // It copies the column's tablespace and chunk size into the instance fields; when no column
    // info exists clearColumnMetas runs instead and those fields are used as it leaves them.
    private String writeHexDataFirstRdba() throws Exception {
        
        if (null == rdbaList) {
            return null;
        }
        if (rdbaList.isEmpty()) {
            return null;
        }
        
        String rdba = (String)rdbaList.get(0);
        
        // The address reaches the decoders as four space-separated byte pairs, for example
        // 0100008A becomes 01 00 00 8A, unlike the plain 8-character form passed everywhere else
        // in this class.
        String blockInfo = rdba.substring(0, 2) + " " + rdba.substring(2, 4) + " "
                + rdba.substring(4, 6) + " " + rdba.substring(6);

        
        RowKey key = new RowKey(AppConfig.currentLobObjectId, AppConfig.currentLobColumnNo);
        LobColumnInfo targetCol = (LobColumnInfo)lobColumnInfos.get(key);

        if (null != targetCol) {
            
            tablespaceNo = targetCol.tablespaceNo;
            chunkSize = targetCol.chunkSize;
        }
        else {

            clearColumnMetas();
        }
        
        boolean altDecode = chunkSize == 1024;

        int rFile = HexUtil.rdbaToFileNo(blockInfo, altDecode); 
        
        long blockNum = HexUtil.rdbaToBlockNo(blockInfo, altDecode);
        
        String filePath;
        
        int blockLen; 
        
        int blockOffset; 
        PageCacheKey dbfFileKey = new PageCacheKey(tablespaceNo, rFile);
        FileSettings tmpFile = null;
        
        Object tmpObj = dbfFileCache.get(dbfFileKey);
        FileSettings dbFileObj = null;
        if (tmpObj != null) {
            dbFileObj = (FileSettings)tmpObj;
        }
        else {
            tmpFile = findDbfFile(rFile, tablespaceNo);
            if (tmpFile != null) {
                dbFileObj = tmpFile;
                dbfFileCache.put(dbfFileKey, dbFileObj);
            }
        }
        if (null != dbFileObj) {
            
            filePath = dbFileObj.name;
            blockLen = dbFileObj.blockSize;
            blockOffset = dbFileObj.fileOffset;
            

            
            readLobBlock(filePath, blockNum, blockLen, blockOffset);
            
            blockReader.setBlockAddress(blockNum);
            
            blockReader.openBuffer(buffer, AppConfig.bigEndian);
            
            blockReader.parse();

            
            return blockReader.getLobPath();
        }
        else {
            logger.error("Not find db rFile# {}, ts# {}, rdba is {} for lob data analysis.", rFile,
                    tablespaceNo, blockInfo);
            return null;
        }
    }

    
    // Returns the first data block's getLobPath() as a prefix: whole when the LOB has at least one
    // full block, and only the first tailBytes bytes when it has none. Example: blockCount 0 and
    // tailBytes 20 return 40 hex characters.
    private String sampleLobPrefix(ArrayList rdbas, long dbNo, boolean altDecode,
            long fullBlockCnt, int tailBytes) throws Exception {
        
        if (null == rdbas) {
            return null;
        }
        if (rdbas.isEmpty()) {
            return null;
        }
        
        String rdba = (String)rdbas.get(0);
        
        int rFile = HexUtil.rdbaToFileNo(rdba, altDecode);
        
        long blockNum = HexUtil.rdbaToBlockNo(rdba, altDecode);
        
        PageCacheKey dbfFileKey = new PageCacheKey(dbNo, rFile);
        FileSettings tmpFile = null;
        
        Object tmpObj = dbfFileCache.get(dbfFileKey);
        FileSettings dbFileObj = null;
        if (tmpObj != null) {
            dbFileObj = (FileSettings)tmpObj;
        }
        else {
            tmpFile = findDbfFile(rFile, dbNo);
            if (tmpFile != null) {
                dbFileObj = tmpFile;
                dbfFileCache.put(dbfFileKey, dbFileObj);
            }
        }
        if (null != dbFileObj) {
            
            String filePath = dbFileObj.name;
            int blockLen = dbFileObj.blockSize;
            int blockOffset = dbFileObj.fileOffset;
            

            
            readLobBlock(filePath, blockNum, blockLen, blockOffset);
            
            blockReader.setBlockAddress(blockNum);
            
            blockReader.openBuffer(buffer, AppConfig.bigEndian);
            
            blockReader.parse();

            
            String lobId2 = blockReader.getLobPath();
            if (null == lobId2) {
                return null;
            }
            
            if (fullBlockCnt > 0) {
                
                return lobId2;
            }
            else if (fullBlockCnt == 0) {
                
                return lobId2.substring(0, tailBytes * 2);
            }
            else {
                logger.error("fullblockCnt is negative, is impossible.");
                return null;
            }
        }
        else {
            logger.error("Not find db rFile# {}, ts# {}, rdba is {} for lob data sample analysis.",
                    rFile, dbNo, rdba);
            return null;
        }
    }

    // Matches a candidate by rfileNo equal to rFile and tablespaceNo equal to dbNo. Failing that, it
    // takes the first candidate whose rfileNo equals rFile, whatever its tablespaceNo. List order decides
    // which file wins.
    FileSettings findDbfFile(long rFile, long dbNo) {
        
        for (Object element : AppConfig.dataFiles) {
            FileSettings dbfFileObj = (FileSettings)element;
            if ((dbfFileObj.rfileNo == rFile) && (dbfFileObj.tablespaceNo == dbNo)) {
                
                return dbfFileObj;
            }
        }
        
        logger.debug("Cannot find exact dbf file for rfile# {}, ts# {} in LOB fetchDBFFile; trying fallback.", rFile, dbNo);

        
        for (Object element : AppConfig.dataFiles) {
            FileSettings dbfFileObj = (FileSettings)element;
            if (dbfFileObj.rfileNo == rFile) {
                
                logger.debug("Found dbf file by rfile only for rfile# {}, requested ts# {}, actual ts# {}, in LOB fetchDBFFile", rFile, dbNo, dbfFileObj.tablespaceNo);
                return dbfFileObj;
            }
        }

        
        logger.error("Cannot find dbf file for rfile# {}, ts# {} in LOB fetchDBFFile", rFile, dbNo);
        return null;
    }

    private void clearColumnMetas() {
        indexHelper.clearColumnMetas();
    }

    private void prepareIndexState() {
        indexHelper.prepareIndexState();
    }

    private String readBranchRdba(BranchIndexNode node) {
        return indexHelper.readBranchRdba(node);
    }


    private String readLeafEntry(LeafIndexNode node, String lobId2) {
        return indexHelper.readLeafEntry(node, lobId2);
    }

    private void resetIndexState() {
        indexHelper.resetIndexState();
    }



    public void readBlockIndexes(int[] dbFiles) throws Exception {
        indexHelper.readBlockIndexes(dbFiles);
    }



    
    // Writes a value from lobIndexQuery rows. A failed first execute is retried once only when
    // canUseLobIndex() returns true. Each 64-character row holds eight 8-character slots read left
    // to right; with startPageNo 0 the first four slots of the first row are the LOB header.
    private void writeFromLobIndex(long startPageNo, long tablespaceNo, int chunkSize,
            int blocksPerChunk, OutputStream out, Writer w, long currentInstNo) {
        ResultSet rs = null;
        

        try {
            lobIndexQuery.setString(1, lobId);
            rs = lobIndexQuery.executeQuery();
        }
        catch (Exception e) {
            if (!canUseLobIndex()) {
                logger.error("Cann't get info from lob index for lobID {}", lobId);
                return;
            }
            
            try {
                lobIndexQuery.setString(1, lobId);
                rs = lobIndexQuery.executeQuery();
            }
            catch (Exception e2) {

                logger.error("Cann't get info. from lob index for lobID {}", lobId);
                logger.error("{}", e2.getMessage());
                return;
            }
        }

        try {
            String rdba = null; 
            byte[] bytes2;

            boolean altDecode = chunkSize == 1024; 

            // Only a fresh start resets the totals; a call continuing from writeRdbaData keeps its
            // blockCount and byteLength.
            if (currentInstNo == 0) {
                
                
                blockCount = 0;
                byteLength = 0;
            }
            boolean isFirstCol = true; 
            String inodeStr;

            // With startPageNo 0, pageNo starts at -1, meaning no DBA has been read yet, and
            // reaches 0 with the first DBA, which ends the header-slot check; any later start
            // skips that check entirely.
            long pageNo = startPageNo - 1L;

            
            String[] dbaList = new String[8];
            
            
            
            while (rs.next()) {

                
                inodeStr = rs.getString(1);
                if (inodeStr.length() == 64) {
                    dbaList[0] = inodeStr.substring(0, 8);
                    dbaList[1] = inodeStr.substring(8, 16);
                    dbaList[2] = inodeStr.substring(16, 24);
                    dbaList[3] = inodeStr.substring(24, 32);
                    dbaList[4] = inodeStr.substring(32, 40);
                    dbaList[5] = inodeStr.substring(40, 48);
                    dbaList[6] = inodeStr.substring(48, 56);
                    dbaList[7] = inodeStr.substring(56);

                    for (int n = 0; n < 8; n++) {

                        rdba = dbaList[n];
                        if (pageNo == -1) {

                            // the leading slots of the first row carry the LOB header
                            if (n < 4) {
                                if (isFirstCol) {
                                    isFirstCol = false;

                                    // The first three slots joined give 24 header characters, with
                                    // blocks at 8-16 and bytes at 16-20 as in the inode header.
                                    inodeStr = dbaList[0] + dbaList[1] + dbaList[2];

                                    
                                    blockCount = Long.parseLong(inodeStr.substring(8, 16), 16);
                                    
                                    byteLength = Integer.parseInt(inodeStr.substring(16, 20), 16);
                                }
                                continue;
                            } 
                        } 

                        if (rdba.equals("00000000")) {
                            return;
                        }

                        
                        int rFile = HexUtil.rdbaToFileNo(rdba, altDecode);
                        
                        long blockNum = HexUtil.rdbaToBlockNo(rdba, altDecode);

                        // Every block of this DBA is checked against the same page number; the DBA
                        // count, not the block count, drives pageNo.
                        pageNo++;

                        for (int m = 0; m < blocksPerChunk; m++) {
                            
                            bytes2 = readCheckedBlock(rFile, blockNum, tablespaceNo, pageNo);
                            blockNum++;
                            // currentInstNo counts blocks read, including ones rejected by
                            // readCheckedBlock. Example: blockCount 2, blocksPerChunk 4,
                            // byteLength 300: blocks 1 and 2 are written whole, block 3 is cut to
                            // 300 bytes and the method returns.
                            currentInstNo++;

                            if (bytes2 != null) {
                                
                                if (currentInstNo > blockCount) {
                                    if (byteLength > 0) {
                                        
                                        bytes2 = truncateBytes(bytes2, byteLength);
                                    }
                                    writeBytes(out, w, bytes2);
                                    
                                    return;
                                }
                                
                                writeBytes(out, w, bytes2);
                            }
                        }
                    } 
                } 
            } 
        }
        catch (Exception e) {

            logger.error("Exception to process lob data from lob index: {}", e.getMessage());
        }
        finally {

            // rs is set by this point, since both failed-execute paths above return.
            try {
                rs.close();
            }
            catch (Exception e) {
                
            }
        }
    }

    
    // Writes a value from the blocks listed by scannedPageQuery, in the order the query returns
    // them and without page checks. With tryLobIndex true the first row beyond blockCount is cut
    // to byteLength and ends the value; with false every block is written whole. A failed execute
    // is retried once when canUseScanQuery() returns true.
    private void writeFromScannedPages(OutputStream out, Writer w, boolean tryLobIndex) {
        ResultSet rs = null;

        try {
            scannedPageQuery.setString(1, lobId);
            rs = scannedPageQuery.executeQuery();
        }
        catch (Exception e) {
            if (!canUseScanQuery()) {
                logger.error("Cann't get info from lob scanned page for lobID {}", lobId);
                return;
            }
            try {
                scannedPageQuery.setString(1, lobId);
                rs = scannedPageQuery.executeQuery();
            }
            catch (Exception e2) {

                logger.error("Cann't get info. from lob scanned page for lobID {}", lobId);
                logger.error("{}", e2.getMessage());
                return;
            }
        }

        byte[] bytes;
        long currentInstNo = 0;
        try {
            while (true) {
                if (!rs.next())
                    break;

                
                long tablespaceNo = rs.getLong(1); 
                
                int rFile = rs.getInt(2); 
                
                long blkAddr = rs.getLong(3); 

                
                bytes = readBlockData(rFile, blkAddr, tablespaceNo);

                // A row counts toward blockCount even when its block could not be read.
                currentInstNo++;

                if (bytes != null) {
                    if (tryLobIndex) {
                        
                        if (currentInstNo > blockCount) {
                            if (byteLength > 0) {
                                
                                bytes = truncateBytes(bytes, byteLength);
                            }
                            writeBytes(out, w, bytes);
                            return;
                        }
                    }
                    writeBytes(out, w, bytes);
                }
            }
        }
        catch (Exception e) {

            logger.error("Exception to process lob data from scanned page: {}", e.getMessage());
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e3) {
                }
            }
        }
    }

    public void loadBlockIndexes(int[] dbFiles) throws Exception {
        indexHelper.loadBlockIndexes(dbFiles);
    }



    // Total set by the last exportLobsForSegment call.
    public long getRowCount() {
        return rowCount;
    }

    
    // Exports every LOB of one segment: reads that segment's distinct LOB ids in ascending order
    // from the SQLite file AppConfig.sqlitePath + ".db", rebuilds each into a new temporary LOB
    // from its scanned pages, and inserts it through batchInsert with a running number. lobType,
    // charsetName and useCharsetOverride are set here before the first value. The SQLite resources
    // are closed at the end; the target connection stays open.
    public void exportLobsForSegment(long curSegmentObjectNo, String lobType) throws Exception {
        
        String sqliteFileName = AppConfig.sqlitePath + ".db";
        
        String filePath = "jdbc:sqlite:" + sqliteFileName;
        Connection stmtConn = null;
        Statement stmt = null;
        ResultSet rs = null;

        
        StringBuilder sb = new StringBuilder(128);
        OutputStream out = null;
        Writer writer = null;
        long curChunkSize = -1;
        try {
            stmtConn = DriverManager.getConnection(filePath);
            stmt = stmtConn.createStatement();

            
            // The segment number is appended as a long, so only its digits enter the SQL text.
            sb.append("select distinct lobid from DBR_SCANNED_LOB_PAGE where segobjno = ");
            
            sb.append(curSegmentObjectNo);
            sb.append(" order by lobid ASC");
            

            rs = stmt.executeQuery(sb.toString());
            
            curChunkSize = 0;
            rowCount = 0;
            
            int lobCnt = 0;
            // The UTF-16 byte order follows the same switch as the block buffer: big-endian when
            // bigEndian, and also when AppConfig.dbVersion is at least 10.
            if ((AppConfig.dbVersion >= 10)) {
                charsetName = "UTF-16BE";
            }
            else {
                if(AppConfig.bigEndian) {
                    charsetName = "UTF-16BE";
                }
                else {
                    charsetName = "UTF-16LE";
                }
            }
            this.lobType = lobType.toUpperCase();
            useCharsetOverride = true;
            // useCharsetOverride stays true unless lastSchemaSource is exactly "false"; null or
            // any other text keeps it true.
            if (AppConfig.lastSchemaSource != null) {
                if (AppConfig.lastSchemaSource.equals("true")) {
                    useCharsetOverride = true;
                }
                else {
                    if (AppConfig.lastSchemaSource.equals("false")) {
                        useCharsetOverride = false;
                    }
                }
            }

            
            ArrayList lobList = new ArrayList(128);
            LobRecord rec = null;
            
            while (rs.next()) {
                // A non-negative DEFAULT_THREAD_CODE caps how many LOBs are exported: with 3 the
                // loop stops after the third, with 0 none are exported, and a negative value sets
                // no cap.
                if (AppConfig.DEFAULT_THREAD_CODE >= 0) {
                    if (curChunkSize >= AppConfig.DEFAULT_THREAD_CODE) {
                        break;
                    }
                }
                // Each LOB gets its own temporary LOB, and lobId is set before the read so
                // writeFromScannedPages queries that LOB's pages.
                if (useBlobMode) {
                    blobTemp = BLOB.createTemporary(connection, true,
                            oracle.sql.BLOB.DURATION_SESSION);
                    blobTemp.open(BLOB.MODE_READWRITE);
                    out = blobTemp.setBinaryStream(1L);
                }
                else {
                    clobTemp = CLOB.createTemporary(connection, true,
                            oracle.sql.CLOB.DURATION_SESSION);
                    clobTemp.open(CLOB.MODE_READWRITE);
                    
                    writer = clobTemp.setCharacterStream(1L);
                }
                
                lobId = rs.getString(1);
                // false writes every listed block whole, since no inode header has been parsed for
                // these LOBs.
                writeFromScannedPages(out, writer, false);

                
                // Stream and LOB are closed before binding so the LOB holds its full content when
                // the batch runs.
                if (useBlobMode) {
                    out.flush();
                    out.close();
                    blobTemp.close();
                }
                else {
                    writer.flush();
                    writer.close();
                    clobTemp.close();
                }
                // The running number is 1-based: the first LOB is bound with 1.
                curChunkSize++;
                batchInsert.setLong(1, curChunkSize);
                if (useBlobMode) {
                    if (blobTemp != null) {
                        batchInsert.setBLOB(2, blobTemp);
                        // Each bound LOB is also kept in lobList so flushBatchRows can handle it
                        // after its batch has run.
                        rec = new LobRecord();
                        rec.isBlob = true;
                        rec.blob = blobTemp;
                        lobList.add(rec);
                    }
                    else {
                        batchInsert.setNull(2, java.sql.Types.BLOB);
                    }
                }
                else {
                    if (clobTemp != null) {
                        batchInsert.setCLOB(2, clobTemp);
                        rec = new LobRecord();
                        rec.isBlob = false;
                        rec.clob = clobTemp;
                        lobList.add(rec);
                    }
                    else {
                        batchInsert.setNull(2, java.sql.Types.CLOB);
                    }
                }
                batchInsert.setString(3, lobId);
                
                batchInsert.addBatch();
                lobCnt++;
                // The test is greater-than, so a batch runs after SCAN_BATCH_LIMIT + 1 rows; for
                // example a limit of 500 sends 501 rows per batch.
                if (lobCnt > AppConfig.SCAN_BATCH_LIMIT) {
                    lobCnt = 0;
                    int[] batchResult = batchInsert.executeBatch();
                    
                    connection.commit();
                    
                    // rowCount grows by the length of the executeBatch result, one entry per
                    // statement in the batch.
                    rowCount = rowCount + batchResult.length;
                    
                    flushBatchRows(lobList);
                }
            }
            
            

            // The remainder is sent and committed after the loop, even when it is empty.
            int[] batchResult = batchInsert.executeBatch();
            
            connection.commit();
            
            rowCount = rowCount + batchResult.length;
            flushBatchRows(lobList);
        }
        catch (Exception e) {

            // The exception is rethrown unchanged; the finally block still closes the result set,
            // statement and SQLite connection.
            throw e;
        }
        finally {
            if (null != rs) {
                rs.close();
            }
            if (null != stmt) {
                stmt.close();
            }
            if (null != stmtConn) {
                stmtConn.close();
            }
        }

    }

    private void flushBatchRows(List<LobRecord> lobList) {
        lobSession.flushBatchRows(lobList);
    }

}
