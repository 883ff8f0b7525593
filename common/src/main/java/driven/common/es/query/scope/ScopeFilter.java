/*
 * Carries the parts of a scope search built from ScopeQueryParameters: term sets that sort
 * requested fields into groups, a query or filter builder for each criterion, stats and info
 * sorts, and two facet lists. Other code fills the fields through setters and reads them back when
 * the search is assembled. createSearch hands the whole object to ScopeQueryFactory. addFacet
 * needs the four term sets to be set first and routes each facet into the info list, the stats
 * list, or both, while result terms live in the inherited Filter state.
 */
package driven.common.es.query.scope;

import com.google.common.base.Predicate;
import com.google.common.collect.Sets;

import driven.common.es.client.ESClient;
import driven.common.es.query.Filter;
import driven.common.es.query.QuerySearch;
import driven.management.meta.StatsFields;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.elasticsearch.index.query.FilterBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.facet.FacetBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;

public class ScopeFilter extends Filter<ScopeQueryParameters>{
    public static final String DEFAULT_SORT = StatsFields.PENDING_TIME;

    /**
     * Term sets grouping requested field names; addFacet reads all four, and none is set here, so
     * each must be assigned before any facet is added.
     */
    private Set<String> commonTerms;
    private Set<String> infoTerms;
    private Set<String> statsTerms;
    private Set<String> unknownTerms;

    private FilterBuilder typeFilter;
    private FilterBuilder idsFilter;
    private QueryBuilder kindQuery;
    private QueryBuilder nameQuery;
    private QueryBuilder ownerQuery;
    private QueryBuilder tagsQuery;
    private FilterBuilder scopeParentsFilter;
    private QueryBuilder statusQuery;
    private QueryBuilder dateFilterQuery;
    private QueryBuilder durationRangeQuery;
    private QueryBuilder textSearchQuery;
    private FilterBuilder entitiesFilter;
    private FieldSortBuilder statsSort;
    private FieldSortBuilder infoSort;
    /**
     * Facet lists for the info and stats sides; a setter replaces the list and drops facets added
     * so far, and the getters return the lists themselves.
     */
    private List<FacetBuilder> infoFacets = new ArrayList<FacetBuilder>();
    private List<FacetBuilder> statsFacets = new ArrayList<FacetBuilder>();

    public ScopeFilter(ScopeQueryParameters query) {
        super(query);
    }

    public ScopeFilter(ScopeQueryParameters query, String... resultTerms) {
        super(query,resultTerms);
    }

    /**
     * Calls the inherited adder and returns this so calls can be chained.
     */
    @Override
    public Filter<ScopeQueryParameters> addResultTerms(String... resultTerms) {
        super.addResultTerms(resultTerms);
        return this;
    }

    /**
     * Delegates to a new ScopeQueryFactory, passing this filter with all its collected parts.
     */
    @Override
    public QuerySearch createSearch(ESClient queryClient) {
        return new ScopeQueryFactory().createSearch(queryClient, this);
    }

    public Set<String> getCommonTerms() {
        return commonTerms;
    }

    public void setCommonTerms(Set<String> commonTerms) {
        this.commonTerms = commonTerms;
    }

    public Set<String> getInfoTerms() {
        return infoTerms;
    }

    public void setInfoTerms(Set<String> infoTerms) {
        this.infoTerms = infoTerms;
    }

    public Set<String> getStatsTerms() {
        return statsTerms;
    }

    public void setStatsTerms(Set<String> statsTerms) {
        this.statsTerms = statsTerms;
    }

    public Set<String> getUnknownTerms() {
        return unknownTerms;
    }

    public void setUnknownTerms(Set<String> unknownTerms) {
        this.unknownTerms = unknownTerms;
    }

    public FilterBuilder getTypeFilter() {
        return typeFilter;
    }

    public void setTypeFilter(FilterBuilder typeFilter) {
        this.typeFilter = typeFilter;
    }

    public FilterBuilder getIdsFilter() {
        return idsFilter;
    }

    public void setIdsFilter(FilterBuilder idsFilter) {
        this.idsFilter = idsFilter;
    }

    public QueryBuilder getKindQuery() {
        return kindQuery;
    }

