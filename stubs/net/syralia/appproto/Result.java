// Stand-in for the platform's interface of the same name: the reply of a Handler.
package net.syralia.appproto;

import org.w3c.dom.Document;

public interface Result {

    public Document getDocument();
}
