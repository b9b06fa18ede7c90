/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.server.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigurationOption {
    String longOpt() default "";
    String displayName() default "";
    String description() default "";
    boolean hidden() default false;
    String formEntryClass() default "";
}
