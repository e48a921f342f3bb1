/*
 * A mutable int box that lambdas and inner classes can write through.
 */
package refs;

public final class IntHolder {
    public int value;
}
