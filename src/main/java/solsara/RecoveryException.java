/*
 * Carries a numeric error code with the message for recovery failures, passing both on to
 * CodedException; the four constants are the codes for segment read, block read, missing datafile
 * and output write failures.
 */
package solsara;

/**
 * 恢复流程使用的带错误码异常
 */
public class RecoveryException extends CodedException
{
    private static final long serialVersionUID = 1L;

    public static final int ERROR_SEGMENT_READ = 60001;

    public static final int ERROR_BLOCK_READ = 60002;

    public static final int ERROR_DATA_FILE_MISSING = 60003;

    public static final int ERROR_OUTPUT_WRITE = 60004;

    public RecoveryException(int errorCode, String message)
    {
        super(errorCode, message);
    }

    public RecoveryException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public RecoveryException(String message)
    {
        super(message);
    }
}
