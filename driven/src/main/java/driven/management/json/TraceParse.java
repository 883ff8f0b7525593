package driven.management.json;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TraceParse {

  private static final Logger LOG = LoggerFactory.getLogger(TraceParse.class);

  static TraceParse fromTrace(String trace) {
    // example
    // "api@driven.management.handler.ProcessStatsHandler.addOrUpdate(ProcessStatsHandler.java:244)"

    trace = (trace == null) ? "" : trace.trim();

    // split on api call @ source
    String withoutApi;
    String apiCall;
    // Only the first two '@' pieces are used: "a@b@c" gives apiCall "a" and trace text "b", and
    // text with no '@' is all treated as the trace.
    String[] parseFirstLevel = trace.split("@");
    if (parseFirstLevel.length >= 2) {
      // looks like we have an api call
      withoutApi = parseFirstLevel[1].trim();
      apiCall = parseFirstLevel[0].trim();
    } else {
      // we've only got the trace
      withoutApi = parseFirstLevel[0].trim();
      apiCall = "";
    }
    if (withoutApi.isEmpty()) {
      LOG.warn("trace was empty");
    }

    // parse out method and source, e.g. [java.model.class](java3.java:394)
    String[] parseStackTrace = withoutApi.split("[()]");
    if (parseStackTrace.length != 2) {
      LOG.warn("malformed trace: '" + withoutApi + "'");
    }

    // parse out class and method names
    String classMethod = parseStackTrace[0];
    String className;
    String methodName;
    // The last dot separates method from class, so "pkg.Cls.m" gives class "pkg.Cls" and method
    // "m"; with no dot the whole text is the class name.
    int cmi = classMethod.lastIndexOf(".");
    if (cmi >= 0) {
      className = classMethod.substring(0, cmi);
    } else {
      className = classMethod;
    }
    if (className.isEmpty()) {
      LOG.warn("could not find class name: '" + withoutApi + "'");
    }
    // cmi + 1 > 0 means a dot was found, and the second test means it is not the last character,
    // so "pkg.Cls." leaves the method empty.
    if ((cmi + 1 > 0) && (cmi + 1 < classMethod.length())) {
      methodName = classMethod.substring(cmi + 1);
    } else {
      methodName = "";
    }
    if (methodName.isEmpty()) {
      LOG.warn("could not find method name: '" + withoutApi + "'");
    }

    // parse out source
    String source;
    String classPackage;
    // pi > 0 leaves the package null for an undotted class name, so the source then gets no
    // prefix.
    int pi = className.lastIndexOf(".");
    if (pi > 0) {
      classPackage = className.substring(0, pi);
    } else {
      classPackage = null;
    }
    if (parseStackTrace.length > 1) {
      source = parseStackTrace[1];
    } else {
      source = null;
    }
    if (source == null || source.isEmpty()) {
      LOG.warn("could not find source: '" + withoutApi + "'");
    }
    // For the sample trace, package "driven.management.handler" makes the source
    // "driven.management.handler.ProcessStatsHandler.java:244".
    if (source == null) {
      source = "";
    } else {
      if (classPackage != null) {
        source = classPackage + "." + source;
      }
    }

    return new TraceParse(apiCall, className, methodName, source);
  }

  TraceParse(String apiCall, String className, String methodName, String source) {
    this.apiCall = apiCall;
    this.className = className;
    this.methodName = methodName;
    this.source = source;
  }

  @Override
  public String toString() {
    return "TraceParse [apiCall=" + apiCall + ", className=" + className
        + ", methodName=" + methodName + ", source=" + source + "]";
  }

  /**
   * Adds the API call only when there is one, as in "api @
   * driven.management.handler.ProcessStatsHandler.java:244".
   */
  public String formattedSource() {
    return (apiCall.isEmpty() ? getSource() : getApiCall() + " @ " + getSource());
  }

  public String getApiCall() {
    return apiCall;
  }

  public String getClassName() {
    return className;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getSource() {
    return source;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((apiCall == null) ? 0 : apiCall.hashCode());
    result = prime * result
        + ((className == null) ? 0 : className.hashCode());
    result = prime * result
        + ((methodName == null) ? 0 : methodName.hashCode());
    result = prime * result + ((source == null) ? 0 : source.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    TraceParse other = (TraceParse)obj;
    if (apiCall == null) {
      if (other.apiCall != null) {
        return false;
      }
    } else if (!apiCall.equals(other.apiCall)) {
      return false;
    }
    if (className == null) {
      if (other.className != null) {
        return false;
      }
    } else if (!className.equals(other.className)) {
      return false;
    }
    if (methodName == null) {
      if (other.methodName != null) {
        return false;
      }
    } else if (!methodName.equals(other.methodName)) {
      return false;
    }
    if (source == null) {
      if (other.source != null) {
        return false;
      }
    } else if (!source.equals(other.source)) {
      return false;
    }
    return true;
  }

  private final String apiCall;
  private final String className;
  private final String methodName;
  private final String source;

}
