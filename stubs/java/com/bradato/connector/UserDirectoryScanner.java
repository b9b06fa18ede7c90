/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.connector;

import com.bradato.connector.visitor.VisitorHistory;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoPrincipal;
import com.bradato.sdk.security.BradatoPrincipalKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A scanner that loads users and groups; what it feeds and deletes goes to the index,
 * which this stand-in keeps and prints.
 */
public abstract class UserDirectoryScanner {

    protected VisitorHistory history;
    protected String incrementalDataDir;
    protected boolean incrementalDeletes;
    protected boolean haltOnError;
    protected boolean incrementalModeActivated;

    private final List<BradatoPrincipal> fedPrincipals = new ArrayList<BradatoPrincipal>();
    private final List<BradatoPrincipalKey> deletedPrincipals = new ArrayList<BradatoPrincipalKey>();

    public void setHaltOnError(boolean haltOnError) {
        this.haltOnError = haltOnError;
    }

    public void setIncrementalModeActivated(boolean incrementalModeActivated) {
        this.incrementalModeActivated = incrementalModeActivated;
    }

    public void setIncrementalDeletes(boolean incrementalDeletes) {
        this.incrementalDeletes = incrementalDeletes;
    }

    public void start() throws BradatoException {
        feedPrincipals();
    }

    protected abstract void feedPrincipals() throws BradatoException;

    protected void feed(BradatoPrincipal principal) throws BradatoException {
        fedPrincipals.add(principal);
        System.out.println("feed: " + principal);
    }

    protected void deletePrincipal(BradatoPrincipalKey key) throws BradatoException {
        deletedPrincipals.add(key);
        System.out.println("delete: " + key);
    }

    public List<BradatoPrincipal> getFedPrincipals() {
        return fedPrincipals;
    }

    public List<BradatoPrincipalKey> getDeletedPrincipals() {
        return deletedPrincipals;
    }
}
