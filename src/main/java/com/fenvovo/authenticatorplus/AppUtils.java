/*
 * Static helpers used across the app: OS and device descriptions, time and string checks, a shake
 * animation, activity launching, network and camera queries, stream and URL coding, and one-time
 * native library loading for the encrypted database. The methods are independent apart from a few
 * internal calls: getOsVersion uses getVersionCodeName, getDeviceId uses the private SHA-1 helper,
 * and readStream uses closeQuietly. The public libsLoaded flag is the only mutable state.
 */
package com.fenvovo.authenticatorplus;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Outline;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import com.getkeepsafe.relinker.ReLinker;
import timber.log.Timber;

/**
 * General App Utils
 */
public class AppUtils {

    /**
     * Set to true only after a native load in loadSqlCipherLibs succeeds; it stays false after a
     * failed attempt, so the next call tries again.
     */
    public static boolean libsLoaded = false;

    /**
     * Joins the codename, release and API level. With codename X, release 9 and level 28 the
     * result is " X 9 -  28", with a leading space and two spaces before the level; without a
     * codename it starts at the release.
     */
    public static String getOsVersion() {
        String versionCodeName = getVersionCodeName();
        StringBuilder version = new StringBuilder();
        if (isNotEmpty(versionCodeName)) {
            version.append(" ");
            version.append(versionCodeName);
            version.append(" ");
        }
        version.append(Build.VERSION.RELEASE);
        version.append(" - ");
        version.append(" ");
        version.append(Build.VERSION.SDK_INT);
        return version.toString();
    }

    /**
     * Scans the public constants of Build.VERSION_CODES for one whose int value equals the running
     * API level. getInt ignores its receiver for static fields, and fields that cannot be read as
     * int throw and are skipped. If several names match, the last one wins; if none match, the
     * result is null.
     */
    public static String getVersionCodeName() {
        // Use reflection
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String codeName = null;
        for (Field field : fields) {
            String fieldName = field.getName();
            try {
                if (field.getInt(new Object()) == Build.VERSION.SDK_INT) {
                    codeName = fieldName;
                }
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                e.printStackTrace();
            }
        }
        return codeName;
    }

    /**
     * Integer division truncates: 1999 ms gives 1 second.
     */
    public static final long millisToSeconds(long millis) {
        return millis / 1000;
    }

    /**
     * There is no overflow check, so inputs above Long.MAX_VALUE / 1000 wrap around.
     */
    public static final long secondsToMillis(long seconds) {
        return seconds * 1000;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return !TextUtils.isEmpty(str);
    }

    /**
     * Null, empty and whitespace-only text all count as blank, while "  a " does not; isBlank
     * returns the exact negation.
     */
    public static boolean isNotBlank(CharSequence str) {
        // Check if empty also as to not crash if the string is empty.
        return str != null && str.toString().trim().length() != 0;
    }

    public static boolean isBlank(CharSequence str) {
        return !(str != null && str.toString().trim().length() != 0);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }


