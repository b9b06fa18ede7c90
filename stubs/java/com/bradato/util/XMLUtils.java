/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.util;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public final class XMLUtils {

    private XMLUtils() {
    }

    public static Document createDocument(String xml) throws DocumentException {
        return DocumentHelper.parseText(xml);
    }
}
