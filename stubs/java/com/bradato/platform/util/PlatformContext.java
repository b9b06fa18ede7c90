/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.platform.util;

import com.bradato.sdk.error.ErrorCode;
import com.bradato.sdk.ingest.IngestDocument;

/**
 * The platform's context of the current processing; a failed document is printed.
 */
public final class PlatformContext {

    private static final PlatformContext INSTANCE = new PlatformContext();

    public static PlatformContext get() {
        return INSTANCE;
    }

    public ProcessingResult getProcessingResult() {
        return new ProcessingResult();
    }

    public static final class ProcessingResult {
        public void fail(IngestDocument doc, ErrorCode code, Throwable cause, String message) {
            System.out.println("failed: " + doc + " " + code.name() + ": " + message + ": " + cause);
        }
    }
}
