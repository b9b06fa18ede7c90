/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.connector.visitor;

import com.bradato.sdk.BradatoException;

import java.io.Closeable;
import java.util.Date;
import java.util.List;

/**
 * What a connector has visited, with a signature for each id, kept between runs.
 */
public interface VisitorHistory extends Closeable {

    void recordVisit(String id, Object signature) throws BradatoException;

    Object getSignature(String id) throws BradatoException;

    /**
     * @return the ids not visited since the given time; they are dropped from the history.
     */
    List<String> resolveDeletedItems(Date since) throws BradatoException;

    void clear() throws BradatoException;
}
