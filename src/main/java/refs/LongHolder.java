/*
 * A mutable long box that lambdas and inner classes can write through.
 */
package refs;

public final class LongHolder {
    public long value;
}
