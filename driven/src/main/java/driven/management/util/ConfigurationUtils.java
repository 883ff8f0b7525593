/*
 * ConfigurationUtils reads values from a generic key-value map with a fallback default. For a
 * Properties map it uses getProperty, and for any other map it uses get. The numeric reader builds
 * on the string lookup and parses the text with the default-locale NumberFormat. It falls back to
 * the default when the key is absent, the value is null or parsing fails.
 */
package driven.management.util;

import java.text.NumberFormat;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationUtils {

  static Logger LOG = LoggerFactory.getLogger(ConfigurationUtils.class);

  public static Number getNumericPropertyWithDefault(final Map<Object, Object> properties, final String keyName, final Number defaultValue) {

    // An absent key goes straight to the default without any lookup or parse.
    if (properties.containsKey(keyName) ) {
    // For a Properties map a non-String value reads as null here, which yields the default.
    String propAsString = getProperty(properties, keyName);
    if (propAsString == null) {
      return defaultValue;
    }

    Number returnValue = defaultValue;
    try {
      // NumberFormat.parse reads only a leading number and returns a Long or Double. For example
      // "12abc" gives 12, and in an English locale "1,000" gives 1000.
      returnValue = NumberFormat.getInstance().parse(propAsString.trim());
    } catch (Exception exception) {
      // A parse failure is logged, and the default set above is returned.
      LOG.error("unable to convert property" + keyName + " value of '" + propAsString + "' to number. will use default of " + defaultValue);
      LOG.debug("", exception);
    }
    return returnValue;
    }
    return defaultValue;
  }

  public static String getProperty(final Map<Object, Object> properties, final String property) {
    return getProperty(properties, property, (String) null);
  }

  /**
   * Given properties, it returns it value if available, default otherwise.
   *
   * @param properties
   * @param key
   * @param defaultValue
   * @return either default value or found value.
   */
  public static <A> A getProperty(final Map<Object, Object> properties, final String key, final A defaultValue) {
    if (properties == null) {
      return defaultValue;
    }
    A value;
    // Properties.getProperty also consults the Properties object's default list.
    if (properties instanceof Properties) {
      value = (A) ((Properties) properties).getProperty(key);
    } else {
      value = (A) properties.get(key);
    }
    // A stored null and a missing key both give the default.
    return value == null ? defaultValue : value;
  }
}