    /**
     * Shakes the view horizontally by ±50 px over 500 ms. The first swing comes at 10% of the
     * duration, then it reverses every 16% and returns to 0 at the end. The animator is returned
     * unstarted, so the caller must start it.
     */
    public static ObjectAnimator createShakeAnimator(View view) {
        return ObjectAnimator
                .ofPropertyValuesHolder(view, PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                        Keyframe.ofFloat(0f, 0),
                        Keyframe.ofFloat(.10f, -50),
                        Keyframe.ofFloat(.26f, 50),
                        Keyframe.ofFloat(.42f, -50),
                        Keyframe.ofFloat(.58f, 50),
                        Keyframe.ofFloat(.74f, -50),
                        Keyframe.ofFloat(.90f, 50),
                        Keyframe.ofFloat(1f, 0)))
                .setDuration(500);
    }


    public static void launchActivity(Context context, Class classs) {
        Intent intent = new Intent();
        intent.setClass(context, classs);
        context.startActivity(intent);
    }

    public static void launchActivityWithIntent(Context context, Class classs, Intent intent) {
        intent.setClass(context, classs);
        context.startActivity(intent);
    }

    public static void openStartupActivity(Context context) {
        Intent restartStartup = new Intent();
        restartStartup.setClass(context, StartupActivity.class);
        restartStartup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(restartStartup);
    }

    public static String getDeviceId() {
        String androidId = Settings.Secure.getString(AuthenticatorApplication.getAppContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // SHA-1 gives 20 bytes, which is 40 hex characters, and only the first 24 are kept; the
        // raw ANDROID_ID is not returned.
        return sha1Hex(androidId).substring(0, 24);
    }

    private static String sha1Hex(String toHash) {
        String hash = "000000000000000000000000";
        try {

            final MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.reset();
            byte[] bytes = digest.digest(toHash.getBytes("UTF-8"));
            final StringBuffer hexString = new StringBuffer();
            // For example, byte -1 masks to 255, adding 0x100 gives 511, which is hex "1ff" and is
            // kept as "ff"; byte 10 gives "10a", kept as "0a".
            for (int i = 0; i < bytes.length; i++) {
                // zero pad the 0-255 int to a 2 char hexadecimal string, then
                // get the last 2 chars to fix negative #s
                hexString.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
            }
            // Locale.US keeps the uppercasing independent of the device locale.
            hash = hexString.toString().toUpperCase(Locale.US);

        } catch (Exception e) {
            // fall back to the zero hash
        }
        return hash;
    }

    public static String getDeviceModel() {
        return Build.MANUFACTURER.toUpperCase(Locale.US) + " " + Build.MODEL.toUpperCase(Locale.US);
    }

    /**
     * Produces a debug string such as Bundle{ a => 1; b => x; }Bundle, with values rendered by
     * their own toString; an empty bundle gives Bundle{ }Bundle.
     */
    public static String bundleToString(Bundle bundle) {
        StringBuffer bundleString = new StringBuffer();
        bundleString.append("Bundle{");
        for (String key : bundle.keySet()) {
            bundleString.append(" ").append(key).append(" => ").append(bundle.get(key)).append(";");
        }
        bundleString.append(" }Bundle");
        return bundleString.toString();
    }

    /**
     * A null argument is ignored, and any exception from close is swallowed, not only IOException.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ioe) {
            // ignore
        }
    }

    public static void notifyBackupDataChanged() {
        BackupManager manager = new BackupManager(AuthenticatorApplication.getAppContext());
        manager.dataChanged();
    }


    public static boolean hasImageCaptureApp(Context context) {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        0);
        return list.size() > 0;
    }

    /**
     * Reads the whole stream as text in the platform default charset. Every line ending becomes
     * \n, and one is added after the last line too. On IOException the text read so far is
     * returned, and the reader, along with the given stream, is always closed.
     */
    public static String readStream(InputStream tokenStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(tokenStream));
        String line = null;
        StringBuilder builder = new StringBuilder();
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException e) {
            // return what was read so far
        } finally {
            closeQuietly(reader);
        }
        return builder.toString();
    }

    // DP to Pixels
    static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Rounds to the nearest pixel: 16 dp at density 2.0 gives 32, and 1.3 dp at density 1.5
        // gives 1.95, which rounds to 2.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    /**
     * Form-encodes with UTF-8, so a space becomes + rather than %20; the result is null only if
     * UTF-8 is unsupported.
     */
    public static String urlEncode(String value) {
        String result = null;
        try {
            result = java.net.URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d(e, "failed to encode");
        }
        return result;
    }

    /**
     * Reverses urlEncode, so + decodes to a space. A malformed % escape throws
     * IllegalArgumentException, which this method does not catch.
     */
    public static String urlDecode(String value) {
        String result = null;
        try {
            result = java.net.URLDecoder.decode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            Timber.d(e, "failed to decode");

        }
        return result;
    }

    /**
     * Tries SQLCipher's own loader first and falls back to ReLinker only on UnsatisfiedLinkError;
     * success on either path sets libsLoaded. If both fail, the error is only logged.
     */
    public static void loadSqlCipherLibs() {
        if (!libsLoaded) {
            Context context = AuthenticatorApplication.getAppContext();
            // First trial using shared lib
            try {
                SQLiteDatabase.loadLibs(context);
                AppUtils.libsLoaded = true;
            } catch (UnsatisfiedLinkError e1) {
                e1.printStackTrace();
                try {
                    // Second Trial via Relinker
                    ReLinker.loadLibrary(context, "sqlcipher");
                    AppUtils.libsLoaded = true;
                } catch (Exception e2) {
                    Timber.d(e2, "Error in Relinker loadlib");
                }
            }
        }
    }

    /**
     * Gives a view a fixed rectangular outline anchored at its top-left corner, sized in the
     * constructor and independent of the view's real size; outline providers exist only from API
     * 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    static class RectOutlineProvider extends ViewOutlineProvider {

        int rectWidth;
        int rectHeight;

        RectOutlineProvider(int width, int height) {
            this.rectWidth = width;
            this.rectHeight = height;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRect(0, 0, rectWidth, rectHeight);
        }
    }
}
