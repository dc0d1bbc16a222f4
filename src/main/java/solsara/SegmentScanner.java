/*
 * Recovers table data by walking segments, which come either from a SEG.dat text file of quoted
 * numbers or from caller-supplied SegmentRecord lists that toSegments groups into Segment objects
 * with block ranges. For each segment, decodeSegment reads its header block through SegmentParser,
 * keeps up to config.getThreads() block references, and decodeBlocks reads every block in those
 * ranges through SubtableReader into one UnloadTableBuilder per table number; all builders go to a
 * single RecordWriter. The reused ByteBuffer and the cached datafile with its TS# and rFile# key
 * are instance state, so concurrent scans on one instance would share them. A listener, when set,
 * hears about start, each segment, each table, failures, progress and final totals.
 */
package solsara;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据块扫描编排组件 (Segment Scanner)
 *
 * 职责说明:
 * 1. 读取 SEG.dat 文件解析段信息
 * 2. 支持接收外部传入的段记录列表
 * 3. 读取并解析段头块获取块引用
 * 4. 按子表编号遍历段内数据块
 * 5. 通过 RebuildListener 发送扫描进度和结果事件
 */
public class SegmentScanner
{
    private static final Logger log = LoggerFactory.getLogger(SegmentScanner.class);

    /** rFileNo 为此值时启用严格名称校验 */
    private static final long SEGMENT_TYPE_STRICT_NAME = 1024L;

    /** 运行配置 */
    private final RebuildRequest config;

    /** 进度监听器 */
    private RebuildListener listener;

    /** 段头解析器 */
    private final SegmentParser headerDecoder;

    /** 子表读取器 */
    private final SubtableReader blockDecoder;

    /** 块读取缓冲区 */
    private ByteBuffer buffer;

    /** 当前使用的数据文件 */
    private FileSettings dataFile;

    /** 当前缓存的 TS# */
    private long currentTs = -1;

    /** 当前缓存的 rFile# */
    private long currentRFile = -1;

    /**
     * 构造扫描器
     *
     * @param config 运行配置
     */
    public SegmentScanner(RebuildRequest config)
    {
        this.config = config;
        this.headerDecoder = new SegmentParser();
        this.blockDecoder = new SubtableReader(config);
    }

    /**
     * Rebuilds table definitions from the SEG.dat in reportDir. Each datafile is given as
     * path:TS#:rFile#[:blockSize[:byte offset of block 0]]; statements go to outputDir.
     */
    public static void main(String[] args)
    {
        // args[0] is the directory holding SEG.dat and args[1] the output directory; each later
        // argument describes one datafile.
        if (args.length < 3)
        {
            log.info("Usage: SegmentScanner <dir with SEG.dat> <output dir> <datafile:ts:rfile[:blockSize[:offset]]>...");
            return;
        }
        List<FileSettings> files = new ArrayList<>();
        for (int i = 2; i < args.length; i++)
        {
            // For example "users01.dbf:4:7:8192:0" gives name users01.dbf, TS# 4, rFile# 7, block
            // size 8192 and offset 0; omitted optional parts leave the FileSettings defaults in
            // place.
            String[] part = args[i].split(":");
            FileSettings f = new FileSettings();
            f.name = part[0];
            f.tablespaceNo = Long.parseLong(part[1]);
            f.rfileNo = Long.parseLong(part[2]);
            if (part.length > 3)
            {
                f.blockSize = Integer.parseInt(part[3]);
            }
            if (part.length > 4)
            {
                f.fileOffset = Integer.parseInt(part[4]);
            }
            files.add(f);
        }
        int scanned = new SegmentScanner(new RebuildRequest(files, args[0], null, args[1])).scanSegFile();
        log.info("SOLSARA: {} segments scanned", scanned);
    }

    /**
     * 设置进度监听器
     *
     * @param listener 监听器实例
     */
    public void setListener(RebuildListener listener)
    {
        this.listener = listener;
    }

    /**
     * 读取 SEG.dat 并执行扫描
     *
     * @return 成功扫描的段数量
     */
    public int scanSegFile()
    {
        // SEG.dat is looked up directly under the report path; when it is missing or unreadable,
        // the listener gets index -1 and nothing is scanned.
        File segFile = new File(config.getReportPath() + "/SEG.dat");
        if (!segFile.exists() || !segFile.canRead())
        {
            log.error("SOLSARA: Error: SEG.dat file is not exist or not readable");
            if (listener != null)
            {
                listener.onFailure(-1, "SEG.dat file not found", null);
            }
            return 0;
        }

        List<Segment> segments = readSegFile(segFile);
        return scanSegments(segments);
    }

