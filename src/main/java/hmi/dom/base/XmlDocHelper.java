/*
 * Contract for creating, parsing, schema-validating, serializing and XPath-querying W3C DOM
 * documents. SynchronizedXmlJavaDocHelper and XmlJavaDocHelper implement it.
 */
package hmi.dom.base;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

public interface XmlDocHelper
{
    Document createDocument();

    Document parseDocument(String source) throws ParseException;

    /**
     * In XmlJavaDocHelper, the stream is validated before parsing when schema names are given, and
     * a null or empty list skips validation.
     */
    Document parseDocument(InputStream source, String... schemaName) throws IOException, ParseException, ValidateException;

    String transformToString(Document doc);

    void validate(String data, String... schemaName) throws ValidateException;

    Object evaluate(NamespaceContext nsContext, String xpath, Object node, QName qname) throws XPathExpressionException;
}
