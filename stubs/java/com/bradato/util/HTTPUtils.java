/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityError;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class HTTPUtils {

    private HTTPUtils() {
    }

    /**
     * GET the url and return its body as UTF-8 text.
     */
    public static String getAsText(String url) throws BradatoException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new BradatoException(SecurityError.COMMUNICATION_ERROR, e, "GET %s failed", url);
        }
    }
}
