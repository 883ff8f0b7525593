/*
 * Holds the parameters of a scope search as a multi-valued map from parameter name to string
 * values, and converts them on demand into typed values: process type, kind, statuses, id sets,
 * time intervals, durations and sort order. Every constructor either funnels into the map-taking
 * one or copies another query's map. It reads from and limit into the parent Query, then runs
 * verify(), which rejects a query equal to NULL and fills in default result fields. Callers then
 * attach extra Elasticsearch query and filter builders per level name; the base level is the name
 * of the query's process type. Equality compares the map and the id-only flag, hashing uses the
 * map alone, and neither looks at the attached builders.
 */
package driven.common.es.query.scope;

import com.fasterxml.jackson.annotation.JsonIgnore;

import driven.common.cascading.Status;
import driven.common.datamodel.scope.DurationDef;
import driven.common.datamodel.scope.DurationInterval;
import driven.common.datamodel.scope.DurationPeriod;
import driven.common.datamodel.scope.StatusInterval;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.query.Query;
import driven.common.es.query.QueryUtils;
import driven.common.util.EnumInsensitiveConverter;
import driven.common.util.MultivaluedHashMap;
import driven.common.util.Pair;
import driven.common.util.PeriodConverter;
import driven.common.util.PeriodIntervalConverter;
import driven.management.meta.MetaBase;
import driven.management.meta.ProcessType;
import driven.management.meta.ScopeTerms;
import driven.management.meta.SliceKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.Period;

public class ScopeQueryParameters extends Query {

    /**
     * Result fields that verify() writes into params whenever the caller gave no fields parameter.
     */
    public static final String[] DEFAULT_FIELDS = ScopeTerms.DEFAULT_RESULT_FIELDS;

    /**
     * Sentinel for an empty query. While it is being built, NULL is still null, so its own
     * verify() passes and it ends up holding only the default fields entry. verify() then rejects
     * any later query that compares equal to it.
     */
    public static ScopeQueryParameters NULL = new ScopeQueryParameters();

    /**
     * Marks a query that selects by id only; the combining constructor demands it of the parent
     * query. It is part of equals and toString but lives outside the parameter map, so the copying
     * constructors do not carry it over.
     */
    private boolean isIDOnly = false;

    /**
     * Keys of params as they arrive from the caller; from and limit are also read by every
     * constructor to seed paging in the parent Query.
     */
    public static final String SCOPE_PARAM_NAME_NAME = "name";
    public static final String SCOPE_PARAM_NAME_STATUS = "status";
    public static final String SCOPE_PARAM_NAME_TYPE = "type";
    public static final String SCOPE_PARAM_NAME_ID = "id";
    public static final String SCOPE_PARAM_NAME_KIND = "kind";
    public static final String SCOPE_PARAM_NAME_OWNER = "owner";
    public static final String SCOPE_PARAM_NAME_CAUSE = "cause";
    public static final String SCOPE_PARAM_NAME_TEXT_SEARCH = "text-search";
    public static final String SCOPE_PARAM_NAME_TAG = "tags";
    public static final String SCOPE_PARAM_NAME_COUNTER = "counter";
    public static final String SCOPE_PARAM_NAME_ENTITY = "entity";
    public static final String SCOPE_PARAM_NAME_PARENT_TYPE = "parent-type";
    public static final String SCOPE_PARAM_NAME_PARENT_ID = "parent-id";
    public static final String SCOPE_PARAM_NAME_FROM = "from";
    public static final String SCOPE_PARAM_NAME_LIMIT = "limit";
    public static final String SCOPE_PARAM_NAME_FIELDS = "fields";
    public static final String SCOPE_PARAM_NAME_SORT = "sort";
    public static final String SCOPE_PARAM_NAME_STATUS_TIME = "status-time";
    public static final String SCOPE_PARAM_NAME_STATUS_INTERVAL_TILL = "till";
    public static final String SCOPE_PARAM_NAME_STATUS_INTERVAL_SINCE = "since";
    public static final String SCOPE_PARAM_NAME_STATUS_INTERVAL_BETWEEN = "between";
    public static final String SCOPE_PARAM_NAME_STATUS_INTERVAL = "status-interval";
    public static final String SCOPE_PARAM_NAME_DURATION = "duration";
    public static final String SCOPE_PARAM_NAME_DURATION_PERIOD = "duration-period";
    public static final String SCOPE_PARAM_NAME_DURATION_INTERVAL = "duration-interval";

