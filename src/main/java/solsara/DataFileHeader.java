/*
 * Decodes a database datafile's header block (Block 1) from raw bytes and decides whether it is
 * genuine. parseHeader is the single entry point. It saves byte order and block size, reads each
 * fixed-offset field, and sets the SCN width from the compatibility value before decoding the
 * three SCNs. It then recomputes the XOR checksum and the tail check, optionally reads size values
 * from Block 0, and ends with isConsistent. getSummary and the getters only report the stored
 * fields, so they reflect the most recent parseHeader call.
 */
package solsara;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据文件头结构
 * 
 * 用于解析和验证 Oracle 数据文件的文件头块 (Block 1)
 */
public class DataFileHeader {
    
    // ==================== 通用块头部偏移 (kcbh - Generic Block Header) ====================
    
    /** 块类型偏移 (1字节): 0x0b = KCVFH (数据文件头) */
    private static final int OFFSET_BLOCK_TYPE = 0x00;
    
    /** 格式版本偏移 (1字节) */
    private static final int OFFSET_FORMAT_VERSION = 0x01;
    
    /** RDBA偏移 (4字节): 相对数据块地址, 块号部分应为 1 */
    private static final int OFFSET_RDBA = 0x04;
    
    /** SEQ偏移 (4字节): 序列号 */
    private static final int OFFSET_SEQ = 0x08;
    
    /** 文件头大小偏移 (2字节) */
    private static final int OFFSET_HEADER_SIZE = 0x0C;
    
    /** 标志位偏移 (1字节) */
    private static final int OFFSET_FLAGS = 0x0E;
    
    /** 文件标志位偏移 (1字节) */
    private static final int OFFSET_FILE_FLAGS = 0x0F;
    
    /** 磁盘校验和偏移 (2字节) */
    private static final int OFFSET_CHECKSUM = 0x10;
    
    // ==================== 文件头公共区域 ====================
    
    /** 软件版本偏移 (4字节) */
    private static final int OFFSET_SOFTWARE_VERSION = 0x14;
    
    /** 兼容性偏移 (4字节) */
    private static final int OFFSET_COMPATIBILITY = 0x18;
    
    /** 数据库ID偏移 (4字节) */
    private static final int OFFSET_DBID = 0x1C;
    
    /** 数据库名偏移 (最多8字节) */
    private static final int OFFSET_DB_NAME = 0x20;
    
    /** 控制文件序列号偏移 (4字节) */
    private static final int OFFSET_CONTROLFILE_SEQ = 0x28;
    
    /** 文件块数偏移 (4字节) */
    private static final int OFFSET_FILE_BLOCK_COUNT = 0x2C;
    
    /** 未解析字段偏移 (4字节) */
    private static final int OFFSET_RESERVED_48 = 0x30;
    
    /** 文件号偏移 (2字节) */
    private static final int OFFSET_FILE_NUMBER = 0x34;
    
    /** 文件头标志偏移 (2字节) */
    private static final int OFFSET_HEADER_FLAGS = 0x36;
    
    /** 备份时间偏移 (4字节) */
    private static final int OFFSET_BACKUP_TIME = 0x60;
    
    /** 创建SCN偏移 */
    private static final int OFFSET_CREATION_SCN = 0x64;
    
    /** 创建SCN 高位偏移 (2字节) */
    private static final int OFFSET_CREATION_SCN_HIGH = 0x68;
    
    /** 创建SCN wrap 偏移 (2字节) */
    private static final int OFFSET_CREATION_SCN_WRAP = 0x6A;
    
    /** 创建时间偏移 (4字节) */
    private static final int OFFSET_CREATION_TIME = 0x6C;
    
    /** resetlogs 计数偏移 (4字节) */
    private static final int OFFSET_RESETLOGS_COUNTER = 0x70;
    
    /** resetlogs SCN 偏移 */
    private static final int OFFSET_RESETLOGS_SCN = 0x74;
    