    /**
     * 扫描外部传入的段记录列表
     *
     * @param dumpedRecords 段记录列表
     * @return 成功扫描的段数量
     */
    public int scanRecords(List<SegmentRecord> dumpedRecords)
    {
        // Each grouped segment carries its own block ranges, so its header block is still parsed
        // but the header's references are not used.
        List<Segment> segments = toSegments(dumpedRecords);
        return scanSegments(segments);
    }

    /**
     * 扫描段列表的通用方法
     *
     * @param segments 待扫描的段列表
     * @return 成功扫描的段数量
     */
    private int scanSegments(List<Segment> segments)
    {
        // A failure inside one segment's block is counted and reported with that segment's index,
        // and the loop moves on; an exception outside it, such as from initialize or flush, ends
        // the scan, and only segments finished before it count as successes.
        if (segments.isEmpty())
        {
            log.info("SOLSARA: No segments to scan");
            return 0;
        }

        long startTime = System.currentTimeMillis();
        int successCount = 0;
        int errorCount = 0;

        // 通知开始
        if (listener != null)
        {
            listener.onFileStarted(segments.size());
        }

        // 使用单个输出流写入所有扫描结果
        try (RecordWriter recordWriter = new RecordWriter(config))
        {
            // initialize must run before any segment is written; try-with-resources closes the
            // writer after the loop or after a fatal error.
            recordWriter.initialize();

            for (int i = 0; i < segments.size(); i++)
            {
                Segment segment = segments.get(i);

                // 通知段就绪
                if (listener != null)
                {
                    listener.onRangeReady(i, segment.segmentId, segment.tsId,
                                          segment.rFileNo, segment.startBlock);
                }

                try
                {
                    // 开始段
                    recordWriter.beginSegment(segment.segmentId, segment.rFileNo, segment.startBlock);

                    // 扫描整个段
                    List<UnloadTableBuilder> segmentBlocks = decodeSegment(segment);

                    for (UnloadTableBuilder recordSink : segmentBlocks)
                    {
                        recordWriter.write(recordSink);

                        // 通知表就绪
                        if (listener != null)
                        {
                            listener.onTableReady(i, recordSink);
                        }
                    }

                    // A segment whose header did not parse still counts as a success, since
                    // decodeSegment returns a builder holding the error message instead of
                    // throwing.
                    successCount++;
                }
                catch (Exception e)
                {
                    errorCount++;
                    log.error("SOLSARA: Error scanning segment {}: {}", segment.segmentId, e.getMessage());
                    if (listener != null)
                    {
                        listener.onFailure(i, e.getMessage(), e);
                    }
                }

                // 进度更新
                if (listener != null)
                {
                    // Integer division rounds down, so with 3 segments the updates report 33, 66
                    // and 100 percent.
                    int percent = (i + 1) * 100 / segments.size();
                    listener.onCountUpdate(i + 1, segments.size(), percent);
                }
            }

            // 刷新输出流
            recordWriter.flush();
        }
        catch (Exception e)
        {
            log.error("SOLSARA: Fatal error in scan: {}", e.getMessage());
            log.error("Unexpected error", e);
            if (listener != null)
            {
                listener.onFailure(-1, e.getMessage(), e);
            }
        }

        long duration = System.currentTimeMillis() - startTime;

        // 通知完成
        if (listener != null)
        {
            // Totals are sent even after a fatal error, carrying the counts reached so far.
            listener.onCounterUpdate(segments.size(), successCount, errorCount, duration);
        }

        return successCount;
    }