    /**
     * Read as booleans by getOrLevels and getOrLevelNoBase, where only an exact first value of
     * "true" counts.
     */
    public static final String PARAM_NAME_OR_LEVELS = "orLevels";
    public static final String PARAM_NAME_OR_LEVELS_NO_BASE = "orLevelsNoBase";

    /**
     * This query's own map, written by the constructors and verify() and afterwards only read by
     * the getters. Keys map to lists so repeated parameters such as id, sort or fields keep all
     * their values.
     */
    final MultivaluedMap<String, String> params;

    public ScopeQueryParameters() {
        this(new MultivaluedHashMap<String, String>());
    }

    /**
     * Extra query and filter builders keyed by level name, added after construction. They are not
     * in params, so equals, hashCode, toString and the copying constructors ignore them.
     */
    Map<String, List<QueryBuilder>> levelBaseQueries = new HashMap<String, List<QueryBuilder>>();
    Map<String, List<FilterBuilder>> levelBaseFilters = new HashMap<String, List<FilterBuilder>>();

    /**
     * Build a query from raw parameters; a single comma-separated status value is split into several statuses.
     */
    @SuppressWarnings("unchecked")
    public ScopeQueryParameters(MultivaluedMap<String, String> parameters) {
        // from defaults to 0 and limit to RESULTS_MAX when the incoming map lacks them.
        super(optionalIntFromMap(SCOPE_PARAM_NAME_FROM, parameters, 0), optionalIntFromMap(SCOPE_PARAM_NAME_LIMIT,
                parameters,
                RESULTS_MAX));
        this.params = new MultivaluedHashMap<String, String>();
        for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
            // A status given as one comma-joined value is split, so status=["a,b"] becomes ["a",
            // "b"]. Several values, or any other key, are stored as given. Parts are not trimmed,
            // so a space after a comma stays in the value that getStatus later passes to
            // Status.valueOf.
            if (SCOPE_PARAM_NAME_STATUS.equals(entry.getKey()) && entry.getValue() != null && entry.getValue().size() == 1 && entry.getValue().get(0).indexOf(",") != -1) {
                this.params.put(entry.getKey(), Arrays.asList(entry.getValue().get(0).split(",")));
            } else {
                this.params.put(entry.getKey(), entry.getValue());
            }
        }
        // Runs after the map is filled so the NULL check sees the caller's values, and before any
        // getter, since getResultFields depends on the fields entry it may add.
        verify();
    }

    public ScopeQueryParameters(String id) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_ID, id));
    }

    public ScopeQueryParameters(Collection<String> ids) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_ID, ids));
    }

    public ScopeQueryParameters(Collection<String> ids, String[] resultFields) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_ID, ids).addStrings(
                SCOPE_PARAM_NAME_FIELDS,
                resultFields));
    }

    public ScopeQueryParameters(ProcessType type, String[] resultFields) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()).addStrings(
                SCOPE_PARAM_NAME_FIELDS,
                resultFields));
    }

    //create a cheap type query
    public ScopeQueryParameters(ProcessType type) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()));
    }

    public ScopeQueryParameters(ProcessType type, Collection<String> ids) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()).addStrings(
                SCOPE_PARAM_NAME_ID,
                ids));
        // Set after delegation, so verify() ran while the flag was still false.
        this.isIDOnly = true;
    }

    public ScopeQueryParameters(
            ProcessType type,
            String name,
            Collection<Status> status) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_NAME, name).addString(
                SCOPE_PARAM_NAME_TYPE,
                type.toString()).addStrings(SCOPE_PARAM_NAME_STATUS, status));
    }

    public ScopeQueryParameters(
            ProcessType type,
            Collection<String> ids,
            Collection<String> scopeParentIDs,
            String[] resultFields) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()).addStrings(
                SCOPE_PARAM_NAME_ID,
                ids).addStrings(SCOPE_PARAM_NAME_PARENT_ID, scopeParentIDs).addStrings(
                SCOPE_PARAM_NAME_FIELDS,
                resultFields));
    }

    public ScopeQueryParameters(
            ProcessType type,
            Collection<String> ids,
            Collection<String> scopeParentIDs,
            Collection<Status> statuses) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()).addStrings(
                SCOPE_PARAM_NAME_ID,
                ids).addStrings(SCOPE_PARAM_NAME_PARENT_ID, scopeParentIDs).addStrings(
                SCOPE_PARAM_NAME_STATUS,
                statuses));
    }

    public ScopeQueryParameters(
            ProcessType type,
            Collection<String> ids,
            Collection<String> scopeParentIDs) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()).addStrings(
                SCOPE_PARAM_NAME_ID,
                ids).addStrings(SCOPE_PARAM_NAME_PARENT_ID, scopeParentIDs));

    }

    public ScopeQueryParameters(
            ProcessType type,
            String name,
            Collection<Status> status,
            Collection<String> ids,
            String[] resultFields) {
        this(MultivaluedHashMap.makeStringMap(SCOPE_PARAM_NAME_TYPE, type.toString()).addString(
                SCOPE_PARAM_NAME_NAME,
                name).addStrings(SCOPE_PARAM_NAME_STATUS, status).addStrings(
                SCOPE_PARAM_NAME_ID,
                ids).addStrings(SCOPE_PARAM_NAME_FIELDS, resultFields));
        // Decided from the built map rather than the arguments: id-only exactly when neither a
        // name key nor a status key ended up in it.
        this.isIDOnly = this.params.get(SCOPE_PARAM_NAME_NAME) == null && this.params.get(SCOPE_PARAM_NAME_STATUS) ==
                null;
    }

    /**
     * We COMBINE QUERIES together.
     */
    public ScopeQueryParameters(ScopeQueryParameters query, ScopeQueryParameters parentQuery) {
        // Paging comes from query; parentQuery contributes nothing but its id values.
        super(optionalIntFromMap(SCOPE_PARAM_NAME_FROM, query.params, 0), optionalIntFromMap(
                SCOPE_PARAM_NAME_LIMIT,
                query.params,
                RESULTS_MAX));
        // Only an id-only parent can be folded in, because only its id list is carried over.
        if (!parentQuery.isIDOnly()) {
            throw new IllegalArgumentException("parent query must be id only");
        }
        this.params = new MultivaluedHashMap<String, String>();
        this.params.putAll(query.params);
        // The parent's id values become this query's parent-id values, replacing any parent-id
        // list copied from query on the line above.
        this.params.put(SCOPE_PARAM_NAME_PARENT_ID, parentQuery.params.get(SCOPE_PARAM_NAME_ID));
        verify();
    }

    /**
     * We ADD ids to an existing query.
     */
    public ScopeQueryParameters(ScopeQueryParameters query, Collection<String> ids) {
        // Keeps query's paging; the given ids are appended to the id values copied from query.
        super(optionalIntFromMap(SCOPE_PARAM_NAME_FROM, query.params, 0), optionalIntFromMap(
                SCOPE_PARAM_NAME_LIMIT,
                query.params,
                RESULTS_MAX));
        MultivaluedHashMap<String, String> newMap = new MultivaluedHashMap<String, String>();
        newMap.putAll(query.params);
        newMap.addAll(SCOPE_PARAM_NAME_ID, ids);
        this.params = newMap;
        verify();
    }

    /**
     * We ADD kind to an existing query
     */
    public ScopeQueryParameters(ScopeQueryParameters query, Enum kind) {
        // The kind is appended as another kind value; getKind reads only the first, so a kind
        // already present in query keeps taking effect.
        super(optionalIntFromMap(SCOPE_PARAM_NAME_FROM, query.params, 0), optionalIntFromMap(
                SCOPE_PARAM_NAME_LIMIT,
                query.params,
                RESULTS_MAX));
        MultivaluedHashMap<String, String> newMap = new MultivaluedHashMap<String, String>();
        newMap.putAll(query.params);
        newMap.add(SCOPE_PARAM_NAME_KIND, kind.toString());
        this.params = newMap;
        verify();
    }

    public MultivaluedMap<String, String> getParams() {
        return params;
    }

    /**
     * Turns the sort values into a map from field name to an ascending flag, keeping their order
     * as sort priority. For sort=["<name", ">time", "id"] the map is {name=true, time=false,
     * id=true}. Empty strings are skipped, and a field listed twice keeps its first position but
     * takes the later direction.
     */
    private LinkedHashMap<String, Boolean> crackSortFields() {
        // Assume that sort fields is a list of field names, with an optional "<" or ">" prefix
        // "<" => ascending, ">" => descending, default is ascending.
        LinkedHashMap<String, Boolean> map = new LinkedHashMap<String, Boolean>();
        // When sort is absent or has no values, the loop is skipped and an empty map is returned.
        if (!(!this.params.containsKey(SCOPE_PARAM_NAME_SORT) || this.params.get(SCOPE_PARAM_NAME_SORT)
                .size() == 0)) {
            for (String s : this.params.get(SCOPE_PARAM_NAME_SORT)) {
                if (s.length() == 0) {
                    continue;
                } else if (s.startsWith("<")) {
                    map.put(s.substring(1), true);
                } else if (s.startsWith(">")) {
                    map.put(s.substring(1), false);
                } else {
                    map.put(s, true);
                }
            }
        }
        return map;
    }

    private void verify() {
        // equals compares paging through super.equals, the id-only flag and the whole map. This
        // check therefore runs before default fields are added, and rejects a query only when its
        // map already matches NULL's.
        if (equals(NULL)) {
            throw new IllegalArgumentException("all values are null");
        }
        // Only an absent key is filled; a fields key supplied with an empty list stays empty.
        if (!this.params.containsKey(SCOPE_PARAM_NAME_FIELDS)) {
            this.params.put(SCOPE_PARAM_NAME_FIELDS, Arrays.asList(DEFAULT_FIELDS));
        }
    }

    public boolean isIDOnly() {
        return isIDOnly;
    }

    public MetaBase getMeta() {
        return ProcessType.getScopeMeta(getType());
    }

    public ProcessType getType() {
        // A query without a type is treated as an app query, which also fixes the base level name
        // used by the builder lists.
        if (!this.params.containsKey(SCOPE_PARAM_NAME_TYPE)) {
            return ProcessType.app;
        }
        return ProcessType.fromString(this.params.getFirst(SCOPE_PARAM_NAME_TYPE));
    }

    @JsonIgnore
    public Enum getKind() {
        // Only the first kind value counts. It must be the exact name of a SliceKind constant, or
        // Enum.valueOf throws IllegalArgumentException.
        String kindString = this.params.getFirst(SCOPE_PARAM_NAME_KIND);
        if (kindString == null) {
            return null;
        }
        return SliceKind.valueOf(kindString);
    }

    public String getName() {
        return this.params.getFirst(SCOPE_PARAM_NAME_NAME);
    }

    public String getOwner() {
        return this.params.getFirst(SCOPE_PARAM_NAME_OWNER);
    }

    public String getCause() {
        return this.params.getFirst(SCOPE_PARAM_NAME_CAUSE);
    }

    public List<String> getTextSearch() {
        // Returns null rather than an empty list when no text-search is given, unlike getTags.
        return this.params.get(SCOPE_PARAM_NAME_TEXT_SEARCH);
    }

    public List<String> getTags() {
        // An absent key yields an immutable empty list, so callers can iterate without a null
        // check.
        if (!this.params.containsKey(SCOPE_PARAM_NAME_TAG)) {
            return Collections.emptyList();
        }
        return this.params.get(SCOPE_PARAM_NAME_TAG);
    }

    public Collection<Status> getStatus() {
        // Each value must match a Status constant name exactly, case included, or Status.valueOf
        // throws. An absent key gives an immutable empty list.
        Collection<String> stats = this.params.get(SCOPE_PARAM_NAME_STATUS);
        if (stats == null) {
            return Collections.emptyList();
        }
        List<Status> statsList = new ArrayList<Status>();
        for (String stat : stats) {
            statsList.add(Status.valueOf(stat));
        }
        return statsList;
    }

    public boolean hasParam(String paramName) {
        return this.params.containsKey(paramName);
    }

    /**
     * Get Me the ids
     */
    public Set<String> getIDs() {
        // Copies into a TreeSet, so the result is sorted with duplicates removed, and changes to
        // it do not reach params. An absent key yields an immutable empty set.
        Collection<String> ids = this.params.get(SCOPE_PARAM_NAME_ID);
        if (ids == null) {
            return Collections.emptySet();
        }
        Set<String> results = new TreeSet<String>();
        results.addAll(ids);
        return results;
    }

    public StatusTime getStatusTime() {
        // Parsing of the first status-time value is left to QueryUtils; the since, till and
        // between getters below hand over their first values the same way.
        return QueryUtils.getStatusTime(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_TIME));
    }

    public Instant getTillDate() {
        return QueryUtils.getSinceOrTillDate(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_TILL));
    }

    public Instant getSinceDate() {
        return QueryUtils.getSinceOrTillDate(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_SINCE));
    }

    public Interval getBetweenDate() {
        return QueryUtils.getBetweenDate(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_BETWEEN));
    }

    /**
     * Get a date or interval from the between, since and till parameters.
     */
    public Interval getDateInterval() {
        return QueryUtils.getDateInterval(
                this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_BETWEEN),
                this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_SINCE),
                this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_TILL));
    }

    public StatusInterval getStatusInterval() {
        // Combines the parsed status time with the raw between, since and till strings; how they
        // interact is decided inside QueryUtils.
        return QueryUtils.getStatusInterval(
                QueryUtils.getStatusTime(this.params.getFirst(SCOPE_PARAM_NAME_STATUS_TIME)),
                this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_BETWEEN),
                this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_SINCE),
                this.params.getFirst(SCOPE_PARAM_NAME_STATUS_INTERVAL_TILL));
    }

    public DurationPeriod getDurationPeriod() {
        // Returns null unless both a duration definition and a duration-period value exist; the
        // period is converted from the first duration-period value.
        DurationDef duration = getDurationDef();
        if (DurationDef.NULL.equals(duration) || this.params.get(SCOPE_PARAM_NAME_DURATION_PERIOD) == null) {
            return null;
        }
        Period period = new PeriodConverter().convert(this.params.getFirst(SCOPE_PARAM_NAME_DURATION_PERIOD));
        return new DurationPeriod(period, getDurationDef());
    }

    public DurationInterval getDurationInterval() {
        // Returns null when the first value is missing or blank. Otherwise the last value is
        // converted into a lower and upper period, both tied to the same duration definition.
        if (StringUtils.isBlank(this.params.getFirst(SCOPE_PARAM_NAME_DURATION_INTERVAL))) {
            return null;
        }
        // the last given interval wins
        List<String> periods = this.params.get(SCOPE_PARAM_NAME_DURATION_INTERVAL);
        Pair<Period> periodPair = new PeriodIntervalConverter().convert(periods.get(periods.size() - 1));
        return new DurationInterval(getDurationDef(), periodPair.getLhs(), periodPair.getRhs());
    }

    public DurationDef getDurationDef() {
        // Parses the first duration value, split on colons, into one or two StatusTime values.
        List<StatusTime> def = new ArrayList<StatusTime>();
        if (StringUtils.isNotBlank(this.params.getFirst(SCOPE_PARAM_NAME_DURATION))) {
            EnumInsensitiveConverter<StatusTime> converter = new EnumInsensitiveConverter<StatusTime>(StatusTime.class,
                                                                                                      false);
            for (String entry : this.params.getFirst(SCOPE_PARAM_NAME_DURATION).split(":")) {
                def.add(converter.convert(entry));
            }
        }
        // With duration="a" the end defaults to finished; "a:b" sets both ends; no value gives
        // DurationDef.NULL; three or more parts throw.
        switch (def.size()) {
            case 0:
                return DurationDef.NULL;
            case 1:
                return new DurationDef(def.get(0), StatusTime.finished);
            case 2:
                return new DurationDef(def.get(0), def.get(1));
            default:
                throw new IllegalArgumentException("duration must have a begin, end, or both.  found: " + def.size() +
                                                           " arguments");
        }
    }

    /**
     * From a query that is <type>.<parammeter> make a map of type to list of query parameters.  This returns the
     * unprocessed
     * arguments as they came over the wire and allows us to build these on a need basis.
     */
    public Map<ProcessType, MultivaluedMap<String, String>> getProcessTypeParametersMap() {
        // Groups keys of the form type.parameter by process type. For app.status=[x] the result
        // maps app to {status=[x]}. Keys without a dot are skipped and keys whose prefix resolves
        // to ProcessType.undefined are dropped. For a.b.c only the second token becomes the inner
        // key, so two keys sharing type and second token overwrite each other in iteration order.
        Map<ProcessType, MultivaluedMap<String, String>> result = new HashMap<ProcessType, MultivaluedMap<String, String>>();
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            String[] keyTokens = entry.getKey().split("\\.");
            if (keyTokens.length < 2) {
                continue;
            }
            ProcessType pt = ProcessType.fromString(keyTokens[0]);
            if (!ProcessType.undefined.equals(pt)) {
                // Reuses the map already made for this type, so several parameters of one type
                // gather together.
                MultivaluedMap<String, String> ptMap = result.get(pt) != null ? result.get(pt)
                        : new MultivaluedHashMap<String, String>();
                ptMap.put(keyTokens[1], entry.getValue());
                result.put(pt, ptMap);
            }
        }
        return result;
    }

    public Collection<String> getCounters() {
        // Returns null when no counter is given.
        return this.params.get(SCOPE_PARAM_NAME_COUNTER);
    }

    /**
     * Get Me the parent ids
     */
    public Set<String> getScopeParentIDs() {
        // Same sorted, de-duplicated copy as getIDs, taken over the parent-id values.
        Collection<String> ids = this.params.get(SCOPE_PARAM_NAME_PARENT_ID);
        if (ids == null) {
            return Collections.emptySet();
        }
        Set<String> results = new TreeSet<String>();
        results.addAll(ids);
        return results;
    }

    public Set<String> getEntityIDs() {
        // Same sorted, de-duplicated copy as getIDs, taken over the entity values.
        Collection<String> ids = this.params.get(SCOPE_PARAM_NAME_ENTITY);
        if (ids == null) {
            return Collections.emptySet();
        }
        Set<String> results = new TreeSet<String>();
        results.addAll(ids);
        return results;
    }

    @Override
    public String[] getResultFields() {
        // Relies on verify() having stored a fields entry; the array follows the stored order.
        return this.params.get(SCOPE_PARAM_NAME_FIELDS).toArray(new String[0]);
    }

    public LinkedHashMap<String, Boolean> getSortFieldsMap() {
        // Rebuilt from params on every call, so callers may change the returned map without
        // affecting this query.
        return crackSortFields();
    }

    /**
     * Changing the flag affects equals but not hashCode, which stays consistent because hashCode
     * ignores the flag.
     */
    public void setIDOnly(boolean isIDOnly) {
        this.isIDOnly = isIDOnly;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof ScopeQueryParameters)) {
            return false;
        }
        // Paging is compared through Query.equals; the level builder lists are never compared.
        if (!super.equals(object)) {
            return false;
        }

        ScopeQueryParameters query = (ScopeQueryParameters) object;

        if (isIDOnly != query.isIDOnly) {
            return false;
        }
        return params.equals(query.params);
    }

    @Override
    public int hashCode() {
        // Uses params alone; objects equal under equals always have equal maps, so the hash stays
        // consistent with equals.
        return params.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Query{");
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            // Every entry is followed by a comma so the isIDOnly part can come directly after; a
            // null value list prints as empty.
            sb.append(entry.getKey() + "=" + (entry.getValue() != null ? entry.getValue().toString() : "") + ",");
        }
        sb.append("isIDOnly=").append(isIDOnly);
        sb.append('}');
        return sb.toString();
    }

    public List<QueryBuilder> getBaseQueries() {
        // The base level is the type name, so getBaseQueries and getLevelQueries(getType().name())
        // share one list.
        return getLevelQueries(getType().name());
    }

    public void addBaseQuery(QueryBuilder baseQuery) {
        addLevelQuery(getType().name(), baseQuery);
    }

    public void addBaseQueries(List<QueryBuilder> queries) {
        // Creates the list on first use, so bulk adds and single adds through addLevelQuery land
        // in the same list.
        if (levelBaseQueries.get(getType().name()) == null) {
            levelBaseQueries.put(getType().name(), new ArrayList<QueryBuilder>());
        }
        levelBaseQueries.get(getType().name()).addAll(queries);
    }

    public List<FilterBuilder> getBaseFilters() {
        return getLevelFilters(getType().name());
    }

    public void addBaseFilter(FilterBuilder baseFilter) {
        addLevelFilter(getType().name(), baseFilter);
    }

    public void addBaseFilters(List<FilterBuilder> filters) {
        // Creates the list on first use, so bulk adds and single adds through addLevelFilter land
        // in the same list.
        if (levelBaseFilters.get(getType().name()) == null) {
            levelBaseFilters.put(getType().name(), new ArrayList<FilterBuilder>());
        }
        levelBaseFilters.get(getType().name()).addAll(filters);
    }

    public void addLevelFilter(String level, FilterBuilder filter) {
        // Lists are created lazily per level; any string is accepted as a level name.
        if (levelBaseFilters.get(level) == null) {
            levelBaseFilters.put(level, new ArrayList<FilterBuilder>());
        }
        levelBaseFilters.get(level).add(filter);
    }

    public List<FilterBuilder> getLevelFilters(String level) {
        // Returns the stored list itself when present, so adding to it changes this query. When
        // absent, a fresh empty list is returned that is not stored, so additions to it are lost.
        return levelBaseFilters.get(level) != null ? levelBaseFilters.get(level)
                : new ArrayList<FilterBuilder>();
    }

    public void addLevelQuery(String level, QueryBuilder query) {
        // Lists are created lazily per level; any string is accepted as a level name.
        if (levelBaseQueries.get(level) == null) {
            levelBaseQueries.put(level, new ArrayList<QueryBuilder>());
        }
        levelBaseQueries.get(level).add(query);
    }

    public List<QueryBuilder> getLevelQueries(String level) {
        // Same as getLevelFilters: the stored list when present, otherwise an unstored empty list.
        return levelBaseQueries.get(level) != null ? levelBaseQueries.get(level)
                : new ArrayList<QueryBuilder>();
    }

    public boolean getOrLevels() {
        // A missing key or any value other than the exact string "true" gives false.
        return "true".equals(this.params.getFirst(PARAM_NAME_OR_LEVELS));
    }

    public boolean getOrLevelNoBase() {
        return "true".equals(this.params.getFirst(PARAM_NAME_OR_LEVELS_NO_BASE));
    }
}