    /** resetlogs SCN 高位偏移 (2字节) */
    private static final int OFFSET_RESETLOGS_SCN_HIGH = 0x78;
    
    /** resetlogs SCN wrap 偏移 (2字节) */
    private static final int OFFSET_RESETLOGS_SCN_WRAP = 0x7A;
    
    /** fuzz 标志偏移 (2字节) */
    private static final int OFFSET_FUZZ_FLAGS = 0x8A;
    
    // ==================== 检查点信息 ====================
    
    /** 检查点SCN偏移 */
    private static final int OFFSET_CHECKPOINT_SCN = 0x01E4;
    
    /** 检查点SCN 高位偏移 (2字节) */
    private static final int OFFSET_RESERVED_488 = 0x01E8;
    
    /** 检查点SCN wrap 偏移 (2字节) */
    private static final int OFFSET_RESERVED_490 = 0x01EA;
    
    /** 检查点时间偏移 */
    private static final int OFFSET_CHECKPOINT_TIME = 0x01EC;
    
    /** 文件序列号偏移 */
    private static final int OFFSET_FILE_SEQ = 0x01F0;
    
    /** 序列字段 A 偏移 */
    private static final int OFFSET_SEQUENCE_A = 0x01F4;
    
    /** 序列字段 B 偏移 */
    private static final int OFFSET_SEQUENCE_B = 0x01F8;
    
    // ==================== 表空间相关 ====================
    
    /** TSN偏移 (2字节): 表空间号 */
    private static final int OFFSET_TABLESPACE_NUMBER = 0x014C;
    
    /** 表空间名长度偏移 (2字节) */
    private static final int OFFSET_TABLESPACE_NAME_LEN = 0x0150;
    
    /** 表空间名偏移 (最多30字节) */
    private static final int OFFSET_TABLESPACE_NAME = 0x0152;
    
    /** 相对文件号偏移 (4字节) */
    private static final int OFFSET_RELATIVE_FILE_NUMBER = 0x0170;
    
    // 阈值: compatibility 不小于此值时使用 48 位 SCN
    private static final long BIG_SCN_THRESHOLD = 203424000L;
    
    // ==================== 解析后的字段 ====================
    
    // 通用块头部
    private int blockType;          // type_kcbh
    /**
     * Header bytes and 16-bit fields are stored masked to their unsigned range, so a byte 0xFF is
     * kept as 255, not -1.
     */
    private int formatVersion;      // frmt_kcbh
    /**
     * Kept as an unsigned 32-bit value; isConsistent and getSummary split it into a file part (bit
     * 22 and up) and a block part (low 22 bits).
     */
    private long rdba;              // rdba
    private long seq;
    private int headerSize;
    private int flags;
    private int fileFlags;
    /**
     * Compared with computedChecksum in parseHeader, where a stored value of 0 also counts as a
     * match.
     */
    private int onDiskChecksum;     // chkval
    
    // 文件头公共
    private long softwareVersion;   // kccfhswv
    private long compatibility;     // kccfhcvn
    private long dbid;
    private String dbName;
    private long controlfileSeq;    // kccfhcsq (offset 0x28)
    private long fileBlockCount;    // kccfhfsz (offset 0x2C)
    private int fileNumber;
    private int headerFlags;
    
    // 检查点SCN (需要处理 48 位)
    private long checkpointScn;     // offset 0x1E4
    /**
     * All three SCNs come from readScn, whose result depends on bigScn, so they are only
     * meaningful once bigScn has been set from compatibility.
     */
    private long resetlogsScn;      // offset 0x74
    private long creationScn;       // offset 0x64
    
    // 其他时间字段
    private long backupTime;        // offset 0x60
    private long creationTime;      // kcvfhcrt (offset 0x6C)
    private long resetlogsCounter;  // kcvfhrlc (offset 0x70)
    
