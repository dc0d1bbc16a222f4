/*
 * Adds an optional free-text detail to CodedException next to its error code and message. The
 * message-and-cause constructor leaves the detail null, and four public code constants run from
 * 50001 to 50004.
 */
package solsara;

public class CodedException2 extends CodedException {

    private static final long serialVersionUID = 1L;

    public static final int ERROR_CODE_A = 50001;
    public static final int ERROR_CODE_B = 50002;
    public static final int ERROR_CODE_C = 50003;
    public static final int ERROR_CODE_D = 50004;

    private final String detail;

    public CodedException2(int errorCode, String message, String detail) {
        super(errorCode, message);
        this.detail = detail;
    }

    public CodedException2(int errorCode, String message, String detail, Throwable cause) {
        super(errorCode, message, cause);
        this.detail = detail;
    }

    public CodedException2(String message, Throwable cause) {
        super(message, cause);
        this.detail = null;
    }

    public String getDetail() {
        return detail;
    }
}
