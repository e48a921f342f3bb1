/*
 * Runs the app's single screen: it shows a splash column, requests startup permissions, holds a
 * Wi-Fi multicast lock and hands startup work, including any invite code from the launch link, to
 * a one-thread executor. Page scripts call the inner AndroidBridge on the web view's bridge
 * thread, and each call hops to the UI thread through a small runnable before touching the window,
 * audio or capture service. Native results return to the page through evaluateJavascript, mostly
 * as custom window events. Shared state ties the steps together: startScreenCapture stores size
 * and rate limits that onActivityResult later copies into the capture service intent, and
 * immersiveEnabled lets resume, focus and configuration changes reapply fullscreen. Capture guards
 * are registered in onStart and removed in onStop, and onDestroy detaches the static capture
 * callbacks before releasing locks and the web view.
 */
package tr.com.ralnolia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

import app.audio.AudioDeviceHelper;
import app.check.NullChecks;
import app.collect.CollectionLists;
import app.layout.LayoutParamsHelper;
import app.media.PosterFactory;
import app.media.PosterHolder;
import ranges.RangeUtils;
import app.text.StringUtils;

public final class MainActivity extends Activity {
    /**
     * Null until assigned outside this class and set back to null in onDestroy, so every use here
     * checks it first.
     */
    public MainWebView webView;
    public FrameLayout rootLayout;
    public LinearLayout contentLayout;
    public TextView statusText;
    /**
     * Origin of the loaded page; isSameOrigin compares against it, and onNewIntent only forwards
     * an invite to the page while it is non-empty.
     */
    public String currentUrl = "";
    /**
     * Longest capture edge in pixels, clamped to 640..2560 by startScreenCapture and sent to the
     * service as "max_edge".
     */
    public int maxCaptureEdge = 1280;
    /**
     * Capture frame rate, clamped to 5..30 by startScreenCapture and sent to the service as "fps".
     */
    public int captureFps = 15;
    /**
     * Pending file chooser callback, taken and cleared once a result with request code 1002
     * arrives.
     */
    public ValueCallback fileChooserCallback;

    /**
     * One worker thread, so queued jobs run in submit order; onCreate queues the startup job and
     * onDestroy stops the executor with shutdownNow.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Web permission requests waiting for the request-code-1001 result; access is synchronized on
     * the list itself.
     */
    public final ArrayList<PermissionRequest> pendingPermissionRequests = new ArrayList<>();

    /**
     * Remembered so onResume, window focus gain and configuration changes can reapply fullscreen.
     */
    public boolean immersiveEnabled = false;

    public boolean keyboardVisible = false;
    /**
     * Time of the last accepted refresh in milliseconds; starting at 0 lets the first
     * throttledRefresh call through.
     */
    public long lastRefreshMs = 0L;
    /**
     * Latest valid invite code from the launch or a new intent, kept until the page is ready to
     * take it.
     */
    public String pendingInviteCode = null;
    public boolean resumed = false;
    public long pausedAtMs = 0L;
    public long lastMediaId = -1L;
    /**
     * Held only while voice audio mode is on; configureVoiceAudio acquires and releases it.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Acquired in onCreate and released in onDestroy.
     */
    public WifiManager.MulticastLock multicastLock;
    /**
     * Kept so the same focus request can be abandoned when voice mode is switched off or
     * re-enabled.
     */
    public AudioFocusRequest audioFocusRequest;
    /**
     * Volatile so a write on one thread is seen by reads on another without extra locking.
     */
    public volatile boolean voiceAudioMode = false;

    /**
     * Non-null only between registerCaptureGuards and onStop on SDK 34 and later.
     */
    public ScreenCaptureCallbackImpl screenCaptureCallback;
    /**
     * Non-null only between registerCaptureGuards and onStop; the null check prevents registering
     * a second observer.
     */
    public MediaChangeObserver mediaStoreObserver;

    public final PosterHolder videoPoster = new PosterHolder(new PosterFactory());

