/*
 * Turns AbstractList into a list that a subclass describes with only getSize and get. size()
 * forwards to getSize, and iteration uses ListViewIterator instead of AbstractList's own iterator.
 */
package app.collect;

import java.util.AbstractList;
import java.util.Iterator;

/**
 * A read-only list that subclasses describe by getSize and get. It is walked with
 * ListViewIterator.
 */
public abstract class BaseList extends AbstractList<Object> {
    protected BaseList(int modCount) {
        // Seeds the modCount inherited from AbstractList with the value the subclass passes.
        this.modCount = modCount;
    }

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }

    @Override
    public Iterator<Object> iterator() {
        return new ListViewIterator(this);
    }
}
