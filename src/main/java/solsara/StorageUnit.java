/*
 * Immutable description of one disk, partition or volume: its kind, display name, device path, and
 * the indexes, letters, identifiers and byte range that apply to that kind. WindowsStorageProbe
 * builds these, and DiskVolumeSource reads them to choose an id, attributes and size. Fields that
 * do not apply are null, or 0 for offsets.
 */
package solsara;

/**
 * Represents a discoverable storage unit on the Windows host.
 */
public final class StorageUnit {
    public enum UnitKind {
        PHYSICAL_DISK,
        PARTITION,
        LOGICAL_VOLUME,
        VOLUME_GUID
    }

    private final UnitKind type;
    private final String displayName;
    private final String path;
    /**
     * Boxed so that units not tied to an indexed disk can hold null.
     */
    private final Integer diskIndex;
    private final Integer partitionIndex;
    private final String driveLetter;
    private final String volumeGuid;
    private final String fileSystem;
    private final long startOffset;
    /**
     * Length in bytes; the probe stores 0 when the size text could not be parsed.
     */
    private final long length;
    private final boolean systemVolume;

    public StorageUnit(UnitKind type, String displayName, String path, Integer diskIndex, Integer partitionIndex,
            String driveLetter, String volumeGuid, String fileSystem, long startOffset, long length,
            boolean systemVolume) {
        this.type = type;
        this.displayName = displayName;
        this.path = path;
        this.diskIndex = diskIndex;
        this.partitionIndex = partitionIndex;
        this.driveLetter = driveLetter;
        this.volumeGuid = volumeGuid;
        this.fileSystem = fileSystem;
        this.startOffset = startOffset;
        this.length = length;
        this.systemVolume = systemVolume;
    }

    public UnitKind getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public Integer getDiskIndex() {
        return diskIndex;
    }

    public Integer getPartitionIndex() {
        return partitionIndex;
    }

    public String getDriveLetter() {
        return driveLetter;
    }

    public String getVolumeGuid() {
        return volumeGuid;
    }

    public String getFileSystem() {
        return fileSystem;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public long getLength() {
        return length;
    }

    public boolean isSystemVolume() {
        return systemVolume;
    }

    /**
     * Only a PARTITION with a disk index, a non-negative start and a positive length qualifies; a
     * partition whose size failed to parse has length 0 and is rejected.
     */
    public boolean isValidPartition() {
        return type == UnitKind.PARTITION && diskIndex != null && startOffset >= 0 && length > 0;
    }

    @Override
    public String toString() {
        // Returns the display name alone, without kind or path.
        return displayName;
    }
}
