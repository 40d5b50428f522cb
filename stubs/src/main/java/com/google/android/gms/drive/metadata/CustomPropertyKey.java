// Stand-in for Google Play services (play-services-drive, the Google Drive Android API): com.google.android.gms.drive.metadata.CustomPropertyKey.
package com.google.android.gms.drive.metadata;

public class CustomPropertyKey {
    public static final int PUBLIC = 0;
    public static final int PRIVATE = 1;

    private final String key;
    private final int visibility;

    public CustomPropertyKey(String key, int visibility) {
        // Checks only for a null key and the visibility value; the Drive API also rejects keys
        // with characters outside its allowed set.
        if (key == null || (visibility != PUBLIC && visibility != PRIVATE)) {
            throw new IllegalArgumentException("Invalid custom property key");
        }
        this.key = key;
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public int getVisibility() {
        return visibility;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomPropertyKey && ((CustomPropertyKey) o).key.equals(key)
                && ((CustomPropertyKey) o).visibility == visibility;
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + visibility;
    }

    @Override
    public String toString() {
        return "CustomPropertyKey(" + key + "," + visibility + ")";
    }
}
