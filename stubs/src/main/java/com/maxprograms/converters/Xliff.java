// Stand-in for an XLIFF converter library that no registry serves here (XLIFF document helpers), written from this project's callers.
package com.maxprograms.converters;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class Xliff {

    static final String NS = "urn:oasis:names:tc:xliff:document:1.2";

    private Xliff() {
    }

    static Element child(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElementNS(NS, name);
        parent.appendChild(e);
        return e;
    }

    static void write(Document doc, Path path) throws Exception {
        Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        try (OutputStream out = Files.newOutputStream(path)) {
            t.transform(new DOMSource(doc), new StreamResult(out));
        }
    }
}
