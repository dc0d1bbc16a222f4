/*
 * Builds Windows device-namespace paths for physical drives and volumes and trims trailing
 * backslashes.
 */
package solsara;

public final class DevicePaths {
    private DevicePaths() {
    }

    public static String physicalDrivePath(int diskIndex) {
        return "\\\\.\\PhysicalDrive" + diskIndex;
    }

    /**
     * Removes one trailing backslash and adds a colon to a bare letter, so "C:\" and "C" both give
     * \\.\C:.
     */
    public static String volumeDevicePath(String rootOrGuid) {
        String value = rootOrGuid == null ? "" : rootOrGuid.trim();
        if (value.endsWith("\\")) {
            value = value.substring(0, value.length() - 1);
        }
        if (value.length() == 1) {
            value = value + ":";
        }
        return "\\\\.\\" + value;
    }

    /**
     * Unlike volumeDevicePath, this removes every trailing backslash.
     */
    public static String stripTrailingSeparators(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("\\")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
