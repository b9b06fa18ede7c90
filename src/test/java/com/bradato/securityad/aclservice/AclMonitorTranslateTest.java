/*
 * Checks that the AclMonitorTranslate transformer turns an ACL report found in the security.access
 * field into the document's ACL and drops that field. A value that is not a report, or a report
 * under another field, is left as it is, and the document gets no ACL.
 */
package com.bradato.securityad.aclservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradato.connector.Runner;
import com.bradato.sdk.ingest.IngestDocument;
import com.bradato.sdk.server.component.ingest.DocumentModifyingTransformer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;

/**
 * ACL monitor reports turned into document security.
 */
public class AclMonitorTranslateTest {

    /**
     * Builds a new transformer through the runner from just its class name, and a new one-field
     * document, so no case sees another's state; returns the document's string form.
     */
    private static String process(String field, String value) throws Exception {
        Properties props = new Properties();
        props.setProperty("class", AclMonitorTranslate.class.getName());
        DocumentModifyingTransformer transformer = (DocumentModifyingTransformer) Runner.create(props);
        IngestDocument doc = new IngestDocument("doc");
        doc.setField(field, value);
        assertTrue(transformer.processDocument(doc));
        return doc.toString();
    }

    @Test
    public void reportBecomesTheAclAndOtherValuesStay() throws Exception {
        String report = new String(Files.readAllBytes(Paths.get("stubs/samples/acl-report.xml")), "UTF-8");
        assertEquals("IngestDocument[id=doc, fields={}, acl=BradatoAcl[ad:S-1-5-21-1111-2222-3333-1201, ad:S-1-5-21-1111-2222-3333-1101]]",
                process("security.access", report));
        assertEquals("IngestDocument[id=doc, fields={security.access=[no report]}, acl=null]", process("security.access", "no report"));
        // The same report under title is not parsed, so only security.access is read.
        assertEquals("IngestDocument[id=doc, fields={title=[" + report + "]}, acl=null]", process("title", report));
    }
}
