/*
 * Wraps a volume StorageUnit as a DataSource2, passing the superclass an id, the unit's display
 * name and an ordered attribute map built from the unit. getSize prefers the length recorded in
 * the unit and falls back to the superclass only when that length is not positive.
 */
package solsara;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data source backed by a Windows logical volume or volume GUID path.
 */
public final class DiskVolumeSource extends DataSource2 {
    private final long knownLength;

    /**
     * knownLength comes from the enumerated unit. A value of 0 or less, such as an unparseable
     * size, defers to the superclass getSize().
     */
    public DiskVolumeSource(StorageUnit unit) throws IOException {
        super(sourceIdOf(unit), unit.getDisplayName(), volumeAttributes(unit));
        this.knownLength = unit.getLength();
    }

    @Override
    public long getSize() throws IOException {
        if (knownLength > 0) {
            return knownLength;
        }
        return super.getSize();
    }

    /**
     * GUID units keep their path minus trailing separators; other units use the device path of
     * their drive letter when one is present, and otherwise their stripped path.
     */
    private static String sourceIdOf(StorageUnit unit) {
        if (unit.getType() == StorageUnit.UnitKind.VOLUME_GUID) {
            return DevicePaths.stripTrailingSeparators(unit.getPath());
        }
        if (unit.getDriveLetter() != null && !unit.getDriveLetter().isBlank()) {
            return DevicePaths.volumeDevicePath(unit.getDriveLetter());
        }
        return DevicePaths.stripTrailingSeparators(unit.getPath());
    }

    private static Map<String, String> volumeAttributes(StorageUnit unit) {
        // LinkedHashMap keeps the keys in insertion order, and orEmpty stores null unit fields as
        // empty strings. The sourceId entry matches the id passed to the superclass because both
        // come from sourceIdOf.
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("type", unit.getType() == StorageUnit.UnitKind.VOLUME_GUID
                ? "WINDOWS_VOLUME_GUID"
                : "WINDOWS_LOGICAL_VOLUME");
        attrs.put("driveLetter", orEmpty(unit.getDriveLetter()));
        attrs.put("volumeGuid", orEmpty(unit.getVolumeGuid()));
        attrs.put("fileSystem", orEmpty(unit.getFileSystem()));
        attrs.put("sourceId", sourceIdOf(unit));
        return attrs;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
