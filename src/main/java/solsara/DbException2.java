/*
 * Coded exception that carries an optional detail string next to the message shown to the user;
 * the two message-only constructors leave detail null, and the three constants are code values for
 * callers to pass.
 */
package solsara;

public class DbException2 extends CodedException {

    private static final long serialVersionUID = 1L;

    public static final int ERROR_CODE_40001 = 40001;
    public static final int ERROR_CODE_40002 = 40002;
    public static final int ERROR_CODE_40003 = 40003;

    private final String detail;

    public DbException2(int errorCode, String uiMessage, String detail) {
        super(errorCode, uiMessage);
        this.detail = detail;
    }

    public DbException2(int errorCode, String uiMessage, String detail, Throwable cause) {
        super(errorCode, uiMessage, cause);
        this.detail = detail;
    }
    public DbException2(String uiMessage) {
        super(uiMessage);
        this.detail = null;
    }

    public DbException2(String uiMessage, Throwable cause) {
        super(uiMessage, cause);
        this.detail = null;
    }

    public String getDetail() {
        return detail;
    }
}
