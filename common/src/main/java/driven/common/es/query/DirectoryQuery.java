/*
 * An immutable set of optional criteria for finding directory entries: owner, URI, protocol, tap
 * and scheme types, parent IDs, minimum size, kind, tags, and a status entered within a time
 * range. The no-arg form, used for NULL, leaves every criterion null. Every constructor fixes the
 * window to offset 0 and RESULTS_MAX and sets sort fields to the empty array. Result fields fall
 * back to DirectoryTerms' default list only in the full constructor. The limit is -1 unless the
 * full constructor is given another value.
 */
package driven.common.es.query;

import driven.common.datamodel.scope.StatusTime;
import driven.management.meta.DirectoryTerms;
import driven.management.meta.TapKind;

import java.util.List;

import org.joda.time.Instant;

public class DirectoryQuery extends Query {
    /**
     * This holds the same array object as DirectoryTerms.DEFAULT_DIRECTORY_RESULT_FIELDS, and
     * getResultFields hands it out directly, so writing into the returned array changes the
     * default for every query.
     */
    public static final String[] DEFAULT_FIELDS = DirectoryTerms.DEFAULT_DIRECTORY_RESULT_FIELDS;
    public static final DirectoryQuery NULL = new DirectoryQuery();
    private final String owner;
    private final String uri;
    private final String protocol;
    private final String tapType;
    private final String schemeType;
    private final List<String> parentIDs;
    private final Long minSize;
    private final TapKind kind;
    private final List<String> tags;
    private final StatusTime enteredStatus;
    private final Instant enteredStatusFrom;
    private final Instant enteredStatusTo;
    private final String[] resultFields;
    /**
     * Every constructor sets this to EMPTY_FIELDS.
     */
    private final String[] sortFields;
    /**
     * Kept apart from the result window: the window stays 0 and RESULTS_MAX whatever value this
     * holds.
     */
    private final int limit;

    public DirectoryQuery() {
        super(0, RESULTS_MAX);
        owner = null;
        uri = null;
        protocol = null;
        tapType = null;
        schemeType = null;
        parentIDs = null;
        minSize = null;
        kind = null;
        tags = null;
        enteredStatus = null;
        enteredStatusFrom = null;
        enteredStatusTo = null;
        resultFields = DEFAULT_FIELDS;
        sortFields = EMPTY_FIELDS;
        // -1 is the value used whenever no limit is passed in.
        limit = -1;
    }

    public DirectoryQuery(String owner, String uri, String protocol, String tapType, String schemeType,
                          List<String> parentIDs, Long minSize, TapKind kind, List<String> tags, StatusTime enteredStatus,
                          Instant enteredStatusFrom, Instant enteredStatusTo) {
        // Delegates with null result fields, which the full constructor turns into DEFAULT_FIELDS,
        // and with limit -1.
        this(owner, uri, protocol, tapType, schemeType, parentIDs, minSize, kind, tags,
                enteredStatus, enteredStatusFrom, enteredStatusTo, null, -1);
    }

    public DirectoryQuery(String owner, String uri, String protocol, String tapType, String schemeType,
                          List<String> parentIDs, Long minSize, TapKind kind, List<String> tags,
                          StatusTime enteredStatus, Instant enteredStatusFrom, Instant enteredStatusTo,
                          String[] resultFields, int limit) {
        super(0, RESULTS_MAX);
        this.owner = owner;
        this.uri = uri;
        this.protocol = protocol;
        this.tapType = tapType;
        this.schemeType = schemeType;
        this.parentIDs = parentIDs;
        this.minSize = minSize;
        this.kind = kind;
        this.tags = tags;
        this.enteredStatus = enteredStatus;
        this.enteredStatusFrom = enteredStatusFrom;
        this.enteredStatusTo = enteredStatusTo;
        // Only null is replaced. For example, null gives DEFAULT_FIELDS, while an empty array
        // stays empty and selects no fields.
        this.resultFields = resultFields == null ? DEFAULT_FIELDS : resultFields;
        sortFields = EMPTY_FIELDS;
        this.limit = limit;
    }

    /**
     * Criteria are only the parent IDs, with the caller's choice of result fields.
     */
    public DirectoryQuery(List<String> parentIDs, String[] resultFields) {
        super(0, RESULTS_MAX);
        owner = null;
        uri = null;
        protocol = null;
        tapType = null;
        schemeType = null;
        this.parentIDs = parentIDs;
        minSize = null;
        kind = null;
        tags = null;
        enteredStatus = null;
        enteredStatusFrom = null;
        enteredStatusTo = null;
        // Stored as given, with no fallback to DEFAULT_FIELDS, so a null argument makes
        // getResultFields return null.
        this.resultFields = resultFields;
        sortFields = EMPTY_FIELDS;
        limit = -1;
    }

    @Override public String[] getResultFields() { return resultFields; }

    public String getOwner() { return owner; }

    public String getUri() { return uri; }

    public String getProtocol() { return protocol; }

    public String getTapType() { return tapType; }

    public String getSchemeType() { return schemeType; }

    public List<String> getParentIDs() { return parentIDs; }

    public Long getMinSize() { return minSize; }

    public TapKind getKind() { return kind; }

    public List<String> getTags() { return tags; }

    public StatusTime getEnteredStatus() { return enteredStatus; }

    public Instant getEnteredStatusFrom() { return enteredStatusFrom; }

    public Instant getEnteredStatusTo() { return enteredStatusTo; }

    public int getLimit() { return limit; }
}
