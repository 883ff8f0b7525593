/*
 * Delegates joining an array and the empty check to Commons Lang StringUtils.
 */
package driven.management.util;

import org.apache.commons.lang.StringUtils;

/** Small string helpers. */
public class StringUtil {

  public static String join(Object[] values, char separator) {
    return StringUtils.join(values, separator);
  }

  public static boolean isEmpty(String value) {
    return StringUtils.isEmpty(value);
  }
}