    /**
     * 解码段
     *
     * @param segment 段
     * @return 段内各子表的结果列表
     */
    private List<UnloadTableBuilder> decodeSegment(Segment segment) throws Exception
    {
        // Reads the segment's header block to find block references, then runs one decodeBlocks
        // pass per table number; the first pass also reveals how many tables the segment holds.
        List<UnloadTableBuilder> results = new ArrayList<>();

        // 选择数据文件
        selectDataFile(segment.tsId, segment.rFileNo);
        // Without a matching datafile the segment cannot be read, and the exception makes
        // scanSegments count it as an error.
        if (dataFile == null)
        {
            throw new IOException("Cannot find data file for TS# " + segment.tsId
                                          + ", rFile# " + segment.rFileNo);
        }

        // 读取段头块获取块引用
        headerDecoder.setStrictNames(segment.rFileNo == SEGMENT_TYPE_STRICT_NAME);
        int blockSize = dataFile.blockSize;
        ensureBuffer(blockSize);
        readBlock(segment.startBlock, blockSize, dataFile.fileOffset);

        SegmentParser.ParseResult headerResult = headerDecoder.parse(buffer, config.isBigEndian());
        if (!headerResult.valid)
        {
            UnloadTableBuilder sink = new UnloadTableBuilder(segment.segmentId, segment.tsId, segment.rFileNo, segment.startBlock);
            sink.setErrorMessage(headerResult.errorMessage);
            results.add(sink);
            return results;
        }

        // 优先使用段自带的块引用，否则使用段头中的块引用
        List<Record> entries = segment.blocks != null && !segment.blocks.isEmpty()
                ? segment.blocks : headerResult.entries;

        // At most config.getThreads() references are scanned; with 4 threads and 10 references
        // only the first 4 are read, and subList is a view over the original list.
        if (entries.size() > config.getThreads())
        {
            entries = entries.subList(0, config.getThreads());
        }

        // 第一次处理 (tabno = 0) — 获取子表数量
        UnloadTableBuilder result = decodeBlocks(segment, entries, 0);
        // After a full first pass getSegmentType holds the largest entry count seen; a value of 3,
        // for example, adds passes for tabno 1 and 2, and all three builders are marked to use the
        // table number.
        int maxSubtableType = 1; // 默认单个子表
        if (result.getSegmentType() > 1)
        {
            maxSubtableType = result.getSegmentType();
            result.setUseTabNo(true);
        }
        results.add(result);

        // 剩余子表 (tabno = 1, 2, ...)
        for (int tabno = 1; tabno < maxSubtableType; tabno++)
        {
            // Each extra pass rereads every block of the kept references for the next table
            // number.
            result = decodeBlocks(segment, entries, tabno);
            result.setUseTabNo(true);
            results.add(result);
        }

        return results;
    }

    /**
     * 扫描块引用中的数据块
     *
     * @param segment   段
     * @param entries   块引用列表
     * @param targetTab 目标子表编号（tabno）
     * @return 扫描结果
     */
    private UnloadTableBuilder decodeBlocks(Segment segment, List<Record> entries, int targetTab)
            throws Exception
    {
        // Builds the result for one table number, stopping once the builder's error count reaches
        // config.getMaxErrors(); the limit is checked before each reference and each block.
        UnloadTableBuilder sink = new UnloadTableBuilder(segment.segmentId, segment.tsId,
                                                                segment.rFileNo, segment.startBlock);
        sink.setTabNo(targetTab);

        long startTime = System.currentTimeMillis();
        int maxTableTypesFound = 0;

        // 遍历每个块引用
        for (Record entry : entries)
        {
            // 检查错误数量上限
            if (sink.getErrorCount() >= config.getMaxErrors())
            {
                break;
            }

            // 检查是否需要选择不同的数据文件
            if (entry.state != currentRFile || segment.tsId != currentTs)
            {
                // Each reference carries its own rFile# in state, so the datafile can change
                // between references while the segment's TS# stays the same.
                selectDataFile(segment.tsId, entry.state);
            }
            // A reference whose file has no configured datafile is skipped entirely.
            if (dataFile == null)
            {
                continue;
            }

            int blockSize = dataFile.blockSize;
            int fileOffset = dataFile.fileOffset;
            ensureBuffer(blockSize);

            // 遍历引用范围内的每个块
            for (long block = 0; block < entry.timestamp; block++)
            {
                // 检查错误数量上限
                if (sink.getErrorCount() >= config.getMaxErrors())
                {
                    break;
                }

                // length holds the first block and timestamp the block count, as toSegments fills
                // them; for example length 128 with timestamp 8 reads blocks 128 through 135.
                long physicalBlock = entry.length + block;

                try
                {
                    readBlock(physicalBlock, blockSize, fileOffset);

                    SubtableReader.ParseResult result = blockDecoder.parse(
                            buffer, blockSize, sink, targetTab, segment.segmentId);

                    // A compact result ends the pass at once, so the remaining blocks are not read
                    // and the segment type is not set by this pass.
                    if (result.compact)
                    {
                        sink.setHasTabNo(true);
                        // setRowCount receives the milliseconds spent in this pass, both here and
                        // at the normal end.
                        sink.setRowCount(System.currentTimeMillis() - startTime);
                        return sink;
                    }

                    // 更新最大子表数量
                    if (result.entryCount > maxTableTypesFound)
                    {
                        maxTableTypesFound = result.entryCount;
                    }

                }
                catch (Exception e)
                {
                    // 单块读取失败时跳过，verbose 模式下记录日志
                    if (config.isVerbose())
                    {
                        log.error("SOLSARA: Error reading block {}: {}", physicalBlock, e.getMessage());
                    }
                }
            }
        }

        // The largest entry count across all parsed blocks becomes the segment type that
        // decodeSegment uses to decide how many passes to run.
        sink.setSegmentType(maxTableTypesFound);
        sink.setRowCount(System.currentTimeMillis() - startTime);
        return sink;
    }

