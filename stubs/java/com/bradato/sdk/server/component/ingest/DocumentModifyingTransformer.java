/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.server.component.ingest;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.IngestDocument;

public interface DocumentModifyingTransformer {
    boolean processDocument(IngestDocument doc) throws BradatoException;
}