    // 时间和序列号字段
    private long relativeFileNumber;// rfn (offset 0x170)
    private long checkpointTime;    // kcvcptim (offset 0x1EC)
    private int fileSeq;            // offset 0x1F0
    
    // 其他字段
    private long sequenceA;         // 偏移 0x1F4
    private long sequenceB;         // 偏移 0x1F8
    
    // 表空间信息
    private int fuzzFlags;          // fuzz (offset 0x8A)
    /**
     * Read as an unsigned 16-bit value at 0x14C, separately from the name length and name bytes
     * that follow it.
     */
    private int tablespaceNumber;   // TSN (offset 0x14C)
    private String tablespaceName;  // ts_name (offset 0x152)
    
    // Block 0 校验信息
    private int block0BlockSize;    // Block 0 记录的块大小
    /**
     * Both Block 0 values stay 0 when no usable Block 0 array is passed; getSummary uses
     * block0BlockSize > 0 to decide whether to print the comparison.
     */
    private long block0BlockCount;  // Block 0 记录的块数
    
    // 计算值
    private int computedChecksum;   // 计算的校验和
    private long computedTailchk;   // 计算的 tailchk
    /**
     * Taken from the last four bytes of the block, at blockSize - 4, in the chosen byte order.
     */
    private long onDiskTailchk;     // 磁盘上的 tailchk
    
    // 验证状态
    private boolean isValid;
    /**
     * True when the recomputed XOR equals the stored checksum, or when the stored checksum is 0.
     */
    private boolean checksumOk;
    private boolean tailchkOk;
    /**
     * Set when compatibility is at or above BIG_SCN_THRESHOLD; readScn then interprets the two
     * 16-bit words after each SCN base differently.
     */
    private boolean bigScn;         // 是否使用 48 位 SCN
    
    /**
     * Defaults until parseHeader overwrites both; every multi-byte read and the checksum loop use
     * this byte order.
     */
    private ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
    private int blockSize = 8192;
    
