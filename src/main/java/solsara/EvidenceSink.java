/*
 * Callback for evidence ranges by source; cancellation defaults to never.
 */
package solsara;

/**
 * 接收原始碎片证据的事件汇。
 */
public interface EvidenceSink {
    void onEvidence(String sourceId, long startOffset, long length, int family);

    default boolean isCancelled() {
        return false;
    }
}
