package solsara;

/**
 * Text formats of the redo dump trace: RBAs, opcodes, row flags, column values, hex and sizes.
 */
public final class DumpFormat {

    private DumpFormat() {
    }

    /** Redo byte address, e.g. 0x000007.00000002.0010 (sequence, block, offset). */
    public static String formatRba(long sequence, int block, int offset) {
        return String.format("0x%06x.%08x.%04x", sequence, block, offset & 0xFFFF);
    }

    /** Layer and sub-op of a combined opcode, e.g. "11.2" for 0x0B02. */
    public static String opName(int opCode) {
        return ((opCode >> 8) & 0xFF) + "." + (opCode & 0xFF);
    }

    /** Hex of data[from..to), 16 bytes per line, each line led by its offset. */
    public static String hexDump(byte[] data, int from, int to) {
        StringBuilder sb = new StringBuilder();
        int end = Math.min(to, data.length);
        for (int i = Math.max(from, 0); i < end; i += 16) {
            sb.append(String.format("%04x:", i));
            for (int j = i; j < Math.min(i + 16, end); j++) {
                sb.append(String.format(" %02x", data[j] & 0xFF));
            }
            if (i + 16 < end) {
                sb.append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    /** One line for a layer without a decoder. */
    public static String describeUnknownOp(int opCode) {
        return "Operation " + opName(opCode) + " (" + RedoOpcode.forCode(opCode).name + ") not decoded";
    }

    /** Row flag letters, bits 0x80 to 0x01 = K C H D F L P N, '-' where clear: e.g. --H-FL--. */
    public static String formatFlags(byte flags) {
        String letters = "KCHDFLPN";
        StringBuilder sb = new StringBuilder(8);
        for (int bit = 0; bit < 8; bit++) {
            sb.append((flags & (0x80 >> bit)) != 0 ? letters.charAt(bit) : '-');
        }
        return sb.toString();
    }

    /** Column bytes as space-separated hex. */
    public static String columnValue(byte[] data, int pos, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = pos; i < pos + len && i < data.length; i++) {
            if (i > pos) {
                sb.append(' ');
            }
            sb.append(String.format("%02x", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Size with unit, e.g. "2560 bytes" or "1.5 MB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        if (bytes < 1024L * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