    /**
     * 选择数据文件
     *
     * @param tsId  TS#
     * @param rNum  rFile#
     */
    private void selectDataFile(long tsId, long rNum)
    {
        // 检查是否需要更新
        if (currentTs == tsId && currentRFile == rNum)
        {
            return;
        }

        // currentTs and currentRFile start at -1, so the first request for real file numbers runs
        // the search; the key is stored even when nothing matches, so repeated requests for an
        // unknown file return early with dataFile still null.
        dataFile = null;
        currentTs = tsId;
        currentRFile = rNum;

        // 精确匹配
        for (FileSettings f : config.getBlocks())
        {
            // The first configured file matching both TS# and rFile# wins; failing that, the first
            // matching rFile# alone is taken, so a file listed as TS# 4, rFile# 7 serves a request
            // for TS# 5, rFile# 7.
            if (f.rfileNo == rNum && f.tablespaceNo == tsId)
            {
                dataFile = f;
                break;
            }
        }

        // 次匹配 (只匹配 rFile#)
        if (dataFile == null)
        {
            for (FileSettings f : config.getBlocks())
            {
                if (f.rfileNo == rNum)
                {
                    dataFile = f;
                    break;
                }
            }
        }
    }

    /**
     * 读取块数据
     *
     * @param blockNum  块号
     * @param blockSize 块大小
     * @param fileOffset 文件内的附加偏移
     */
    private void readBlock(long blockNum, int blockSize, int fileOffset) throws Exception
    {
        // ensureBuffer(blockSize) must have run first, because a full read is judged by comparing
        // the bytes read with blockSize.
        if (dataFile == null)
        {
            throw new IOException("No file opened");
        }

        // For example, block 10 with block size 8192 and fileOffset 0 starts at byte 81920.
        long position = (long) blockNum * blockSize + fileOffset;
        FileChannel channel = BlockIo.openChannel(dataFile.name, position);

        buffer.clear();
        int bytesRead = BlockIo.readFully(channel, buffer);
        // A short read, such as a block past the end of the file, raises EOFException, which
        // decodeBlocks catches for that block alone.
        if (bytesRead != blockSize)
        {
            throw new EOFException("Incomplete block read at block " + blockNum
                                           + ": " + bytesRead + "/" + blockSize);
        }

        buffer.flip();
    }

    /**
     * 确保缓冲区容量并设置字节序
     */
    private void ensureBuffer(int capacity)
    {
        // A new buffer is allocated only when the block size changes; the byte order is set on
        // every call because a freshly allocated ByteBuffer starts big-endian.
        if (buffer == null || buffer.capacity() != capacity)
        {
            buffer = ByteBuffer.allocate(capacity);
        }
        buffer.order(config.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 读取 SEG.dat 文件
     *
     * @param segFile SEG.dat 文件
     * @return 段列表
     */
    private List<Segment> readSegFile(File segFile)
    {
        List<Segment> segments = new ArrayList<>();

        // A read error stops the loop but keeps the segments parsed so far; lines that do not
        // parse are skipped.
        try (BufferedReader reader = new BufferedReader(new FileReader(segFile), 8192))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                Segment segment = parseSegLine(line);
                if (segment == null)
                {
                    continue;
                }
                segments.add(segment);
            }
        }
        catch (IOException e)
        {
            log.error("SOLSARA: Error reading SEG.dat: {}", e.getMessage());
        }

        return segments;
    }

