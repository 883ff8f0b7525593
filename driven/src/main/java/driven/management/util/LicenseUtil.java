package driven.management.util;

import org.apache.commons.codec.binary.Base64;

/** Turns pasted licence text into the licence key bytes. */
public class LicenseUtil {

  public static byte[] decode(String text) {
    // All whitespace, such as pasted line breaks, is stripped before decoding; null text throws.
    return Base64.decodeBase64(text.replaceAll("\\s", ""));
  }
}
