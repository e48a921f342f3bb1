/*
 * Writes the given cutout mode into the window parameters' layoutInDisplayCutoutMode field and
 * changes nothing else.
 */
package app.layout;

import android.view.WindowManager;

/**
 * API 28 field, kept apart so that older releases never load it.
 */
public abstract class LayoutParamsHelper {
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
