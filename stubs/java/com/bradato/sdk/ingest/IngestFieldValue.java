/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.ingest;

public class IngestFieldValue {

    private final Object value;

    public IngestFieldValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String stringValue() {
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return stringValue();
    }
}