    /**
     * 解析 SEG.dat 的一行。
     *
     * SEG.dat 每行格式为 "<segmentId>" "<tsId>" "<rFileNo>" "<startBlock>"。
     */
    static Segment parseSegLine(String line)
    {
        if (line == null)
        {
            return null;
        }

        // A one-element array serves as a cursor that the helpers advance in place.
        int[] pos = new int[] {0};
        try
        {
            // For example the line "101" "4" "7" "130" gives segment 101, TS# 4, rFile# 7 and
            // start block 130; whitespace between fields is optional, so "101""4""7""130" parses
            // the same.
            Long segmentId = parseQuotedLong(line, pos);
            Long tsId = parseQuotedLong(line, pos);
            Long rFileNo = parseQuotedLong(line, pos);
            Long startBlock = parseQuotedLong(line, pos);
            skipWhitespace(line, pos);

            // A missing field, a missing closing quote or text after the fourth field rejects the
            // line without logging, which also covers blank lines.
            if (segmentId == null || tsId == null || rFileNo == null
                    || startBlock == null || pos[0] != line.length())
            {
                return null;
            }

            Segment segment = new Segment();
            segment.segmentId = segmentId;
            segment.tsId = tsId;
            segment.rFileNo = rFileNo;
            segment.startBlock = startBlock;
            return segment;
        }
        catch (NumberFormatException e)
        {
            // 引号内不是合法数字时跳过该行
            log.error("SOLSARA: Invalid line in SEG.dat: {}", line);
            // Reached when a quoted field is not a whole number, including empty quotes or quotes
            // holding spaces.
            return null;
        }
    }

    /**
     * Returns null when no opening quote sits at the cursor after whitespace, or when the closing
     * quote is missing; otherwise leaves the cursor just past the closing quote.
     */
    private static Long parseQuotedLong(String line, int[] pos)
    {
        skipWhitespace(line, pos);
        if (pos[0] >= line.length() || line.charAt(pos[0]) != '"')
        {
            return null;
        }
        int start = ++pos[0];
        int end = line.indexOf('"', start);
        if (end < 0)
        {
            return null;
        }
        pos[0] = end + 1;
        return Long.parseLong(line.substring(start, end));
    }

    private static void skipWhitespace(String line, int[] pos)
    {
        while (pos[0] < line.length() && Character.isWhitespace(line.charAt(pos[0])))
        {
            pos[0]++;
        }
    }

    /**
     * 将 SegmentRecord 列表按段 ID 分组转换为 Segment 列表
     *
     * @param records SegmentRecord 列表
     * @return Segment 列表
     */
    private List<Segment> toSegments(List<SegmentRecord> records)
    {
        // Consecutive records with the same segment ID form one segment, so an ID that reappears
        // after a different one starts a separate segment.
        List<Segment> segments = new ArrayList<>();
        Segment current = null;
        long currentSegId = -1;

        for (SegmentRecord r : records)
        {
            if (r.segmentId != currentSegId)
            {
                // 开始新段
                if (current != null)
                {
                    segments.add(current);
                }
                // The segment's TS#, rFile# and start block, and so the header block read for it,
                // come from its first record.
                current = new Segment();
                current.segmentId = r.segmentId;
                current.tsId = r.tsId;
                current.rFileNo = r.rFileNo;
                current.startBlock = r.startBlock;
                current.blocks = new ArrayList<>();
                currentSegId = r.segmentId;
            }

            // 添加块引用
            Record entry = new Record();
            // Every record becomes one reference with rFile# in state, start block in length and
            // block count in timestamp, which decodeBlocks reads back with those meanings; the
            // rFile# is narrowed to int here.
            entry.state = (int) r.rFileNo;
            entry.length = r.startBlock;
            entry.timestamp = r.blockCount;
            current.blocks.add(entry);
        }

        // The last segment has no following ID change to add it, so it is added after the loop; an
        // empty input yields an empty list.
        if (current != null)
        {
            segments.add(current);
        }

        return segments;
    }

    /**
     * 段记录（外部传入）
     */
    public static class SegmentRecord
    {
        /** 段 ID */
        public long segmentId;
        /** TS# */
        public long tsId;
        /** 记录文件号 */
        public long rFileNo;
        /** 起始块号 */
        public long startBlock;
        /** 块数量 */
        public long blockCount;

        public SegmentRecord()
        {
        }

        public SegmentRecord(long segmentId, long tsId, long rFileNo, long startBlock, long blockCount)
        {
            this.segmentId = segmentId;
            this.tsId = tsId;
            this.rFileNo = rFileNo;
            this.startBlock = startBlock;
            this.blockCount = blockCount;
        }
    }

    /**
     * 段信息（内部使用）
     */
    public static class Segment
    {
        /** 段 ID */
        public long segmentId;
        /** TS# */
        public long tsId;
        /** 记录文件号 */
        public long rFileNo;
        /** 起始块号 */
        public long startBlock;
        /** 块引用列表（来自外部传入的段记录） */
        public List<Record> blocks;
    }
}
