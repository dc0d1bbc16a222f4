package solsara;

/**
 * Base of the project's coded exceptions: an error code beside the message. Unchecked, since
 * SqlRowWriter rethrows SQL failures through it. Constructors without a code leave it 0.
 */
public class CodedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public CodedException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CodedException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public CodedException(String message) {
        super(message);
        this.errorCode = 0;
    }

    public CodedException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = 0;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
