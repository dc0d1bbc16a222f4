package solsara;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * File reader for redo/dump files.
 *
 * <p>This class opens a dump file, reads its header, and provides block-level
 * access for downstream parsers. It only reads file contents and does not write
 * to the source file.</p>
 */
public class DumpFileReader implements Closeable {

    // Largest supported block size
    private static final int MAX_BLOCK_SIZE = 4096;

    // Block offsets
    private static final int OFFSET_SEQUENCE = 8;
    /**
     * Offsets are relative to the start of a block. The same constants are also added to blockSize
     * to read header fields from the second block, so changing one constant moves every field read
     * through it.
     */
    private static final int OFFSET_BLOCK_SIZE = 20;
    private static final int OFFSET_DBID = 24;
    private static final int OFFSET_MAGIC = 28;
    private static final int OFFSET_ACTIVATION_ID = 52;
    private static final int OFFSET_BLOCK_COUNT = 156;
    private static final int OFFSET_RESETLOGS_ID = 160;
    private static final int OFFSET_THREAD = 176;
    private static final int OFFSET_FIRST_SCN = 180;
    private static final int OFFSET_FIRST_TIME = 188;
    private static final int OFFSET_NEXT_SCN = 192;
    private static final int OFFSET_NEXT_TIME = 200;

    private static final int FIELD_SIZE_INT = 4;
    private static final int FIELD_SIZE_LONG = 8;
    private static final int FIELD_SIZE_SHORT = 14;

    private String fileName;
    private RandomAccessFile file;
    private long fileLength;
    private ByteOrderCodec byteReader;
    private RedoLogHeader header;
    private byte[] buffer;
    private int blockSize;
    /**
     * Checksums are verified by default. Only parseBlockHeader consults this flag.
     */
    private boolean checksumEnabled = true;

    public DumpFileReader() {
        this.byteReader = new ByteOrderCodec();
    }

    /**
     * Opens a redo log file.
     *
     * @param filename The path to the redo log file
     * @throws RedoException If the file cannot be opened
     */
    public void open(String filename) throws RedoException {
        try {
            this.fileName = filename;
            File f = new File(filename);

            if (!f.exists()) {
                throw new RedoException(10001, "File not found: " + filename);
            }

            if (!f.canRead()) {
                throw new RedoException(10001, "Cannot read file: " + filename);
            }

            this.fileLength = f.length();

            // This is only a first size gate. readHeader separately needs at least 512 bytes, and
            // then two full blocks.
            if (fileLength < 1024) {
                throw new RedoException(40001, "File too small: " + fileLength + " bytes");
            }

            this.file = new RandomAccessFile(f, "r");
            // 8192 bytes hold two blocks of the largest accepted size, 4096. That covers block 0
            // and the second block that parseHeaderFields reads.
            this.buffer = new byte[8192]; // Read up to 8KB for detection

        } catch (IOException e) {
            throw new RedoException(10001, "Cannot open file: " + filename, e);
        }
    }

