/*
 * Declares no members. Everything it provides comes from RangeUtils.
 */
package app.collect;

import ranges.RangeUtils;

public abstract class ViewBase extends RangeUtils {
}
