/*
 * Keeps the app's persisted settings and flags as static accessors over two Android
 * SharedPreferences stores: the private file "myAppPrefs", opened either from a caller's Context
 * or from AuthenticatorApplication.getAppContext(), and the default shared preferences, which hold
 * the PIN timeout, PIN format and fingerprint switch. Nearly every setter opens an editor, puts
 * one or more values and calls apply(), so the in-memory store changes at once while the disk
 * write happens in the background. The PIN grouping is the one value kept in a static field
 * instead: it is null until initPinSettings or setPinFormat runs. clearAll empties both stores but
 * leaves that field as it is.
 */
package com.fenvovo.authenticatorplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Every member is static, so the class is used without instances. The annotation turns off Android
 * lint's check for editors obtained without a matching commit or apply.
 */
@SuppressLint("CommitPrefEdits")
public class Preferences {

    /**
     * In-memory PIN grouping shared by initPinSettings, getPinFormat and setPinFormat;
     * setPinFormat changes only this field, never a stored value.
     */
    private static PinFormats.PinGrouping pinFormat;

    /**
     * Migrates an old timeout setting and loads the PIN grouping from the default preferences;
     * getPinFormat returns null until this or setPinFormat has run.
     */
    public static void initPinSettings(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String timeoutKey  = context.getResources().getString(R.string.settings_security_pin_timeout_key);

        // A missing key reads as "auto" and is left alone. Only the exact value "always" becomes
        // PIN_TIMEOUT 0 in myAppPrefs, and the old key is then removed so the migration happens at
        // most once.
        if (prefs.getString(timeoutKey, "auto").contentEquals("always")) {
            Preferences.setPinTimeout(0L);
            prefs.edit().remove(timeoutKey).apply();
        }

        // The format is stored as a decimal string, so a non-numeric value makes Integer.parseInt
        // throw NumberFormatException. When the key is absent, the code of MODE_TWO is used,
        // converted to a string and parsed back.
        Preferences.pinFormat = PinFormats.PinGrouping.fromCode(Integer.parseInt(prefs.getString("pin_format", String.valueOf(PinFormats.PinGrouping.MODE_TWO.getCode()))));
    }

    /**
     * Both this method and getAppPrefs open "myAppPrefs" in MODE_PRIVATE, so whichever context is
     * passed, reads and writes land in the same file.
     */
    private static SharedPreferences getPrefs(Context c){

        return c.getSharedPreferences("myAppPrefs",
                Context.MODE_PRIVATE);
    }

    /**
     * Same file as getPrefs, reached through the application context; of the shown members, only
     * clearAll calls it.
     */
    private static SharedPreferences getAppPrefs(){

        return AuthenticatorApplication.getAppContext().getSharedPreferences("myAppPrefs",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads false until setDbCreated stores true.
     */
    public static boolean isDbCreated(Context c) {
        return getPrefs(c).getBoolean("CREATE_DB", false);
    }

    public static void setDbCreated(Context c, boolean b) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("CREATE_DB", b);
        prefsEditor.apply();
    }

    /**
     * The default is true, so a fresh install, or any run after clearAll, reports a first run
     * until setFirstRun(c, false) is called.
     */
    public static boolean isFirstRun(Context c) {
        return getPrefs(c).getBoolean("firstrun", true);
    }

    public static void setFirstRun(Context c, boolean b) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("firstrun", b);
        prefsEditor.apply();
    }

    /**
     * The name passes through mapKey first, so a value saved as "CIPHER" is found again only
     * through the same mapping. Passing a null string removes the entry, as the Editor contract
     * specifies for putString.
     */
    public static void setStoredValue(Context c, String setting, String string) {
        setting = mapKey(setting);
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putString(setting, string);
        prefsEditor.apply();

    }

    /**
     * Returns null when nothing is stored. A null setting name throws NullPointerException inside
     * mapKey.
     */
    public static String getStoredValue(Context c, String setting) {
        setting = mapKey(setting);
        return getPrefs(c).getString(setting, null);
    }

