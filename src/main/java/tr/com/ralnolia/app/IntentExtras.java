/*
 * Returns the Intent stored in the given intent's "result_data" extra, or null when absent.
 */
package tr.com.ralnolia.app;

import android.content.Intent;

public abstract class IntentExtras {
    public static Object getResultData(Intent intent) {
        return intent.getParcelableExtra("result_data", Intent.class);
    }
}
