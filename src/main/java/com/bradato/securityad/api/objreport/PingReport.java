/*
 * Parses a ping reply into a status, the root element's realm-id attribute and an optional error
 * report. fromXml accepts only status 0 or -1 and defaults to -1 when there is no status element;
 * isServiceAlive is true only for 0. The error report is stored in the inherited field that the
 * client's error checks read.
 */
package com.bradato.securityad.api.objreport;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.SecurityAdError;
import com.bradato.security.api.objreport.ErrorReport;
import com.bradato.security.api.objreport.ObjectReport;

import org.dom4j.Document;
import org.dom4j.Element;

public final class PingReport extends ObjectReport {

    private static final int STATUS_OK = 0;
    private static final int STATUS_ERR = -1;
    
    private int status;
    
    private String realmId;
    
    public static PingReport fromXml(Document pingReport) throws BradatoException {
        // Starting at the error value means a reply without a status element reports the service
        // as not alive instead of failing.
        int status = STATUS_ERR;
        final Element statusElement = (Element) pingReport.selectSingleNode("//status");
        
        if (statusElement != null) {
            try {
                // The text is trimmed first, so ' 0 ' parses as 0; text that is not a number
                // throws instead.
                status = Integer.parseInt(statusElement.getTextTrim());
            } catch (NumberFormatException ex) {
                throw new BradatoException(SecurityAdError.ERROR, "No service status value in ping report.");
            }
        }
        
        // For example, status 1 is rejected here, while -1 passes and later makes isServiceAlive
        // return false.
        if (status != STATUS_OK && status != STATUS_ERR) {
            throw new BradatoException(SecurityAdError.ERROR, "Unexpected service ping status value: %d.", status);
        }

        final String realmId = pingReport.getRootElement().attributeValue("realm-id");
        // '//errors' matches anywhere in the document, and only the first match is used.
        final Element errorsElement = (Element) pingReport.selectSingleNode("//errors");
        final ErrorReport errorReport = errorsElement == null ? null : ErrorReport.fromXml(errorsElement);

        return new PingReport(status, realmId, errorReport);
    }
    
    private PingReport(int status, String realmId, ErrorReport errorReport) {
        this.status = status;
        this.realmId = realmId;
        this.errorReport = errorReport;
    }

    public boolean isServiceAlive() {
        return status == STATUS_OK;
    }

    public String getRealmId() {
        return realmId;
    } 

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "PingReport [status=" + status + ", realmId=" + realmId + ", errorReport=" + errorReport + "]";
    }
}
