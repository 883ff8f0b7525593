/*
 * Decides whether an application status fires a rule's event: COMPLETE matches any finished state
 * (failed, successful or stopped), FAILURE matches only failed, and SUCCESS matches only
 * successful.
 */
package driven.server.webhooks;

import driven.common.cascading.Status;

public class AppStatusEventHelper {

    public static enum Events {
        COMPLETE, FAILURE, SUCCESS;
    }

    public static boolean checkStatusEvent(String appStatus, String onEvent) {
        // The event name is case-insensitive, so "complete" with STOPPED returns true. The status
        // string must match a Status constant exactly. An unknown name in either makes valueOf
        // throw IllegalArgumentException, and a null onEvent throws NullPointerException.
        onEvent = onEvent.toUpperCase();
        Events event = Events.valueOf(onEvent);
        Status status = Status.valueOf(appStatus);
        switch (event) {
            case COMPLETE:
                if (status.equals(Status.FAILED) || status.equals(Status.SUCCESSFUL) || status.equals(Status.STOPPED)) {
                    return true;
                }
                break;
            case FAILURE:
                if (status.equals(Status.FAILED)) {
                    return true;
                }
                break;
            case SUCCESS:
                if (status.equals(Status.SUCCESSFUL)) {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

}
