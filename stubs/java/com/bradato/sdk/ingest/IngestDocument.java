/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.sdk.ingest;

import com.bradato.sdk.security.BradatoAcl;

import java.util.Map;
import java.util.TreeMap;

/**
 * A document on its way into the index: an id, fields and the ACL of who may read it.
 */
public class IngestDocument {

    private final String id;
    private final Map<String, IngestField> fields = new TreeMap<String, IngestField>();
    private BradatoAcl acl;

    public IngestDocument(String id) {
        this.id = id;
    }

    public IngestField getField(String name) {
        return fields.get(name);
    }

    public void setField(String name, Object value) {
        fields.put(name, new IngestField(value));
    }

    public void removeField(String name) {
        fields.remove(name);
    }

    public void setAcl(BradatoAcl acl) {
        this.acl = acl;
    }

    @Override
    public String toString() {
        return "IngestDocument[id=" + id + ", fields=" + fields + ", acl=" + acl + "]";
    }
}