    // CIPHER, IV and SEED are kept under short alias keys
    private static String mapKey(String setting) {
        // Matching is exact and case-sensitive, and any other name passes through unchanged. For
        // example, "cipher" is stored under "cipher", while getStoredValue(c, "AI") reads the same
        // entry as getStoredValue(c, "CIPHER").
        if (setting.equals("CIPHER")) {
            setting = "AI";
        } else if (setting.equals("IV")) {
            setting = "AE";
        } else if (setting.equals("SEED")) {
            setting = "AS";
        }
        return setting;
    }

    /**
     * The sync-status accessors take no Context and always use the application context, so they
     * need AuthenticatorApplication.getAppContext() to be non-null.
     */
    public static void setLastSyncStatus(boolean b) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putBoolean("LAST_SYNC_STATUS", b);
        prefsEditor.apply();
    }

    /**
     * The default is false, so a device that has never recorded a sync reads as unsuccessful.
     */
    public static boolean isLastSyncSuccessful() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getBoolean("LAST_SYNC_STATUS", false);
    }

    /**
     * Stores the failure text as given; getLastSyncFailure returns null when nothing has been
     * stored.
     */
    public static void setLastSyncFailure(String string) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putString("LAST_SYNC_FAILURE", string);
        prefsEditor.apply();

    }

    public static String getLastSyncFailure() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("LAST_SYNC_FAILURE", null);
    }

    /**
     * Stored as an opaque string; this class neither parses nor formats the time.
     */
    public static void setLastSyncTime(Context c, String string) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putString("LAST_SYNC_TIME", string);
        prefsEditor.apply();

    }

    /**
     * This overload and the no-argument one below read the same key and differ only in where the
     * context comes from.
     */
    public static String getLastSyncTime(Context c) {
        return getPrefs(c).getString("LAST_SYNC_TIME", null);
    }

    public static String getLastSyncTime() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("LAST_SYNC_TIME", null);
    }

    /**
     * Another opaque time string; the getter returns null when it is unset.
     */
    public static void setLastModiTime(Context c, String string) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putString("LAST_MODI_TIME", string);
        prefsEditor.apply();

    }

    public static String getLastModiTime(Context c) {
        return getPrefs(c).getString("LAST_MODI_TIME", null);
    }

    /**
     * Holds a path string; null when unset.
     */
    public static void setLastSyncDbPath(Context c, String string) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putString("LAST_SYNC_DB_PATH", string);
        prefsEditor.apply();

    }

    public static String getLastSyncDbPath(Context c) {
        return getPrefs(c).getString("LAST_SYNC_DB_PATH", null);
    }

    /**
     * No getter in this class reads DBX_LINKED.
     */
    public static void setDbxLinked(Context c, boolean b) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("DBX_LINKED", b);
        prefsEditor.apply();
    }

    /**
     * The random PIN the app generates and keeps when the user has no PIN of their own; "" once
     * the user sets a PIN.
     */
    public static void setGeneratedPin(Context c, String pin) {
        // The key name does not describe the content, so it has to stay as it is for stored PINs
        // to be found again.
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putString("mypref", pin);
        prefsEditor.apply();
    }

    public static String getGeneratedPin(Context c) {
        return getPrefs(c).getString("mypref", "");
    }

    /**
     * True both when the key is missing and when it holds an empty string, since the default is
     * "". A true result means the user unlocks with a PIN of their own.
     */
    public static boolean isGeneratedPinEmpty() {
         // Uses the application context, unlike getGeneratedPin, so it can be called without a
         // Context.
         return TextUtils.isEmpty(getGeneratedPin(AuthenticatorApplication.getAppContext()));
    }

    /**
     * A PIN kept for background sync, read when no generated PIN is stored.
     */
    public static void setSyncPin(Context c, String pin) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        // Stored as plain string under this key; getSyncPin returns "" when it is missing.
        prefsEditor.putString("SP01", pin);
        prefsEditor.apply();
    }

    public static String getSyncPin(Context c) {
        return getPrefs(c).getString("SP01", "");
    }

    /**
     * This class only ever sets the flag to true; nothing here resets it except clearAll.
     */
    public static void setSyncSetupComplete(Context c) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("sync_setup_complete", true);
        prefsEditor.apply();
    }

    public static boolean isSyncSetupComplete(Context c) {
        return getPrefs(c).getBoolean("sync_setup_complete", false);
    }

    /**
     * No setter exists in this class, so the result is false unless other code writes
     * LAST_SYNC_DB_RECREATE into this file.
     */
    public static boolean isLastSyncDbRecreate(Context c) {
        return getPrefs(c).getBoolean("LAST_SYNC_DB_RECREATE", false);
    }

    public static void setRooted(Context c, boolean rooted) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("ROOTED", rooted);
        prefsEditor.apply();
    }

    /**
     * Reads the same ROOTED key as isRooted, using the application context instead of a passed
     * one.
     */
    public static boolean isRootedApp() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getBoolean("ROOTED", false);
    }

    public static boolean isRooted(Context c) {
        return getPrefs(c).getBoolean("ROOTED", false);
    }

    public static void setImporting(Context c, boolean importing) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("IMPORTING", importing);
        prefsEditor.apply();
    }

    /**
     * Default false: a missing flag means no import is running.
     */
    public static boolean isImporting(Context c) {
        return getPrefs(c).getBoolean("IMPORTING", false);
    }

    /**
     * The first call creates a random UUID and saves it, and later calls return the same string
     * until clearAll. Because apply() updates memory at once, a second call in the same process
     * sees the saved value before it reaches disk.
     */
    public static String getOrCreateUuid(Context c) {
        String uuid = getPrefs(c).getString("UUID", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
            prefsEditor.putString("UUID", uuid);
            prefsEditor.apply();
        }

        return uuid;
    }

    public static void setFourDigitPin(Context c, boolean isFourDigit) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("FOUR_DIGIT_PIN", isFourDigit);
        prefsEditor.apply();
    }

    public static boolean isFourDigitPin(Context c) {
        return getPrefs(c).getBoolean("FOUR_DIGIT_PIN", false);
    }

    /**
     * Entries are numbered from 1 by a stored counter. With PENDING_FEEDBACK_COUNT at 0, the call
     * writes EMAIL1, MESSAGE1 and TYPE1 and sets the count to 1; the next call uses suffix 2. All
     * four values go out in one apply.
     */
    public static void queuePendingFeedback(String email, String feedback, String type, Context c) {
        int i = getPrefs(c).getInt("PENDING_FEEDBACK_COUNT", 0) + 1;
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putString("PENDING_FEEDBACK_EMAIL" + i, email);
        prefsEditor.putString("PENDING_FEEDBACK_MESSAGE" + i, feedback);
        prefsEditor.putString("PENDING_FEEDBACK_TYPE" + i, type);
        prefsEditor.putInt("PENDING_FEEDBACK_COUNT", i);
        prefsEditor.apply();
    }

    /**
     * No setter here, so this reads false unless other code writes calculate_pin_length.
     */
    public static boolean isCalculatePinLength(Context c) {
        return getPrefs(c).getBoolean("calculate_pin_length", false);
    }

    public static boolean isSqlcipherMigratedV3(Context c) {
        return getPrefs(c).getBoolean("SQLCIPHER_MIGRATE_TO_VER3", false);
    }

    /**
     * A one-way marker: only true is written, so the migration check stays passed after the first
     * success.
     */
    public static void setSqlcipherMigratedV3(Context c) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("SQLCIPHER_MIGRATE_TO_VER3", true);
        prefsEditor.apply();
    }

    /**
     * Prefs for passcode related data
     */
    public static long getPinTimeout(long v) {
        // The caller's v is returned only while PIN_TIMEOUT is absent; once initPinSettings has
        // migrated "always", the result is 0.
        return getPrefs(AuthenticatorApplication.getAppContext()).getLong("PIN_TIMEOUT", v);
    }

    public static void setPinTimeout(long t) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putLong("PIN_TIMEOUT", t);
        prefsEditor.apply();
    }

    public static long getLastCloseTime(long v) {
        // Returns v until setLastCloseTime has stored a value; the setter takes a Context but
        // writes the same file.
        return getPrefs(AuthenticatorApplication.getAppContext()).getLong("LAST_CLOSE_TIME", v);
    }

    public static void setLastCloseTime(Context c, long t) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putLong("LAST_CLOSE_TIME", t);
        prefsEditor.apply();
    }

    public static String getLogoList(Context c) {
        // When LOGO_LIST was never saved, a built-in comma-separated list of names ending in
        // "Unknown" is returned.
        return getPrefs(c).getString("LOGO_LIST", "Google,Dropbox,Facebook,Evernote,Dreamhost,LastPass,Aws,WordPress.com," +
                "WordPress,Dashlane,GitHub,Microsoft,Appnet,Guildwar,Linnode,Joyent,TeamViewer,PayPal,dnsmadeeasy.com,DigitalOcean,Coinbase,Coinkite,NameSilo,Unknown");
    }

    public static void setLogoList(Context c, String list) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putString("LOGO_LIST", list);
        prefsEditor.apply();
    }


    public static long getBattlenetTimeOffset(Context c) {
        // Long.MIN_VALUE as the default lets callers tell "no offset saved" apart from a stored
        // offset of 0.
        return getPrefs(c).getLong("BATTLENET_TIMEOFFSET", Long.MIN_VALUE);
    }

    public static void setBattlenetTimeOffset(Context c, long l) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putLong("BATTLENET_TIMEOFFSET", l);
        prefsEditor.apply();
    }

    public static void setUseAndroidKeystore(Context c, boolean useAndroidKeystore) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("USE_ANDROID_KEYSTORE", useAndroidKeystore);
        prefsEditor.apply();

    }

    /**
     * The id and name are written in one apply, so they change together. The keys keep the
     * spelling CATERGORY_, which stored data depends on, and a null category throws
     * NullPointerException.
     */
    public static void setCategory(AccountDb.CategoryItem category) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putInt("CATERGORY_ID", category.id);
        prefsEditor.putString("CATERGORY_NAME", category.name);
        prefsEditor.apply();
    }

    /**
     * Builds a new CategoryItem on each call; with nothing saved it returns the name "All
     * Accounts" with id -1.
     */
    public static AccountDb.CategoryItem getCategory() {
        AccountDb.CategoryItem cat = new AccountDb.CategoryItem();
        SharedPreferences sharedPref = getPrefs(AuthenticatorApplication.getAppContext());
        cat.name = sharedPref.getString("CATERGORY_NAME", "All Accounts");
        cat.id = sharedPref.getInt("CATERGORY_ID", -1);
        return cat;
    }

    public static boolean isUseAndroidKeystore(Context c) {
        return getPrefs(c).getBoolean("USE_ANDROID_KEYSTORE", false);
    }

    public static void setDf421(Context c, int version_code) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putInt("df421", version_code);
        prefsEditor.apply();
    }

    public static int getDf421(Context c) {
        // Returns 4 until setDf421 has stored another value.
        return getPrefs(c).getInt("df421", 4);
    }

    public static boolean isAppRecovery(Context context) {
        return getPrefs(context).getBoolean("APP_RECOVERY", false);
    }

    public static void setAppRecovery(Context c, boolean b) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putBoolean("APP_RECOVERY", b);
        prefsEditor.apply();
    }

    /**
     * Only ever sets the flag to true; isGauthImportPrompt reads false until then.
     */
    public static void setGauthImportPrompt() {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putBoolean("GAUTH_IMPORT_PROMPT", true);
        prefsEditor.apply();
    }

    public static boolean isGauthImportPrompt() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getBoolean("GAUTH_IMPORT_PROMPT", false);
    }

    public static String getRegistrationId() {
        // No setter in this class; returns "" when registration_id is absent.
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("registration_id", "");
    }

    public static boolean hasGcmUserId() {
        // True only when a non-empty string is stored under GCM_USER_ID; both a missing key and ""
        // give false.
        return !getPrefs(AuthenticatorApplication.getAppContext()).getString("GCM_USER_ID", "").isEmpty();
    }

    public static void setGcmDevName(String deviceName) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putString("GCM_DEV_NAME", deviceName);
        prefsEditor.apply();
    }

    public static String getGcmDevName() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("GCM_DEV_NAME", "");
    }

    /**
     * The folder and file ids are written in one apply so they always change together; each getter
     * returns "" when its id is unset.
     */
    public static void setGdriveIds(String fold, String db) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putString("GDRIVE_FOLDER_ID", fold);
        prefsEditor.putString("GDRIVE_DB_ID", db);
        prefsEditor.apply();
    }

    public static String getGdriveFolderId() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("GDRIVE_FOLDER_ID", "");
    }

    public static String getGdriveDbId() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("GDRIVE_DB_ID", "");
    }

    public static void setSyncProvider(int provider) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putInt("SYNC_PROVIDER", provider);
        prefsEditor.apply();
    }

    public static int getSyncProvider() {
        // -1 means no provider has been stored.
        return getPrefs(AuthenticatorApplication.getAppContext()).getInt("SYNC_PROVIDER", -1);
    }

    public static void setGdriveUsername(String uname) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putString("GDRIVE_USERNAME", uname);
        prefsEditor.apply();
    }

    public static String getGdriveUsername() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("GDRIVE_USERNAME", "");
    }

    public static void setForceMerge(boolean b) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putBoolean("FORCE_MERGE", b);
        prefsEditor.apply();
    }

    public static boolean isForceMerge() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getBoolean("FORCE_MERGE", false);
    }

    public static void setDropboxSigninAgain(boolean b) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        // The key is spelled SINGIN; renaming it would orphan flags that are already stored. The
        // Drive variant below uses the same spelling.
        prefsEditor.putBoolean("DROPBOX_SINGIN_AGAIN", b);
        prefsEditor.apply();
    }

    public static boolean isDropboxSigninAgain() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getBoolean("DROPBOX_SINGIN_AGAIN", false);
    }

    public static void setGdriveSigninAgain(boolean b) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putBoolean("GDRIVE_SINGIN_AGAIN", b);
        prefsEditor.apply();
    }

    public static boolean isGdriveSigninAgain() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getBoolean("GDRIVE_SINGIN_AGAIN", false);
    }

    public static void setWearLastSync(String ts) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putString("WEAR_LAST_SYNC", ts);
        prefsEditor.apply();
    }

    public static String getWearLastSync() {
        // Null until a wear sync time is stored.
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("WEAR_LAST_SYNC", null);
    }

    public static void setCustomLogos(String cl) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putString("CUSTOM_LOGOS", cl);
        prefsEditor.apply();
    }

    public static String getCustomLogos() {
        // Null until custom logos are stored; the string is kept exactly as given.
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("CUSTOM_LOGOS", null);
    }

    public static void setSyncLogs(String sl) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putString("SYNC_LOGS", sl);
        prefsEditor.apply();
    }

    public static String getSyncLogs() {
        // Null when no sync log has been stored; each setSyncLogs call replaces the whole string.
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("SYNC_LOGS", null);
    }

    public static boolean isDarkTheme() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getBoolean("DARK_THEME", false);
    }

    public static void setDarkTheme(boolean isDarkTheme) {
        // A chained form of the same edit, put, apply sequence the other setters use.
        getPrefs(AuthenticatorApplication.getAppContext()).edit().putBoolean("DARK_THEME", isDarkTheme).apply();
    }

    public static String getAccessSecret() {
        // Null when no access value has been stored.
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("ACCESS_SECRET", null);
    }

    public static void setAccessSecret(String cl) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putString("ACCESS_SECRET", cl);
        prefsEditor.apply();
    }

    /**
     * Save the fingerprint IV to shared preferences.
     * @param cl string representation of the IV
     */

    public static void setFingerprintIv(String cl) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putString("FINGERPRINT_IV", cl);
        prefsEditor.apply();
    }

    /**
     * @return the stored fingerprint IV, or null if none is stored
     */
    public static String getFingerprintIv() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("FINGERPRINT_IV", null);
    }

    /**
     * @return true if fingerprint is enabled, false otherwise.
     */
    public static boolean isFingerprintEnabled() {
        // Unlike the fingerprint IV and ciphertext, this switch lives in the default shared
        // preferences under "finger_print", so only the second clear in clearAll resets it.
        return PreferenceManager.getDefaultSharedPreferences(AuthenticatorApplication.getAppContext()).getBoolean("finger_print", false);
    }

    public static void setFingerprintCiphertext(String value) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        // The ciphertext shares myAppPrefs with FINGERPRINT_IV; getFingerprintCiphertext returns
        // null when it is unset.
        prefsEditor.putString("CP02", value);
        prefsEditor.apply();
    }

    public static String getFingerprintCiphertext() {
        return getPrefs(AuthenticatorApplication.getAppContext()).getString("CP02", null);
    }

    public static PinFormats.PinGrouping getPinFormat() {
        // Returns the static field directly, with no storage read, so the result is null before
        // initPinSettings or setPinFormat.
        return pinFormat;
    }

    public static void setPinFormat(int format) {
        // Changes only the in-memory grouping. A later initPinSettings call overwrites it with the
        // "pin_format" value from the default preferences.
        Preferences.pinFormat = PinFormats.PinGrouping.fromCode(format);
    }

    public static void setFingerprintEnrollProgress(boolean value) {
        SharedPreferences.Editor prefsEditor = getPrefs(AuthenticatorApplication.getAppContext()).edit();
        prefsEditor.putBoolean("FINGERPRINT_ENROLL_PROGRESS", value);
        prefsEditor.apply();
    }

    public static boolean isFingerprintEnrollProgress() {
        // Default false: no enrolment recorded as in progress.
        return getPrefs(AuthenticatorApplication.getAppContext()).getBoolean("FINGERPRINT_ENROLL_PROGRESS", false);
    }

    /**
     * The PIN kept so the app can unlock without asking (non-rooted devices); "" when none is kept.
     */
    public static String getCachedPin(Context c) {
        // Returns "" when no PIN is cached, so callers cannot tell a missing entry from a stored
        // empty string.
        return getPrefs(c).getString("CACHED_PIN", "");
    }

    public static void setCachedPin(Context c, String pin) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putString("CACHED_PIN", pin);
        prefsEditor.apply();
    }

    /**
     * Length of the PIN in front of the master password in the keystore-encrypted CIPHER value.
     */
    public static int getPinLength(Context c) {
        // Returns 0 when no length is stored.
        return getPrefs(c).getInt("PIN_LENGTH", 0);
    }

    public static void setPinLength(Context c, int length) {
        SharedPreferences.Editor prefsEditor = getPrefs(c).edit();
        prefsEditor.putInt("PIN_LENGTH", length);
        prefsEditor.apply();
    }

    /**
     * Empties both stores, so afterwards isFirstRun returns true and getOrCreateUuid makes a new
     * UUID. The static pinFormat keeps its value until initPinSettings runs again.
     */
    public static void clearAll() {

        Preferences.getAppPrefs().edit().clear().apply();
        PreferenceManager.getDefaultSharedPreferences(AuthenticatorApplication.getAppContext()).edit().clear().apply();
    }
}
