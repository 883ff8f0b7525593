/*
 * Enumerates experiment statuses, and each constant wraps one or more Status values. The first
 * eight map one-to-one, while engaged, finished and all group several statuses for set queries.
 * Declaration order matters because StatusOrderStringComparator ranks names by it.
 */
package driven.common.util;

import driven.common.cascading.Status;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum ExpStatus {
    pending(Status.PENDING)
    , skipped(Status.SKIPPED)
    , started(Status.STARTED)
    , submitted(Status.SUBMITTED)
    , running(Status.RUNNING)
    , successful(Status.SUCCESSFUL)
    , stopped(Status.STOPPED)
    , failed(Status.FAILED)
    // sets
    , engaged(Status.STARTED, Status.SUBMITTED, Status.RUNNING)
    , finished(Status.SKIPPED, Status.STOPPED, Status.FAILED, Status.SUCCESSFUL)
    , all(Status.PENDING, Status.SKIPPED, Status.STARTED, Status.SUBMITTED, Status.RUNNING, Status.SUCCESSFUL, Status.STOPPED, Status.FAILED);

    Status[] statuses;

    ExpStatus(Status... statuses) {
        this.statuses = statuses;
    }

    /**
     * Returns a read-only list view over the constant's array, so callers cannot add or replace
     * entries through it.
     */
    public List<Status> statuses() {
        return Collections.unmodifiableList(Arrays.asList(statuses));
    }
}
