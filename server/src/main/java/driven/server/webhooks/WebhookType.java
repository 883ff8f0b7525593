/*
 * Webhook kinds, each with a lowercase code that toString returns.
 */
package driven.server.webhooks;

public enum WebhookType {
    SLACK("slack"),
    HIPCHAT("hipchat"),
    PAGER_DUTY("pagerduty");

    private final String code;

    WebhookType(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return this.code;
    }

    /**
     * Linear search by exact, case-sensitive code. An unknown or null code returns null.
     */
    public static WebhookType fromCode(String code) {
        for (WebhookType whType : WebhookType.values()) {
            if (whType.code.equals(code)) {
                return whType;
            }
        }

        return null;
    }

}
