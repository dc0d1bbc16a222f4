/*
 * Holds a fixed chunk size in bytes: 1,048,576 (1 MiB) unless the constructor is given one.
 */
package solsara;

/**
 * 分块扫描的配置。
 */
public class ChunkConfig {
    private final int size;

    /** 使用默认设置。 */
    public ChunkConfig() {
        size = 1024 * 1024;
    }

    /**
     * @param size 分块大小（字节）。
     */
    public ChunkConfig(int size) {
        this.size = size;
    }
}
