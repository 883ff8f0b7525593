/*
 * Checks the versions VersionUtil reads from its resource, its rule for compatible plugin
 * versions, and the isObsoletePluginData flag it writes into an app's map.
 */
package driven.management.util;

import driven.management.scope.AppMeta;

import java.util.HashMap;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VersionUtilTest {

  @Test
  public void versionsComeFromTheVersionResource() {
    assertEquals("1.2.0", VersionUtil.getPluginVersion());
    assertEquals("1.2.0", VersionUtil.getMessagingProtocolVersion());
    // An absent key yields the __MISSING__ marker, not null.
    assertEquals("__MISSING__", VersionUtil.readVersionPropertyFromResource("no.such.key"));
  }

  @Test
  public void compatiblePluginVersions() {
    // Release versions from 1.1 on pass, as do later prerelease builds. The cutoffs sit between
    // neighbours, such as 1.1-eap-8 passing and 1.1-eap-7 failing, and 1.1-wip-383 passing and
    // 1.1-wip-382 failing.
    for (String accepted : new String[] {"2.2.6-wip-1", "1.2-dev-3", "1.1-eap-8", "1.1-wip-383", "1.1-dev-1", "1.2.0", "1.1", "1.x-wip-1", "1.3", "2.2.6"})
      assertTrue(accepted, VersionUtil.isCompatiblePlugin(accepted));
    for (String refused : new String[] {"1.0-wip-999", "1.1-eap-7", "1.1-wip-382", "1.1-rc-1", "0.9", "1.0.2"})
      assertFalse(refused, VersionUtil.isCompatiblePlugin(refused));
  }

  @Test
  public void obsoletePluginDataIsFlagged() {
    // A compatible version is not obsolete, while an old or missing one is. Data carrying an
    // original source such as import is not flagged.
    assertEquals(Boolean.FALSE, flag("2.2.6-wip-1", null));
    assertEquals(Boolean.TRUE, flag("1.0.2", null));
    assertEquals(Boolean.TRUE, flag(null, null));
    assertEquals(Boolean.FALSE, flag("1.0.2", "import"));
  }

  /**
   * Builds an AppMeta on a fresh map holding the two keys, runs the check and returns what it
   * wrote.
   */
  static Object flag(String pluginVersion, String originalSource) {
    AppMeta app = new AppMeta(new HashMap());
    app.objMap.put("pluginVersion", pluginVersion);
    app.objMap.put("drivenOriginalSource", originalSource);
    VersionUtil.setIsObsoletePluginData(app);
    return app.objMap.get("isObsoletePluginData");
  }
}
