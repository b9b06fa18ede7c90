/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.server.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ScannerInfo {
    ScannerPurpose purpose();
    String suggestedWorkflow() default "";

    enum ScannerPurpose {
        PrincipalLoading
    }
}
