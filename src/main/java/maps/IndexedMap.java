package maps;

import app.util.collections.WrappedCollection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/**
 * An array-backed map in insertion order: key i sits at array[2i], its value at array[2i + 1].
 */
public final class IndexedMap {
    public Object[] array = new Object[8];
    public int size;

    /**
     * Replaces the value of a known key, else appends the pair. Returns the old value or null.
     */
    public Object put(Object key, Object value) {
        int index = find(key, 0);
        if (index < 0) {
            if (size << 1 == array.length) {
                array = Arrays.copyOf(array, array.length << 1);
            }
            index = size++;
            array[index << 1] = key;
        }
        Object old = array[(index << 1) + 1];
        array[(index << 1) + 1] = value;
        return old;
    }

    // Offset 0 searches the keys, 1 the values.
    private int find(Object item, int offset) {
        for (int index = 0; index < size; ++index) {
            if (Objects.equals(array[(index << 1) + offset], item)) {
                return index;
            }
        }
        return -1;
    }

    public int indexOf(Object value) {
        return find(value, 1);
    }

    public Object elementAt(int index) {
        return array[(index << 1) + 1];
    }

    /**
     * The pairs after index move down one place. Returns the removed value.
     */
    public Object removeAt(int index) {
        Object old = array[(index << 1) + 1];
        System.arraycopy(array, (index + 1) << 1, array, index << 1, (size - index - 1) << 1);
        --size;
        array[size << 1] = null;
        array[(size << 1) + 1] = null;
        return old;
    }

    public void clear() {
        Arrays.fill(array, null);
        size = 0;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public Collection values() {
        return new WrappedCollection(1, this);
    }
}
