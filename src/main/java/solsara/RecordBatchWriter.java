/*
 * Turns one disk's region of a data file into batched database rows, reading 16 blocks at a time
 * from disk * stride. Each block whose header matches the allocation unit adds one row per 8-byte
 * entry, and the first block that fails the check ends the scan. The sequence and group counters
 * start from the values passed in and can be read back afterwards.
 */
package solsara;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RecordBatchWriter extends BaseConfig {
    private final static Logger LOG = LoggerFactory.getLogger(RecordBatchWriter.class);
    private BlockReader3 buffer = null;
    private ByteBuffer byteBuffer = null;
    private final int fileId;
    private final boolean bigEndian;
    private final long stride;
    private PreparedStatement insertStmt = null;
    private Connection conn = null;
    private final int blockSize;
    private long seqNo;
    private long groupSeq;

    protected RecordBatchWriter(int fileId, Connection conn, PreparedStatement insertStmt, int blockSize, boolean bigEndian, long stride) {
        this.conn = conn;
        this.insertStmt = insertStmt;
        this.fileId = fileId;
        this.blockSize = blockSize;
        this.bigEndian = bigEndian;
        this.stride = stride;
        // The byte order is set before BlockReader3 wraps the buffer.
        byteBuffer = ByteBuffer.allocate(16 * blockSize);
        if (bigEndian) {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        } else {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }
        buffer = new BlockReader3(byteBuffer);
    }

    protected long getSeqNo()    {return seqNo;}
    protected long getGroupSeq() {return groupSeq;}

    protected boolean writeBlocks(long aunum, long auspace, long disk, long seqNo, long groupSeq, long dataObjNo, String dataFileSystemPath, int tableNum)    throws Exception    {
        this.seqNo      = seqNo;
        this.groupSeq   = groupSeq;
        long devOffset  = 0;
        int auI         = 0;
        Object lb                       = null;
        Object out                      = null;
        RandomAccessFile raf            = new RandomAccessFile(dataFileSystemPath, "r");
        FileChannel      fileChannel    = raf.getChannel();
        try {
            int mapId = 1;
            int parsedRec   = 0, blockCount = 0;
            // number of 16-block reads that fit into one stride
            int recordsInBlock = (int) (1 * stride / (byteBuffer.capacity() / 16)) / 16;

            // E.g. stride 1048576 and blockSize 8192 give 1048576 / 8192 / 16 = 8 chunks; a stride
            // under 16 blocks gives 0, so no rows are added, though the final commit still runs.
            while(devOffset < recordsInBlock)  {
                // E.g. disk 2, chunk 3, blockSize 8192: 2 * 1048576 + 3 * 131072 = 2490368.
                long fileOffset = (disk * stride) + (devOffset * byteBuffer.capacity());
                fileChannel.position(fileOffset);
                byteBuffer.clear();
                while (byteBuffer.hasRemaining() && fileChannel.read(byteBuffer) >= 0) { }
                // Zero-fills past end of file so no bytes of the previous chunk remain; a zeroed
                // block fails the 0x0c check and ends the scan.
                while (byteBuffer.hasRemaining()) { byteBuffer.put((byte) 0); }
                for(int i = 0; i < 16; i++) {
                    int pos = (i * blockSize);
                    // The break leaves only this chunk's block loop, after rows from earlier
                    // blocks are already queued; parsedRec then stops the outer loop.
                    if (buffer.readUnsignedInt(pos + 8) != aunum || buffer.readUnsignedByte(pos + 2) != 0x0c) {
                        parsedRec = 1;
                        break;
                    }
                    // Entry count is at block offset 36, the slot count is in the low 4 bits of
                    // offset 38, and entries begin at offset 44.
                    int entryCount = buffer.readUnsignedShort(pos + 32 + 4);
                    int slots = buffer.readUnsignedByte(pos + 32 + 6) & 0xF;
                    int entryPos = pos + 32 + 12;
                    // each entry: 4-byte value, 2-byte value, two 1-byte values
                    for (int e = 0; e < entryCount; e++) {
                        long fileNo = buffer.readUnsignedInt(entryPos);
                        int rowid = buffer.readUnsignedShort(entryPos + 4);
                        int blockNo = buffer.readUnsignedByte(entryPos + 6);
                        int slot = buffer.readUnsignedByte(entryPos + 7);
                        entryPos += 8;
                        insertStmt.setInt(1, fileId);
                        insertStmt.setLong(2, aunum);
                        // fileId goes above bit 24, e.g. fileId 5 and aunum 100 give 83886080 +
                        // 100 = 83886180; the two parts overlap once aunum reaches 2^24.
                        insertStmt.setLong(3, ((long) fileId << 24) + aunum);
                        insertStmt.setLong(4, dataObjNo);
                        insertStmt.setLong(5, this.seqNo++);
                        // every `slots` rows close a group and advance groupSeq
                        if (mapId == slots)   {
                            insertStmt.setLong(6, this.groupSeq++);
                            insertStmt.setInt(7, mapId - 1);
                            mapId = 0;
                        } else {
                            insertStmt.setLong(6, this.groupSeq);
                            insertStmt.setInt(7, mapId -1 );
                        }
                        mapId++;
                        insertStmt.setLong(8, rowid);
                        insertStmt.setLong(9, fileNo);
                        insertStmt.setInt(10, blockNo);
                        insertStmt.setInt(11, slot);
                        insertStmt.setInt(12, 1);
                        insertStmt.setShort(13, (short) 1);

                        insertStmt.addBatch();
                        blockCount++;
                        // blockCount counts rows, so every 501 queued rows are sent and committed.
                        if(blockCount > 500) {
                            insertStmt.executeBatch();
                            conn.commit();
                            blockCount = 0;
                        }
                    }
                }

                if(parsedRec != 0)   {
                    break;
                }

                devOffset++;
            }
            // Sends and commits the remainder, also after an early stop.
            insertStmt.executeBatch();
            conn.commit();
            return true;
        } finally {
            // Close errors are swallowed so they cannot replace an exception thrown from the try.
            try {fileChannel.close(); raf.close();} catch(Exception ignored){}
        }
    }
}
