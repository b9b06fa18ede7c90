/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.ingest;

public enum DocumentMode {
    ADD, DELETE
}
