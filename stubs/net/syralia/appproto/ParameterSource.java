// Stand-in for the platform's class of the same name: the request handed to a Handler.
package net.syralia.appproto;

import org.w3c.dom.Document;

public class ParameterSource {

    private Document document;

    public ParameterSource(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
