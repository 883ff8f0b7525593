package driven.management.license.keymgr;

import net.java.truelicense.core.LicenseConsumerManager;
import net.java.truelicense.core.V2XmlLicenseManagementContext;
import net.java.truelicense.core.io.MemoryStore;
import net.java.truelicense.obfuscate.ObfuscatedString;

/** Builds the licence consumer manager over an empty keystore (the vendor's key is not in the sources): every licence is refused. */
public class LicensingSchema {

  /**
   * Used both as the licence subject and as the keystore alias.
   */
  static final String SUBJECT = "Driven";

  public static LicenseConsumerManager manager() {
    // The same password is given to the keystore and to the PBE settings.
    ObfuscatedString password = new ObfuscatedString(ObfuscatedString.array("driven"));
    return new V2XmlLicenseManagementContext(SUBJECT).consumer().manager()
        .keyStore().loadFrom(new MemoryStore()).storePassword(password).alias(SUBJECT).inject()
        .pbe().password(password).inject()
        .storeIn(new MemoryStore())
        .build();
  }
}
