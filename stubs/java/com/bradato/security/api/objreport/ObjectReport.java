/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.security.api.objreport;

import java.util.Collections;
import java.util.List;

/**
 * A report of the ACL service, with the errors it holds.
 */
public abstract class ObjectReport {

    protected ErrorReport errorReport;

    public boolean hasFatalErrors() {
        return !getFatalErrors().isEmpty();
    }

    public List<ErrorReport.Error> getFatalErrors() {
        return errorReport == null ? Collections.<ErrorReport.Error>emptyList() : errorReport.fatals;
    }

    public boolean hasNonFatalErrors() {
        return !getNonFatalErrors().isEmpty();
    }

    public List<ErrorReport.Error> getNonFatalErrors() {
        return errorReport == null ? Collections.<ErrorReport.Error>emptyList() : errorReport.errors;
    }

    public boolean hasWarnings() {
        return !getWarnings().isEmpty();
    }

    public List<ErrorReport.Error> getWarnings() {
        return errorReport == null ? Collections.<ErrorReport.Error>emptyList() : errorReport.warnings;
    }
}
