package solsara;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Parse Cluster Block
//
//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
class ClusterBlockParser
{
private static final Logger  LOG = LoggerFactory.getLogger(ClusterBlockParser.class);
private final BlockReader3   blockReader = new BlockReader3();
private final ColumnLayout   layout      = new ColumnLayout();
private ByteBuffer           buffer;
private ColumnTemplate       rowSink;
private ArrayList            rows;

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Constructor
//
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
ClusterBlockParser()
{
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Open Parser
//
//  Parameters:
//      block - cluster block
//      isBigEndian - "true" for big endian and "false" for little endian
//	rowSink - callback object to set row value
//
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
void open(ByteBuffer block, boolean isBigEndian, ColumnTemplate rowSink)
{
this.buffer  = block;
this.rowSink = rowSink;

this.rowSink.setState(0);

if (isBigEndian)
    this.buffer.order(ByteOrder.BIG_ENDIAN);
else
    this.buffer.order(ByteOrder.LITTLE_ENDIAN);

this.blockReader.setBuffer(this.buffer);
// rows stays null until parse reaches readCluster, so getRows returns null for a block rejected
// earlier.
this.rows = null;
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Close Parser
//
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
void close()
{
this.rowSink.setState(1);
this.buffer = null;
this.rowSink = null;
this.rows = null;
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Return cluster rows in a cluster block
//
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
ArrayList getRows()
{
return this.rows;
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Parse the "cluster block" and return "true".  Return "false" indicating
//  this block can not be recovered
//
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
boolean parse()
{
// Byte 0 must be 6 and byte 20 must be 1. Any other block is rejected before the header is read.
int kcbh_type = blockReader.readUnsignedByte(0);            // KCBH
if (kcbh_type != 6)
    {
    String fmt ="This block is not table data block, its KCBH type is {}";
    LOG.error("SOLSARA:  Error: " + fmt, kcbh_type);
    return false;
    }

int ktbbh_type = blockReader.readUnsignedByte(20);          // KTBBH
if (ktbbh_type != 1)
    {
    if (ktbbh_type == 2)                      // 2 means index block
        {
        String msg = "this block is index block";
        LOG.error("SOLSARA:  Error: " + msg);
        }
    else
        {
        LOG.error("SOLSARA:  Error: Unknown KTBBH type {}", ktbbh_type);
        }

    return false;
    }

readHeader();                                  // read this block header

// Blocks holding only one table are rejected here and their rows are not read.
if (layout.tableCount < 2)                     // table count must > 1
    {
    String msg ="this should be cluster table block, should be more than 1 table";
    LOG.error("SOLSARA:  Warning: " + msg);
    return false;
    }

IndexRange indexRange = new IndexRange();
// Only the first table entry is read. Its start and end shorts select the slots handed to
// readCluster.
int offset = this.layout.tableArrayOffset;
indexRange.startIndex = blockReader.readUnsignedShort(offset);
offset += 2;
indexRange.endIndex = blockReader.readUnsignedShort(offset);

boolean done = this.readCluster(indexRange);  // read cluster

return done;
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  读取 cluster
// 
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private boolean readCluster(IndexRange ir)
{
int end   = ir.endIndex;
int start = ir.startIndex;
IndexSlot slot = new IndexSlot();

this.rows = new ArrayList(end);

// endIndex is used as the number of rows to read, not as a last index. The first row that fails
// ends the whole block with false, and rows already added stay in the list.
for (int i=0; i<end; i++)
    {
    // Slot i of the table lives at rowArrayOffset + 2*(start+i). For example, with rowArrayOffset
    // 114, start 3 and i 0, the pointer is read at 120.
    int indexArrayOffset = layout.rowArrayOffset +
        i * 2 + start * 2;

    slot.pointer = blockReader.readUnsignedShort(indexArrayOffset);

    if (this.readRowAt(slot) == false) return false;
    }

return true;
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Read the row for the specified slot.  Return "false" indicating
//  there is possible unrecoverable data, end the block read
//
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private boolean readRowAt(IndexSlot indexSlot)
{
// Slot pointers are relative to dataOffset, not to the start of the block.
int offset = indexSlot.pointer + layout.dataOffset;  // data offset

final int IGNORE_ROW = 0xFFFF;

// A pointer of 0xFFFF, or one below the row limit, records a null row and stops the block rather
// than moving on to the next slot.
if (indexSlot.pointer == IGNORE_ROW ||
    indexSlot.pointer < layout.rowLimit)     // row limit
    {
    this.rows.add(null);
    return false;
    }

if (offset < this.buffer.capacity())
    return this.readRow(offset);             // read row
else
    {
    this.rows.add(null);
    return false;
    }
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  读取 row
// 
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private boolean readRow(int offset)
{
int flagByte = blockReader.readUnsignedByte(offset)  & 0x0ff;

// Only rows whose flag byte has the high bit set are read. Their column bytes start 19 bytes into
// the row, and the column count is the byte at row offset + 2.
if ((flagByte & 0x80) > 0)
    return readColumns(offset, 19);
else
    {
    String msg = blockReader.formatByte(offset);
    LOG.error("SOLSARA:  Warning: this kind of flag byte is " +
         "not processed in DBClusterExtractAction: {}", msg);
    return false;
    }
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Read columns in a row.
//
//  Parameters
//
//     offset - offset of the row from the beginning of the block
//     colCountOffset - offset of the first column from the row start
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private boolean readColumns(int offset, int colCountOffset)
{
int bytesHandled = 0;
int colCount = blockReader.readUnsignedByte(offset + 2);  // get column count

int k = 0;
StringBuilder column = new StringBuilder(64);
boolean finished = false;

String[] rowData = new String[rowSink.getColumnCount()];

int dataLength = this.buffer.capacity();

for (int i=0; i<colCount; i++)
    {
    column.setLength(0);

    if ((offset +
         colCountOffset + bytesHandled) > dataLength - 1)
        {                                     // past the end of the block
        finished = true;
        break;
        }

    int colLengthFlag = blockReader.readUnsignedByte(offset + colCountOffset + bytesHandled);

    // A 0xff length marks an empty column. It takes one byte and stores "", so later values keep
    // their positions.
    if (colLengthFlag == 0xff)                // empty column
        {
        bytesHandled++;

        if (rowSink != null)
            {
            rowData[k++] = "";
            }

        continue;
        }
    else if (colLengthFlag == 0xfe)
        {                                    // skip 1 more byte
        bytesHandled++;
        if ((offset + colCountOffset + bytesHandled) > dataLength - 2)
            {                                 // the two length bytes run past the block
            finished = true;
            break;
            }
        // Length 0xfe means the real length is in the next two bytes, read in the block's byte
        // order. With the increments around this read and the one below, the value starts three
        // bytes after the flag. For example, fe 01 2c in big endian gives 300 bytes starting at
        // +3.
        colLengthFlag = blockReader.readShort(offset + colCountOffset +
                             bytesHandled);
        bytesHandled++;                     // skip 1 byte on length value
        }

    bytesHandled++;                         // skip length byte of column
    int valueOffset = offset + colCountOffset + bytesHandled;

    // These bytes are walked only to advance bytesHandled and to detect a value that runs past the
    // end of the block. The stored value comes from readBytes below.
    for (int ii=0; ii<colLengthFlag; ii++)
        {
        if ((offset + colCountOffset + bytesHandled) <=
            dataLength - 1)
            column.append(blockReader.readChar(offset + colCountOffset +bytesHandled));
        else
            {
            finished = true;
            }

        bytesHandled++;
        }

    if (rowSink != null)
        {
        // A value cut off by the end of the block is not decoded. The loop stops, and the row
        // keeps null in its remaining slots.
        if (finished == false)
            {
            byte[] colBytes =
                blockReader.readBytes(valueOffset, colLengthFlag);
            rowSink.selectColumn(i);        // set column index
            boolean done = rowSink.decode(colBytes);

            if (done)
                rowData[k++] = rowSink.getDecodedValue();
            else
                {
                // Bytes the sink cannot decode are kept as hex rather than dropped.
                String hexString = HexUtil.toHex(colBytes);
                rowData[k++] = hexString;
                }
            }
        }

    if (finished)
        break;
    }

// The row is added even when truncated, but the false return then ends the block.
if (rowSink != null)
    {
    rows.add(rowData);
    }

return !finished;
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Read block header
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private void readHeader()
{
// Order matters: dataOffset needs spaceMode and columnCount, the table count and row limit are
// read relative to dataOffset, and the row array follows the table array.
detectSpaceManagement();             // detect space management type
readColumnCount();                   // get column count
computeDataOffset();                 // compute data offset
readTableCount();                    // read table count
readRowLimit();                      // read row limit
computeTableArrayOffset();           // compute table array offset
computeRowArrayOffset();             // compute row array offset
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Detect the space management type
//
//  A value above 16 at byte 38 is taken as ASSM, anything else as MSSM.
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private void detectSpaceManagement()
{
final int SM_OFFSET = 38;

if (blockReader.readUnsignedByte(SM_OFFSET) > 16)
    layout.spaceMode = "ASSM";
else
    layout.spaceMode = "MSSM";
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Read column count
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private void readColumnCount()
{
// Only one byte is read, and whether it is byte 36 or 37 depends on the byte order set in open.
if (blockReader.order() == ByteOrder.LITTLE_ENDIAN)  // 36 -> 0x24
    layout.columnCount = blockReader.readByte(36);
else
    layout.columnCount = blockReader.readByte(37);
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Compute block data offset
//
//  44-byte header, 24 bytes per counted entry, plus 8 bytes for ASSM
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private void computeDataOffset()
{
int sm_offset = 0;

if (this.layout.spaceMode.equalsIgnoreCase("ASSM"))
    sm_offset = 8;

final int HEADER_SIZE = 44;

// For example, MSSM with columnCount 2 gives 44 + 48 = 92, and ASSM adds 8 for 100.
layout.dataOffset = HEADER_SIZE +
       layout.columnCount * 24 + sm_offset;
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Read table count
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private void readTableCount()
{
layout.tableCount = blockReader.readUnsignedByte(this.layout.dataOffset+1);
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//   Read row limit value
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private void readRowLimit()
{
layout.rowLimit = blockReader.readShort(this.layout.dataOffset+2);
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Compute "table array offset"
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private void computeTableArrayOffset()
{
// With dataOffset 92, the table array starts at 106.
layout.tableArrayOffset = this.layout.dataOffset +
           14;        // 0E=14
}

//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
//
//  Compute "row array offset".  This value points to
//  the offset of "Row Array Offset"
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
private void computeRowArrayOffset()
{
// Each table entry takes 4 bytes, two unsigned shorts for start and end. With two tables, the row
// array starts 8 bytes later, at 114 in the example above.
layout.rowArrayOffset = layout.tableArrayOffset +
        4 * layout.tableCount;
}
}