    /**
     * Reads and parses the redo log file header.
     *
     * @return The parsed redo log header
     * @throws RedoException If the header cannot be read or is invalid
     */
    public RedoLogHeader readHeader() throws RedoException {
        if (file == null) {
            throw new RedoException(10001, "File not opened");
        }

        header = new RedoLogHeader();

        try {
            file.seek(0);

            // Read enough data for header detection (8KB)
            int totalRead = readFully(buffer, 8192);

            // The first 512 bytes cover everything checked in block 0: bytes 0 and 1, the block
            // size at 20, and the magic at 28 to 31.
            if (totalRead < 512) {
                throw new RedoException(10002,
                        "Cannot read header: only " + totalRead + " bytes read");
            }

            // Step 1: Verify buffer[0] == 0x00
            if (buffer[0] != 0x00) {
                throw new RedoException(40001,
                        "Invalid header[0]: " + (buffer[0] & 0xFF));
            }

            // Step 2: Check magic bytes
            this.byteReader = new ByteOrderCodec();
            if (matchBytes(buffer, OFFSET_MAGIC, BlockAddress.REDO_MAGIC_BE)) {
                // Byte order must be chosen before the block size at offset 20 is read. REDO_MAGIC_BE
                // switches to big-endian, REDO_MAGIC_LE keeps the codec's default order, and any
                // other pattern is rejected.
                byteReader.useBigEndian();
                header.setBigEndian(true);
            } else if (!matchBytes(buffer, OFFSET_MAGIC, BlockAddress.REDO_MAGIC_LE)) {
                throw new RedoException(40004,
                        "Invalid magic bytes at offset 28-31: " +
                                String.format("0x%02X 0x%02X 0x%02X 0x%02X",
                                        buffer[OFFSET_MAGIC] & 0xFF,
                                        buffer[OFFSET_MAGIC + 1] & 0xFF,
                                        buffer[OFFSET_MAGIC + 2] & 0xFF,
                                        buffer[OFFSET_MAGIC + 3] & 0xFF));
            }

            // Step 3: Detect block size
            blockSize = (int) byteReader.readUInt32(buffer, OFFSET_BLOCK_SIZE);
            // This value is decoded with the byte order chosen above. isValidBlockSize accepts
            // only 512, 1024 or 4096.
            header.setBlockSize(blockSize);

            // Validate block size
            if (!isValidBlockSize(blockSize, buffer[1])) {
                // Block size and header byte 1 must agree. A plausible size with the wrong marker
                // byte is rejected.
                throw new RedoException(40005,
                        "Invalid block size: " + blockSize + ", header[1]: " + (buffer[1] & 0xFF));
            }

            // Verify we have enough data for the full header
            if (totalRead < blockSize * 2) {
                // Two whole blocks are needed because header fields are read from blockSize +
                // offset. With 512 that is 1024 bytes, and with 4096 it is 8192, the full buffer.
                throw new RedoException(10002,
                        "Cannot read complete header: need " + (blockSize * 2) + " bytes, got " + totalRead);
            }

            // Step 4: Parse header fields
            parseHeaderFields();

            // Adjust file length based on block count
            if (header.getBlockCount() != -1L
                    && fileLength > header.getBlockCount() * blockSize) {
                // Only shrinks the length, to the declared block count times block size. For
                // example, 1000 blocks of 512 give 512000, and trailing bytes beyond that are
                // never read. A count of -1 leaves the length untouched. The product is computed
                // in long.
                this.fileLength = header.getBlockCount() * blockSize;
            }

            header.setFileSize(fileLength);
            // Set only after parsing, so the header itself is read without a version-specific
            // setting, while later block reads use it.
            byteReader.setVersion(header.getVersionCode());
            header.setValid(true);

        } catch (IOException e) {
            throw new RedoException(10002,
                    "Error reading header: " + e.getMessage(), e);
        }

        return header;
    }

    /**
     * Reads data from the file until fully populated or EOF.
     */
    private int readFully(byte[] buffer, int len) throws IOException {
        // Returns fewer than len bytes when end of file is reached. Both 0 and -1 from read stop
        // the loop.
        int totalRead = 0;
        while (totalRead < len) {
            int read = file.read(buffer, totalRead, len - totalRead);
            if (read < 0 || read == 0) break;
            totalRead += read;
        }
        return totalRead;
    }

