/*
 * Unchecked exception that stores a numeric code and prefixes it to the message as a zero-padded
 * five-digit tag. For example, code 40001 with message "bad header" gives "[40001] bad header",
 * and code 42 gives "[00042] ...".
 */
package solsara;

public class RedoException extends RuntimeException {
    
    private static final long serialVersionUID = 1L;
    private final int errorCode;
    
    public static final int ERROR_FILE_1 = 10001;
    public static final int ERROR_FILE_2 = 10002;
    
    public static final int ERROR_HEADER_1 = 40001;
    public static final int ERROR_HEADER_2 = 40002;
    public static final int ERROR_HEADER_3 = 40003;
    public static final int ERROR_HEADER_4 = 40004;
    public static final int ERROR_HEADER_5 = 40005;
    public static final int ERROR_HEADER_6 = 40006;
    
    /**
     * Codes group by leading digit (1 file, 4 header, 5 dump); the dump codes are not consecutive,
     * so a constant's suffix does not give its value.
     */
    public static final int ERROR_DUMP_1 = 50001;
    public static final int ERROR_DUMP_2 = 50005;
    public static final int ERROR_DUMP_3 = 50006;
    public static final int ERROR_DUMP_4 = 50007;
    public static final int ERROR_DUMP_5 = 50010;
    public static final int ERROR_DUMP_6 = 50020;
    
    public RedoException(int errorCode, String message) {
        super(String.format("[%05d] %s", errorCode, message));
        this.errorCode = errorCode;
    }
    
    public RedoException(int errorCode, String message, Throwable cause) {
        super(String.format("[%05d] %s", errorCode, message), cause);
        this.errorCode = errorCode;
    }
    
    public int getErrorCode() {
        return errorCode;
    }
}
