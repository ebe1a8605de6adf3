/*
 * Unit tests for XmlJavaDocHelper that cover building and serializing a document, parsing text and
 * streams with and without schema validation, validating text, and evaluating namespaced XPath.
 * The helpers and constants at the bottom are also used by the concurrency test.
 */
package hmi.dom.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlJavaDocHelperTest
{
    @Test
    public void createdDocumentIsWrittenIndented()
    {
        Document doc = helper.createDocument();
        Element root = doc.createElement("root");
        doc.appendChild(root);
        Element child = doc.createElement("child");
        root.appendChild(child);
        child.appendChild(doc.createElement("leaf"));

        String text = helper.transformToString(doc);
        assertTrue(text, text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\""));
        // Expects a newline after the declaration, two-space indentation per level, and an empty
        // element written as a self-closing tag.
        assertTrue(text, text.contains("\n<root>\n  <child>\n    <leaf/>\n  </child>\n</root>"));
    }

    @Test
    public void parsesTextAndRejectsMalformedText() throws Exception
    {
        assertEquals("note", helper.parseDocument(VALID).getDocumentElement().getLocalName());
        // The mismatched end tag makes the text malformed.
        assertThrows(ParseException.class, () -> helper.parseDocument("<a><b></a>"));
    }

    @Test
    public void parsesStreamPlainOrValidatedFirst() throws Exception
    {
        // Without schemas the stream is only checked for well-formedness, so INVALID parses.
        assertEquals("note", helper.parseDocument(stream(INVALID)).getDocumentElement().getLocalName());
        // Passing a schema validates the stream before the document is returned. VALID holds two
        // item elements in NS.
        assertEquals(2, helper.parseDocument(stream(VALID), SCHEMA).getElementsByTagNameNS(NS, "item").getLength());

        ValidateException e = assertThrows(ValidateException.class, () -> helper.parseDocument(stream(INVALID), SCHEMA));
        // The schema names are reported in bracketed list form.
        assertEquals("[" + SCHEMA + "]", e.getSchemaName());
        // An unclosed root element fails parsing rather than validation.
        assertThrows(ParseException.class, () -> helper.parseDocument(stream("<note>")));
    }

    @Test
    public void validatesTextAgainstSchemas() throws Exception
    {
        helper.validate(VALID, SCHEMA);

        ValidateException e = assertThrows(ValidateException.class, () -> helper.validate(INVALID, SCHEMA));
        // The exception carries the exact rejected XML text.
        assertEquals(INVALID, e.getXmlData());
        assertEquals("[" + SCHEMA + "]", e.getSchemaName());
        // A schema name that cannot be found is also reported as a ValidateException.
        assertThrows(ValidateException.class, () -> helper.validate(VALID, "/missing.xsd"));
    }

    @Test
    public void evaluatesXPathWithNamespaceContext() throws Exception
    {
        Document doc = helper.parseDocument(VALID);
        // The items hold 2 and 3, so the sum is 5.0. A NUMBER result comes back as a Double.
        assertEquals(5.0, (Double) helper.evaluate(NS_CONTEXT, "sum(/n:note/n:item)", doc, XPathConstants.NUMBER), 0.0);
        NodeList items = (NodeList) helper.evaluate(NS_CONTEXT, "//n:item", doc, XPathConstants.NODESET);
        assertEquals(2, items.getLength());
        // Nodes are returned in document order, so index 1 is the second item, holding 3.
        assertEquals("3", items.item(1).getTextContent());
    }

    static InputStream stream(String text)
    {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static final String NS = "urn:note";
    static final String SCHEMA = "/note.xsd";
    static final String VALID = "<note xmlns='urn:note'><item>2</item><item>3</item></note>";
    /**
     * This document is well-formed, and the tests expect it to fail validation against SCHEMA.
     */
    static final String INVALID = "<note xmlns='urn:note'><item>x</item></note>";

    static final NamespaceContext NS_CONTEXT = new NamespaceContext()
    {
        @Override
        public String getNamespaceURI(String prefix)
        {
            // Any prefix other than n maps to the empty namespace URI rather than to null.
            return "n".equals(prefix) ? NS : XMLConstants.NULL_NS_URI;
        }

        @Override
        public String getPrefix(String namespaceURI)
        {
            return NS.equals(namespaceURI) ? "n" : null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI)
        {
            // The single element is null for URIs other than NS.
            return Collections.singleton(getPrefix(namespaceURI)).iterator();
        }
    };

    /**
     * JUnit creates a new instance for each test method, so every test gets its own helper.
     */
    private final XmlDocHelper helper = new XmlJavaDocHelper();
}
