package driven.management.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * I am used to translate a stack trace string into a friendly
 * representation for the user.
 *
 * I compute:
 *  - the two bracketed values at the start of the first line, if present
 *  - the message -- the first line, or the message of the first "Caused by:" line
 *  - the method -- the "at ..." line directly following that "Caused by:" line
 */
public class TraceUtil {
  /**
   * Also consumes the tabs that indent frame lines, so each "at" line starts at its text.
   */
  final static Pattern LINE_REGEX = Pattern.compile("\n\t*");
  /**
   * Expects "Prefix: [a][b] rest" with no colon in the prefix; a and b become result[0] and
   * result[1].
   */
  final static Pattern TRACE_REGEX = Pattern.compile("^[^:]*:[ ]\\[([^\\]]*)\\]\\[([^\\]]*)\\] (.*)$");
  final static Pattern CAUSED_BY_REGEX = Pattern.compile("^Caused by: (.*)$");
  final static Pattern METHOD_REGEX = Pattern.compile("^[\\s]*at (.*)$");

  /**
   * Parses an input exception into parts:
   *  [0] location
   *  [1] line
   *  [2] message
   *  [3] method
   */
  public static String[] parseTrace(final String trace) {
    // Parts not found stay null; a null trace throws inside the try and returns all four as null.
    String[] result = new String[4];

    try {
      String[] split = LINE_REGEX.split(trace);
      if (split == null || split.length == 0) {
        return result;
      }

      Matcher traceMatcher = TRACE_REGEX.matcher(split[0]);
      if (traceMatcher.find()) {
        result[0] = traceMatcher.group(1);
        result[1] = traceMatcher.group(2);
      }

      // the first line is the message unless a cause is found
      result[2] = split[0];

      for (int i = 0; i < split.length; i++) {
        Matcher causedMatcher = CAUSED_BY_REGEX.matcher(split[i]);

        if (!causedMatcher.find()) {
          continue;
        }

        result[2] = causedMatcher.group(1);

        // are we at the last stacktrace line?
        if (i == split.length - 1) {
          return result;
        }

        // Only the line right after the cause is checked; if it is not an "at" frame, result[3]
        // stays null.
        Matcher methodMatcher = METHOD_REGEX.matcher(split[i + 1]);
        if (methodMatcher.find()) {
          result[3] = methodMatcher.group(1);
        }

        return result;
      }
    } catch (Throwable t) {
      // parsing is best effort, return what was found so far
    }

    return result;
  }
}
