/*
 * Opens a physical drive by index as a DataSource2, tags it with type, disk-number and source-id
 * attributes, and can fix its reported size.
 */
package solsara;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PhysicalDiskSource extends DataSource2 {
    private final long length;

    public PhysicalDiskSource(int diskIndex, String displayName) throws IOException {
        this(diskIndex, displayName, -1L);
    }

    public PhysicalDiskSource(int diskIndex, String displayName, long length) throws IOException {
        super(DevicePaths.physicalDrivePath(diskIndex), displayName, buildAttributes(diskIndex));
        this.length = length;
    }

    @Override
    public long getSize() throws IOException {
        // Only a positive stored length overrides the device size; the default of -1, or 0, defers
        // to the parent class.
        return length > 0 ? length : super.getSize();
    }

    private static Map<String, String> buildAttributes(int diskIndex) {
        Map<String, String> attrs = new LinkedHashMap<>();
        attrs.put("type", "WINDOWS_PHYSICAL_DISK");
        attrs.put("diskNumber", Integer.toString(diskIndex));
        attrs.put("sourceId", DevicePaths.physicalDrivePath(diskIndex));
        return attrs;
    }
}
