/*
 * Replaces a document's ACL with one deserialized from a monitoring report held in a configurable
 * field, which defaults to security.access. processDocument scans each string value of that field,
 * and for each value starting with an acl-report tag it cuts out the inner acl element,
 * deserializes it to a BradatoAcl and sets it on the document. The field is removed only when at
 * least one value was converted.
 */
package com.bradato.securityad.aclservice;

import com.bradato.platform.util.PlatformContext;
import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.PlatformError;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.ingest.IngestField;
import com.bradato.sdk.ingest.IngestFieldValue;
import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.server.component.ingest.DocumentModifyingTransformer;
import com.bradato.util.XMLSerializer;

import java.util.Iterator;

/**
 * Handle the monitoring report and translate it into security metadata.
 */
public class AclMonitorTranslate implements DocumentModifyingTransformer {

    /**
     * Name of the field holding the report XML; it is read by processDocument and can be changed
     * through setInputField before processing.
     */
    private String inputField = "security.access";
    
    /**
     * {@inheritDoc}
     */
    public boolean processDocument(IngestDocument doc) throws BradatoException {
        boolean processed = false;
        // A missing field leaves processed false, so the document passes through unchanged and
        // true is still returned.
        IngestField field = doc.getField(inputField);
        if (field != null) {
            Iterator iterator = field.iterator();
            while(iterator.hasNext()) {
                IngestFieldValue fv = (IngestFieldValue) iterator.next();
                // Values that are not strings are skipped without error.
                if (fv.getValue() instanceof String) {
                    String xml = fv.stringValue();
                    if (xml.startsWith("<acl-report")) {
                        // Keeps the text from the first '<acl ' up to but excluding
                        // '</acl-report>', so '<acl-report><acl id="a">x</acl></acl-report>'
                        // becomes '<acl id="a">x</acl>', which the serializer reads as a single
                        // ACL object.
                        xml = xml.substring(xml.indexOf("<acl "), xml.indexOf("</acl-report>"));
                        try {
                            BradatoAcl acl = (BradatoAcl)XMLSerializer.getInstance().deserialize(xml);
                            doc.setAcl(acl);
                            processed = true;
                        } catch (ClassNotFoundException e) {
                            // A deserialization failure marks the document as failed in the
                            // processing result and stops at once, leaving the input field in
                            // place and returning false.
                            PlatformContext.get().getProcessingResult().fail(doc, PlatformError.CLASS_NOT_FOUND, e, "Could not deserialize monitor ACL list");
                            return false;
                        }
                    }
                }
            }
        }
        
        // Removing the field after the loop leaves the iteration over its values undisturbed and
        // drops the raw report once its ACL is on the document.
        if (processed) {
            doc.removeField(inputField);
        }

        return true;
    }

    /**
     * @return the inputField
     */
    public String getInputField() {
        return inputField;
    }

    /**
     * @param inputField the inputField to set
     */
    public void setInputField(String inputField) {
        this.inputField = inputField;
    }

}