    /**
     * Returns true only when scheme, host and port all match the current page, with scheme and
     * host compared in lower case. A missing port counts as 443 for https and 80 for any other
     * scheme. False comes back for a null uri, a blank currentUrl or a parse that throws.
     */
    public static final boolean isSameOrigin(MainActivity activity, Uri uri) {
        Uri current;
        if (uri != null && !StringUtils.isBlank(activity.currentUrl)) {
            try {
                current = Uri.parse(activity.currentUrl);
            } catch (Throwable unused) {
                return false;
            }
        } else {
            return false;
        }
        String uriScheme = uri.getScheme();
        if (uriScheme == null) {
            uriScheme = "";
        }
        Locale locale = Locale.ROOT;
        String uriSchemeLower = uriScheme.toLowerCase(locale);
        String currentSchemeRaw = current.getScheme();
        String currentSchemeLower = (currentSchemeRaw == null ? "" : currentSchemeRaw).toLowerCase(locale);
        String uriHostRaw = uri.getHost();
        String uriHostLower = (uriHostRaw == null ? "" : uriHostRaw).toLowerCase(locale);
        String currentHostRaw = current.getHost();
        String currentHostLower = (currentHostRaw != null ? currentHostRaw : "").toLowerCase(locale);
        int uriPort = uri.getPort() > 0 ? uri.getPort() : uriSchemeLower.equals("https") ? 443 : 80;
        int currentPort = current.getPort() > 0 ? current.getPort() : currentSchemeLower.equals("https") ? 443 : 80;
        return uriSchemeLower.equals(currentSchemeLower) && uriHostLower.equals(currentHostLower) && uriPort == currentPort;
    }

