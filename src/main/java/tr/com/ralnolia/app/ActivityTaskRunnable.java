/*
 * Runs one of several deferred actions on a MainActivity or on two BitmapHolder objects, chosen by
 * the integer kind given at construction. Kind 0 requests permissions and kind 1 reports a startup
 * failure in the status text. Kind 2 decides whether a changed image is a fresh screenshot and, if
 * so, posts a UiTaskRunnable command to the activity. It reads the newest MediaStore row when read
 * permission is held, and otherwise reads the id in the changed URI. Both paths share the
 * activity's lastMediaId, so the same image is not reported twice. Any other kind recycles
 * bitmaps.
 */
package tr.com.ralnolia.app;

import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.TextView;

import app.text.StringUtils;
import errors.SuppressedExceptionMethod;
import refs.BitmapHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;

public final class ActivityTaskRunnable implements Runnable {
    /**
     * Selects the branch in run: 0, 1 and 2 have their own cases, and every other value falls to
     * the bitmap recycling branch.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public ActivityTaskRunnable(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        Object target = this.target;
        switch (this.kind) {
            // Kind 0 expects an ArrayList of permission names as payload and converts it to the
            // String array that requestPermissions takes.
            case 0:
                MainActivity activity = (MainActivity) target;
                ArrayList arrayList = (ArrayList) payload;
                activity.requestPermissions((String[]) arrayList.toArray(new String[0]), 1001);
                return;
            // Kind 1 expects a Throwable as payload and writes its message into the status text;
            // if the status view is null, nothing is shown.
            case 1:
                MainActivity activity2 = (MainActivity) target;
                Throwable th = (Throwable) payload;
                TextView textView = activity2.statusText;
                if (textView != null) {
                    textView.setText("Rust çekirdeği başlatılamadı: " + th.getMessage());
                    return;
                }
                return;
            // Kind 2 expects a Uri or null as payload. Every path in this case returns, and any
            // Throwable thrown inside the try is swallowed by the outer catch.
            case 2:
                MainActivity activity3 = (MainActivity) target;
                Uri uri = (Uri) payload;
                try {
                    boolean isScreenshot = true;
                    // Which permission is checked depends on the platform level: API 33 and above
                    // check READ_MEDIA_IMAGES, and older levels check READ_EXTERNAL_STORAGE. A
                    // result of 0 means granted.
                    if (Build.VERSION.SDK_INT >= 33 ? activity3.checkSelfPermission("android.permission.READ_MEDIA_IMAGES") == 0 : activity3.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == 0) {
                        // A null Uri falls back to the whole external images collection.
                        Uri uri2 = uri == null ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : uri;
                        // The relative_path column is only requested on API 29 and above, so the
                        // column index lookup below is guarded the same way.
                        String[] strArr = Build.VERSION.SDK_INT >= 29 ? new String[]{"_id", "_display_name", "relative_path", "date_added"} : new String[]{"_id", "_display_name", "date_added"};
                        // Sorting by date_added descending puts the newest image in the first row,
                        // and that is the only row read.
                        Cursor query = activity3.getContentResolver().query(uri2, strArr, null, null, "date_added DESC");
                        if (query != null) {
                            try {
                                if (query.moveToFirst()) {
                                    int columnIndex = query.getColumnIndex("_id");
                                    int columnIndex2 = query.getColumnIndex("_display_name");
                                    int columnIndex3 = Build.VERSION.SDK_INT >= 29 ? query.getColumnIndex("relative_path") : -1;
                                    int columnIndex4 = query.getColumnIndex("date_added");
                                    long id = columnIndex >= 0 ? query.getLong(columnIndex) : -1L;
                                    // lastMediaId only moves up here. It holds the largest media
                                    // _id seen, which the fallback branch compares against.
                                    if (id > activity3.lastMediaId) {
                                        activity3.lastMediaId = id;
                                    }
                                    String name = columnIndex2 >= 0 ? query.getString(columnIndex2) : null;
                                    if (name == null) {
                                        name = "";
                                    }
                                    String path = columnIndex3 >= 0 ? query.getString(columnIndex3) : null;
                                    if (path == null) {
                                        path = "";
                                    }
                                    // The display name and relative path are joined so that a
                                    // keyword in either one counts, for example a file in a folder
                                    // named "Screenshots".
                                    String text = name + " " + path;
                                    long dateAdded = columnIndex4 >= 0 ? query.getLong(columnIndex4) : 0L;
                                    // date_added is stored in seconds, so the current time is
                                    // converted from milliseconds to match it.
                                    long nowSeconds = System.currentTimeMillis() / 1000;
                                    // The image counts as a screenshot candidate only if the
                                    // combined text contains at least one of the five keywords.
                                    if (!StringUtils.contains(text, "screenshot", true) && !StringUtils.contains(text, "ekran", true) && !StringUtils.contains(text, "screencap", true) && !StringUtils.contains(text, "screen_shot", true) && !StringUtils.contains(text, "yakalama", true)) {
                                        isScreenshot = false;
                                    }
                                    // The image must also be recent. The difference between now
                                    // and date_added must be from -5 up to 15 seconds. For
                                    // example, an image added 10 seconds ago gives 10 and passes,
                                    // one added 20 seconds ago fails, and one stamped 3 seconds in
                                    // the future gives -3 and passes.
                                    if (!(nowSeconds - dateAdded < 16) || !(nowSeconds - dateAdded >= -5) || !isScreenshot) {
                                        isScreenshot = false;
                                    }
                                    if (isScreenshot) {
                                        // Command 10 is used when a screenshot is confirmed from
                                        // the media query, while command 9 is used by the URI id
                                        // fallback.
                                        activity3.runOnUiThread(new UiTaskRunnable(activity3, 10));
                                    }
                                }
                                // On the normal path the cursor is closed here, and an error from
                                // close is ignored.
                                try {
                                    query.close();
                                    return;
                                } catch (Throwable unused) {
                                    return;
                                }
                            } catch (Throwable th2) {
                                // Rethrowing inside its own catch lets the cursor be closed before
                                // the original error continues outward. A failure from close is
                                // attached to it as a suppressed exception. The error then reaches
                                // the outer catch, which discards it.
                                try {
                                    throw th2;
                                } catch (Throwable th3) {
                                    try {
                                        query.close();
                                    } catch (Throwable th4) {
                                        if (th2 != th4) {
                                            // Below API 19, Throwable.addSuppressed is not
                                            // available to call directly, so a reflective Method
                                            // is used if it was found; otherwise the close failure
                                            // is dropped.
                                            if (Build.VERSION.SDK_INT < 19) {
                                                Method addSuppressed = SuppressedExceptionMethod.method;
                                                if (addSuppressed != null) {
                                                    addSuppressed.invoke(th2, th4);
                                                }
                                            } else {
                                                th2.addSuppressed(th4);
                                            }
                                        }
                                    }
                                    throw th3;
                                }
                            }
                        } else {
                            return;
                        }
                    } else if (Build.VERSION.SDK_INT >= 34 || !activity3.resumed) {
                        // Without read permission, the fallback runs only below API 34 and only
                        // while the activity is resumed.
                        return;
                    } else {
                        // The fallback cannot see the file name or date, so it relies only on the
                        // numeric id at the end of the URI.
                        String lastPathSegment = uri != null ? uri.getLastPathSegment() : null;
                        // Parses the last path segment as a base-10 long, leaving null when it is not a valid number
                        Long segmentId = null;
                        parse:
                        if (lastPathSegment != null && lastPathSegment.length() != 0) {
                            int length = lastPathSegment.length();
                            char first = lastPathSegment.charAt(0);
                            int index = 0;
                            // The digits are accumulated as a negative number so that
                            // Long.MIN_VALUE can be represented. limit is the lowest value
                            // allowed: -Long.MAX_VALUE for a positive number, or Long.MIN_VALUE
                            // after a leading minus.
                            boolean negative = false;
                            long limit = -Long.MAX_VALUE;
                            // A first character below '0' can only be a sign. A sign on its own,
                            // or any other character, leaves segmentId null.
                            if (first < '0') {
                                if (length == 1) {
                                    break parse;
                                }
                                index = 1;
                                if (first == '-') {
                                    negative = true;
                                    limit = Long.MIN_VALUE;
                                } else if (first != '+') {
                                    break parse;
                                }
                            }
                            // The threshold starts at a fixed value. The first time the running
                            // result drops below it, the threshold is recomputed as limit / 10,
                            // and dropping below it again means the next multiplication would
                            // overflow.
                            long limitForMaxRadix = -256204778801521550L;
                            long limitBeforeMul = limitForMaxRadix;
                            long result = 0L;
                            for (; index < length; index++) {
                                // Any non-digit character makes the whole segment invalid, so for
                                // example "57a" gives null.
                                int digit = Character.digit((int) lastPathSegment.charAt(index), 10);
                                if (digit < 0) {
                                    break parse;
                                }
                                if (result < limitBeforeMul) {
                                    if (limitBeforeMul != limitForMaxRadix) {
                                        break parse;
                                    }
                                    limitBeforeMul = limit / 10;
                                    if (result < limitBeforeMul) {
                                        break parse;
                                    }
                                }
                                result *= 10;
                                // This check makes sure that subtracting the digit cannot go below
                                // limit. For example, "1234" builds 0, -1, -12, -123 and -1234,
                                // and is then negated below to give 1234.
                                if (result < limit + digit) {
                                    break parse;
                                }
                                result -= digit;
                            }
                            segmentId = negative ? result : -result;
                        }
                        // Only a positive id above lastMediaId fires command 9, and it raises
                        // lastMediaId, so a repeated id does not fire again.
                        if (segmentId != null && segmentId > 0L && segmentId > activity3.lastMediaId) {
                            activity3.lastMediaId = segmentId;
                            activity3.runOnUiThread(new UiTaskRunnable(activity3, 9));
                            return;
                        }
                        return;
                    }
                } catch (Throwable unused2) {
                    // Any failure while checking permissions, querying or parsing is silently
                    // ignored.
                    return;
                }
            // Any kind other than 0, 1 or 2 treats both target and payload as BitmapHolder
            // instances and passes them to ScreenCaptureService.recycleBitmaps.
            default:
                ScreenCaptureService.recycleBitmaps((BitmapHolder) target, (BitmapHolder) payload);
                return;
        }
    }
}
