/*
 * Lists the disks, partitions and volumes of a Windows host as StorageUnit values. listUnits runs
 * one PowerShell script that prints tab-separated records and tries each candidate shell until one
 * yields units. parseRecords sends each line, by its first field, to a record builder that checks
 * field counts and parses numbers leniently. When every shell fails or yields nothing, it lists
 * drive-letter roots from File.listRoots instead. On other operating systems the result is empty
 * and no process is started.
 */
package solsara;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WindowsStorageProbe {

    private static final Logger log = LoggerFactory.getLogger(WindowsStorageProbe.class);
    // Maximum time to wait for the PowerShell enumeration process.
    private static final int PROCESS_TIMEOUT_SECONDS = 20;

    public List<StorageUnit> listUnits() {
        if (!isWindows()) {
            return List.of();
        }
        try {
            List<StorageUnit> units = enumerateViaPowerShell();
            if (!units.isEmpty()) {
                return units;
            }
        } catch (IOException e) {
            log.warn("Unable to enumerate Windows storage units: {}", e.getMessage());
        }
        // Reached both after an IOException and when enumeration ran but produced no units.
        return listFallbackVolumes();
    }

    public boolean isWindows() {
        // Any os.name containing "win", ignoring case, counts as Windows; a missing property gives
        // "" and so false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    private List<StorageUnit> enumerateViaPowerShell() throws IOException {
        // Each output line is a tag followed by tab-separated columns: DISK with index, device id,
        // model and size (5 fields); PART with disk index, index, device id, name, start offset,
        // size and type (8); LOGICAL with device id, volume name, file system and size (5); VOL
        // with drive letter, device id, label, file system, capacity and system flag (7). Output
        // is forced to UTF-8 to match the reader, and each class falls back to Get-WmiObject when
        // Get-CimInstance returns nothing.
        String script = String.join("; ",
            "$ErrorActionPreference='SilentlyContinue'",
            "[Console]::OutputEncoding=[System.Text.Encoding]::UTF8",
            "$OutputEncoding=[System.Text.Encoding]::UTF8",
            "function dbr_get_storage_class($name) { $items = Get-CimInstance $name; if ($null -eq $items) { $items = Get-WmiObject $name }; $items }",
            "dbr_get_storage_class Win32_DiskDrive | ForEach-Object { Write-Output ('DISK' + [char]9 + $_.Index + [char]9 + $_.DeviceID + [char]9 + $_.Model + [char]9 + $_.Size) }",
            "dbr_get_storage_class Win32_DiskPartition | ForEach-Object { Write-Output ('PART' + [char]9 + $_.DiskIndex + [char]9 + $_.Index + [char]9 + $_.DeviceID + [char]9 + $_.Name + [char]9 + $_.StartingOffset + [char]9 + $_.Size + [char]9 + $_.Type) }",
            "dbr_get_storage_class Win32_LogicalDisk | ForEach-Object { Write-Output ('LOGICAL' + [char]9 + $_.DeviceID + [char]9 + $_.VolumeName + [char]9 + $_.FileSystem + [char]9 + $_.Size) }",
            "dbr_get_storage_class Win32_Volume | ForEach-Object { Write-Output ('VOL' + [char]9 + $_.DriveLetter + [char]9 + $_.DeviceID + [char]9 + $_.Label + [char]9 + $_.FileSystem + [char]9 + $_.Capacity + [char]9 + $_.SystemVolume) }"
        );

        // The first failure is rethrown with later ones attached as suppressed, but only when no
        // shell produced units; a shell that runs and yields nothing is skipped without being
        // recorded.
        IOException lastFailure = null;
        for (String shell : candidateShells()) {
            try {
                List<StorageUnit> units = runPowerShell(shell, script);
                if (!units.isEmpty()) {
                    return units;
                }
            } catch (IOException e) {
                if (lastFailure == null) {
                    lastFailure = e;
                } else {
                    lastFailure.addSuppressed(e);
                }
                log.debug("Windows storage enumeration failed using {}: {}", shell, e.getMessage());
            }
        }

        if (lastFailure != null) {
            throw lastFailure;
        }
        // Every shell ran without error yet produced no units.
        return List.of();
    }

    private List<StorageUnit> runPowerShell(String shell, String script) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(shell, "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-Command", script);
        // Merging stderr into stdout puts error text among the records; parseRecords ignores any
        // line without a known tag.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        // Output is drained on a separate thread while waiting, so a full pipe cannot stall the
        // process.
        FutureTask<List<String>> output = new FutureTask<List<String>>(() -> readOutputLines(process));
        Thread outputReader = new Thread(output, "storage-probe-output");
        // A daemon thread, so a reader left blocked on the pipe does not keep the JVM alive.
        outputReader.setDaemon(true);
        outputReader.start();
        List<String> lines;
        try {
            boolean finished = process.waitFor(PROCESS_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            if (!finished) {
                // A process still running after 20 seconds is killed and the attempt fails, so the
                // caller moves on to the next shell.
                process.destroyForcibly();
                throw new IOException("PowerShell storage enumeration timed out");
            }
            // Blocks until the reader thread has reached end of stream and returns its non-blank
            // lines.
            lines = output.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("PowerShell storage enumeration interrupted", e);
        } catch (ExecutionException e) {
            // The reader's own IOException is unwrapped from the ExecutionException and attached
            // as the cause.
            throw new IOException("Unable to read PowerShell storage enumeration output", e.getCause());
        }
        List<StorageUnit> units = parseRecords(lines);
        // A non-zero exit code is tolerated when some records parsed; only an empty result with a
        // failing exit code becomes an error. exitValue can be called here because waitFor
        // reported the process finished.
        if (!units.isEmpty() || process.exitValue() == 0) {
            return units;
        }
        throw new IOException("PowerShell storage enumeration returned exit code " + process.exitValue());
    }

    private List<String> candidateShells() {
        // LinkedHashSet keeps the order below and drops duplicates.
        Set<String> shells = new LinkedHashSet<String>();
        // Tries the full system path of Windows PowerShell first, using SystemRoot or C:\Windows
        // when it is unset, then bare names resolved through PATH, with pwsh last.
        String systemRoot = System.getenv().getOrDefault("SystemRoot", "C:\\Windows");
        shells.add(systemRoot + "\\System32\\WindowsPowerShell\\v1.0\\powershell.exe");
        shells.add("powershell.exe");
        shells.add("powershell");
        shells.add("pwsh.exe");
        shells.add("pwsh");
        return List.copyOf(shells);
    }

    private List<String> readOutputLines(Process process) throws IOException {
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped and a leading byte order mark is removed, so the first
                // record's tag still matches.
                if (!line.isBlank()) {
                    lines.add(stripBom(line));
                }
            }
        }
        return lines;
    }

    List<StorageUnit> parseRecords(List<String> rawLines) {
        List<StorageUnit> units = new ArrayList<StorageUnit>();
        for (String rawLine : rawLines) {
            String line = stripBom(rawLine);
            // Splitting with limit -1 keeps trailing empty columns: "LOGICAL\tC:\t\tNTFS\t" gives
            // five fields, so a unit with no label or size still passes the length check; the
            // default split would give four, and the line would be dropped.
            String[] fields = line.split("\t", -1);
            if (fields.length == 0) {
                continue;
            }

            switch (fields[0]) {
                case "DISK" -> addDiskRecord(fields, units);
                case "PART" -> addPartitionRecord(fields, units);
                case "LOGICAL" -> addLogicalRecord(fields, units);
                case "VOL" -> addVolumeRecord(fields, units);
                default -> {
                    // unknown record types are ignored
                }
            }
        }
        return units;
    }

    private List<StorageUnit> listFallbackVolumes() {
        List<StorageUnit> units = new ArrayList<StorageUnit>();
        // Only roots whose second character is a colon, such as "C:\", are kept and trimmed to
        // "C:"; these units carry no disk, partition or GUID data and use "" as their file system.
        for (File root : File.listRoots()) {
            String rootPath = root.getPath();
            if (rootPath.length() >= 2 && rootPath.charAt(1) == ':') {
                String driveLetter = rootPath.substring(0, 2);
                // getTotalSpace gives 0 when the size is unavailable, and formatBytes renders 0 as
                // an empty size.
                long size = root.getTotalSpace();
                String displayName = driveLetter + "  " + formatBytes(size);
                units.add(new StorageUnit(
                        StorageUnit.UnitKind.LOGICAL_VOLUME,
                        displayName,
                        DevicePaths.volumeDevicePath(driveLetter),
                        null,
                        null,
                        driveLetter,
                        null,
                        "",
                        0L,
                        size,
                        false));
            }
        }
        return units;
    }

    private void addDiskRecord(String[] fields, List<StorageUnit> units) {
        if (fields.length < 5) {
            return;
        }
        // A record whose index does not parse is skipped, while an unparseable size only becomes
        // 0.
        Integer diskIndex = parseIntOrNull(fields[1]);
        if (diskIndex == null) {
            return;
        }
        long size = parseLongOrZero(fields[4]);
        // For index 1 and size 1073741824 the name reads "PhysicalDrive1", then the trimmed model,
        // then "1.00 GB", separated by two spaces.
        String displayName = "PhysicalDrive" + diskIndex + "  " + trimOrEmpty(fields[3]) + "  " + formatBytes(size);
        units.add(new StorageUnit(
                StorageUnit.UnitKind.PHYSICAL_DISK,
                displayName,
                DevicePaths.physicalDrivePath(diskIndex),
                diskIndex,
                null,
                null,
                null,
                null,
                0L,
                size,
                false));
    }

    private void addPartitionRecord(String[] fields, List<StorageUnit> units) {
        if (fields.length < 8) {
            return;
        }
        Integer diskIndex = parseIntOrNull(fields[1]);
        Integer partitionIndex = parseIntOrNull(fields[2]);
        if (diskIndex == null || partitionIndex == null) {
            return;
        }
        // Offset and length locate the partition on the whole disk whose path this unit carries;
        // unparseable values become 0, and a length of 0 fails isValidPartition.
        long startOffset = parseLongOrZero(fields[5]);
        long length = parseLongOrZero(fields[6]);
        // The partition type text is stored in the unit's fileSystem slot.
        String type = trimOrEmpty(fields[7]);
        String displayName = "Disk " + diskIndex + " Partition " + partitionIndex + "  " + type + "  " + formatBytes(length);
        units.add(new StorageUnit(
                StorageUnit.UnitKind.PARTITION,
                displayName,
                DevicePaths.physicalDrivePath(diskIndex),
                diskIndex,
                partitionIndex,
                null,
                null,
                type,
                startOffset,
                length,
                false));
    }

    private void addLogicalRecord(String[] fields, List<StorageUnit> units) {
        // The device id, such as "C:", serves as both the drive letter and the source of the
        // device path; records without one are dropped.
        if (fields.length < 5 || fields[1].isBlank()) {
            return;
        }
        long size = parseLongOrZero(fields[4]);
        String displayName = fields[1] + "  " + trimOrEmpty(fields[3]) + "  " + trimOrEmpty(fields[2]) + "  " + formatBytes(size);
        units.add(new StorageUnit(
                StorageUnit.UnitKind.LOGICAL_VOLUME,
                displayName,
                DevicePaths.volumeDevicePath(fields[1]),
                null,
                null,
                fields[1],
                null,
                trimOrEmpty(fields[3]),
                0L,
                size,
                false));
    }

    private void addVolumeRecord(String[] fields, List<StorageUnit> units) {
        // The GUID path in the device id column is required; records lacking it are skipped.
        if (fields.length < 7 || fields[2].isBlank()) {
            return;
        }
        String driveLetter = fields[1].isBlank() ? null : fields[1];
        String volumeGuid = DevicePaths.stripTrailingSeparators(fields[2]);
        long size = parseLongOrZero(fields[5]);
        String fileSystem = trimOrEmpty(fields[4]);
        // parseBoolean ignores case, so PowerShell's "True" parses as true and any other text as
        // false.
        boolean systemVolume = Boolean.parseBoolean(fields[6]);
        if (driveLetter != null) {
            // Only volumes without a drive letter are listed by their GUID path.
            return;
        }

        String displayName = volumeGuid + "  " + fileSystem + "  " + trimOrEmpty(fields[3]) + "  " + formatBytes(size);
        units.add(new StorageUnit(
                StorageUnit.UnitKind.VOLUME_GUID,
                displayName,
                volumeGuid,
                null,
                null,
                null,
                volumeGuid,
                fileSystem,
                0L,
                size,
                systemVolume));
    }

    private Integer parseIntOrNull(String value) {
        // Catching RuntimeException covers NumberFormatException for text such as "" or "abc";
        // surrounding spaces are trimmed first, so " 3 " gives 3.
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private long parseLongOrZero(String value) {
        // Same lenient rule: text that does not parse, including values beyond the long range,
        // gives 0.
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    private String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private String stripBom(String line) {
        // Only one leading U+FEFF is removed.
        if (!line.isEmpty() && line.charAt(0) == '\uFEFF') {
            return line.substring(1);
        }
        return line;
    }

    private String formatBytes(long bytes) {
        // Zero or negative sizes, including unparsed ones, yield an empty string, so display names
        // just omit the size.
        if (bytes <= 0) {
            return "";
        }
        double value = bytes;
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int idx = 0;
        // Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives "1.50 KB",
        // 5000000000 gives "4.66 GB", and 2 PiB stays "2048.00 TB".
        while (value >= 1024.0 && idx < units.length - 1) {
            value /= 1024.0;
            idx++;
        }
        // Locale.ROOT keeps a dot as the decimal separator under any system locale.
        return String.format(Locale.ROOT, "%.2f %s", value, units[idx]);
    }
}
