/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.security;

public final class SecurityUtils {

    private SecurityUtils() {
    }

    /**
     * Turn a binary Windows SID into its string form: revision, 6-byte big-endian authority,
     * then each 4-byte little-endian sub-authority, e.g. "S-1-5-21-...".
     */
    public static String getSidString(byte[] binarySid) {
        StringBuilder sb = new StringBuilder("S-").append(binarySid[0] & 0xFF);
        long authority = 0;
        for (int i = 2; i < 8; i++) {
            authority = (authority << 8) | (binarySid[i] & 0xFF);
        }
        sb.append('-').append(authority);
        for (int i = 0; i < (binarySid[1] & 0xFF); i++) {
            long sub = 0;
            for (int j = 3; j >= 0; j--) {
                sub = (sub << 8) | (binarySid[8 + 4 * i + j] & 0xFF);
            }
            sb.append('-').append(sub);
        }
        return sb.toString();
    }
}
