/*
 * Turns a collection into a list. The size decides the result: a shared empty list, a one-element
 * list, or an ArrayList copy.
 */
package app.collect;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tr.com.ralnolia.app.PlaceholderBase;

public abstract class CollectionLists extends PlaceholderBase {
    public static List toList(AbstractCollection collection) {
        collection.getClass();
        int size = collection.size();
        if (size == 0) {
            return EmptyList.INSTANCE;
        }
        if (size != 1) {
            return new ArrayList(collection);
        }
        // For a single element, a List is read at index 0 and any other collection through its
        // iterator.
        List listOf = Collections.singletonList(collection instanceof List ? ((List) collection).get(0) : collection.iterator().next());
        listOf.getClass();
        return listOf;
    }
}
