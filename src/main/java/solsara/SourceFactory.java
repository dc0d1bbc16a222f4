/*
 * Turns a StorageUnit into the matching DataSource by its type: a whole disk, a volume, or a
 * partition read as a byte range of its parent disk.
 */
package solsara;

import java.io.IOException;

public final class SourceFactory {
    public DataSource create(StorageUnit unit) throws IOException {
        return switch (unit.getType()) {
            case PHYSICAL_DISK -> new PhysicalDiskSource(unit.getDiskIndex(), unit.getDisplayName(), unit.getLength());
            case LOGICAL_VOLUME, VOLUME_GUID -> new DiskVolumeSource(unit);
            case PARTITION -> createPartition(unit);
        };
    }

    private DataSource createPartition(StorageUnit unit) throws IOException {
        if (!unit.isValidPartition()) {
            throw new IOException("Partition unit does not include a physical disk range: " +
                    unit.getDisplayName());
        }
        // The parent disk only needs to reach the partition's end: a start of 1 MiB plus a length
        // of 100 MiB gives 101 MiB.
        long parentLength = unit.getStartOffset() + unit.getLength();
        PhysicalDiskSource parent = new PhysicalDiskSource(
                unit.getDiskIndex(),
                "PhysicalDrive" + unit.getDiskIndex() + " for " + unit.getDisplayName(),
                parentLength);
        // Disk 0 with partition 1 gives \\.\PhysicalDrive0:partition:1.
        String sourceId = DevicePaths.physicalDrivePath(unit.getDiskIndex()) + ":partition:" +
                unit.getPartitionIndex();
        return new SubRangeSource(parent, sourceId, unit.getDisplayName(),
                unit.getStartOffset(), unit.getLength(), true);
    }
}
