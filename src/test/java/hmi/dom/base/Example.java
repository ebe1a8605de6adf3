/*
 * Parses the file named by the first argument, evaluates the XPath from the second argument with
 * prefixes taken from the root element, then prints the string result and the serialized document.
 * Any arguments after the second are passed to the parser as schema names.
 */
package hmi.dom.base;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

/**
 * Usage: Example FILE XPATH [SCHEMA...]. Parses FILE (validated first against the schemas, which
 * are class resources), prints the XPath's string value and then the document.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        XmlDocHelper helper = new XmlJavaDocHelper();
        try (InputStream in = new FileInputStream(args[0]))
        {
            // When only two arguments are given, copyOfRange yields an empty schema array.
            Document doc = helper.parseDocument(in, Arrays.copyOfRange(args, 2, args.length));
            // Prefixes resolve only against declarations in scope on the root element, so a prefix
            // declared deeper in the document is not found.
            NamespaceContext rootPrefixes = new NamespaceContext()
            {
                @Override
                public String getNamespaceURI(String prefix)
                {
                    // DOM looks up the default namespace with a null prefix, so the empty prefix
                    // of the NamespaceContext contract is mapped to null.
                    return doc.getDocumentElement().lookupNamespaceURI(prefix.isEmpty() ? null : prefix);
                }

                @Override
                public String getPrefix(String namespaceURI)
                {
                    return doc.getDocumentElement().lookupPrefix(namespaceURI);
                }

                @Override
                public Iterator<String> getPrefixes(String namespaceURI)
                {
                    // The single element is null when the root has no prefix for the URI.
                    return Collections.singleton(getPrefix(namespaceURI)).iterator();
                }
            };
            System.out.println(helper.evaluate(rootPrefixes, args[1], doc, XPathConstants.STRING));
            System.out.print(helper.transformToString(doc));
        }
        catch (ParseException | ValidateException | XPathExpressionException e)
        {
            // A parse, validation or XPath failure prints its message and exits with status 1.
            // Other exceptions, such as a missing file, propagate out of main.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
