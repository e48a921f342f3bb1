/*
 * Holds one static helper that always throws IllegalStateException; the private constructor
 * prevents instances.
 */
package app.check;

public final class NullChecks {
    private NullChecks() {
    }

    /**
     * Called where a view that onCreate builds is found missing.
     */
    public static void reportNull() {
        throw new IllegalStateException("A view that onCreate builds is missing");
    }
}
