/*
 * Looks up the reflective Method once, during class initialization, and keeps it in a public
 * static field. Callers must check it for null before invoking it.
 */
package errors;

import java.lang.reflect.Method;

/**
 * Throwable.addSuppressed where the runtime has it, else null.
 */
public final class SuppressedExceptionMethod {
    public static final Method method = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
