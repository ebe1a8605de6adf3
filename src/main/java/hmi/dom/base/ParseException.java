/*
 * Checked exception that wraps the cause of a failed document parse.
 */
package hmi.dom.base;

public class ParseException extends Exception
{
    public ParseException(Throwable t)
    {
        super(t);
    }
}