    /**
     * 解析数据文件头
     * @param blockData Block 1 的完整字节数组 (Block 0 之后的第一个块)
     * @param block0Data Block 0 的字节数组 (可为 null)
     * @param byteOrder 字节序
     * @param blockSize 块大小
     * @return 是否解析成功且有效
     */
    public boolean parseHeader(byte[] blockData, byte[] block0Data, ByteOrder byteOrder, int blockSize) {
        // Byte order and block size are saved before the length check, so they change even when
        // the call then fails; on that early return all other fields keep what an earlier call
        // left.
        this.byteOrder = byteOrder;
        this.blockSize = blockSize;
        
        // The array must hold at least blockSize bytes because the tail check is read from the
        // last four bytes of that length.
        if (blockData == null || blockData.length < blockSize) {
            this.isValid = false;
            return false;
        }
        
        // Only absolute get calls are used on this buffer, so its position never moves and the
        // reads below can happen in any order.
        ByteBuffer buf = ByteBuffer.wrap(blockData).order(byteOrder);
        
        // ==================== 解析通用块头部 ====================
        this.blockType = buf.get(OFFSET_BLOCK_TYPE) & 0xFF;
        this.formatVersion = buf.get(OFFSET_FORMAT_VERSION) & 0xFF;
        this.rdba = Integer.toUnsignedLong(buf.getInt(OFFSET_RDBA));
        this.seq = Integer.toUnsignedLong(buf.getInt(OFFSET_SEQ));
        this.headerSize = Short.toUnsignedInt(buf.getShort(OFFSET_HEADER_SIZE));
        this.flags = buf.get(OFFSET_FLAGS) & 0xFF;
        this.fileFlags = buf.get(OFFSET_FILE_FLAGS) & 0xFF;
        this.onDiskChecksum = Short.toUnsignedInt(buf.getShort(OFFSET_CHECKSUM));
        
        // ==================== 解析文件头公共区域 ====================
        this.softwareVersion = Integer.toUnsignedLong(buf.getInt(OFFSET_SOFTWARE_VERSION));
        this.compatibility = Integer.toUnsignedLong(buf.getInt(OFFSET_COMPATIBILITY));
        this.dbid = Integer.toUnsignedLong(buf.getInt(OFFSET_DBID));
        // Reads at most 8 bytes and stops at the first zero byte, as readString does.
        this.dbName = readString(blockData, OFFSET_DB_NAME, 8);
        this.controlfileSeq = Integer.toUnsignedLong(buf.getInt(OFFSET_CONTROLFILE_SEQ));
        this.fileBlockCount = Integer.toUnsignedLong(buf.getInt(OFFSET_FILE_BLOCK_COUNT));
        this.fileNumber = Short.toUnsignedInt(buf.getShort(OFFSET_FILE_NUMBER));
        this.headerFlags = Short.toUnsignedInt(buf.getShort(OFFSET_HEADER_FLAGS));
        
        // 判断是否使用大 SCN (48位)
        this.bigScn = (this.compatibility >= BIG_SCN_THRESHOLD);
        
        // ==================== 解析检查点SCN ====================
        this.checkpointScn = readScn(blockData, OFFSET_CHECKPOINT_SCN);
        // bigScn is computed on the line before these reads and must stay there, because readScn
        // branches on it.
        this.resetlogsScn = readScn(blockData, OFFSET_RESETLOGS_SCN);
        this.creationScn = readScn(blockData, OFFSET_CREATION_SCN);
        
        // ==================== 解析时间字段 ====================
        this.backupTime = Integer.toUnsignedLong(buf.getInt(OFFSET_BACKUP_TIME));
        this.creationTime = Integer.toUnsignedLong(buf.getInt(OFFSET_CREATION_TIME));
        this.resetlogsCounter = Integer.toUnsignedLong(buf.getInt(OFFSET_RESETLOGS_COUNTER));
        
        // ==================== 解析表空间信息 ====================
        this.fuzzFlags = Short.toUnsignedInt(buf.getShort(OFFSET_FUZZ_FLAGS));
        this.tablespaceNumber = Short.toUnsignedInt(buf.getShort(OFFSET_TABLESPACE_NUMBER));
        // The stored length is capped at 30 so the read stays in the 30-byte name area; a stored
        // length of 40 reads only 30 bytes.
        int tablespaceNameLen = Short.toUnsignedInt(buf.getShort(OFFSET_TABLESPACE_NAME_LEN));
        this.tablespaceName = readString(blockData, OFFSET_TABLESPACE_NAME, 
                                         Math.min(tablespaceNameLen, 30));
        
        // ==================== 解析时间和序列号字段 ====================
        this.relativeFileNumber = Integer.toUnsignedLong(buf.getInt(OFFSET_RELATIVE_FILE_NUMBER));
        this.checkpointTime = Integer.toUnsignedLong(buf.getInt(OFFSET_CHECKPOINT_TIME));
        this.fileSeq = Short.toUnsignedInt(buf.getShort(OFFSET_FILE_SEQ));
        this.sequenceA = Integer.toUnsignedLong(buf.getInt(OFFSET_SEQUENCE_A));
        this.sequenceB = Integer.toUnsignedLong(buf.getInt(OFFSET_SEQUENCE_B));
        
        // ==================== 计算校验和 ====================
        this.computedChecksum = computeChecksum(blockData);
        // Accepting a stored 0 lets a block with no recorded checksum still pass this step.
        this.checksumOk = (computedChecksum == onDiskChecksum) || (onDiskChecksum == 0);
        
        // ==================== 计算 tailchk ====================
        this.computedTailchk = computeTailchk(blockData);
        // Uses the saved blockSize, not the array length, so a longer array still has its tail
        // read at blockSize - 4.
        this.onDiskTailchk = readUnsignedInt(blockData, blockSize - 4, byteOrder);
        this.tailchkOk = (computedTailchk == onDiskTailchk);
        
        // ==================== 解析 Block 0 校验信息 ====================
        if (block0Data != null && block0Data.length >= 28) {
            ByteBuffer b0Buf = ByteBuffer.wrap(block0Data).order(byteOrder);
            this.block0BlockSize = Short.toUnsignedInt(b0Buf.getShort(20));  // Block 0 记录的块大小
            this.block0BlockCount = Integer.toUnsignedLong(b0Buf.getInt(24)); // Block 0 记录的块数
        } else {
            this.block0BlockSize = 0;
            this.block0BlockCount = 0;
        }
        
        // ==================== 综合验证 ====================
        this.isValid = isConsistent();
        
        // isValid is only the outcome of isConsistent; checksumOk and tailchkOk stay available
        // separately for reporting.
        return isValid;
    }
    
