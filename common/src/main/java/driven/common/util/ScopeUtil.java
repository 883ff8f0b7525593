/*
 * Checks that an id is non-null, exactly ESClient.ID_LENGTH characters long, and made only of
 * uppercase hexadecimal digits.
 */
package driven.common.util;

import driven.common.es.client.ESClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScopeUtil {
    public static boolean validId(String id)
    {
        return (id != null && id.length() == ESClient.ID_LENGTH && isHex(id));
    }
    /**
     * Lowercase a-f does not match, so an otherwise valid lowercase id is rejected.
     */
    private static final Pattern pattern = Pattern.compile("^[0-9A-F]+$");

    private static boolean isHex(String id) {
        Matcher matcher = pattern.matcher(id);
        return matcher.matches();
    }
}
