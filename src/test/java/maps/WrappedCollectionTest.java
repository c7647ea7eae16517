/*
 * Checks two collection views with JUnit. A WrappedCollection over an array must answer queries
 * and refuse every change. The values view of an IndexedMap must pass removals through to the map
 * and refuse add.
 */
package maps;

import static org.junit.Assert.*;

import app.util.collections.WrappedCollection;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import org.junit.Test;

public class WrappedCollectionTest {
    @Test
    public void arrayViewIsReadOnly() {
        Object[] items = {"a", null};
        WrappedCollection view = new WrappedCollection(0, items);
        assertTrue(view.contains(null) && view.contains("a") && !view.contains("b"));
        assertSame(items, view.toArray());
        Object[] copy = new WrappedCollection(0, new String[]{"a"}).toArray();
        assertEquals(Object[].class, copy.getClass());
        // The two items fill slots 0 and 1, and, as Collection.toArray(T[]) requires, the slot
        // after them is set to null, so {1, 2, 3} becomes {"a", null, null}.
        assertArrayEquals(new Object[]{"a", null, null}, view.toArray(new Object[]{1, 2, 3}));
        for (Runnable change : Arrays.<Runnable>asList(() -> view.add("b"), () -> view.remove("a"),
                view::clear, () -> view.removeAll(Collections.emptyList()))) {
            assertThrows(UnsupportedOperationException.class, change::run);
        }
    }

    @Test
    public void valuesViewChangesTheMap() {
        IndexedMap map = new IndexedMap();
        for (int i = 0; i < 10; i++) {
            map.put("k" + i, i % 5);
        }
        map.put("k0", 9);
        Collection values = map.values();
        // Ten puts give 0,1,2,3,4 twice, and the put on k0 replaces its 0 in place, so the values
        // are 9,1,2,3,4,0,1,2,3,4; remove drops only the first 1, leaving nine.
        assertTrue(values.remove(1));
        assertEquals(9, values.size());
        assertTrue(values.removeAll(Arrays.asList(2, 3)));
        assertTrue(values.retainAll(Arrays.asList(9, 4, 0)));
        // Order is kept: removeAll leaves 9,4,0,1,4 and retainAll leaves 9,4,0,4. The six-slot
        // array gets a null after them, and its last 7 stays untouched.
        assertArrayEquals(new Object[]{9, 4, 0, 4, null, 7}, values.toArray(new Object[]{7, 7, 7, 7, 7, 7}));
        Iterator walk = values.iterator();
        walk.next();
        walk.remove();
        assertEquals(4, walk.next());
        assertArrayEquals(new Object[]{4, 0, 4}, values.toArray());
        assertThrows(UnsupportedOperationException.class, () -> values.add(1));
        values.clear();
        assertTrue(values.isEmpty() && map.isEmpty());
    }
}
