/*
 * Declares an empty abstract class with no fields, methods or behavior.
 */
package tr.com.ralnolia.app;

public abstract class PlaceholderBase {}
