/*
 * Shares one SynchronizedXmlJavaDocHelper across a four-thread pool running 400 tasks. Each task
 * validates, parses and sums its own small document. The results are then checked in submission
 * order, so any cross-talk between threads shows up as a wrong sum.
 */
package hmi.dom.base;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPathConstants;

import org.junit.Test;
import org.w3c.dom.Document;

public class SynchronizedXmlJavaDocHelperTest
{
    @Test
    public void oneInstanceIsSharedByThreads() throws Exception
    {
        XmlDocHelper shared = new SynchronizedXmlJavaDocHelper();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try
        {
            List<Future<Double>> results = new ArrayList<Future<Double>>();
            for (int i = 0; i < 400; i++)
            {
                // The items sum to i + 1, so each task has a distinct expected result. For
                // example, i = 5 gives 5 + 1 = 6.0.
                String xml = "<note xmlns='urn:note'><item>" + i + "</item><item>1</item></note>";
                results.add(pool.submit((Callable<Double>) () ->
                {
                    shared.validate(xml, XmlJavaDocHelperTest.SCHEMA);
                    Document doc = shared.parseDocument(XmlJavaDocHelperTest.stream(xml), XmlJavaDocHelperTest.SCHEMA);
                    return (Double) shared.evaluate(XmlJavaDocHelperTest.NS_CONTEXT, "sum(//n:item)", doc, XPathConstants.NUMBER);
                }));
            }
            for (int i = 0; i < results.size(); i++)
            {
                // The timeout makes a deadlock fail as a TimeoutException instead of hanging the
                // build. An exception inside a task surfaces here as an ExecutionException.
                assertEquals(i + 1.0, results.get(i).get(30, TimeUnit.SECONDS), 0.0);
            }
        }
        finally
        {
            // Interrupts tasks still queued or running when an assertion fails early.
            pool.shutdownNow();
        }
    }
}