    /**
     * Parses the header fields from the buffer.
     */
    private void parseHeaderFields() throws RedoException {
        // Database version (compatVsn) at blockSize + 20
        int compatVsn = (int) byteReader.readUInt32(buffer, blockSize + OFFSET_BLOCK_SIZE);

        // Step 5: Validate compatVsn
        if (compatVsn == 0) {
            // Zero is reported separately as an empty log, before the known-version check.
            throw new RedoException(40001, "Empty redo log (compatVsn = 0)");
        }
        if (!BlockAddress.isKnownVersion(compatVsn)) {
            throw new RedoException(40006,
                    "Invalid database version: 0x" + Integer.toHexString(compatVsn).toUpperCase());
        }

        header.setVersionCode(compatVsn);

        // Database ID at blockSize + 24
        long dbid = byteReader.readUInt32(buffer, blockSize + OFFSET_DBID);
        header.setDbid(dbid);

        // Database name null-terminated ASCII at blockSize + 28
        byte[] nameBytes = new byte[8];
        // The name is a fixed 8-byte field. trim drops trailing NULs and spaces, and the cut at
        // the first NUL removes bytes after an embedded one. "AB\0XYZ\0\0" becomes "AB".
        System.arraycopy(buffer, blockSize + OFFSET_MAGIC, nameBytes, 0, 8);
        String dbName = new String(nameBytes, StandardCharsets.US_ASCII).trim();
        int nullIndex = dbName.indexOf('\0');
        if (nullIndex >= 0) {
            dbName = dbName.substring(0, nullIndex);
        }
        header.setDatabaseName(dbName);

        // Sequence number at blockSize + 8
        int sequence = (int) byteReader.readUInt32(buffer, blockSize + OFFSET_SEQUENCE);
        header.setSequence(new Uint32Value(sequence));

        // Thread at blockSize + 176
        int thread = (int) byteReader.readUInt32(buffer, blockSize + OFFSET_THREAD);
        header.setThread(thread);

        // Activation ID at blockSize + 52
        long activationId = byteReader.readUInt32(buffer, blockSize + OFFSET_ACTIVATION_ID);
        header.setActivationId(activationId);

        // Block count at blockSize + 156
        long blockCount = byteReader.readUInt32(buffer, blockSize + OFFSET_BLOCK_COUNT);
        header.setBlockCount(blockCount);

        // Resetlogs ID at blockSize + 160
        long resetlogsId = byteReader.readUInt32(buffer, blockSize + OFFSET_RESETLOGS_ID);
        header.setResetlogsId(resetlogsId);

        // First SCN at blockSize + 180
        Uint64Value firstScn = byteReader.readScn(buffer, blockSize + OFFSET_FIRST_SCN);
        header.setFirstScn(firstScn);

        // First timestamp at blockSize + 188
        long firstTime = byteReader.readUInt32(buffer, blockSize + OFFSET_FIRST_TIME);
        header.setFirstTime(firstTime);

        // Next SCN at blockSize + 192
        Uint64Value nextScn = byteReader.readScn(buffer, blockSize + OFFSET_NEXT_SCN);
        header.setNextScn(nextScn);

        // Next timestamp at blockSize + 200
        long nextTime = byteReader.readUInt32(buffer, blockSize + OFFSET_NEXT_TIME);
        header.setNextTime(nextTime);
    }


