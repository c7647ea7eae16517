package maps;

import java.util.Iterator;

public final class IndexedMapIterator implements Iterator {
    public IndexedMapIterator(IndexedMap map, int kind) {}

    public boolean hasNext() { return false; }

    public Object next() { return null; }
}
