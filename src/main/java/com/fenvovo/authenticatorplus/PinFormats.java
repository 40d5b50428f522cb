/*
 * Holds static flags and two code lookups. resolutionName maps sync-resolution codes to readable
 * names. PinGrouping maps stored integer codes to grouping modes.
 */
package com.fenvovo.authenticatorplus;

import android.os.Build;

public class PinFormats {
    public static final boolean isDebug = "release".equals("debug");
    /**
     * True on API 23 and later.
     */
    public static final boolean isMarshmallowOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /**
     * Returns null for any code other than 1, 2, 3, 4 and 12; for example, 5 gives null.
     */
    public static String resolutionName(int code) {
        String name;
        switch (code) {
            case 1:
                name = "RESOLVE_BY_UPLOAD";
                break;
            case 2:
                name = "RESOLVE_BY_NO_CHANGE";
                break;
            case 3:
                name = "RESOLVE_BY_DOWNLOAD";
                break;
            case 4:
                name = "UPLOAD_INIT";
                break;
            case 12:
                name = "LINKED_SYNC_AGAIN";
                break;
            default:
                name = null;
        }

        return name;
    }

    public static enum PinGrouping {
        MODE_ZERO(0),
        MODE_TWO(2),
        MODE_THREE(3);

        int code;

        PinGrouping(int code) {
            this.code = code;
        }

        /**
         * Searches values() linearly for a matching code. An unknown code such as 1 or -1 falls
         * back to MODE_TWO instead of null, so callers always get a mode.
         */
        public static PinGrouping fromCode(int code) {
            PinGrouping[] groupings = values();
            int length = groupings.length;

            for (int i = 0; i < length; ++i) {
                PinGrouping grouping = groupings[i];
                if (grouping.code == code) {
                    return grouping;
                }
            }

            return MODE_TWO;
        }

        public int getCode() {
            return this.code;
        }
    }
}