    /**
     * 检查头文件一致性
     */
    private boolean isConsistent() {
        // 1. 块类型必须是数据文件头 (0x0b)
        if (blockType != 0x0b) return false;
        
        // 2. 校验和必须匹配
        if (!checksumOk) return false;
        
        // 3. tailchk 必须匹配
        if (!tailchkOk) return false;
        
        // 4. RDBA 的块号部分应该是 1 (Block 1)
        int blockNumInRdba = (int)(rdba & 0x3FFFFF);
        // The low 22 bits are the block number; rdba 0x00400001 gives block 1 here, and 0x00400001
        // >> 22 = 1 as file number in the next check.
        if (blockNumInRdba != 1) return false;
        
        // 5. RDBA 的文件号部分应该与相对文件号一致
        int fileNumInRdba = (int)(rdba >> 22);
        // Compared with relativeFileNumber read at 0x170, not with fileNumber read at 0x34.
        if (fileNumInRdba != relativeFileNumber) return false;
        
        // The checks run in order and stop at the first failure, so true means all five passed.
        return true;
    }
    
    /**
     * 读取 SCN (支持 32位 和 48位)
     */
    private long readScn(byte[] data, int offset) {
        // Each SCN spans eight bytes: a 4-byte low part at offset, then 16-bit words at offset+4
        // and offset+6.
        long lowBits = readUnsignedInt(data, offset, byteOrder);
        int highBits = readUnsignedShort(data, offset + 4, byteOrder);
        // In 48-bit mode the word at offset+4 is a marker. Exactly 0x8000 takes bits 32-47 from
        // offset+6, so wrap 2 and low 5 give 8589934597. Above 0x8000 the excess gives bits 48 and
        // up, plus offset+6 as bits 32-47, so 0x8001 with wrap 0 and low 0 gives 281474976710656.
        // Below 0x8000 it acts like 32-bit mode.
        int wrap = readUnsignedShort(data, offset + 6, byteOrder);
        long wrapUnit = 0x100000000L;
        long highUnit = 0x1000000000000L;
        
        // Without bigScn only offset+4 supplies bits 32 and up and offset+6 is not read; word 3
        // and low 10 give 3 * 4294967296 + 10 = 12884901898.
        if (!bigScn) {
            // 32位 SCN 模式: offset+4 处为 wrap
            return highBits * 0x100000000L + lowBits;
        }
        
        // 48位 SCN 模式
        if (highBits == 0x8000) {
            // 标记 0x8000: wrap 取自 offset+6
            return (long) wrap * 0x100000000L + lowBits;
        } else if (highBits > 0x8000) {
            // 标记超出 0x8000 的部分为第 48 位以上的高位
            return (long) (highBits - 0x8000) * 0x1000000000000L 
                 + lowBits 
                 + (long) wrap * 0x100000000L;
        } else {
            // offset+4 处为 wrap
            return (long) highBits * 0x100000000L + lowBits;
        }
    }
    
