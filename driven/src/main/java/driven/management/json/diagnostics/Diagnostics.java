package driven.management.json.diagnostics;

import java.util.List;

/** The error lines read out of Tez task diagnostics: the exception message, then its stack lines. */
public class Diagnostics {

  /**
   * Never empty when built by DiagnosticsParser. The first entry is the exception message and the
   * rest are its stack lines, each trimmed.
   */
  public final List<String> diagnostics;

  public Diagnostics(List<String> diagnostics) {
    this.diagnostics = diagnostics;
  }
}
