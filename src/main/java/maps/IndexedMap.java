package maps;

public final class IndexedMap {
    public int size;

    public int indexOf(Object value) { return -1; }

    public Object elementAt(int index) { return null; }

    public Object removeAt(int index) { return null; }

    public void clear() {}

    public boolean isEmpty() { return size == 0; }
}
