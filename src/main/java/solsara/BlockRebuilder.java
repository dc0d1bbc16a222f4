/*
 * Rebuilds whole block files from grouped block records, then writes reports over them. rebuild
 * indexes the sources by id, creates a timestamped run folder with rebuilt, reports and manifests
 * subfolders, and calls rebuildFile for each file group. rebuildFile walks block numbers from zero
 * to the group's end block, taking bytes from readBlock or a zero block, and hashes exactly what
 * it writes. The paths and SHA-256 hex digests collected in that loop feed the manifest and HTML
 * report, and all paths come back in ExportPaths.
 */
package solsara;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlockRebuilder {

    private static final Logger LOG = LoggerFactory.getLogger(BlockRebuilder.class);
    /**
     * Blocks per loop step, and per read buffer, in rebuildFile.
     */
    private static final int SCAN_STEP = 1;

    public ExportPaths rebuild(ExtentGroups groups, List<DataSource> sources, Path outputDir) throws IOException {
        // A repeated id replaces the earlier source but keeps the first insertion position.
        Map<String, DataSource> sourcesById = new LinkedHashMap<>();
        for (DataSource source : sources) {
            sourcesById.put(source.getId(), source);
        }

        // The name has one-second resolution, so two runs started in the same second share the
        // folder and overwrite files with the same name.
        Path rebuildDir = outputDir.resolve("oracle-block-rebuilder-" + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now()));
        Path filesDir = rebuildDir.resolve("rebuilt");
        Path reportDir = rebuildDir.resolve("reports");
        Path manifestDir = rebuildDir.resolve("manifests");
        Files.createDirectories(filesDir);
        Files.createDirectories(reportDir);
        Files.createDirectories(manifestDir);

        List<Path> rebuiltFiles = new ArrayList<>();
        Map<Path, String> checksums = new LinkedHashMap<>();
        for (FileBlocks fileBlocks : groups.getEntries()) {
            Path outputFile = filesDir.resolve(fileName(fileBlocks));
            String sha256 = rebuildFile(fileBlocks, sourcesById, outputFile);
            rebuiltFiles.add(outputFile);
            checksums.put(outputFile, sha256);
        }

        // Reports come after the loop because the manifest and HTML report take the complete
        // checksum map.
        ReportWriter reportWriter = new ReportWriter();
        Path manifestPath = manifestDir.resolve("rebuild-manifest.json");
        Path datafilesCsv = reportDir.resolve("datafiles.csv");
        Path candidatesCsv = reportDir.resolve("conflicts.csv");
        Path gapsCsv = reportDir.resolve("missing-blocks.csv");
        Path htmlReport = reportDir.resolve("rebuild-report.html");
        reportWriter.writeJsonReport(groups, rebuiltFiles, checksums, manifestPath);
        reportWriter.writeCsvSummary(groups, datafilesCsv);
        reportWriter.writeCandidatesCsv(groups, candidatesCsv);
        reportWriter.writeGapsCsv(groups, gapsCsv);
        reportWriter.writeHtmlReport(groups, rebuiltFiles, checksums, htmlReport);

        return new ExportPaths(rebuildDir, rebuiltFiles, manifestPath, datafilesCsv,
                candidatesCsv, gapsCsv, htmlReport);
    }

    private String rebuildFile(FileBlocks fileBlocks, Map<String, DataSource> sourcesById, Path outputFile) throws IOException {
        MessageDigest digest = newDigest();
        int blockSize = fileBlocks.getDatafile().getBlockSize();
        byte[] zeroBlock = new byte[blockSize];
        ByteBuffer buffer = ByteBuffer.allocate(blockSize * SCAN_STEP);
        try (OutputStream out = Files.newOutputStream(outputFile)) {
            // Numbering starts at 0, not at the group's start block; an end block of 10 gives
            // slots 0 to 9, and an absent batch or root becomes a zero-filled block.
            for (long blockNumber = 0; blockNumber < fileBlocks.getEndBlock(); blockNumber = blockNumber + SCAN_STEP) {
                Batch Batch = fileBlocks.getBlocks().get(blockNumber);
                BlockHeader blockHeader = Batch == null ? null : Batch.getRoot();
                byte[] block = blockHeader == null ? zeroBlock : readBlock(blockHeader, sourcesById, buffer, zeroBlock);
                out.write(block);
                digest.update(block);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * Returns the caller's zero block, with a warning, when no source matches the header's path or
     * the read size differs from the header's block size; otherwise it copies into a fresh array,
     * so callers never hold the reused buffer's storage.
     */
    private byte[] readBlock(BlockHeader source, Map<String, DataSource> sourcesById, ByteBuffer buffer, byte[] fallback) throws IOException {
        DataSource dataSource = sourcesById.get(source.getPath());
        if (dataSource == null) {
            LOG.warn("Source {} is not available while rebuilding block {}", source.getPath(), source.getPackedHigh());
            return fallback;
        }
        if (buffer.capacity() != source.getBlockSize()) {
            buffer = ByteBuffer.allocate(source.getBlockSize());
        }
        buffer.clear();
        int bytesRead = dataSource.read(source.getSourceOffset(), buffer);
        if (bytesRead != source.getBlockSize()) {
            LOG.warn("Short read from {} at offset {}: expected {}, got {}", source.getPath(), source.getSourceOffset(), source.getBlockSize(), bytesRead);
            return fallback;
        }
        byte[] block = new byte[source.getBlockSize()];
        buffer.flip();
        buffer.get(block);
        return block;
    }

    /**
     * Example: dbid 0, name 'USERS 01.dbf' and start block 5 give
     * UNKNOWN_DB_TS_USERS_01_dbf_FILE_5.dbf; characters other than letters, digits, underscore and
     * hyphen become underscores.
     */
    private String fileName(FileBlocks fileBlocks) {
        DataFile groupKey = fileBlocks.getDatafile();
        return (groupKey.getIdentity().getDbid() == 0L ? "UNKNOWN_DB" : "DBID_" + groupKey.getIdentity().getDbid())
                + "_TS_" + groupKey.getFileName().replaceAll("[^A-Za-z0-9_-]", "_")
                + "_FILE_" + groupKey.getFileStartBlock() + ".dbf";
    }

    /**
     * Turns the checked NoSuchAlgorithmException into the IOException that callers already handle.
     */
    private MessageDigest newDigest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 digest is not available", e);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first, so a SHA-256 digest gives 64
     * characters; byte -1 masks to 255 and prints ff, and byte 10 prints 0a.
     */
    private String toHex(byte[] bytes) {
        char[] chars = "0123456789abcdef".toCharArray();
        char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int unsigned = bytes[i] & 0xff;
            result[i * 2] = chars[unsigned >>> 4];
            result[i * 2 + 1] = chars[unsigned & 0x0f];
        }
        return new String(result);
    }
}
