/*
 * Requests that an application be linked to whatever entity a key belongs to.
 */
package driven.server.binding;

public interface BindingService {
    void bind(String appId, String keyId);
}