    /**
     * 计算校验和
     * 对块内所有 2 字节字进行异或 (校验和字段视为 0)
     */
    private int computeChecksum(byte[] data) {
        // 校验和字段置零
        byte[] copy = data.clone();
        // The checksum field is zeroed in a clone, so the caller's array is untouched and the
        // stored value can still be compared.
        copy[OFFSET_CHECKSUM] = 0;
        copy[OFFSET_CHECKSUM + 1] = 0;
        
        int checksum = 0;
        ByteBuffer buf = ByteBuffer.wrap(copy).order(byteOrder);
        
        // Folds every 16-bit word of the whole array with XOR, which can cover more than blockSize
        // bytes; words 0x0001 and 0x0003 with the field zeroed give 0x0002.
        for (int i = 0; i < copy.length; i += 2) {
            int word = Short.toUnsignedInt(buf.getShort(i));
            checksum ^= word;
        }
        
        return checksum;
    }
    
    /**
     * 计算 tailchk
     * 公式：(((blockdata[0] << 8) | blockdata[14]) | ((kcbh.seq & 0x0000FFFF) << 16))
     */
    private long computeTailchk(byte[] data) {
        // The upper half holds the low 16 bits of SEQ, and the lower half holds byte 0 (block
        // type) then byte 14 (flags). For example, byte 0 = 0x0b, byte 14 = 0x04 and SEQ
        // 0x00010203 give 0x02030B04.
        long seq = readUnsignedInt(data, OFFSET_SEQ, byteOrder);
        long result = (((data[0] & 0xFFL) << 8) | (data[14] & 0xFFL));
        result = result | ((seq & 0x0000FFFFL) << 16);
        return result;
    }
    
    /**
     * Wraps a 4-byte window at offset and widens it to an unsigned long; ByteBuffer.wrap throws if
     * the window passes the array end.
     */
    private long readUnsignedInt(byte[] data, int offset, ByteOrder order) {
        ByteBuffer buf = ByteBuffer.wrap(data, offset, 4).order(order);
        return Integer.toUnsignedLong(buf.getInt());
    }
    
    /**
     * Same as readUnsignedInt but for a 2-byte window widened to an unsigned int.
     */
    private int readUnsignedShort(byte[] data, int offset, ByteOrder order) {
        ByteBuffer buf = ByteBuffer.wrap(data, offset, 2).order(order);
        return Short.toUnsignedInt(buf.getShort());
    }
    
