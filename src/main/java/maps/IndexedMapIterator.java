package maps;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the map in index order: kind 0 its keys, kind 1 its values. remove() drops the pair last
 * returned.
 */
public final class IndexedMapIterator implements Iterator {
    public final IndexedMap map;
    public final int kind;
    public int index;
    public boolean canRemove;

    public IndexedMapIterator(IndexedMap map, int kind) {
        this.map = map;
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return index < map.size;
    }

    @Override
    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Object item = map.array[(index << 1) + kind];
        ++index;
        canRemove = true;
        return item;
    }

    @Override
    public void remove() {
        if (!canRemove) {
            throw new IllegalStateException();
        }
        // The next pair moves into the removed one's place, so it is the next one returned.
        map.removeAt(--index);
        canRemove = false;
    }
}
