/*
 * Keeps up to 5000 objects in insertion order, plus an index of the HistoryEntry items by source
 * and identity so lookup avoids scanning the list. add evicts the oldest element once the cap is
 * reached. Each overridden mutator updates the list and the index together under the object's
 * lock.
 */
package solsara;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 限制长度且支持快速查找的历史记录缓冲。
 */
public class BoundedHistory extends LinkedList {
    private final int MAX_SIZE = 5000; // 最大历史记录数
    private final Map<String, HistoryEntry> index = new ConcurrentHashMap<>(8192);

    public HistoryEntry lookup(HistoryEntry entry) {
        // Matches by source and identity only and returns the latest entry added under that key,
        // or null.
        return index.get(keyOf(entry));
    }

    @Override
    public synchronized boolean add(Object e) {
        // At 5000 elements the head is removed first, so this method never grows the list past the
        // cap.
        if (size() >= MAX_SIZE) {
            unindexEntry(super.remove(0));
        }
        boolean changed = super.add(e);
        indexEntry(e);
        return changed;
    }

    @Override
    public synchronized Object remove(int index) {
        Object removed = super.remove(index);
        unindexEntry(removed);
        return removed;
    }

    @Override
    public synchronized boolean remove(Object o) {
        boolean changed = super.remove(o);
        if (changed) {
            unindexEntry(o);
        }
        return changed;
    }

    @Override
    public synchronized void clear() {
        super.clear();
        index.clear();
    }

    private void indexEntry(Object o) {
        if (o instanceof HistoryEntry entry) {
            index.put(keyOf(entry), entry);
        }
    }

    private void unindexEntry(Object o) {
        if (o instanceof HistoryEntry entry) {
            // The two-argument remove drops the mapping only while it still points at this entry,
            // so evicting an older duplicate keeps the newer one findable.
            index.remove(keyOf(entry), entry);
        }
    }

    private String keyOf(HistoryEntry entry) {
        if (entry == null) {
            return "";
        }
        return entry.source + "\0" + entry.identity;
    }
}