    /**
     * Keeps printable ASCII 0x20-0x7E and skips other bytes without stopping. It ends at the first
     * zero byte or after maxLen bytes, then trims spaces. For example, bytes 'A', 0x01, 'B', 0
     * give "AB".
     */
    private String readString(byte[] data, int offset, int maxLen) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxLen; i++) {
            int ch = data[offset + i] & 0xFF;
            if (ch == 0) break;
            if (ch >= 0x20 && ch < 0x7F) {
                sb.append((char) ch);
            }
        }
        return sb.toString().trim();
    }
    
    /**
     * 生成详细摘要
     */
    public String getSummary() {
        // Builds the report from the fields of the last parseHeader call; before any parse it
        // shows zeros and "null" for the names.
        StringBuilder sb = new StringBuilder();
        String header = "========================================> BLOCK SUMMARY <========================================";
        sb.append("\n").append(header).append("\n\n");
        
        if (isValid) {
            sb.append("✓ 文件头块有效 (valid datafile header block)\n\n");
        } else {
            sb.append("✗ 文件头块无效或已损坏\n\n");
        }
        
        // 校验和信息
        sb.append(String.format("on disk chkval:  0x%04X    compute chkval:  0x%04X    %s\n",
                onDiskChecksum, computedChecksum,
                checksumOk ? "✓ checksum OK" : "✗ checksum MISMATCH"));
        sb.append(String.format("on disk tailchk: 0x%08X    compute tailchk: 0x%08X    %s\n\n",
                onDiskTailchk, computedTailchk,
                tailchkOk ? "✓ tailchk OK" : "✗ tailchk MISMATCH"));
        
        // SCN 信息
        sb.append(String.format("ckp scn: %16d    (0x%04X, 0x%04X, 0x%08X)\n",
                checkpointScn, (int) (checkpointScn >> 48) & 0xFFFF, 
                (int) (checkpointScn >> 32) & 0xFFFF, (int) (checkpointScn & 0xFFFFFFFFL)));
        // The ckp scn line before this splits the SCN into bits 48-63, 32-47 and 0-31, so 2^48 + 5
        // prints (0x0001, 0x0000, 0x00000005).
        sb.append(String.format("rls scn: %16d    (resetlogs SCN)\n", resetlogsScn));
        sb.append(String.format("crs scn: %16d    (creation SCN)\n\n", creationScn));
        
        // RDBA 信息
        long fileNumInRdba = rdba >> 22;
        // Same split as isConsistent: file part from bit 22 up, block part from the low 22 bits.
        long blockNumInRdba = rdba & 0x3FFFFF;
        sb.append(String.format("rdba: 0x%08X  (FILE %d  BLOCK %d)\n\n", rdba, fileNumInRdba, blockNumInRdba));
        
        // 数据库信息
        sb.append(String.format("db_name:    %s\n", dbName));
        sb.append(String.format("dbid:       %d (0x%08X)\n", dbid, dbid));
        sb.append(String.format("type_kcbh:  0x%02X\n", blockType));
        sb.append(String.format("frmt_kcbh:  0x%02X\n", formatVersion));
        sb.append(String.format("kccfhswv:   0x%08X  (software format version)\n", softwareVersion));
        sb.append(String.format("kccfhcvn:   0x%08X  (compatibility control) %s\n", 
                compatibility, bigScn ? "[Big SCN enabled]" : ""));
        
        // 表空间信息
        sb.append(String.format("\nts_name:    %s\n", tablespaceName));
        sb.append(String.format("TSN:        %d\n", tablespaceNumber));
        sb.append(String.format("fuzz:       0x%04X  %s\n", fuzzFlags, 
                                describeFlags(fuzzFlags)));
        sb.append(String.format("rfn:        %d  (relative file number)\n", relativeFileNumber));
        sb.append(String.format("fno:        %d  (absolute file number)\n", fileNumber));
        
        // 时间和计数
        sb.append(String.format("\nkcvfhcrt:   0x%08X  (%s)  [creation time]\n", 
                creationTime, formatTimestamp(creationTime)));
        sb.append(String.format("kcvfhrlc:   0x%08X  [resetlogs counter]\n", resetlogsCounter));
        sb.append(String.format("kccfhcsq:   0x%08X  [controlfile sequence]\n", controlfileSeq));
        sb.append(String.format("kcvcptim:   0x%08X  (%s)  [checkpoint time]\n", 
                checkpointTime, formatTimestamp(checkpointTime)));
        
        // 文件大小
        sb.append(String.format("\nkccfhfsz:   0x%08X = %,d blocks × %d = %s\n",
                fileBlockCount, fileBlockCount, blockSize, formatFileSize(fileBlockCount * blockSize)));
        // Adds one block to fileBlockCount before multiplying; 1280 blocks of 8192 bytes give
        // 10,493,952 bytes.
        sb.append(String.format("expected file size: %,d bytes\n", (fileBlockCount + 1) * blockSize));
        
        // Block 0 校验
        if (block0BlockSize > 0) {
            // Printed only when a Block 0 with a nonzero size was supplied; the warning appears if
            // either its block size or its block count differs from this header's values.
            sb.append(String.format("\nBlock 0 indicates: block_size=%d, block_count=%d\n", 
                    block0BlockSize, block0BlockCount));
            if (block0BlockSize != blockSize || block0BlockCount != fileBlockCount) {
                sb.append("⚠ Block 0 与 Block 1 信息不一致!\n");
            }
        }
        
        sb.append("\n").append(header).append("\n");
        
        return sb.toString();
    }
    
    /**
     * 描述 fuzz 标志位
     */
    private String describeFlags(int flags) {
        // Appends one name per known bit in a fixed order and ignores all other bits; 0x0005 gives
        // "KCVFHHBP KCVFHOFZ" and 0 gives an empty string.
        StringBuilder sb = new StringBuilder();
        if ((flags & 0x0001) != 0) sb.append("KCVFHHBP ");
        if ((flags & 0x0004) != 0) sb.append("KCVFHOFZ ");
        if ((flags & 0x0010) != 0) sb.append("KCVFHMFZ ");
        if ((flags & 0x0040) != 0) sb.append("KCVFHAFZ ");
        if ((flags & 0x0800) != 0) sb.append("KCVFHZBA ");
        if ((flags & 0x2000) != 0) sb.append("KCVFHRBS ");
        return sb.toString().trim();
    }
    
    /**
     * The value is Oracle's packed header time (see RedoLogHeader.toInstant), formatted in the
     * JVM's default time zone. 0 means unset.
     */
    private String formatTimestamp(long oracleTime) {
        // On any exception from conversion or formatting, the raw decimal value is returned
        // instead of a date.
        if (oracleTime == 0) return "N/A";
        try {
            Date date = Date.from(RedoLogHeader.toInstant(oracleTime));
            // A new formatter is made per call, since SimpleDateFormat instances are not
            // thread-safe to share.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return sdf.format(date);
        } catch (Exception e) {
            return String.valueOf(oracleTime);
        }
    }
    
    private String formatFileSize(long bytes) {
        // Steps by 1024 with two decimals; 10485760 bytes falls below 1024^3 and prints 10.00 MB.
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
    
    // ==================== Getters ====================
    
    public boolean isValid() { return isValid; }
    /**
     * Each getter returns state from the latest parseHeader call; before any call they hold Java
     * defaults (0, false, null).
     */
    public boolean isChecksumOk() { return checksumOk; }
    public boolean isTailchkOk() { return tailchkOk; }
    public boolean isBigScn() { return bigScn; }
    
    public int getBlockType() { return blockType; }
    public int getFormatVersion() { return formatVersion; }
    public long getRdba() { return rdba; }
    public int getOnDiskChecksum() { return onDiskChecksum; }
    public int getComputedChecksum() { return computedChecksum; }
    public long getComputedTailchk() { return computedTailchk; }
    public long getOnDiskTailchk() { return onDiskTailchk; }
    
    public long getCompatibility() { return compatibility; }
    public long getDbid() { return dbid; }
    public String getDbName() { return dbName; }
    public long getFileBlockCount() { return fileBlockCount; }
    public int getFileNumber() { return fileNumber; }
    
    public long getCheckpointScn() { return checkpointScn; }
    public long getResetlogsScn() { return resetlogsScn; }
    public long getCreationScn() { return creationScn; }
    public long getCreationTime() { return creationTime; }
    public long getResetlogsCounter() { return resetlogsCounter; }
    
    public int getFuzzFlags() { return fuzzFlags; }
    public int getTablespaceNumber() { return tablespaceNumber; }
    public String getTablespaceName() { return tablespaceName; }
    
    public long getRelativeFileNumber() { return relativeFileNumber; }
    public long getCheckpointTime() { return checkpointTime; }
    public int getFileSeq() { return fileSeq; }
    public long getSequenceA() { return sequenceA; }
    
    /**
     * Both are 0 when parseHeader got no Block 0 array or one shorter than 28 bytes.
     */
    public int getBlock0BlockSize() { return block0BlockSize; }
    public long getBlock0BlockCount() { return block0BlockCount; }
}
