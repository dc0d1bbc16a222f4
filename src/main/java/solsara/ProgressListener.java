/*
 * Callback that receives a status message with current and total progress counts.
 */
package solsara;

@FunctionalInterface
public interface ProgressListener {
    void onProgress(String message, long current, long total);
}
