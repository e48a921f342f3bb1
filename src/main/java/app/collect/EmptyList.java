/*
 * Provides one shared list of size zero. Every get fails through IndexErrors, so index 3 gives the
 * message "index: 3, size: 0".
 */
package app.collect;

import java.util.RandomAccess;

import errors.IndexErrors;

/**
 * The one empty list that toList hands out for empty input.
 */
public final class EmptyList extends BaseList implements RandomAccess {
    public static final EmptyList INSTANCE = new EmptyList();

    private EmptyList() {
        super(0);
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public Object get(int index) {
        IndexErrors.throwIndexOutOfBounds("index: ", index, ", size: ", 0);
        // Only satisfies the return type, because the call above always throws.
        return null;
    }
}
