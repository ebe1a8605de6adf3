/*
 * Serializes every XmlDocHelper call onto one private XmlJavaDocHelper by locking on the wrapper
 * instance itself, so threads sharing one wrapper use its single DocumentBuilder one at a time.
 * Each method holds the lock for the whole delegated call. That includes stream draining and
 * validation in parseDocument, so a slow call blocks all other calls on the same instance.
 */
package hmi.dom.base;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;

@GwtIncompatible
public class SynchronizedXmlJavaDocHelper implements XmlDocHelper
{
    public SynchronizedXmlJavaDocHelper()
    {
        // Because the lock is the wrapper itself, outside code that synchronizes on this instance
        // also blocks these calls and is blocked by them.
        mutex = this;
    }

    @Override
    public Document createDocument()
    {
        synchronized(mutex)
        {
            return helper.createDocument();
        }
    }

    @Override
    public Object evaluate(NamespaceContext nsContext, String xpath, Object node, QName qname) throws XPathExpressionException
    {
        synchronized(mutex)
        {
            return helper.evaluate(nsContext, xpath, node, qname);
        }
    }

    @Override
    public Document parseDocument(String source) throws ParseException
    {
        synchronized(mutex)
        {
            return helper.parseDocument(source);
        }
    }

    @Override
    public Document parseDocument(InputStream source, String... schemaName) throws ParseException, ValidateException, IOException
    {
        synchronized(mutex)
        {
            return helper.parseDocument(source, schemaName);
        }
    }

    @Override
    public String transformToString(Document doc)
    {
        synchronized(mutex)
        {
            return helper.transformToString(doc);
        }
    }

    @Override
    public void validate(String data, String... schemaName) throws ValidateException
    {
        synchronized(mutex)
        {
            helper.validate(data, schemaName);
        }
    }

    /**
     * Each wrapper owns its own delegate, so separate wrappers never lock against each other,
     * though their delegates share the static schema cache.
     */
    private final XmlJavaDocHelper helper = new XmlJavaDocHelper();
    private final Object mutex;
}
