/*
 * AppMeta holds application-level scope metadata as public fields, on top of the timing and I/O
 * statistics it inherits from ScopeStatsMeta. It is built from an optional map that is handed to
 * the superclass constructor. Fields marked @NullAllowed are the ones permitted to be null. The
 * validate override returns values unchecked for attribute names beginning with domainTags or
 * counters, and sends every other name to the inherited validation.
 */
package driven.management.scope;

import driven.management.meta.NullAllowed;

import java.util.List;
import java.util.Map;

public class AppMeta extends ScopeStatsMeta {

  @NullAllowed public String cascadingVersion;
  @NullAllowed public String messagingProtocolVersion;
  @NullAllowed public String pluginVersion;
  @NullAllowed public String drivenOriginalSource;
  @NullAllowed public Boolean isObsoletePluginData; // derived attribute, set when the plugin version is incompatible or missing

  @NullAllowed public List modified;
  @NullAllowed public Long lastUpdateTime;
  @NullAllowed public List team;
  @NullAllowed public String version;
  public String command;
  @NullAllowed public String failedCause;
  @NullAllowed public String jarName;
  @NullAllowed public String jarPath;
  @NullAllowed public String frameworks;
  public Number childCount;
  @NullAllowed public Number effectiveParallelism;

  public String classpath;
  public String javaClassVersion;
  public String javaCompiler;
  public String javaHome;
  public String javaIoTmpdir;
  public String javaInterpreterVersion;
  public String javaVendor;
  public String javaVendorUrl;
  public String lineSeparator;
  public String osName;
  public String osArch;
  public String osVersion;
  public String pathSeparator;
  public String userDir;
  public String userHome;
  public String userLanguage;
  public String userRegion;
  public String userTimezone;
  public String localeLanguage;
  public String localeCountry;
  public String localeVariant;
  public String fileEncoding;
  public String fileEncodingPkg;
  public String fileSeparator;

  @NullAllowed Number jvmMaxMemory;

  public AppMeta() {
    super(null);
  }

  public AppMeta(final Map appMap) {
    super(appMap);
  }

  @Override
  public Object validate(final String attribName, final Object val) {

    // domain tags and counters are passed through unchecked
    if (attribName.startsWith("domainTags") || attribName.startsWith("counters")) {
      return val;
    }

    // Every name without one of the two prefixes gets the inherited check, including the
    // environment and version fields declared above.
    return super.validate(attribName, val);
  }

  @NullAllowed public Object counters;
  @NullAllowed public Object countersCounts;
  @NullAllowed public Object domainTags;
}
