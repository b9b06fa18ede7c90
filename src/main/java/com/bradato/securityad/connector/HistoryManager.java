/*
 * Detects principals that changed between scans by storing a CRC32 checksum of each principal's
 * toString output, keyed by principal ID, in a VisitorHistory. During a scan,
 * isPrincipalNewOrModified compares the current checksum with the stored one, and recordPrincipal
 * stores the new one. Afterwards, getDeletedIDs asks the history which items were not visited
 * since startDate; resetStartDate moves that mark to the current time. The directory constructor
 * builds an H2-backed history. The no-arg constructor leaves history null, so isActive stays false
 * until setHistory is called, and it reads two system properties that force one principal to count
 * as changed or deleted.
 */
package com.bradato.securityad.connector;

import com.bradato.connector.visitor.VisitorHistory;
import com.bradato.connector.visitor.history.H2History;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.security.BradatoPrincipal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * Using a VisitorHistory connector API handle, this class deals with the details of using the VisitorHistory
 *
 */
public class HistoryManager {

    private VisitorHistory history;
    private Date startDate;
    private String testChangedPrincipalID;
    private String testDeletedPrincipalID;

    /**
     * This constructor does not call setTestInfo, so both test IDs stay null and the results come
     * only from the H2 history.
     */
    HistoryManager(String incrementalDataDir) throws BradatoException {
        this.history = new H2History(new File(incrementalDataDir));
        this.startDate = new Date();
    }

    HistoryManager() {
        this.startDate = new Date();
        this.setTestInfo();
    }

    private void setTestInfo() {
        // When set, these system properties override the history: the changed ID always counts as
        // modified, and the deleted ID becomes the only deletion reported.
        this.testChangedPrincipalID = System.getProperty("_bradato_test_changed_principal_ID");
        this.testDeletedPrincipalID = System.getProperty("_bradato_test_deleted_principal_ID");
    }

    void resetStartDate() {
        this.startDate = new Date();
    }

    public void setHistory(VisitorHistory history) {
        this.history = history;
    }

    public void recordPrincipal(BradatoPrincipal p) throws BradatoException {
        this.history.recordVisit(p.getPrincipalId(), checksum(p));
    }

    public boolean isActive() {
        return history != null;
    }

    public boolean isPrincipalNewOrModified(BradatoPrincipal p) throws BradatoException {
        if (testChangedPrincipalID != null && testChangedPrincipalID.equals(p.getPrincipalId())) {
            return true;
        }
        // The stored signature is cast to Long because recordPrincipal stores the boxed Long from
        // checksum. A null result means the ID was never recorded, so the principal counts as new.
        Long oldCs = (Long) this.history.getSignature(p.getPrincipalId());
        if (oldCs == null) {
            return true;
        }
        // Long.equals compares values, so a principal whose toString output is unchanged gives an
        // equal checksum and is reported as not modified.
        return !checksum(p).equals(oldCs);
    }

    public Iterable<String> getDeletedIDs() throws BradatoException {
        // When the test property is set, the history is never queried and exactly one ID is
        // returned.
        if (testDeletedPrincipalID != null) {
            List<String> deletedList = new ArrayList<>();
            deletedList.add(testDeletedPrincipalID);
            return deletedList;
        } else {
            return history.resolveDeletedItems(startDate);
        }
    }

    public void reset() throws BradatoException {
        this.history.clear();

    }

    public void close() throws IOException {
        this.history.close();
    }

    private Long checksum(BradatoPrincipal principal) {
        Checksum cs = new CRC32();
        // getBytes uses the platform default charset, so the same principal can give a different
        // checksum under another default encoding.
        byte[] bytes = principal.toString().getBytes();
        cs.update(bytes, 0, bytes.length);
        // CRC32 gives a 32-bit value held in a long, between 0 and 4294967295; here it is boxed to
        // Long for storage and comparison.
        return cs.getValue();
    }

}
