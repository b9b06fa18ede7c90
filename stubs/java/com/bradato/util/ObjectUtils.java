/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    @SafeVarargs
    public static <T> List<T> newList(T... items) {
        return new ArrayList<T>(Arrays.asList(items));
    }
}
