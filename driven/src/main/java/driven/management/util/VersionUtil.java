package driven.management.util;

import driven.management.scope.AppMeta;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionUtil {
  private final static Logger LOG = LoggerFactory.getLogger(VersionUtil.class);
  
  public static final String DEFAULT_VERSION_RESOURCE = "/driven/management/version.properties";

  /**
   * Reads the value associated with the supplied key in the default version resource.
   * 
   * @param versionProperty
   * @return
   */
  public static String readVersionPropertyFromResource(final String versionProperty) {
    final Class clazz = VersionUtil.class;
    // A jar: URL means this class was loaded from a jar; anything else is taken as a directory of
    // class files.
    final String classPath = clazz.getResource(clazz.getSimpleName() + ".class").toString();
    // Answered when the key or the resource is absent, or when reading fails.
    String versionString = "__MISSING__";

    // identify jar vs individual class files during development
    if (!classPath.startsWith("jar") && clazz.getResource(DEFAULT_VERSION_RESOURCE) == null) {
      // Class files without the resource, as in development, are undefined rather than missing.
      versionString = "__UNDEFINED__";
    } else {
      if (clazz.getResource(DEFAULT_VERSION_RESOURCE) != null) {
        try (InputStream stream = clazz.getResourceAsStream(DEFAULT_VERSION_RESOURCE)) {
          final Properties versionProperties = new Properties();
          versionProperties.load(stream);
          if (versionProperties.containsKey(versionProperty)) {
            versionString = versionProperties.getProperty(versionProperty);
          }
        } catch (Exception exception) {
          LOG.error("could not load {}", DEFAULT_VERSION_RESOURCE, exception);
        }
      } else {
        LOG.error("could not find {}. flagging as missing protocol version.", DEFAULT_VERSION_RESOURCE);
      }
    }

    return versionString;
  }

  public static String getMessagingProtocolVersion() {
    return readVersionPropertyFromResource("cascading.management.document.service.messaging.protocol.version");
  }

  public static String getPluginVersion() {
    return readVersionPropertyFromResource("cascading.management.document.service.plugin.version");
  }

  public static boolean isCompatiblePlugin(final String versionString) {
    // the hyphen separated parts of the version string
    final String[] versionParts = versionString.split("-");
    // Any count but three, such as "1.2.0" or "1.1-wip-1-x", is judged by the first part alone.
    if (versionParts.length != 3) {
      if (versionParts.length == 0) { // no version string at all
        return true;
      }

      // the 1.1 and 1.2 lines, and any newer major or minor line
      if (!versionParts[0].startsWith("1.1") && !versionParts[0].startsWith("1.2")
          && !versionParts[0].matches("([2-9]|[1-9]\\d+)(\\..*)?|1\\.([3-9]|[1-9]\\d+)(\\..*)?")) {
        return false;
      } else {
        return true;
      }
    }

    try {
      String[] versionNumberParts = versionParts[0].split("\\.");

      // A single number before the first hyphen, e.g. "2-wip-1", is accepted.
      if (versionNumberParts.length < 2) {
        return true;
      }

      if (Integer.parseInt(versionNumberParts[0]) > 1) {
        return true;
      }

      // not compatible with < 1.1 plugins
      if (Integer.parseInt(versionNumberParts[0]) == 1
          && Integer.parseInt(versionNumberParts[1]) < 1) {
        return false;
      }

      if (Integer.parseInt(versionNumberParts[0]) == 1
          && Integer.parseInt(versionNumberParts[1]) > 1) {
        return true;
      }

      // 1.1-EAP-#, 1.1-WIP-#, 1.1-DEV-#
      if (versionParts[1].equalsIgnoreCase("EAP")) {
        if (Integer.parseInt(versionParts[2]) > 7) {
          return true;
        } else {
          return false;
        }
      } else if (versionParts[1].equalsIgnoreCase("WIP")) {
        if (Integer.parseInt(versionParts[2]) > 382) {
          return true;
        } else {
          return false;
        }
      } else if (versionParts[1].equalsIgnoreCase("DEV")) {
        return true;
      }

      return false; // unknown qualifier
    } catch ( NumberFormatException nfe ) {
      // For example "1.x-wip-1" is compatible.
      return true; // non numeric version parts are accepted
    }
  }

  /**
   * Tells whether the plugin data of the given app is obsolete, i.e. the plugin
   * version is missing or incompatible and the data was not migrated.
   * 
   * @param appMeta
   * @return 
   */
  public static boolean getIsObsoletePluginData(final AppMeta appMeta) {
    // Both values must be Strings or null; anything else fails the cast.
    final String pluginVersion = (String) appMeta.objMap.get("pluginVersion");
    final String originalIndex = (String) appMeta.objMap.get("drivenOriginalSource");

    // A source marks migrated data, which is never obsolete whatever its version.
    if (originalIndex != null) {
      // migrated data carries no plugin version
      LOG.debug("old plugin but migrated data");
      return false;
    }

    if (pluginVersion == null) {
      // without a version the data is treated as old
      LOG.debug("version string missing.");
      return true;
    }

    if (isCompatiblePlugin(pluginVersion)) {
      // this version is ok
      return false;
    } else {
      // this plugin data can't be used
      return true;
    }
  }

  public static void setIsObsoletePluginData(final AppMeta appMeta) {
    // Stored as a Boolean under the name of AppMeta's isObsoletePluginData field.
    appMeta.objMap.put("isObsoletePluginData", getIsObsoletePluginData(appMeta));
  }
}
