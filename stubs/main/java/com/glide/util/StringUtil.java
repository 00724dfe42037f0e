// Stand-in for the platform's com.glide.util.StringUtil, which no registry serves: only the two
// methods that AWSMetricConnector calls.
package com.glide.util;

public class StringUtil {

    /**
     * True for null, empty or blank text.
     */
    public static boolean nil(String s) {
        return s == null || s.isBlank();
    }

    /**
     * True for null or blank text.
     */
    public static boolean isWhiteSpace(String s) {
        return nil(s);
    }
}
