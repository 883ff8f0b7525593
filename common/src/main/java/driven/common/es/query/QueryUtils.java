package driven.common.es.query;

import driven.common.BindingConstants;
import driven.common.cascading.Status;
import driven.common.datamodel.scope.DurationDef;
import driven.common.datamodel.scope.DurationInterval;
import driven.common.datamodel.scope.DurationPeriod;
import driven.common.datamodel.scope.StatusInterval;
import driven.common.datamodel.scope.StatusTime;
import driven.common.es.client.ESClient;
import driven.management.meta.CascadingFields;
import driven.management.meta.InfoFields;
import driven.management.meta.ProcessType;
import driven.management.meta.StatsFields;
import driven.natty.NattyInstantConverter;
import driven.natty.NattyIntervalConverter;
import org.apache.commons.lang.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;
import org.elasticsearch.index.query.BoolFilterBuilder;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.FilterBuilders;
import org.elasticsearch.index.query.HasParentQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.index.query.RangeFilterBuilder;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.index.query.TermFilterBuilder;
import org.elasticsearch.index.query.TermsFilterBuilder;
import org.elasticsearch.index.query.TermsQueryBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsBuilder;
import org.elasticsearch.search.aggregations.metrics.stats.extended.ExtendedStatsBuilder;
import org.elasticsearch.search.facet.FacetBuilders;
import org.elasticsearch.search.facet.histogram.HistogramFacetBuilder;
import org.elasticsearch.search.facet.statistical.StatisticalFacetBuilder;
import org.elasticsearch.search.facet.terms.TermsFacetBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.Days;
import org.joda.time.Instant;
import org.joda.time.Interval;

/**
 * Collection of utility classes for creating ES Filters and Queries
 *
 * Note: Several methods return a null filter/query to represent if they have no actual value, for instance, if
 * the input field is not set.  This isn't as wonky as it sounds, since AND'ing flags actually is accomplished by
 * collecting multiple filters into an AND'd Boolean query.
 *
 *
 */
public class QueryUtils {

    /**
     * Term facets request up to this many distinct terms.
     */
    public static final int FACETS_MAX = 10000;

    /**
     * Default fields for text search. Status is searched both directly and through its
     * ".searchable" subfield.
     */
    public static final String[] DEFAULT_TEXT_SEARCH_FIELDS = {CascadingFields.ID, CascadingFields.NAME, CascadingFields.OWNER, InfoFields.TAGS, StatsFields.STATUS, StatsFields.STATUS + ".searchable"};

    /**
     * Get the read-alias for the given process type name.
     *
     * @param processType
     * @return
     */
    public static String indexAlias(ProcessType processType) {
        // Only the slice type reads "current_slice". Every other type, including null, reads
        // "current_cascading".
        return ProcessType.slice.equals(processType) ? "current_slice" : "current_cascading";
    }

    /**
     * Get the read-alias for the given process type name (convenience method).
     *
     *
     * @param processTypeName
     * @return
     */
    public static String indexAlias(String processTypeName) {
        return indexAlias(ProcessType.fromString(processTypeName));
    }

    /**
     * Convert from a Collection of {@link Status} to an array of string.
     *
     *
     * @param collection
     * @return
     */
    public static String[] toStringArray(Collection<Status> collection) {
        String[] array = new String[collection.size()];
        int count = 0;
        for (Status status : collection) {
            array[count++] = status.toString();
        }
        return array;
    }

    /**
     * Helper method to turn a string-list into sort parameters: a leading "&lt;" means ascending, a leading "&gt;"
     * means descending, no prefix means ascending.
     *
     *
     * @param sortFields
     * @return
     */
    public static Map<String, Boolean> crackSortFields(String[] sortFields) {
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        // sortFields must be non-null. The result is a HashMap, so it does not keep the order of
        // sortFields, and a repeated field keeps its last direction. For example, {"<name",
        // ">start", "owner"} gives name=true, start=false and owner=true.
        if (sortFields.length == 0) {
            return map;
        }
        for (String s : sortFields) {
            // Empty entries are skipped. A lone "<" or ">" yields an empty field name.
            if (s.length() == 0) {
                continue;
            }
            if (s.startsWith("<")) {
                map.put(s.substring(1), Boolean.TRUE);
            } else if (s.startsWith(">")) {
                map.put(s.substring(1), Boolean.FALSE);
            } else {
                // no prefix: ascending
                map.put(s, Boolean.TRUE);
            }
        }
        return map;
    }

