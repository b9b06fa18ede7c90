/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.ingest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IngestField implements Iterable<IngestFieldValue> {

    private final List<IngestFieldValue> values = new ArrayList<IngestFieldValue>();

    public IngestField(Object value) {
        values.add(new IngestFieldValue(value));
    }

    @Override
    public Iterator<IngestFieldValue> iterator() {
        return values.iterator();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
