/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.security.api.objreport;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * The errors of an ACL service report: &lt;errors&gt;&lt;error level="fatal|error|warning"&gt;message&lt;/error&gt;&lt;/errors&gt;.
 */
public class ErrorReport {

    final List<Error> fatals = new ArrayList<Error>();
    final List<Error> errors = new ArrayList<Error>();
    final List<Error> warnings = new ArrayList<Error>();

    public static ErrorReport fromXml(Element errorsElement) {
        ErrorReport report = new ErrorReport();
        for (Element e : errorsElement.elements("error")) {
            String level = e.attributeValue("level", "error");
            Error error = new Error(e.getTextTrim());
            ("fatal".equals(level) ? report.fatals : "warning".equals(level) ? report.warnings : report.errors).add(error);
        }
        return report;
    }

    public static class Error {

        private final String message;

        Error(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