    /**
     * Pulls an invite code out of a pasted link or a bare code. Markers are tried in this order:
     * #invite=, ?invite=, &invite=, /invite/, ://invite/. Without any marker, the text after the
     * last slash is used, and with no slash the whole trimmed input is used. The result is
     * either "" or 1 to 64 characters of letters, digits, '_' and '-'.
     */
    public static String extractInviteCode(String value) {
        // Null becomes "", and surrounding whitespace is trimmed before any marker search.
        String url = StringUtils.trim(value != null ? value : "");
        if (url.length() == 0) return "";
        
        // All marker positions are found up front; the if-chain below then picks the first marker
        // present in the documented order, not the one earliest in the text.
        int headerIdx = url.indexOf("#invite=");
        int queryIdx = url.indexOf("?invite=");
        int andIdx = url.indexOf("&invite=");
        int slashIdx = url.indexOf("/invite/");
        int appSchemeIdx = url.indexOf("://invite/");

        if (headerIdx >= 0) {
            // 8 is the length of each eight-character marker, so the substring starts right after
            // "=" or the closing slash.
            url = url.substring(headerIdx + 8);
        } else if (queryIdx >= 0) {
            url = url.substring(queryIdx + 8);
        } else if (andIdx >= 0) {
            url = url.substring(andIdx + 8);
        } else if (slashIdx >= 0) {
            url = url.substring(slashIdx + 8);
        } else if (appSchemeIdx >= 0) {
            url = url.substring(appSchemeIdx + 10);
        } else if (StringUtils.contains(url, "/", false)) {
            int lastSlash = url.lastIndexOf('/');
            if (lastSlash != -1) {
                url = url.substring(lastSlash + 1, url.length());
            }
        }

        // A query is cut before a fragment, so "?invite=AbC_1#top" gives "AbC_1#top" and then
        // "AbC_1".
        int qIdx = url.indexOf('?', 0);
        if (qIdx >= 0) {
            url = url.substring(0, qIdx);
        }
        int hIdx = url.indexOf('#', 0);
        if (hIdx >= 0) {
            url = url.substring(0, hIdx);
        }
        String finalUrl = StringUtils.trim(url);

        // Strip trailing punctuation left over from pasted links
        char[] targetDelims = { '/', '.', ',', ';', ')', ']', '}', '"', '\'' };
        String code;
        int endIdx = finalUrl.length() - 1;
        
        int endPointer = endIdx;
        // Walks back from the last character past any delimiter. Example: "abc)." stops at 'c' and
        // keeps "abc"; a string made only of delimiters gives "".
        while (true) {
            if (endPointer < 0) {
                code = "";
                break;
            }
            char currentChar = finalUrl.charAt(endPointer);
            boolean isDelimiter = false;
            for (char delim : targetDelims) {
                if (currentChar == delim) {
                    isDelimiter = true;
                    break;
                }
            }
            if (!isDelimiter) {
                code = finalUrl.subSequence(0, endPointer + 1).toString();
                break;
            }
            endPointer--;
        }

        // Empty or longer than 64 characters is rejected before the per-character check.
        if (code.length() == 0 || code.length() > 64) {
            return "";
        }

        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so such codes
            // pass this check.
            boolean isValidChar = Character.isLetterOrDigit(c) || c == '_' || c == '-';
            if (!isValidChar) {
                return "";
            }
        }
        return code;
    }

    /**
     * Stores the flag first so lifecycle callbacks reapply the same state. When enabling, two
     * follow-up tasks (modes 3 and 4) are posted at 140 ms and 380 ms on the decor view.
     */
    public final void setImmersive(boolean enabled) {
        immersiveEnabled = enabled;
        applyFullscreenFlags(enabled);
        if (enabled) {
            getWindow().getDecorView().postDelayed(new UiTaskRunnable(this, 3), 140L);
            getWindow().getDecorView().postDelayed(new UiTaskRunnable(this, 4), 380L);
        }
    }

    /**
     * Turns the window's fullscreen state on or off in one pass: window flags, cutout mode, legacy
     * system UI flags, then on SDK 30 and later the insets controller.
     */
    public final void applyFullscreenFlags(boolean enabled) {
        try {
            // FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON
            if (enabled) {
                getWindow().addFlags(1152);
            } else {
                getWindow().clearFlags(1152);
            }
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams attrs = getWindow().getAttributes();
                // Cutout mode by case: 3 on SDK 30 and later when enabled, 1 on SDK 28 and 29 when
                // enabled, 0 when disabled.
                LayoutParamsHelper.setCutoutMode(attrs, enabled ? (Build.VERSION.SDK_INT >= 30 ? 3 : 1) : 0);
                getWindow().setAttributes(attrs);
            }
            // The same legacy visibility bits are set when enabling and all cleared when
            // disabling.
            getWindow().getDecorView().setSystemUiVisibility(enabled ? 5894 : 0);
            if (Build.VERSION.SDK_INT >= 30) {
                // Content is laid out under the system bars only while fullscreen is on.
                getWindow().setDecorFitsSystemWindows(!enabled);
                WindowInsetsController controller = getWindow().getInsetsController();
                if (controller != null) {
                    if (enabled) {
                        WindowInsetsHelper.setSwipeTransientBars(controller);
                        controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    } else {
                        controller.show(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    }
                }
            }
            // Fullscreen drops all root padding; otherwise a new insets pass lets the root's
            // insets listener set padding again.
            if (rootLayout != null) {
                if (enabled) {
                    rootLayout.setPadding(0, 0, 0, 0);
                } else {
                    rootLayout.requestApplyInsets();
                }
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Runs extraction again, so raw links as well as bare codes are accepted. Invalid input or a
     * missing web view sends nothing.
     */
    public final void dispatchInviteEvent(String value) {
        String code = extractInviteCode(value);
        if (code.length() == 0 || webView == null) {
            return;
        }
        // JSONObject.quote yields a quoted, escaped string literal, so the code can be placed
        // straight into the script.
        String script = "window.dispatchEvent(new CustomEvent('ralnolia-invite', { detail: " + JSONObject.quote(code) + " }));";
        webView.evaluateJavascript(script, null);
    }

    /**
     * Lets at most one refresh through per 2500 ms. Example: calls at 0, 1000 and 2600 ms pass at
     * 0 and 2600. The timestamp is updated before posting, and the task (mode 6) runs 350 ms later
     * on the main looper.
     */
    public final void throttledRefresh() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRefreshMs < 2500) {
             return;
        }
        lastRefreshMs = currentTime;
        new Handler(Looper.getMainLooper()).postDelayed(new UiTaskRunnable(this, 6), 350L);
    }

    /**
     * Hands the URL to any app that handles a view intent; failures such as no handler are
     * ignored.
     */
    public final void openInBrowser(String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
             // Ignored
        }
    }

    /**
     * Safe to call repeatedly: each registration is skipped while its field is non-null. onStop
     * clears both fields, so the next onStart registers again.
     */
    public final void registerCaptureGuards() {
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                // Needs SDK 34 and a granted capture-detection permission; otherwise only the
                // media observer is registered.
                if (checkSelfPermission("android.permission.DETECT_SCREEN_CAPTURE") == 0 && screenCaptureCallback == null) {
                    ScreenCaptureCallbackImpl callbackImpl = new ScreenCaptureCallbackImpl(this);
                    screenCaptureCallback = callbackImpl;
                    registerScreenCaptureCallback(getMainExecutor(), callbackImpl);
                }
            }
            if (mediaStoreObserver == null) {
                Handler handler = new Handler(Looper.getMainLooper());
                MediaChangeObserver observer = new MediaChangeObserver(this, handler);
                // Watches the external images collection and its descendants, delivering changes
                // on the main looper.
                getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
                mediaStoreObserver = observer;
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Switches the device between communication audio and normal audio. The old mode is saved
     * first so the disable branch knows whether voice mode was actually on.
     */
    public final void configureVoiceAudio(boolean enabled, boolean preferSpeaker) {
        boolean previousVoiceAudioMode = voiceAudioMode;
        voiceAudioMode = enabled;
        try {
            Object systemService = getSystemService("audio");
            AudioManager audioManager = systemService instanceof AudioManager ? (AudioManager) systemService : null;
            if (audioManager == null) {
                return;
            }

            if (enabled) {
                AudioFocusRequest existing = audioFocusRequest;
                // Any earlier focus request is abandoned before a new one replaces it, so only one
                // request stays registered.
                if (existing != null) {
                    audioManager.abandonAudioFocusRequest(existing);
                }
                AudioAttributes attrs = new AudioAttributes.Builder().setUsage(2).setContentType(1).build();
                AudioFocusRequest request = new AudioFocusRequest.Builder(4)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(new AudioFocusListener())
                        .build();
                audioFocusRequest = request;
                audioManager.requestAudioFocus(request);
                audioManager.setMode(3);
                if (Build.VERSION.SDK_INT >= 31) {
                    List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
                    AudioDeviceInfo selected = null;
                    // Prefer a Bluetooth, BLE, wired or USB headset
                    for (AudioDeviceInfo info : devices) {
                        if (info.getType() == 7 || info.getType() == 26 ||
                                info.getType() == 3 || info.getType() == 22) {
                            selected = info;
                            break;
                        }
                    }
                    // Example: with a headset present and preferSpeaker false, the headset stays
                    // selected. With preferSpeaker true, the built-in speaker is chosen even when
                    // a headset exists, and if there is no speaker nothing is selected.
                    if (selected == null || preferSpeaker) {
                        AudioDeviceInfo speaker = null;
                        if (preferSpeaker) {
                            // Built-in speaker only
                            for (AudioDeviceInfo info : devices) {
                                if (info.getType() == 2) {
                                    speaker = info;
                                    break;
                                }
                            }
                            selected = speaker;
                        } else {
                            // Earpiece, falling back to the built-in speaker
                            for (AudioDeviceInfo info : devices) {
                                if (info.getType() == 1) {
                                    speaker = info;
                                    break;
                                }
                            }
                            selected = speaker;
                            if (selected == null) {
                                AudioDeviceInfo fallback = null;
                                for (AudioDeviceInfo info : devices) {
                                    if (info.getType() == 2) {
                                        fallback = info;
                                        break;
                                    }
                                }
                                selected = fallback;
                            }
                        }
                    }
                    if (selected != null) {
                        AudioDeviceHelper.setCommunicationDevice(audioManager, selected);
                    }
                } else {
                    // Before SDK 31 the only routing choice is the speakerphone toggle.
                    audioManager.setSpeakerphoneOn(preferSpeaker);
                }
                PowerManager.WakeLock existingWakeLock = this.wakeLock;
                // A new wake lock is created only when none is held, so repeated enable calls keep
                // the existing one.
                if (existingWakeLock == null || !existingWakeLock.isHeld()) {
                    Object systemService2 = getSystemService("power");
                    PowerManager powerManager = systemService2 instanceof PowerManager ? (PowerManager) systemService2 : null;
                    PowerManager.WakeLock currentWakeLock = null;
                    if (powerManager != null) {
                        currentWakeLock = powerManager.newWakeLock(1, "ralnolia:voice_call");
                        if (currentWakeLock != null) {
                            // Not reference counted, so one release frees it however many acquires
                            // happened.
                            currentWakeLock.setReferenceCounted(false);
                            // 14,400,000 ms is a 4-hour timeout, so the lock ends even if voice
                            // mode is never switched off.
                            currentWakeLock.acquire(14400000L);
                        }
                    }
                    wakeLock = currentWakeLock;
                }
            } else {
                // The disable branch undoes each enable step: focus, routing, audio mode, then the
                // wake lock.
                AudioFocusRequest request = audioFocusRequest;
                if (request != null) {
                    audioManager.abandonAudioFocusRequest(request);
                }
                audioFocusRequest = null;
                if (Build.VERSION.SDK_INT >= 31) {
                    audioManager.clearCommunicationDevice();
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
                audioManager.setMode(0);
                try {
                    PowerManager.WakeLock w = wakeLock;
                    if (w != null && w.isHeld()) {
                        PowerManager.WakeLock w2 = wakeLock;
                        if (w2 != null) {
                            w2.release();
                        }
                    }
                } catch (Throwable th) {
                     // Ignored
                }
                wakeLock = null;
                // Runs only when voice mode was on before this call, the window lacks focus and no
                // screen capture is running; the web view then receives a window visibility
                // change.
                if (previousVoiceAudioMode && !hasWindowFocus() && !ScreenCaptureService.isCapturing) {
                    View nativeView = webView;
                    if (nativeView != null) {
                        nativeView.dispatchWindowVisibilityChanged(8);
                    }
                }
            }
        } catch (Throwable th2) {
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Remote debugging of web contents is switched off before any web view exists.
            WebView.setWebContentsDebuggingEnabled(false);
        } catch (Throwable th) {
        }
        getWindow().clearFlags(8192);
        // Bar colors are set only below SDK 35.
        if (Build.VERSION.SDK_INT < 35) {
            getWindow().setStatusBarColor(Color.parseColor("#0A0E1A"));
            getWindow().setNavigationBarColor(Color.parseColor("#0A0E1A"));
        }
        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.parseColor("#0A0E1A"));
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        // The insets listener owns the root padding; applyFullscreenFlags leans on it when leaving
        // fullscreen.
        frameLayout.setOnApplyWindowInsetsListener(new WindowInsetsHandler(this, frameLayout));
        rootLayout = frameLayout;

        TextView status = new TextView(this);
        status.setText("Rust güvenli kasa & yerel köprü başlatılıyor...");
        status.setTextColor(Color.parseColor("#8DA2C0"));
        status.setTextSize(13.0f);
        status.setGravity(17);
        status.setPadding(0, 12, 0, 24);
        statusText = status;

        TextView title = new TextView(this);
        title.setText("RALNOLIA");
        title.setTextColor(Color.parseColor("#E2E8F0"));
        title.setTextSize(24.0f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setLetterSpacing(0.14f);
        title.setGravity(17);

        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminate(true);

        // Splash column of title, status text and an indeterminate spinner, all centered with
        // 48-pixel padding.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(1);
        layout.setGravity(17);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(title);
        layout.addView(status);
        layout.addView(progress);
        contentLayout = layout;

        FrameLayout frameLayout2 = rootLayout;
        if (frameLayout2 == null) {
            NullChecks.reportNull();
            throw null;
        }
        frameLayout2.addView(layout);
        FrameLayout frameLayout3 = rootLayout;
        if (frameLayout3 == null) {
            NullChecks.reportNull();
            throw null;
        }
        setContentView(frameLayout3);

        if (android.os.Build.VERSION.SDK_INT >= 30) {
            getWindow().getDecorView();
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                WindowInsetsHelper.clearLightBarAppearance(controller);
            }
        }

        View view = rootLayout;
        if (view != null) {
            view.requestApplyInsets();
        } else {
            NullChecks.reportNull();
            throw null;
        }

        // Notification permission is asked for on SDK 33 and later; below SDK 34 the image read
        // permission is also asked for, chosen by SDK level. Request code 1003 leads to
        // registerCaptureGuards in onRequestPermissionsResult.
        ArrayList<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                permissions.add("android.permission.POST_NOTIFICATIONS");
            }
        if (android.os.Build.VERSION.SDK_INT < 34) {
            String str = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : "android.permission.READ_EXTERNAL_STORAGE";
            if (checkSelfPermission(str) != 0) {
                    permissions.add(str);
                }
        }
        if (!permissions.isEmpty()) {
            requestPermissions((String[]) permissions.toArray(new String[0]), 1003);
        }

        try {
            WifiManager.MulticastLock current = multicastLock;
            // Created from the application context and not reference counted, so the single
            // release in onDestroy frees it.
            if (current == null || !current.isHeld()) {
                Object systemService = getApplicationContext().getSystemService("wifi");
                WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
                WifiManager.MulticastLock newLock = null;
                if (wifiManager != null) {
                    newLock = wifiManager.createMulticastLock("ralnolia_lan_discovery");
                    if (newLock != null) {
                        newLock.setReferenceCounted(false);
                        newLock.acquire();
                    }
                }
                multicastLock = newLock;
            }
        } catch (Exception e2) {
             // Ignored
        }

        String intentData = getIntent() != null ? getIntent().getDataString() : null;
        if (intentData == null) {
            intentData = "";
        }
        // A link without a valid code gives "", so pendingInviteCode stays unset, but the startup
        // job (mode 2) is queued either way with that code.
        String inviteCode = extractInviteCode(intentData);
        if (inviteCode.length() > 0) {
            pendingInviteCode = inviteCode;
        }
        executor.execute(new BridgeActionRunnable(this, inviteCode, 2));
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Replacing the stored intent makes later getIntent calls see this one.
            setIntent(intent);
        }
        String data = (intent != null ? intent.getDataString() : null);
        if (data == null) {
            return;
        }
        String inviteCode = extractInviteCode(data);
        // Links without a valid code are ignored and leave any earlier pending code in place.
        if (inviteCode.length() <= 0) {
            return;
        }
        pendingInviteCode = inviteCode;
        View targetView = webView;
        // Before the page has loaded, the code stays only in pendingInviteCode; afterwards it is
        // also posted to the web view's thread (mode 0).
        if (targetView == null || currentUrl.length() <= 0) {
            return;
        }
        targetView.post(new BridgeActionRunnable(this, inviteCode, 0));
    }

    @Override
    public final void onDestroy() {
        // Leaves fullscreen first, then detaches the static capture callbacks, which reference
        // this activity, so the service no longer calls into it.
        setImmersive(false);
        ScreenCaptureService.onFrameReady = null;
        ScreenCaptureService.onFrameDataUrl = null;
        ScreenCaptureService.onCaptureStarted = null;
        ScreenCaptureService.onCaptureStopped = null;
        // Capture and voice audio are stopped only when the activity is really finishing, not when
        // it is destroyed to be recreated.
        if (isFinishing()) {
            ScreenCaptureStopper.stopScreenCapture(this);
            configureVoiceAudio(false, false);
        }
        try {
            WifiManager.MulticastLock last = multicastLock;
            if (last != null && last.isHeld()) {
                WifiManager.MulticastLock current = multicastLock;
                if (current != null) {
                    current.release();
                }
            }
            multicastLock = null;
        } catch (Exception e) {
             // Ignored
        }
        MainWebView w = webView;
        if (w != null) {
            w.destroy();
        }
        webView = null;
        // The native client is also stopped only on a real finish.
        if (isFinishing()) {
            NativeRustBridge.nativeStopClient();
        }
        // shutdownNow interrupts the startup job if it is still running and drops queued jobs.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean audioGranted;
        boolean cameraGranted;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1001) {
            if (requestCode == 1003) {
                registerCaptureGuards();
                return;
            }
            return;
        }
        List pending;
        // The queue is copied and cleared under its lock, so requests added later wait for the
        // next result.
        synchronized (pendingPermissionRequests) {
            pending = CollectionLists.toList(pendingPermissionRequests);
            pendingPermissionRequests.clear();
        }
        
        boolean audioGranted2 = checkSelfPermission("android.permission.RECORD_AUDIO") == 0;
        boolean cameraGranted2 = checkSelfPermission("android.permission.CAMERA") == 0;
        audioGranted = audioGranted2;
        cameraGranted = cameraGranted2;

        // Example: a request for audio and video with only the microphone permission granted is
        // granted audio alone. A request left with nothing grantable is denied, and resource types
        // other than audio and video are never granted.
        for (Object next : pending) {
            PermissionRequest request = (PermissionRequest) next;
            ArrayList granted = new ArrayList();
            String[] resources = request.getResources();
            for (String resource : resources) {
                if (Objects.equals(resource, "android.webkit.resource.AUDIO_CAPTURE")) {
                    if (audioGranted) {
                        granted.add(resource);
                    }
                } else if (Objects.equals(resource, "android.webkit.resource.VIDEO_CAPTURE")) {
                    if (cameraGranted) {
                        granted.add(resource);
                    }
                }
            }
            try {
                if (!granted.isEmpty()) {
                    request.grant((String[]) granted.toArray(new String[0]));
                } else {
                    request.deny();
                }
            } catch (Throwable th) {
                 // Ignored
            }
        }
        WebView nativeView = webView;
        if (nativeView != null) {
            // The page receives both permission states even when no request was waiting.
            String script = "window.dispatchEvent(new CustomEvent('ralnolia-android-perms', { detail: { audio: " + audioGranted + ", camera: " + cameraGranted + " } }));";
            nativeView.evaluateJavascript(script, null);
        }
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Pause time is recorded for use elsewhere; nothing in this class reads it.
        pausedAtMs = System.currentTimeMillis();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // Clears the same window flag that onCreate and the bridge clear, each time the activity
        // comes back.
        getWindow().clearFlags(8192);
        if (immersiveEnabled) {
            setImmersive(true);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Paired with onStop, which unregisters both guards.
        registerCaptureGuards();
    }

    @Override
    public final void onStop() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= 34) {
                ScreenCaptureCallbackImpl current = screenCaptureCallback;
                if (current != null) {
                    unregisterScreenCaptureCallback(current);
                }
                screenCaptureCallback = null;
            }
        } catch (Throwable th) {
             // Ignored
        }
        try {
            MediaChangeObserver current2 = mediaStoreObserver;
            if (current2 != null) {
                getContentResolver().unregisterContentObserver(current2);
            }
            mediaStoreObserver = null;
        } catch (Throwable th2) {
             // Ignored
        }
        super.onStop();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && immersiveEnabled) {
            setImmersive(true);
        }
    }

    @Override
    public final void onBackPressed() {
        MainWebView webView = this.webView;
        if (webView != null) {
            // The page decides first: its handler's result comes back as the string '1' or '0',
            // and BackNavigationCallback gets it along with the web view and this activity.
            webView.evaluateJavascript("(function(){ return (window.__mcHandleAndroidBack && window.__mcHandleAndroidBack()) ? '1' : '0'; })()", new BackNavigationCallback(webView, this));
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies fullscreen after the new configuration by posting mode 0 to the decor view.
        if (immersiveEnabled) {
            getWindow().getDecorView().post(new UiTaskRunnable(this, 0));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1002) {
            ValueCallback fileChooserCallback = this.fileChooserCallback;
            // The callback is cleared before use, so one chooser result is delivered only once.
            this.fileChooserCallback = null;
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                return;
            }
            return;
        }
        if (requestCode == 1004) {
            // Code 1004 is the request startCaptureImpl uses for the system capture prompt; a
            // result other than RESULT_OK or no data counts as cancelled.
            boolean isStartRequested = resultCode == RESULT_OK && data != null;
            if (isStartRequested) {
                getWindow().clearFlags(8192);
                // Fresh atomics per capture session are shared only with this session's frame
                // listener.
                final AtomicBoolean frameQueued = new AtomicBoolean(false);
                final AtomicLong frameSeq = new AtomicLong(0L);
                final AtomicInteger frameWidth = new AtomicInteger(0);
                final AtomicInteger frameHeight = new AtomicInteger(0);
                // Callbacks are installed before the service starts, so its first events already
                // have a target.
                ScreenCaptureService.onFrameReady = new ScreenFrameListener(frameQueued, frameWidth, frameHeight, frameSeq, this);
                ScreenCaptureService.onFrameDataUrl = new ScreenCaptureBridge(this);
                ScreenCaptureService.onCaptureStarted = new ScreenCaptureBridge(this);
                ScreenCaptureService.onCaptureStopped = new ScreenCaptureBridge(this);

                Intent serviceIntent = new Intent(this, ScreenCaptureService.class);
                serviceIntent.setAction("tr.com.ralnolia.app.action.START_SCREEN_CAPTURE");
                serviceIntent.putExtra("result_code", resultCode);
                // The projection grant and the clamped size and rate go to the foreground service
                // as extras.
                serviceIntent.putExtra("result_data", data);
                serviceIntent.putExtra("max_edge", maxCaptureEdge);
                serviceIntent.putExtra("fps", captureFps);
                startForegroundService(serviceIntent);
                return;
            }
            WebView nativeView = webView;
            if (nativeView != null) {
                nativeView.evaluateJavascript("window.__mcOnAndroidScreenStopped && window.__mcOnAndroidScreenStopped('cancelled');", null);
            }
        }
    }

    /**
     * Inner class, so it reaches the activity through MainActivity.this. The annotated methods run
     * on the web view's bridge thread, so each one posts its real work to the UI thread. The
     * static helpers take the activity explicitly and are the UI-thread side of that work.
     */
    public final class AndroidBridge {
        public static void guardScreenshotsOnUi(MainActivity activity, boolean enabled) {
            activity.getWindow().clearFlags(8192);
        }

        public static void setImmersiveFullscreenOnUi(MainActivity activity, boolean enabled) {
            activity.setImmersive(enabled);
        }

        public static void setScreenOrientationOnUi(MainActivity activity, String mode) {
            int orientation;
            // Matching ignores case; any other string gives -1.
            String lowerCaseMode = mode.toLowerCase(Locale.ROOT);
            if (lowerCaseMode.equals("landscape")) {
                orientation = 6;
            } else if (lowerCaseMode.equals("portrait")) {
                orientation = 1;
            } else {
                orientation = -1;
            }
            activity.setRequestedOrientation(orientation);
            // In fullscreen, two follow-up tasks (modes 1 and 2) are posted at 160 ms and 420 ms
            // after the orientation change.
            if (activity.immersiveEnabled) {
                activity.getWindow().getDecorView().postDelayed(new UiTaskRunnable(activity, 1), 160L);
                activity.getWindow().getDecorView().postDelayed(new UiTaskRunnable(activity, 2), 420L);
            }
        }

        public static void dispatchInviteOnUi(MainActivity activity, String code) {
            activity.dispatchInviteEvent(code);
        }

        public static void copyToClipboardOnUi(MainActivity activity, String text) {
            Object service = activity.getSystemService("clipboard");
            ClipboardManager clipboard = service instanceof ClipboardManager ? (ClipboardManager) service : null;
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Ralnolia", text));
            }
        }

        public static void stopCaptureImpl(MainActivity activity) {
            ScreenCaptureStopper.stopScreenCapture(activity);
            activity.getWindow().clearFlags(8192);
        }

        /**
         * Opens the system capture consent screen; the answer arrives in onActivityResult with
         * request code 1004. Any failure, such as the service missing, tells the page
         * 'unavailable'.
         */
        public static void startCaptureImpl(MainActivity activity) {
            try {
                Object systemService = activity.getSystemService("media_projection");
                Intent intent = ((MediaProjectionManager) systemService).createScreenCaptureIntent();
                activity.startActivityForResult(intent, 1004);
            } catch (Throwable th) {
                WebView nativeView = activity.webView;
                if (nativeView != null) {
                    nativeView.evaluateJavascript("window.__mcOnAndroidScreenStopped && window.__mcOnAndroidScreenStopped('unavailable');", null);
                }
            }
        }

        public static void openInBrowserOnUi(MainActivity activity, String url) {
            activity.openInBrowser(url);
        }

        @JavascriptInterface
        public final boolean isScreenCaptureSupported() {
            return true;
        }

        @JavascriptInterface
        public final boolean isScreenCaptureActive() {
            // Reads the service's static flag directly, with no hop to the UI thread.
            return ScreenCaptureService.isCapturing;
        }

        @JavascriptInterface
        public final int getNativeBridgeVersion() {
            // Fixed number the page can read to tell which bridge it is talking to.
            return 3;
        }

        @JavascriptInterface
        public final void startScreenCapture(int maxEdge, int fps) {
            // Example: maxEdge 4000 becomes 2560 and fps 2 becomes 5. The values are stored here
            // and read later in onActivityResult.
            maxCaptureEdge = RangeUtils.coerceIn(maxEdge, 640, 2560);
            captureFps = RangeUtils.coerceIn(fps, 5, 30);
            runOnUiThread(new UiTaskRunnable(MainActivity.this, 8));
        }

        @JavascriptInterface
        public final void stopScreenCapture() {
            runOnUiThread(new UiTaskRunnable(MainActivity.this, 7));
        }

        @JavascriptInterface
        public final void setImmersiveFullscreen(boolean enabled) {
            runOnUiThread(new KeyboardVisibilityNotifier(MainActivity.this, enabled, 3));
        }

        @JavascriptInterface
        public final void setScreenOrientation(String mode) {
            runOnUiThread(new BridgeActionRunnable(MainActivity.this, mode, 4));
        }

        @JavascriptInterface
        public final void setScreenshotGuard(boolean enabled) {
            runOnUiThread(new KeyboardVisibilityNotifier(MainActivity.this, enabled, 2));
        }

        @JavascriptInterface
        public final void copyToClipboard(String text) {
            runOnUiThread(new BridgeActionRunnable(MainActivity.this, text, 5));
        }

        @JavascriptInterface
        public final void setVoiceAudioMode(boolean enabled, boolean preferSpeaker) {
            runOnUiThread(() -> configureVoiceAudio(enabled, preferSpeaker));
        }

        @JavascriptInterface
        public final boolean ensureMediaPermissions(boolean camera) {
            ArrayList missing = new ArrayList();
            if (checkSelfPermission("android.permission.RECORD_AUDIO") != 0) {
                missing.add("android.permission.RECORD_AUDIO");
            }
            if (camera && checkSelfPermission("android.permission.CAMERA") != 0) {
                missing.add("android.permission.CAMERA");
            }
            if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0) {
                missing.add("android.permission.BLUETOOTH_CONNECT");
            }
            if (missing.isEmpty()) {
                return true;
            }
            runOnUiThread(new ActivityTaskRunnable(MainActivity.this, missing, 0));
            return false;
        }

        @JavascriptInterface
        public final void openExternalUrl(String url) {
            // The custom scheme is matched ignoring case and leads only to an invite dispatch, and
            // only when a valid code is found.
            if (StringUtils.startsWith(url, "ralnolia://", true)) {
                String code = MainActivity.extractInviteCode(url);
                if (code.length() > 0) {
                    runOnUiThread(new BridgeActionRunnable(MainActivity.this, code, 6));
                }
            } else if (StringUtils.startsWith(url, "http://", false) || StringUtils.startsWith(url, "https://", false)) {
                runOnUiThread(new BridgeActionRunnable(MainActivity.this, url, 7));
            }
        }
    }
}
