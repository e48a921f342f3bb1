/*
 * Read-only window onto part of a BaseList. Each index maps to offset plus index in the source,
 * and no elements are copied.
 */
package app.collect;

import java.util.List;
import java.util.RandomAccess;

import errors.IndexErrors;
import ranges.RangeUtils;

public final class SubListView extends BaseList implements RandomAccess {
    public final BaseList source;
    public final int offset;
    public final int length;

    public SubListView(BaseList source, int start, int end) {
        super(0);
        this.source = source;
        this.offset = start;
        // Start and end are checked against the source size before the length is stored.
        RangeUtils.checkRangeIndexes(start, end, source.getSize());
        this.length = end - start;
    }

    @Override
    public final int getSize() {
        return this.length;
    }

    @Override
    public final Object get(int index) {
        int i = this.length;
        if (index < 0 || index >= i) {
            IndexErrors.throwIndexOutOfBounds("index: ", index, ", size: ", i);
            return null;
        }
        int i2 = this.offset + index;
        return this.source.get(i2);
    }

    @Override
    public final List subList(int startIdx, int endIdx) {
        RangeUtils.checkRangeIndexes(startIdx, endIdx, this.length);
        BaseList baseList = this.source;
        int i = this.offset;
        // Adding the offset makes nested sublists refer straight to the base list. For example,
        // offset 3 with range 1..4 becomes 4..7 of the source.
        return new SubListView(baseList, startIdx + i, i + endIdx);
    }
}