    /**
     * True when called with no arguments.
     */
    public static boolean allNull(Object... objects) {
        for (Object object : objects) {
            if (object != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * False when called with no arguments.
     */
    public static boolean anyNull(Object... objects) {
        for (Object object : objects) {
            if (object == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience method so we can add any number of HasParent queries, and any number of other sort of queries, and
     * generalize them into one big query.
     *
     * @param baseQueries
     * @param queries
     * @return
     */
    public static QueryBuilder mustQuery(List<QueryBuilder> baseQueries, QueryBuilder... queries) {
        // Null builders are dropped so optional criteria can be passed straight in. The base
        // queries are appended after them without a null check.
        List<QueryBuilder> list = new ArrayList<QueryBuilder>();
        for (QueryBuilder query : queries) {
            if (query != null) {
                list.add(query);
            }
        }
        list.addAll(baseQueries);
        return mustQueryList(list);
    }

    public static QueryBuilder mustQueryList(List<QueryBuilder> list) {
        // No clauses matches everything. A single clause is returned as is rather than wrapped in
        // a bool query.
        if (list.size() == 0) {
            return QueryBuilders.matchAllQuery();
        } else if (list.size() == 1) {
            return list.get(0);
        }
        BoolQueryBuilder booleanQuery = QueryBuilders.boolQuery();
        for (QueryBuilder queryBuilder : list) {
            booleanQuery.must(queryBuilder);
        }
        return booleanQuery;
    }

    public static QueryBuilder shouldQueryList(List<QueryBuilder> list) {
        // Same shape as mustQueryList, but with several clauses any one of them may match.
        if (list.size() == 0) {
            return QueryBuilders.matchAllQuery();
        } else if (list.size() == 1) {
            return list.get(0);
        }
        BoolQueryBuilder booleanQuery = QueryBuilders.boolQuery();
        for (QueryBuilder queryBuilder : list) {
            booleanQuery.should(queryBuilder);
        }
        return booleanQuery;
    }

    public static FilterBuilder mustFilter(List<FilterBuilder> baseFilters, FilterBuilder... filters) {
        List<FilterBuilder> list = new ArrayList<FilterBuilder>();
        for (FilterBuilder filter : filters) {
            if (filter != null) {
                list.add(filter);
            }
        }
        list.addAll(baseFilters);
        return mustFilterList(list);
    }

    public static FilterBuilder mustFilterList(List<FilterBuilder> list) {
        // No filters matches everything. A single filter is returned unwrapped.
        if (list.size() == 0) {
            return FilterBuilders.matchAllFilter();
        } else if (list.size() == 1) {
            return list.get(0);
        }
        BoolFilterBuilder booleanFilter = FilterBuilders.boolFilter();
        for (FilterBuilder filterBuilder : list) {
            booleanFilter.must(filterBuilder);
        }
        return booleanFilter;
    }

    public static TermsFacetBuilder makeFacet(String facetName, String fieldName, boolean allTerms) {
        return FacetBuilders.termsFacet(facetName).field(fieldName).size(FACETS_MAX).allTerms(allTerms);
    }

    public static StatisticalFacetBuilder makeStatisticalFacet(String facetName, String fieldName) {
        return FacetBuilders.statisticalFacet(facetName).field(fieldName);
    }

    public static ExtendedStatsBuilder makeStatisticalAggregation(String name, String fieldName) {
        return AggregationBuilders.extendedStats(name).field(fieldName);
    }

    public static FieldSortBuilder makeFieldSort(String term, boolean ascending) {
        return SortBuilders.fieldSort(term).order(ascending ? SortOrder.ASC : SortOrder.DESC);
    }

    /**
     * Explicitly accepts IDs of varying lengths, and matches appropriately via preconstructed wildcard comparisons.
     *
     * @param idTerm        (such as "id", "parents[].id", "stats.slinadc.id", ...)
     * @param ids
     * @return
     */
    public static FilterBuilder makeIDsFilter(String idTerm, final Collection<String> ids) {
        // Returns null for no IDs so that mustFilter drops the criterion.
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        // A single ID goes through makeIDFilter, which matches IDs longer than ID_LENGTH exactly.
        // The loop below treats them as prefixes.
        if (ids.size() == 1) {
            return makeIDFilter(idTerm, ids.iterator().next());
        }
        Set<String> fullIDs = new HashSet<String>();
        Set<String> wildIDs = new HashSet<String>();
        for (String id : ids) {
            // Only IDs of exactly ID_LENGTH characters match exactly. Any other length becomes a
            // prefix match, and "*" is added only if missing. For example, "abc" becomes "abc*"
            // and then a prefix filter on "abc".
            if (id.length() == ESClient.ID_LENGTH) {
                fullIDs.add(id);
            } else {
                wildIDs.add(id.endsWith("*") ? id : id + "*");
            }
        }
        FilterBuilder idsFilter;
        // Top-level ids use the ids filter. Any other field uses a terms filter on that field.
        if (!CascadingFields.ID.equals(idTerm)) {
            idsFilter = FilterBuilders.termsFilter(idTerm, fullIDs.toArray(new String[fullIDs.size()]));
        } else {
            // ES filters for top-level IDs use especially-designed efficient filter
            idsFilter = FilterBuilders.idsFilter().ids(fullIDs.toArray(new String[fullIDs.size()]));
        }

        if (wildIDs.isEmpty()) {
            return idsFilter;
        } else {
            // Should clauses: a document matches if it matches any full ID or any prefix.
            BoolFilterBuilder booleanFilter = FilterBuilders.boolFilter();
            booleanFilter.should(idsFilter);
            for (String id : wildIDs) {
                booleanFilter.should(makeStringFilter(idTerm, id));
            }
            return booleanFilter;
        }
    }

    /**
     * When we're testing if a field matches an actual ID (always 32 characters long), we can use the extra
     * functionality of termFilter and idsFilter to improve performance.  Otherwise, we have to treat the incoming
     * ID as a partial match, using a prefix filter.
     *
     *
     * @param idTerm
     * @param id
     * @return
     */
    static FilterBuilder makeIDFilter(String idTerm, String id) {
        if (id == null) {
            return null;
        }
        // Shorter than ID_LENGTH means a prefix match. ID_LENGTH or longer means an exact match.
        if (id.length() < ESClient.ID_LENGTH) {
            return makeStringFilter(idTerm, id.endsWith("*") ? id : id + "*");
        } else if (!CascadingFields.ID.equals(idTerm)) {
            return FilterBuilders.termFilter(idTerm, id);
        } else {
            return FilterBuilders.idsFilter().addIds(id);
        }
    }

    /**
     * In cases where the length of an incoming string isn't certain, or there's reason to expect the caller would
     * want to match on a prefix, use this.
     *
     *
     * @param fieldName
     * @param name
     * @return
     */
    public static QueryBuilder makeStringQuery(String fieldName, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        // A "?" or "*" anywhere in the text makes this a wildcard query. Null or empty text
        // returns null.
        if (name.contains("?") || name.contains("*")) {
            return QueryBuilders.wildcardQuery(fieldName, name);
        } else {
            return QueryBuilders.termQuery(fieldName, name);
        }
    }

    /**
     * In cases where the length of an incoming string isn't certain, or there's reason to expect the caller would
     * want to match on a prefix, use this.
     *
     *
     * @param fieldName
     * @param value
     * @return
     */
    public static FilterBuilder makeStringFilter(String fieldName, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        } else if (value.endsWith("*")) {
            // treated as a prefix query, not a full-ID query
            value = value.substring(0, value.length() - 1);
            return FilterBuilders.prefixFilter(fieldName, value);
        } else {
            // this is an exact filter (no "*" suffix).
            return FilterBuilders.termFilter(fieldName, value);
        }
    }


    /**
     * <b>NOTE:</b> Be <b>very careful</b> when you use this method, because the usual interpretation applied during
     * IDs filtering won't be applied here.
     *
     * e.g. The filter "flow.type" = 'Flow' will <b>not</b> match records with ID that starts with 'Flow' (
     * 'FlowSlice' nor 'FlowStep'), but the filter 'id' = 'Flow' <b>will</b>.
     *
     *
     * @param field
     * @param values
     * @return
     */
    public static TermsQueryBuilder makeTermsQuery(String field, Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return null;
        } else {
            return QueryBuilders.termsQuery(field, values.toArray());
        }
    }

    public static TermsFilterBuilder makeTermsFilter(String field, Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return null;
        } else {
            return FilterBuilders.termsFilter(field, values.toArray());
        }
    }

    public static TermFilterBuilder makeTypeFilter(ProcessType type) {
        if (type != null) {
            return FilterBuilders.termFilter(CascadingFields.TYPE, type);
        }
        return null;
    }

    /**
     * Assumes that the provided terms match a pre-built "entityId" term on child type
     * {@link driven.common.BindingConstants#getTypeName()}
     *
     *
     * @param ids
     */
    public static FilterBuilder makeChildEntityIDsFilter(Collection<String> ids) {
        // One ID uses a term filter and several use a terms filter. Either way, the document
        // matches when it has a child of BindingConstants.getTypeName() carrying that entityId.
        if (ids == null || ids.isEmpty()) {
            return null;
        } else {
            // Find the appropriate child filters on entity ID
            FilterBuilder innerFilter =
                    (ids.size() == 1)
                            ? FilterBuilders.termFilter("entityId", ids.iterator().next())
                            : FilterBuilders.termsFilter("entityId", ids);
            return FilterBuilders.hasChildFilter(BindingConstants.getTypeName(), innerFilter);
        }
    }

    public static FilterBuilder makeParentIDsFilter(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        if (ids.size() == 1) {
            return makeParentIDFilter(ids.iterator().next());
        }
        // Parents are nested objects, so the match on parents.id has to be wrapped in a nested
        // filter on parents.
        TermsFilterBuilder query = FilterBuilders.termsFilter(InfoFields.PARENTS_DOT_ID, ids);
        return FilterBuilders.nestedFilter(InfoFields.PARENTS, query);
    }

    public static FilterBuilder makeParentIDFilter(String id) {
        if (id == null) {
            return null;
        }
        return FilterBuilders.nestedFilter(InfoFields.PARENTS, FilterBuilders.termFilter(InfoFields.PARENTS_DOT_ID, id));
    }

    /**
     * Searches for modelObjects collectively matching provided parent process IDs.
     *
     *
     * @param ids
     * @return null if there's no ID specified
     */
    public static QueryBuilder makeParentIDsQuery(Collection<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        // Nested as well. Any of the IDs on any single parent entry is enough.
        return QueryBuilders.nestedQuery(InfoFields.PARENTS, QueryBuilders.termsQuery(InfoFields.PARENTS_DOT_ID, ids.toArray()));
    }

    public static QueryBuilder makeIDsQuery(String type, Collection<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        // Matches only documents of the given type.
        return QueryBuilders.idsQuery(type).addIds(ids.toArray(new String[0]));
    }

    public static QueryBuilder makeChildFilter(String childType, QueryBuilder query) {
        return QueryBuilders.hasChildQuery(childType, query);
    }


    /**
     * Puts a backslash before each Lucene query syntax character, except characters listed in
     * except, which pass through unchanged. Whitespace is not escaped. For example, escape("a:b*",
     * '*') gives "a\:b*". toEscape must be non-null.
     */
    public static String escape(String toEscape, char... except) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < toEscape.length(); i++) {
            char c = toEscape.charAt(i);
            boolean escape = false;
            if (ArrayUtils.contains(except, c)) {
                // characters listed in except are appended unescaped
            } else
                // These characters are part of the query syntax and must be escaped
                if (c == '\\' || c == '+' || c == '-' || c == '!' || c == '(' || c == ')' || c == ':'
                        || c == '^' || c == '[' || c == ']' || c == '\"' || c == '{' || c == '}' || c == '~'
                        || c == '*' || c == '?' || c == '|' || c == '&' || c == '/') {
                    escape = true;
                }
            if (escape)
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Parse classic Lucene query string into Lucene query object.
     *
     *
     * @param theQueryString
     * @param analyzer
     * @param defaultFields
     * @param allowLeadingWildcards
     * @return
     * @throws ParseException
     */
    public static Query parseQueryString(final String theQueryString, final Analyzer analyzer, String[] defaultFields, boolean allowLeadingWildcards) throws ParseException {
        if (defaultFields == null) defaultFields = new String[0];
        // The parser behaviour is pinned to Lucene 4.7 regardless of the Lucene jar in use.
        MultiFieldQueryParser parser = new MultiFieldQueryParser(Version.LUCENE_47, defaultFields, analyzer);
        parser.setAllowLeadingWildcard(allowLeadingWildcards);
        return parser.parse(theQueryString);
    }

    /**
     * Parse classic Lucene query string into Lucene query object using {@link #DEFAULT_TEXT_SEARCH_FIELDS} as the list of default fields.
     *
     *
     * @param theQueryString
     * @return
     * @throws ParseException
     */
    public static Query parseQueryStringWithDefaults(String theQueryString) throws ParseException {
        // WhitespaceAnalyzer splits only on whitespace and does not lowercase. Leading wildcards
        // are allowed.
        return parseQueryString(theQueryString, new WhitespaceAnalyzer(Version.LUCENE_47), DEFAULT_TEXT_SEARCH_FIELDS, true);
    }

    /**
     * Utility which counts the number of queries included in a {@link Query}.
     *
     *
     * @param theQuery
     * @return
     */
    public static long getCountQueryClauses(Query theQuery) {
        if (theQuery instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) theQuery;
            // A nested boolean counts once as a clause and again for its own clauses. For example,
            // three clauses, one of which is a boolean with two clauses, give 3 + 2 = 5. Any
            // non-boolean query counts as 1.
            long cnt = bq.clauses().size();

            for (BooleanClause clause : bq.clauses()) {
                if (clause.getQuery() instanceof BooleanQuery)
                    cnt += getCountQueryClauses(clause.getQuery());
            }

            return cnt;
        } else
            return 1;
    }

    /**
     * Utility which performs a deep inspection of the provided query to ensure that all clauses are of type
     * "should" (an OR operator, for Boolean queries).
     *
     *
     * @param theQuery
     * @return
     */
    public static boolean checkQueryShouldOnly(Query theQuery) {
        if (theQuery instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) theQuery;
            for (BooleanClause clause : bq.clauses()) {
                // Any MUST or MUST_NOT clause at any depth gives false. A non-boolean query counts
                // as should-only.
                if (clause.getOccur() != BooleanClause.Occur.SHOULD)
                    return false;
                if (clause.getQuery() instanceof BooleanQuery)
                    if (!checkQueryShouldOnly(clause.getQuery()))
                        return false;
            }

            return true;
        } else
            return true;
    }

    /**
     * Recursively collects the terms of the given query; multi-term queries only contribute a term for their field.
     *
     *
     * @param theQuery
     * @param inputTermsSet
     */
    static void extractTerms(Query theQuery, Set<Term> inputTermsSet) {
        if (theQuery instanceof BooleanQuery) {
            BooleanQuery bq = (BooleanQuery) theQuery;
            for (BooleanClause clause : bq.getClauses()) {
                extractTerms(clause.getQuery(), inputTermsSet);
            }

        } else if (theQuery instanceof MultiTermQuery) {
            MultiTermQuery mtq = (MultiTermQuery) theQuery;
            // Only the field of a multi-term query is recorded, as a term with empty text, so
            // these queries still add their field.
            inputTermsSet.add(new Term(mtq.getField()));

        } else {
            theQuery.extractTerms(inputTermsSet);
        }
    }

    public static Set<String> extractQueryFields(Query theQuery) {
        // The set removes repeats, so only distinct field names remain. For example, "name:a OR
        // name:b*" gives {name}.
        Set<Term> termsSet = new HashSet<Term>();
        extractTerms(theQuery, termsSet);

        Set<String> fieldsSet = new HashSet<String>();
        Iterator<Term> termsIter = termsSet.iterator();
        while (termsIter.hasNext()) {
            fieldsSet.add(termsIter.next().field());
        }

        return fieldsSet;

    }

    static QueryBuilder makeDefaultTextSearch(String textSearchString, boolean lowercaseExpandedTerms) {
        QueryStringQueryBuilder builder = QueryBuilders.queryString(textSearchString);
        for (String f : DEFAULT_TEXT_SEARCH_FIELDS) builder.field(f);
        // Decides whether expanded terms such as wildcard and prefix terms are lowercased before
        // searching.
        builder.lowercaseExpandedTerms(lowercaseExpandedTerms);
        return builder;
    }

    /**
     * A method to abstract the method for constructing a query based on Lucene/ES query syntax.
     *
     * Each search string is parsed first; a single-term "fieldName:value" search without wildcards on one of the
     * {@link #DEFAULT_TEXT_SEARCH_FIELDS} becomes a match query. Otherwise a default search against all default
     * fields is generated, once with lowercased expanded terms and once without.
     *
     * Default values are: Id, name, owner, tags and status fields.
     *
     *
     * @param textSearchList
     * @return null if the provided array is null or empty
     */
    public static QueryBuilder makeQueryStringQuery(List<String> textSearchList) {
        // Each search string adds should clauses to one bool query, so a match on any one string
        // is enough.
        if (textSearchList == null || textSearchList.isEmpty()) {
            return null;
        }
        BoolQueryBuilder result = QueryBuilders.boolQuery();
        Query parsedQuery;
        for (String textSearch : textSearchList) {
            try {
                // KeywordAnalyzer keeps each value as a single token. A string that fails to parse
                // falls through to the default search below.
                parsedQuery =
                        QueryUtils.parseQueryString(textSearch, new KeywordAnalyzer(), DEFAULT_TEXT_SEARCH_FIELDS, true);
            } catch (ParseException e) {
                parsedQuery = null;
            }
            if (parsedQuery != null) {
                final Set<Term> queryTerms = new java.util.HashSet<Term>();
                extractTerms(parsedQuery, queryTerms);

                // Only a search with one distinct term qualifies. For example, "name:foo" becomes
                // a match query on name for "foo", while "name:foo*" or "name:a AND owner:b" fall
                // through.
                if (queryTerms.size() == 1) {
                    int fieldMarkerIdx = textSearch.indexOf(":");
                    if (fieldMarkerIdx != -1) {
                        // Only a "*" after the colon is checked. The text before the colon must
                        // equal a default field exactly.
                        if (textSearch.indexOf('*', fieldMarkerIdx + 1) == -1) {
                            String fieldName = textSearch.substring(0, fieldMarkerIdx);
                            if (Arrays.asList(DEFAULT_TEXT_SEARCH_FIELDS).contains(fieldName)) {
                                // Case of "fieldName:matchTerm" with no wildcards
                                String fieldData = textSearch.substring(fieldMarkerIdx + 1);
                                result.should(QueryBuilders.matchQuery(fieldName, fieldData));
                                continue;
                            }
                        }
                    }
                }
            }
            // Searches both with and without lowercasing of expanded terms, so a hit under either
            // rule matches.
            result
                    .should(QueryUtils.makeDefaultTextSearch(textSearch, true))
                    .should(QueryUtils.makeDefaultTextSearch(textSearch, false));
        }
        return result;
    }

    /**
     * Construct multi-field prefix matching query (e.g. prefix query operating on multiple fields).
     *
     *
     * @param fields      field (or array of fields) to be matched
     * @param prefixQuery prefix query string.
     * @return prefix query (or boolean query in case of an array of fields).
     * Or {@code null} in case {@code prefixQuery} is null.
     */
    public static QueryBuilder makeMultiPrefixQuery(String[] fields, String prefixQuery) {
        // A null prefix returns null. Each field adds its own should prefix clause.
        if (prefixQuery == null) return null;
        BoolQueryBuilder orQuery = QueryBuilders.boolQuery();
        for (String field : fields) {
            orQuery.should(QueryBuilders.prefixQuery(field, prefixQuery));
        }
        return orQuery;
    }

    /**
     * Generate a term filter on field {@link CascadingFields#SLICE_KIND}. If given parameter is null, {@code null} is returned.
     *
     *
     * @param kind
     * @return
     */
    public static TermFilterBuilder makeProcessKindFilter(Enum kind) {
        if (kind == null) return null;
        return FilterBuilders.termFilter(CascadingFields.SLICE_KIND, kind);
    }

    public static HasParentQueryBuilder makeParentQuery(final ProcessType type, QueryBuilder parentQueryBuilder) {
        if (type == null) return null;
        return QueryBuilders.hasParentQuery(type.name(), parentQueryBuilder);
    }

    public static FilterBuilder makeNotNullStatusFilter() {
        return FilterBuilders.existsFilter(StatsFields.STATUS);
    }

    public static FilterBuilder makeStatusFilter(final Collection<Status> status) {
        FilterBuilder result;
        // Null or empty returns null. One status uses a term filter; several use a terms filter.
        if (status == null || status.isEmpty()) {
            result = null;
        } else if (status.size() == 1) {
            result = FilterBuilders.termFilter(StatsFields.STATUS, status.iterator().next().toString());
        } else {
            result = FilterBuilders.termsFilter(StatsFields.STATUS, toStringArray(status));
        }
        return result;
    }

    public static String[] extractTimeZoneStringFromDateString(final String dateString) {
        // Splits on single spaces. The last token counts as a zone only when TimeZone.getTimeZone
        // does not resolve it to GMT, which is its result for unknown IDs. So "01/03/2014
        // Europe/Paris" gives ["01/03/2014", "Europe/Paris"], while "01/03/2014 noon" or a
        // trailing "GMT" gives null.
        String[] splits = dateString.split(" ");
        if (splits.length < 2) return null;
        if (!TimeZone.getTimeZone(splits[splits.length - 1]).equals(TimeZone.getTimeZone("GMT"))) {
            return new String[]{StringUtils.join(splits, ' ', 0, splits.length - 1), splits[splits.length - 1]};
        } else return null;
    }

    public static org.joda.time.Instant getSinceOrTillDate(final String statusIntervalString) {
        // The first non-digit character sends the whole string to Natty parsing. Digits only are
        // read as epoch milliseconds, for example "1388707200000".
        for (int i = 0; i < statusIntervalString.length(); i++) if (!Character.isDigit(statusIntervalString.charAt(i))) {
            // SINCE/TILL Date can be epoch, or date in Natty format.
            // A trailing time zone is split off, e.g. "01/03/2014 America/Cayman".

            String[] timezoneExtractStrings = extractTimeZoneStringFromDateString(statusIntervalString);
            if (timezoneExtractStrings == null) {
                NattyInstantConverter nic = new NattyInstantConverter();
                return nic.convert(statusIntervalString);
            } else {
                TimeZone tz = TimeZone.getTimeZone(timezoneExtractStrings[1]);
                NattyInstantConverter nis = new NattyInstantConverter(tz);
                return nis.convert(timezoneExtractStrings[0]);
            }
        }
        return new org.joda.time.Instant(Long.valueOf(statusIntervalString));
    }

    public static Interval getBetweenDate(String paramStatusIntervalBetween) {
        NattyIntervalConverter nis = new NattyIntervalConverter();
        return nis.convert(paramStatusIntervalBetween);
    }

    public static Interval getDateInterval(final String paramStatusIntervalBetween, final String paramStatusIntervalSince, final String paramStatusIntervalTill) {
        // Sanity check of input parameters for status interval filtering
        if (StringUtils.isNotBlank(paramStatusIntervalBetween)) {
            return getBetweenDate(paramStatusIntervalBetween);
        }
        Instant sinceDate = StringUtils.isNotBlank(paramStatusIntervalSince) ? getSinceOrTillDate(paramStatusIntervalSince) : null;
        Instant tillDate = StringUtils.isNotBlank(paramStatusIntervalTill) ? getSinceOrTillDate(paramStatusIntervalTill) : null;
        if (sinceDate == null && tillDate == null) {
            return null;
        } else if (sinceDate != null && tillDate != null) {
            return new Interval(sinceDate, tillDate);
        } else if (sinceDate != null) {
            return new Interval(sinceDate, new Instant());
        } else {
            return new Interval(Days.days(2), tillDate);
        }
    }

    public static StatusInterval getStatusInterval(StatusTime statusTime, final String paramStatusIntervalBetween, final String paramStatusIntervalSince, final String paramStatusIntervalTill) {
        // Sanity check of input parameters for status interval filtering
        if (StringUtils.isNotBlank(paramStatusIntervalBetween)) {
            Interval betweenInterval = getBetweenDate(paramStatusIntervalBetween);
            return new StatusInterval(statusTime, betweenInterval.getStartMillis(), betweenInterval.getEndMillis());
        }
        Instant sinceDate = StringUtils.isNotBlank(paramStatusIntervalSince) ? getSinceOrTillDate(paramStatusIntervalSince) : null;
        Instant tillDate = StringUtils.isNotBlank(paramStatusIntervalTill) ? getSinceOrTillDate(paramStatusIntervalTill) : null;
        // Either bound may be null when only since or only till is given.
        if (sinceDate == null && tillDate == null) return null; else return new StatusInterval(statusTime,
                sinceDate != null ? sinceDate.getMillis() : null,
                tillDate != null ? tillDate.getMillis() : null);
    }

    public static StatusTime getStatusTime(String statusTime) {
        // A blank value defaults to started. An unknown name makes valueOf throw
        // IllegalArgumentException.
        return StringUtils.isNotBlank(statusTime) ? StatusTime.valueOf(statusTime) : StatusTime.started;
    }

    public static RangeQueryBuilder makeStatusDateQuery(StatusInterval statusInterval) {
        if (statusInterval == null) return null;
        // The start keeps the builder's default inclusive lower bound. The end is excluded, so
        // consecutive intervals do not overlap.
        RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery(statusInterval.getStatusTime().field);
        if (statusInterval.getStartTime() != null) rangeQuery = rangeQuery.from(statusInterval.getStartTime());
        if (statusInterval.getEndTime() != null) rangeQuery = rangeQuery.to(statusInterval.getEndTime()).includeUpper(false);
        return rangeQuery;
    }

    public static RangeFilterBuilder makeStatusDateFilter(StatusInterval statusInterval) {
        if (statusInterval == null) return null;
        // Same bounds as makeStatusDateQuery, expressed as a filter.
        RangeFilterBuilder rangeFilter = FilterBuilders.rangeFilter(statusInterval.getStatusTime().field);
        if (statusInterval.getStartTime() != null) rangeFilter = rangeFilter.from(statusInterval.getStartTime());
        if (statusInterval.getEndTime() != null) rangeFilter = rangeFilter.to(statusInterval.getEndTime()).includeUpper(false);
        return rangeFilter;
    }

    public static FilterBuilder makeDurationRangeFilter(DurationInterval durationInterval) {
        // Returns null for the NULL instance, for null, or for a definition with neither bound.
        // The bounds themselves are read from the interval, not the definition, and are both left
        // inclusive.
        if (durationInterval == DurationInterval.NULL || durationInterval == null || (durationInterval.getDurationDef() != null && durationInterval.getDurationDef().getBegin() == null && durationInterval.getDurationDef().getEnd() == null))
            return null; else {
            DurationDef durationDef = durationInterval.getDurationDef();
            RangeFilterBuilder rangeFilter = FilterBuilders.rangeFilter(durationDef.getDurationField());
            if (durationInterval.getBegin() != null) rangeFilter.from(durationInterval.getBeginMillis());
            if (durationInterval.getEnd() != null) rangeFilter.to(durationInterval.getEndMillis());
            return rangeFilter;
        }
    }

    public static HistogramFacetBuilder makePeriodHistogramFacet(String facetName, final String termName, DurationPeriod durationPeriod) {
        // Bucket width is the period length in milliseconds.
        return FacetBuilders.histogramFacet(facetName).field(termName).interval(durationPeriod.getPeriodMillis());
    }

    public static HistogramBuilder makePeriodHistogramAggregation(String name, final String termName, DurationPeriod durationPeriod) {
        return AggregationBuilders.histogram(name).field(termName).interval(durationPeriod.getPeriodMillis());
    }

    public static TermsBuilder makeTermsAggregation(String name, final String termName) {
        return AggregationBuilders.terms(name).field(termName);
    }
}
