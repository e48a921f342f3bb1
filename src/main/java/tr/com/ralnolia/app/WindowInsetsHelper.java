/*
 * Static helpers for a WindowInsetsController. One lets hidden system bars reappear briefly on
 * swipe; the other clears the light status and navigation bar appearance flags.
 */
package tr.com.ralnolia.app;

import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void setSwipeTransientBars(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public static void clearLightBarAppearance(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