    public void setKindQuery(QueryBuilder kindQuery) {
        this.kindQuery = kindQuery;
    }

    public QueryBuilder getNameQuery() {
        return nameQuery;
    }

    public void setNameQuery(QueryBuilder nameQuery) {
        this.nameQuery = nameQuery;
    }

    public QueryBuilder getOwnerQuery() {
        return ownerQuery;
    }

    public void setOwnerQuery(QueryBuilder ownerQuery) {
        this.ownerQuery = ownerQuery;
    }

    public QueryBuilder getTagsQuery() {
        return tagsQuery;
    }

    public void setTagsQuery(QueryBuilder tagsQuery) {
        this.tagsQuery = tagsQuery;
    }

    public FilterBuilder getScopeParentsFilter() {
        return scopeParentsFilter;
    }

    public void setScopeParentsFilter(FilterBuilder scopeParentsFilter) {
        this.scopeParentsFilter = scopeParentsFilter;
    }

    public QueryBuilder getStatusQuery() {
        return statusQuery;
    }

    public void setStatusQuery(QueryBuilder statusQuery) {
        this.statusQuery = statusQuery;
    }

    public QueryBuilder getDateFilterQuery() {
        return dateFilterQuery;
    }

    public void setDateFilterQuery(QueryBuilder dateFilterQuery) {
        this.dateFilterQuery = dateFilterQuery;
    }

    public QueryBuilder getDurationRangeQuery() {
        return durationRangeQuery;
    }

    public void setDurationRangeQuery(QueryBuilder durationRangeQuery) {
        this.durationRangeQuery = durationRangeQuery;
    }

    public QueryBuilder getTextSearchQuery() {
        return textSearchQuery;
    }

    public void setTextSearchQuery(QueryBuilder textSearchQuery) {
        this.textSearchQuery = textSearchQuery;
    }

    public FilterBuilder getEntitiesFilter() {
        return entitiesFilter;
    }

    public void setEntitiesFilter(FilterBuilder entitiesFilter) {
        this.entitiesFilter = entitiesFilter;
    }

    public FieldSortBuilder getStatsSort() {
        return statsSort;
    }

    public void setStatsSort(FieldSortBuilder statsSort) {
        this.statsSort = statsSort;
    }

    public FieldSortBuilder getInfoSort() {
        return infoSort;
    }

    public void setInfoSort(FieldSortBuilder infoSort) {
        this.infoSort = infoSort;
    }

    public List<FacetBuilder> getInfoFacets() {
        return infoFacets;
    }

    public void setInfoFacets(List<FacetBuilder> infoFacets) {
        this.infoFacets = infoFacets;
    }

    public List<FacetBuilder> getStatsFacets() {
        return statsFacets;
    }

    public void setStatsFacets(List<FacetBuilder> statsFacets) {
        this.statsFacets = statsFacets;
    }

    /**
     * Returns the inherited result term set itself, so changes through it affect this filter.
     */
    public Set<String> getResultTerms() {
        return resultTerms;
    }

    /**
     * Records the term as a result term, then routes the facet: common, info or unknown terms go
     * to infoFacets, and stats or unknown terms go to statsFacets. An unknown term lands in both
     * lists, a stats-only term only in statsFacets, and a term in no set in neither list, though
     * it is still recorded.
     */
    @Override
    public void addFacet(String term, FacetBuilder facet){
        addResultTerms(term);
        if(commonTerms.contains(term) || infoTerms.contains(term) || unknownTerms.contains(term)){
            infoFacets.add(facet);
        }
        if(statsTerms.contains(term) || unknownTerms.contains(term)){
            statsFacets.add(facet);
        }
    }

    /**
     * True when either facet list holds at least one facet.
     */
    public boolean hasFacets(){
        return !infoFacets.isEmpty() || !statsFacets.isEmpty();
    }

    /**
     * Returns a live Guava filtered view of the result terms whose names contain counters.,
     * skipping nulls, so terms added later show up in it.
     */
    public Set<String> getCounters(){
        return Sets.filter(resultTerms, new Predicate<String>() {
            @Override
            public boolean apply(String input) {
                return input != null && input.contains("counters.");
            }
        });
    }
}
