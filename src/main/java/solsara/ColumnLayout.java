package solsara;

/**
 * Offsets and counts of a data block's header, filled by the block parsers. The three parsers name
 * the same values differently; each uses only its own set of fields on its own instance:
 * BlockParser (segmentSpaceType ... directoryOffset), ClusterBlockParser (spaceMode ...
 * rowArrayOffset, where columnCount is the ITL count) and DbChainedRowReader (segmentSpaceMode ...
 * rowDirEnd, where slotCount is the ITL count and columnCount the table count).
 */
public class ColumnLayout {
    /** "ASSM" or "MSSM". */
    public String segmentSpaceType;
    public String spaceMode;
    public String segmentSpaceMode;
    /** ITL count. */
    public int itlCount;
    public int slotCount;
    public int columnCount;
    /** Data header offset: 44 + 24 * ITL (+ 8 for ASSM). */
    public int dataHeaderOffset;
    public int dataOffset;
    public int dirStart;
    /** Table count. */
    public int tableCount;
    /** Row count (nrow). */
    public int rowCount;
    public int rowLimit;
    public int firstRowOffset;
    /** Table directory: data header + 14. */
    public int tableDirectoryOffset;
    public int tableArrayOffset;
    public int slotArrayStart;
    /** Row directory: table directory + 4 * table count. */
    public int rowDirectoryOffset;
    public int rowArrayOffset;
    public int rowDirEnd;
    /** Index header offset found by BlockParser.findSlotTable. */
    public int directoryOffset;
}
