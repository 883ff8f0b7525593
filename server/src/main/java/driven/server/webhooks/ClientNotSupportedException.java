/*
 * Checked exception whose message names the unsupported webhook type.
 */
package driven.server.webhooks;

public class ClientNotSupportedException extends Exception {

    public ClientNotSupportedException(String type) {
        super(String.format("%s client is not supported", type));
    }

}