    /**
     * Checks if bytes at offset match the expected pattern.
     */
    private boolean matchBytes(byte[] buffer, int offset, byte[] pattern) {
        for (int i = 0; i < pattern.length; i++) {
            if (buffer[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Validates if a block size is valid.
     */
    private boolean isValidBlockSize(int size, byte headerByte) {
        // Valid combinations of block size and header byte
        if (size == 512 && headerByte == 0x22) return true;
        // Together with the 512 case above, these are the only accepted pairs: 512 or 1024 with
        // 0x22, and 4096 with 0x82. parseBlockHeader reuses this check on each block's byte 1.
        if (size == 1024 && headerByte == 0x22) return true;
        if (size == 4096 && headerByte == (byte) 0x82) return true;
        return false;
    }

    /**
     * Reads a block at the specified block number.
     *
     * @param blockNumber Block number from the header
     * @return The block data
     * @throws RedoException If the block cannot be read
     */
    public byte[] readBlock(long blockNumber) throws RedoException {
        if (file == null) {
            throw new RedoException(10001, "File not opened");
        }

        // Zero means readHeader has not completed; open alone does not set the block size.
        if (blockSize == 0) {
            throw new RedoException(40001,
                    "Block size not determined. Call readHeader() first.");
        }

        // Calcular posição (blockNumber * blockSize)
        long offset = blockNumber * (long) blockSize;

        // Verificar EOF
        if (offset + blockSize > fileLength) {
            // A block must lie entirely within fileLength, which may have been trimmed by the
            // header's block count. The offset is computed in long, so large block numbers do not
            // wrap.
            throw new RedoException(10002,
                    "Block " + blockNumber + " is beyond file end");
        }

        byte[] block = new byte[blockSize];
        try {
            file.seek(offset);
            file.readFully(block);
        } catch (IOException e) {
            throw new RedoException(10002,
                    "Error reading block " + blockNumber + ": " + e.getMessage(), e);
        }

        return block;
    }

    /**
     * Parses a block header.
     *
     * @param block   The block data
     * @param blockNumber Block number for verification
     * @return Block header information
     */
    public BlockInfo parseBlockHeader(byte[] block, long blockNumber) {
        BlockInfo info = new BlockInfo();

        // Verificar block[0:1] != [0x00, 0x00]
        if (block[0] == 0 && block[1] == 0) {
            // A block starting with two zero bytes is treated as unused. It is marked empty, valid
            // stays false, and no further checks run.
            info.setEmpty(true);
            return info;
        }

        // Verificar assinatura do bloco
        if (!isValidBlockSize(blockSize, block[1])) {
            // If readHeader has not run, blockSize is 0, so every non-empty block fails here.
            info.setValid(false);
            info.setMessage("Invalid block signature: " + (block[1] & 0xFF));
            return info;
        }

        // Leitura campo blockNumber (offset 4) - verificar matching
        long headerBlockNumber = byteReader.readUInt32(block, 4);
        // The number stored at offset 4 must equal the requested position, so a block found at the
        // wrong place is reported invalid.
        if (headerBlockNumber != blockNumber) {
            info.setValid(false);
            info.setMessage("Block number mismatch: expected " + blockNumber +
                    ", found " + headerBlockNumber);
            return info;
        }
        info.setBlockNumber(headerBlockNumber);

        // Leitura campo page (offset 8) - 4 bytes
        int sequence = (int) byteReader.readUInt32(block, 8);
        info.setPage(new Uint32Value(sequence));

        // Verificação de checksum (se habilitado)
        if (checksumEnabled) {
            // The stored value at offset 14 is compared with the codec's checksum over the whole
            // block. With checksums disabled, a block passing the signature and number checks is
            // valid.
            int storedChecksum = byteReader.readUShort(block, 14);
            int calculatedChecksum = byteReader.checksumUShorts(block, blockSize);

            if (storedChecksum != calculatedChecksum) {
                info.setValid(false);
                info.setMessage(String.format("Checksum mismatch: expected 0x%04X, calculated 0x%04X",
                        storedChecksum, calculatedChecksum));
                return info;
            }
        }

        info.setValid(true);
        return info;
    }


    /**
     * Returns the total number of blocks in the file.
     */
    public long getBlockCount() {
        if (blockSize == 0) return 0;
        // Integer division drops a trailing partial block.
        return fileLength / blockSize;
    }

    /**
     * Returns the filename being read.
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the file length in bytes.
     */
    public long getFileLength() {
        return fileLength;
    }

    /**
     * Returns the block size.
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Returns the byte reader for parsing subsequent blocks.
     */
    public ByteOrderCodec getByteReader() {
        return byteReader;
    }

    /**
     * Returns the parsed header.
     */
    public RedoLogHeader getHeader() {
        return header;
    }

    /**
     * Returns true if the file is open.
     */
    public boolean isOpen() {
        return file != null;
    }

    /**
     * Sets whether checksum verification is enabled.
     */
    public void setChecksumEnabled(boolean enabled) {
        this.checksumEnabled = enabled;
    }

    /**
     * Returns true if checksum verification is enabled.
     */
    public boolean isChecksumEnabled() {
        return checksumEnabled;
    }

    /**
     * Closes the redo log file.
     */
    @Override
    public void close() {
        // Safe to call more than once. Afterwards isOpen is false, and readHeader and readBlock
        // fail with "File not opened".
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                // Ignore
            }
            file = null;
        }
        buffer = null;
    }

    /**
     * Block information.
     */
    public static class BlockInfo {
        private boolean valid;
        private boolean empty;
        private String message;
        private long blockNumber;
        private Uint32Value page;

        public BlockInfo() {
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public boolean isEmpty() {
            return empty;
        }

        public void setEmpty(boolean empty) {
            this.empty = empty;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public long getBlockNumber() {
            return blockNumber;
        }

        public void setBlockNumber(long blockNumber) {
            this.blockNumber = blockNumber;
        }

        public Uint32Value getPage() {
            return page;
        }

        public void setPage(Uint32Value page) {
            this.page = page;
        }
    }
}
