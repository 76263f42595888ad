/*
 * Stand-in for the host platform's local cache options (stubs/: not the real host).
 */
package kd.bos.cache;

public class CacheConfigInfo {

    private int timeout;
    private int maxItemSize;
    private int maxMemSize;

    /** Seconds after a put before the entry expires; 0 or less means never. */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Kept as an option only; the stand-in does not limit the number of entries. */
    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    /** Kept as an option only; the stand-in does not limit memory. */
    public void setMaxMemSize(int maxMemSize) {
        this.maxMemSize = maxMemSize;
    }

    int getTimeout() {
        return timeout;
    }
}
