/*
 * Presents either a fixed array or the elements of an IndexedMap as a java.util.Collection, chosen
 * by kind. Kind 0 treats data as an Object[] and rejects every mutation. Any other kind treats
 * data as an IndexedMap and reads and removes through its indexOf, elementAt, removeAt, size and
 * clear. Each method casts data again on every call, so kind and the runtime type of data must
 * agree from construction on, or calls fail with a ClassCastException.
 */
package app.util.collections;

import maps.IndexedMap;
import maps.IndexedMapIterator;
import kotlin.jvm.internal.ArrayIteratorKt;
import kotlin.jvm.internal.CollectionToArray;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public final class WrappedCollection implements Collection {
    /**
     * 0 means data is an Object[]; any other value means data is an IndexedMap.
     */
    public final int kind;
    public final Object data;

    public WrappedCollection(int kind, Object data) {
        this.kind = kind;
        this.data = data;
    }

    @Override
    public final boolean add(Object element) {
        if(this.kind == 0) {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public final boolean addAll(Collection elements) {
        if(this.kind == 0) {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        } else {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void clear() {
        if(this.kind == 0) {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        } else {
            ((IndexedMap)this.data).clear();
        }
    }

    @Override
    public final boolean contains(Object element) {
        if(this.kind == 0) {
            Object[] items = (Object[])this.data;
            int index;
            int length;
            if(element == null) {
                index = 0;

                while(true) {
                    if(index >= items.length) {
                        index = -1;
                        break;
                    }

                    if(items[index] == null) {
                        break;
                    }

                    ++index;
                }
            } else {
                length = items.length;

                for(index = 0; index < length; ++index) {
                    if(element.equals(items[index])) {
                        break;
                    }
                }

                if(index >= length) {
                    index = -1;
                }
            }

            if(index >= 0) {
                return true;
            }
        } else if(((IndexedMap)this.data).indexOf(element) >= 0) {
            return true;
        }

        return false;
    }

    @Override
    public final boolean containsAll(Collection elements) {
        // Stops at the first element that contains rejects. An empty argument returns true for
        // both kinds. For kind 0 a null argument fails at once through getClass.
        if(this.kind == 0) {
            elements.getClass();
            boolean empty = elements.isEmpty();
            if(empty) {
                return true;
            } else {
                Iterator iterator = elements.iterator();

                do {
                    if(!iterator.hasNext()) {
                        return true;
                    }
                } while(this.contains(iterator.next()));

                return false;
            }
        } else {
            Iterator iterator = elements.iterator();

            do {
                if(!iterator.hasNext()) {
                    return true;
                }
            } while(this.contains(iterator.next()));

            return false;
        }
    }

    @Override
    public final boolean isEmpty() {
        return this.kind == 0?((Object[])this.data).length == 0:((IndexedMap)this.data).isEmpty();
    }

    @Override
    public final Iterator iterator() {
        // The map form is walked by IndexedMapIterator, with 1 passed as its second argument.
        if(this.kind == 0) {
            Object[] items = (Object[])this.data;
            return ArrayIteratorKt.iterator(items);
        } else {
            return (new IndexedMapIterator((IndexedMap)this.data, 1));
        }
    }

    @Override
    public final boolean remove(Object element) {
        if(this.kind == 0) {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        } else {
            IndexedMap map = (IndexedMap)this.data;
            int index = map.indexOf(element);
            boolean removed = false;
            if(index >= 0) {
                map.removeAt(index);
                removed = true;
            }

            return removed;
        }
    }

    @Override
    public final boolean removeAll(Collection elements) {
        if(this.kind == 0) {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        } else {
            IndexedMap map = (IndexedMap)this.data;
            int count = map.size;
            boolean changed = false;

            int nextCount;
            for(int index = 0; index < count; count = nextCount) {
                nextCount = count;
                if(elements.contains(map.elementAt(index))) {
                    map.removeAt(index);
                    nextCount = count - 1;
                    changed = true;
                    --index;
                }

                ++index;
            }

            return changed;
        }
    }

    @Override
    public final boolean retainAll(Collection elements) {
        if(this.kind == 0) {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        } else {
            IndexedMap map = (IndexedMap)this.data;
            int count = map.size;
            boolean changed = false;

            int nextCount;
            for(int index = 0; index < count; count = nextCount) {
                nextCount = count;
                if(!elements.contains(map.elementAt(index))) {
                    map.removeAt(index);
                    nextCount = count - 1;
                    changed = true;
                    --index;
                }

                ++index;
            }

            return changed;
        }
    }

    @Override
    public final int size() {
        return this.kind == 0?((Object[])this.data).length:((IndexedMap)this.data).size;
    }

    @Override
    public final Object[] toArray(Object[] target) {
        int index = 0;
        Object[] result;
        if(this.kind == 0) {
            target.getClass();
            result = CollectionToArray.toArray(this, target);
        } else {
            IndexedMap map = (IndexedMap)this.data;
            int count = map.size;
            result = target;
            if(target.length < count) {
                result = (Object[])Array.newInstance(target.getClass().getComponentType(), count);
            }

            while(index < count) {
                result[index] = map.elementAt(index);
                ++index;
            }

            if(result.length > count) {
                result[count] = null;
            }
        }

        return result;
    }

    @Override
    public final Object[] toArray() {
        // The array form returns the backing array itself when its runtime type is exactly
        // Object[], and otherwise a copy typed Object[]. The map form always builds a fresh array
        // in index order.
        if(this.kind == 0) {
            Object[] items = (Object[])this.data;
            Object[] result = items;
            if(!items.getClass().equals(Object[].class)) {
                result = Arrays.copyOf(items, items.length, Object[].class);
                result.getClass();
            }

            return result;
        } else {
            IndexedMap map = (IndexedMap)this.data;
            int count = map.size;
            Object[] result = new Object[count];

            for(int index = 0; index < count; ++index) {
                result[index] = map.elementAt(index);
            }

            return result;
        }
    }
}
