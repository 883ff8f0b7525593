/*
 * Feeds stack trace text built with Guava's Throwables into TraceUtil.parseTrace and checks the
 * four parts it returns. It then checks TraceParse.fromTrace on element traces, including
 * surrounding whitespace, a trace with no api part, and null.
 */
package driven.management.json;

import com.google.common.base.Throwables;

import driven.management.util.TraceUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Cascading's traces: a failure's stack trace (TraceUtil) and an element's "api@source" trace (TraceParse). */
public class TraceTest {

  @Test
  public void parseFailureTrace() {
    // The message opens with two bracketed parts, the flow name and the source location; they
    // become parts 0 and 1.
    String message = "[wordcount][com.example.WordCount.main(WordCount.java:42)] operator Each failed executing operation";
    Exception cause = null;
    try {
      Integer.parseInt("x");
    } catch (NumberFormatException e) {
      cause = e;
    }
    // Part 2 is the first line of the cause and part 3 holds its stack frames.
    String[] parts = TraceUtil.parseTrace(Throwables.getStackTraceAsString(new IllegalStateException(message, cause)));
    assertEquals("wordcount", parts[0]);
    assertEquals("com.example.WordCount.main(WordCount.java:42)", parts[1]);
    assertEquals("java.lang.NumberFormatException: For input string: \"x\"", parts[2]);
    assertTrue(parts[3], parts[3].contains("java.lang.NumberFormatException.forInputString("));

    // With no brackets and no cause, parts 0 and 3 are null and part 2 is the exception's own
    // first line.
    String[] plain = TraceUtil.parseTrace(Throwables.getStackTraceAsString(new IllegalStateException("no flow")));
    assertNull(plain[0]);
    assertEquals("java.lang.IllegalStateException: no flow", plain[2]);
    assertNull(plain[3]);
  }

  @Test
  public void parseElementTrace() {
    // Surrounding spaces are dropped and the text splits at @. The method main is cut from the
    // class name, and the file location is joined to the package, giving
    // com.example.WordCount.java:42.
    TraceParse parse = TraceParse.fromTrace(" Each(parse)@com.example.WordCount.main(WordCount.java:42) ");
    assertEquals(new TraceParse("Each(parse)", "com.example.WordCount", "main", "com.example.WordCount.java:42"), parse);
    assertEquals("Each(parse) @ com.example.WordCount.java:42", parse.formattedSource());

    // Without @ the whole text is the source, and formattedSource has no api prefix.
    assertEquals("com.example.WordCount.java:42", TraceParse.fromTrace("com.example.WordCount.main(WordCount.java:42)").formattedSource());
    // null yields four empty strings.
    assertEquals(new TraceParse("", "", "", ""), TraceParse.fromTrace(null));
  }
}
