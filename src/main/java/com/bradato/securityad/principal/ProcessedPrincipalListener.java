package com.bradato.securityad.principal;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.ingest.DocumentMode;
import com.bradato.sdk.security.BradatoPrincipal;

/**
 * Receives each user or group once it has been fully read. It also supplies the last crawled USN.
 */
public interface ProcessedPrincipalListener {
    
    public String getLastCrawledUsn();
    
    /**
     * Notify the listener that a principal has been fully read.  
     * It could be for a user or a group.
     * @param p the user or group
     * @param mode see {@link DocumentMode}
     * @throws BradatoException if a fatal error occurs
     */
    public void notifyPrincipalProcessed(BradatoPrincipal p, DocumentMode mode) throws BradatoException;
    
    
}
