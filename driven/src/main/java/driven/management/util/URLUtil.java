package driven.management.util;

public class URLUtil {

  public static String getProtocol(final String url) {
    int colon = url.indexOf(':');
    int slash = url.indexOf('/');

    // A colon only counts when it comes before any slash. For example, "host:8080/x" gives "host",
    // while "a/b:c" and "localhost" give an empty string.
    return (colon == -1) || ((slash != -1) && (colon >= slash)) ? "" : url.substring(0, colon);
  }

  public static String fixMissingHttpProtocol(final String target) {
    return fixMissingProtocol(target, "http://", new String[]{"http://", "https://"});
  }

  protected static String fixMissingProtocol(final String target, final String fixIfMissing, final String[] acceptable) {
    // A null target is returned as null instead of being prefixed.
    if (target == null) {
      return target;
    }

    for (String protocol : acceptable) {
      if (target.startsWith(protocol)) {
        return target;
      }
    }

    return String.format("%s%s", fixIfMissing, target);
  }
}
