/*
 * Implements the helper with JDK JAXP APIs: one namespace-aware DocumentBuilder, built in the
 * constructor with external access turned off, creates and parses documents. Validation compiles
 * the named classpath resources into one Schema and keeps it in a static map keyed by the printed
 * name array, so a list is reused after its first compile. The stream parse can buffer its input
 * so the same bytes are validated first and then parsed. Serializing and XPath evaluation build
 * fresh factories on each call and keep no state.
 */
package hmi.dom.base;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Not safe for concurrent use: one DocumentBuilder is reused. The static schema cache is a
 * ConcurrentHashMap, so separate instances may share it.
 */
@GwtIncompatible
public class XmlJavaDocHelper implements XmlDocHelper
{
    public XmlJavaDocHelper()
    {
        try
        {
            docFactory.setNamespaceAware(true);
            // block external DTDs and schemas while parsing
            docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            docFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            documentBuilder = docFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
            // A configuration failure is rethrown unchecked, so construction either yields a
            // working builder or fails.
            throw new RuntimeException(e);
        }
    }

    /**
     * Field initializers run before the constructor body, so docFactory already exists when the
     * constructor configures it.
     */
    private final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

    @Override
    public Document createDocument()
    {
        return documentBuilder.newDocument();
    }

    @Override
    public Document parseDocument(String source) throws ParseException
    {
        try
        {
            return documentBuilder.parse(new InputSource(new StringReader(source)));
        }
        catch (SAXException ex)
        {
            throw new ParseException(ex);
        }
        catch (IOException ex)
        {
            // An I/O error from the in-memory reader surfaces unchecked, because this method
            // declares only ParseException.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Document parseDocument(InputStream source, String... schemaName) throws ParseException, ValidateException, IOException
    {
        try
        {
            // Stays null when no schema names are given, which later selects parsing straight from
            // the caller's stream.
            ByteArrayOutputStream data = null;
            // A null or empty varargs array skips validation, so parseDocument(in) parses in
            // without buffering.
            if (schemaName != null && schemaName.length > 0)
            {
                data = new ByteArrayOutputStream();

                byte[] buffer = new byte[8096];
                // Drains the whole stream into memory, because validation consumes it and the
                // parser needs the same bytes again afterwards.
                while (true)
                {
                    int read = source.read(buffer);
                    if (read == -1)
                    {
                        break;
                    }
                    data.write(buffer, 0, read);
                }
                try
                {
                    validateXML(new StreamSource(new ByteArrayInputStream(data.toByteArray())), loadSchema(schemaName));
                }
                catch (SAXException | IOException e)
                {
                    // The bytes are never turned into text, so the exception carries an empty XML
                    // string and the printed schema array, such as [/a.xsd, /b.xsd].
                    throw new ValidateException(e, "", Arrays.deepToString(schemaName));
                }
            }

            // Parses a fresh stream over the buffer, since validation has already exhausted the
            // original source.
            return documentBuilder.parse(data == null ? source : new ByteArrayInputStream(data.toByteArray()));
        }
        catch (SAXException ex)
        {
            // A SAXException from parsing becomes ParseException, while an IOException from
            // reading propagates as declared.
            throw new ParseException(ex);
        }
    }

    @Override
    public void validate(String data, String... schemaName) throws ValidateException
    {
        try
        {
            validateXML(new StreamSource(new StringReader(data)), loadSchema(schemaName));
        }
        catch (SAXException | IOException e)
        {
            // Unlike the stream path, this keeps the failing XML text on the exception so the
            // caller can report it.
            throw new ValidateException(e, data, Arrays.deepToString(schemaName));
        }
    }

    /**
     * A new Validator is made per call, since a Schema can be shared but a Validator holds per-run
     * state.
     */
    private static void validateXML(Source source, Schema schema) throws SAXException, IOException
    {
        Validator validator = schema.newValidator();
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.validate(source);
    }

    private static Schema loadSchema(String... schemaNames) throws SAXException
    {
        // The key depends on order: {"/a.xsd","/b.xsd"} gives [/a.xsd, /b.xsd] and is cached apart
        // from the reversed list.
        String key = Arrays.deepToString(schemaNames);

        // Lookup and insert are separate steps, so two threads missing the same key may each
        // compile a Schema, and the last put wins.
        Schema cached = CACHE.get(key);
        if (cached == null)
        {
            List<Source> sources = new ArrayList<Source>();
            for (String schemaName : schemaNames)
            {
                // Class.getResourceAsStream resolves a name relative to this class's package
                // unless it starts with a slash.
                sources.add(new StreamSource(XmlJavaDocHelper.class.getResourceAsStream(schemaName)));
            }
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            schemaFactory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");

            // All sources are combined into one Schema, so a document is checked against them
            // together.
            cached = schemaFactory.newSchema(sources.toArray(new Source[0]));
            CACHE.put(key, cached);
        }

        return cached;
    }

    @Override
    public String transformToString(Document doc)
    {
        try
        {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            tFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");

            Transformer transformer = tFactory.newTransformer();
            // The indent-amount key sets two spaces per level on processors that recognise that
            // Apache output property.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            DOMSource source = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            transformer.transform(source, result);
            // The identity transform writes the whole document into the in-memory writer, with the
            // XML declaration included by default.
            return writer.toString();

        }
        catch (TransformerConfigurationException ex)
        {
            // Both catches rethrow unchecked, so callers get no checked exception from
            // serializing.
            throw new RuntimeException(ex);
        }
        catch (TransformerException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public Object evaluate(NamespaceContext nsContext, String xpath, Object node, QName qname) throws XPathExpressionException
    {
        // Builds a fresh XPath per call, so the caller's namespace context only applies to this
        // evaluation. The qname picks the result type, such as XPathConstants.NODESET.
        XPathFactory fact = XPathFactory.newInstance();
        XPath xPath = fact.newXPath();
        xPath.setNamespaceContext(nsContext);

        return xPath.compile(xpath).evaluate(node, qname);
    }

    private static final Map<String, Schema> CACHE = new ConcurrentHashMap<String, Schema>();

    /**
     * Created once in the constructor and reused by every parse and createDocument call on this
     * instance.
     */
    private DocumentBuilder documentBuilder;
}
