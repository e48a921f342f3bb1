/*
 * Plain JUnit tests for the list helpers. A six-item BaseList whose items are "s0" to "s5" is the
 * source for CollectionLists.toList, SubListView, the view's iterator and ArrayCopies. Every
 * expected value can be read straight off an index.
 */
package app.collect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class CollectTest {
    /**
     * get builds each item from its index, so index 3 always gives "s3" and nothing is stored.
     */
    private final BaseList source = new BaseList(0) {
        @Override
        public int getSize() {
            return 6;
        }

        @Override
        public Object get(int index) {
            return "s" + index;
        }
    };

    @Test
    public void toListSharesTheEmptyListAndCopiesTheRest() {
        // Empty input returns the shared EmptyList. One element gives a list that rejects add, and
        // two or more give a mutable copy.
        assertSame(EmptyList.INSTANCE, CollectionLists.toList(new ArrayList<>()));
        List one = CollectionLists.toList(new ArrayList<>(List.of("a")));
        assertEquals(List.of("a"), one);
        assertThrows(UnsupportedOperationException.class, () -> one.add("b"));
        ArrayList<String> many = new ArrayList<>(List.of("a", "b"));
        List copy = CollectionLists.toList(many);
        // Adding to the copy leaves the original list at two items, which shows that toList copied
        // rather than wrapped.
        copy.add("c");
        assertEquals(List.of("a", "b"), many);
        assertEquals(List.of("a", "b", "c"), copy);
    }

    @Test
    public void subListsReadTheSourceAndRejectOutOfRangeIndexes() {
        // Range 2 to 5 covers source indexes 2, 3 and 4, so the view has size 3.
        SubListView view = new SubListView(source, 2, 5);
        assertEquals(List.of("s2", "s3", "s4"), view);
        // Nested indexes 1 to 3 map to source 3 and 4. The assertSame shows the nested view points
        // at the original source, not at view.
        List nested = view.subList(1, 3);
        assertEquals(List.of("s3", "s4"), nested);
        assertSame(source, ((SubListView) nested).source);
        // Index 3 equals the size, so it is out of range, and the message has the IndexErrors
        // format.
        assertEquals("index: 3, size: 3", assertThrows(IndexOutOfBoundsException.class, () -> view.get(3)).getMessage());
        assertThrows(IndexOutOfBoundsException.class, () -> view.get(-1));
        // toIndex 7 exceeds the source size of 6.
        assertThrows(IndexOutOfBoundsException.class, () -> new SubListView(source, 4, 7));
        // A reversed range is rejected too.
        assertThrows(IndexOutOfBoundsException.class, () -> view.subList(2, 1));
    }

    @Test
    public void iteratorWalksInOrderAndIsReadOnly() {
        // Range 4 to 6 holds the last two items, so a third next runs past the end.
        Iterator<Object> walk = new SubListView(source, 4, 6).iterator();
        assertEquals("s4", walk.next());
        assertThrows(UnsupportedOperationException.class, walk::remove);
        assertEquals("s5", walk.next());
        assertThrows(NoSuchElementException.class, walk::next);
    }

    @Test
    public void arrayCopiesCopyTheAskedRange() {
        int[] target = new int[5];
        // Copies source indexes 2 to 4 into target from position 1. Positions 0 and 4 keep their
        // zero default.
        ArrayCopies.copyInts(new int[]{0, 1, 2, 3, 4, 5}, target, 1, 2, 5);
        assertArrayEquals(new int[]{0, 2, 3, 4, 0}, target);
        // A null source throws even when the range to copy is empty.
        assertThrows(NullPointerException.class, () -> ArrayCopies.copyObjects(null, new Object[1], 0, 0, 0));
    }
}
