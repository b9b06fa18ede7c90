/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.security.api.objreport;

import com.bradato.sdk.security.BradatoAcl;
import com.bradato.sdk.security.BradatoPrincipalKey;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The ACL service's report on one resource:
 * /acl-report/acl/acl-entries/acl-entry/principal[@realm-id, @principal-id-data], and an optional /acl-report/errors.
 */
public final class AclReport extends ObjectReport {

    private final BradatoAcl acl;

    private AclReport(BradatoAcl acl, ErrorReport errorReport) {
        this.acl = acl;
        this.errorReport = errorReport;
    }

    public static AclReport fromXml(Document doc) {
        List<BradatoPrincipalKey> principals = new ArrayList<BradatoPrincipalKey>();
        for (Node node : doc.selectNodes("/acl-report/acl/acl-entries/acl-entry/principal")) {
            Element p = (Element) node;
            principals.add(new BradatoPrincipalKey(p.attributeValue("realm-id"), p.attributeValue("principal-id-data")));
        }
        Element errors = (Element) doc.selectSingleNode("/acl-report/errors");
        return new AclReport(new BradatoAcl(principals), errors == null ? null : ErrorReport.fromXml(errors));
    }

    public BradatoAcl getAcl() {
        return acl;
    }
}
