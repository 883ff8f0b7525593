/*
 * HttpUtil judges server availability from an HTTP status and logs a handshake message at the
 * level the handshake reports.
 */
package driven.management.util;

import driven.management.rest.HandshakeData;

import org.slf4j.Logger;

public class HttpUtil {
  public static boolean httpCodeShowsServerIsAvailable(final int httpStatus) {
    // Both the 2xx and 3xx ranges count as available. For example, 302 gives true while 199 and
    // 404 give false.
    return httpStatus >= 200 && httpStatus <= 399;
  }
  
  public static void logHandshakeAtLevel(final HandshakeData handshakeData, final Logger log) {
    // A handshake without a message logs nothing. Error is checked before warning, and info is the
    // fallback.
    if(handshakeData.hasMessage()) {
      if(handshakeData.isError()) {
        log.error(handshakeData.getMessageBody());
      } else if(handshakeData.isWarning()) {
        log.warn(handshakeData.getMessageBody()); 
      } else {
        log.info(handshakeData.getMessageBody()); 
      }
    }
  }
}
