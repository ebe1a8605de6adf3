/*
 * Checked exception that carries the validation cause together with the XML text and the printed
 * schema list that were being checked.
 */
package hmi.dom.base;

public class ValidateException extends Exception
{
    public ValidateException(Throwable t, String xmlData, String schemaName)
    {
        super(t);
        this.schemaName = schemaName;
        this.xmlData = xmlData;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public String getXmlData()
    {
        return xmlData;
    }

    private final String schemaName;
    private final String xmlData;
}
