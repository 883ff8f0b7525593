/*
 * Looks up the local machine's hostname or IP address string. Each call queries InetAddress afresh
 * and returns "unknown" instead of throwing when the local host cannot be resolved.
 */
package driven.common.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostUtil {
    public static String getHostname() {
        String retVal = "unknown";
        try {
            retVal = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException exception) {
        }
        return retVal;
    }

    public static String getIpAsString() {
        String retVal = "unknown";
        try {
            retVal = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException exception) {
        }
        return retVal;
    }
}
