/*
 * An OK result with a data URI gives that one URI; anything else gives null.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's reading of a file picker's result, which Robolectric
 * doesn't have: the picked file's URI, or null for a cancelled or empty pick.
 */
@Implements(WebChromeClient.FileChooserParams.class)
public class FileChooserParamsShadow {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        return new Uri[]{data.getData()};
    }
}
