/*
 * Forward iterator over a BaseList. It reads each element by index and advances its position until
 * that position reaches the list's current size. Removal is rejected.
 */
package app.collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ListViewIterator implements Iterator<Object> {
    public int position = 0;
    public final BaseList list;

    public ListViewIterator(BaseList list) {
        this.list = list;
    }

    @Override
    public final boolean hasNext() {
        return this.position < this.list.getSize();
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            // The position moves past the index before get runs, so a throwing get still advances
            // the cursor.
            int i = this.position;
            this.position = i + 1;
            return this.list.get(i);
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
