package driven.management.json.diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the first error out of Tez diagnostics: "... TaskAttempt 0 failed, info=[Error: Failure while running task:java.lang.X: ...\n\tat ...\n], ...". */
public class DiagnosticsParser {

  /**
   * The optional prefix is matched so that the kept text starts at the exception class, with or
   * without "Failure while running task:".
   */
  static final Pattern ERROR = Pattern.compile("Error: (Failure while running task:)?");
  // the bracket that closes the attempt's info=[...]
  static final Pattern END = Pattern.compile("\\n\\]|\\], |\\]+$");

  // null when no error is found
  public static Diagnostics parse(String... lines) {
    for (String line : lines) {
      if (line == null) {
        continue;
      }
      // Only the first line holding an error is used. Null lines and lines without "Error: " are
      // skipped.
      Matcher matcher = ERROR.matcher(line);
      if (!matcher.find()) {
        continue;
      }
      String error = line.substring(matcher.end());
      Matcher end = END.matcher(error);
      // With no closing bracket, the rest of the line after the error is kept whole.
      if (end.find()) {
        error = error.substring(0, end.start());
      }
      List<String> diagnostics = new ArrayList<String>();
      for (String errorLine : error.split("\n")) {
        if (!errorLine.trim().isEmpty()) {
          diagnostics.add(errorLine.trim());
        }
      }
      // An error with only blank text falls through to the next line instead of yielding an empty
      // result.
      if (!diagnostics.isEmpty()) {
        return new Diagnostics(diagnostics);
      }
    }
    return null;
  }
}
