/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.util;

import com.bradato.sdk.BradatoException;
import com.bradato.sdk.error.KernelError;
import com.bradato.security.api.objreport.AclReport;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Turns the XML of a platform object back into the object; an `acl` element answers with a BradatoAcl.
 */
public final class XMLSerializer {

    private static final XMLSerializer INSTANCE = new XMLSerializer();

    public static XMLSerializer getInstance() {
        return INSTANCE;
    }

    public Object deserialize(String xml) throws ClassNotFoundException, BradatoException {
        Document doc;
        try {
            doc = XMLUtils.createDocument(xml);
        } catch (DocumentException e) {
            throw new BradatoException(KernelError.DESERIALIZATION_ERROR, e, "Malformed XML");
        }
        String root = doc.getRootElement().getName();
        if (!"acl".equals(root)) {
            throw new ClassNotFoundException("No class answers to element " + root);
        }
        Document report = DocumentHelper.createDocument(DocumentHelper.createElement("acl-report"));
        report.getRootElement().add(doc.getRootElement().createCopy());
        return AclReport.fromXml(report).getAcl();
    }
}
