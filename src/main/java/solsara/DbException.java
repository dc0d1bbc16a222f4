/*
 * Exception that carries a numeric error code, handled by its parent, plus a separate detail
 * string kept next to the main message. The constants name five codes that callers can pass in.
 */
package solsara;

public class DbException extends CodedException {
    private static final long serialVersionUID = 1L;

    public static final int ERROR_CODE_20001 = 20001;

    public static final int ERROR_CODE_20002 = 20002;

    public static final int ERROR_CODE_20003 = 20003;

    public static final int ERROR_CODE_20004 = 20004;

    public static final int ERROR_CODE_20005 = 20005;
    /**
     * Extra detail text, stored as given by whichever constructor ran.
     */
    private final String detail;

    public DbException(int errorCode, String errorMessage, String detailedMessage) {
        super(errorCode, errorMessage);
        this.detail = detailedMessage;
    }

    public DbException(int errorCode, String errorMessage, String detailedMessage, Throwable cause) {
        super(errorCode, errorMessage, cause);
        this.detail = detailedMessage;
    }

    /**
     * No error code is passed here, so the parent's code-less constructor decides what the code
     * is.
     */
    public DbException(String errorMessage, String detailedMessage, Throwable cause) {
        super(errorMessage, cause);
        this.detail = detailedMessage;
    }

    public String getDetail() {
            return this.detail;
    }
}
// end-of-file
