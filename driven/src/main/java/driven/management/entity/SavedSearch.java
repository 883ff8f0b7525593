/*
 * Stores a named search: its parameters, the view it is shown in with per-view settings, owner,
 * audit dates, a deletion date and public and shared flags. newSearch fills in a fresh id, empty
 * parameter maps and a single timestamp for creation and modification, leaving modifier, deletion
 * and both flags null. Equality goes by id alone, with the empty sentinel equal only to other
 * empty searches.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SavedSearch extends Entity {
  /**
   * Shared sentinel returned by emptyObject.
   */
  public static final SavedSearch EMPTY = new SavedSearch();

  final String name;

  final Map<String, Object> searchParams;

  final String createdById;

  final Date created;

  final Date lastModified;

  final String lastModifiedById;

  /**
   * newSearch leaves this null.
   */
  final Date deleted;

  final String viewType;

  /**
   * Nested string-keyed maps; newSearch starts it empty.
   */
  final Map<String, Map<String, Object>> viewParams;

  /**
   * Nullable; newSearch leaves both flags null.
   */
  final Boolean publicAccess;

  final Boolean shared;


  @JsonCreator
  public SavedSearch(@JsonProperty("id") String id,
                     @JsonProperty("name") String name,
                     @JsonProperty("searchParams") Map<String, Object> searchParams,
                     @JsonProperty("createdById") String createdById,
                     @JsonProperty("created") Date created,
                     @JsonProperty("lastModified") Date lastModified,
                     @JsonProperty("lastModifiedById") String lastModifiedById,
                     @JsonProperty("deleted") Date deleted,
                     @JsonProperty("viewType") String viewType,
                     @JsonProperty("viewParams") Map<String, Map<String, Object>> viewParams,
                     @JsonProperty("publicAccess") Boolean publicAccess,
                     @JsonProperty("shared") Boolean shared ) {
    super(id, Type.savedSearch);
    this.name = name;
    this.searchParams = searchParams;
    this.createdById = createdById;
    this.created = created;
    this.lastModified = lastModified;
    this.lastModifiedById = lastModifiedById;
    this.deleted = deleted;
    this.viewType = viewType;
    this.viewParams = viewParams;
    this.publicAccess = publicAccess;
    this.shared = shared;
  }

  private SavedSearch() {
    name = null;
    searchParams = null;
    createdById = null;
    created = null;
    lastModified = null;
    lastModifiedById = null;
    deleted = null;
    viewType = null;
    viewParams = null;
    publicAccess = null;
    shared = null;
  }

  public static SavedSearch newSearch(String name, String userId, String viewType ) {
    Date creationDate = new Date();
    // The same Date instance is used for created and lastModified.
    return new SavedSearch(newId(), name, new HashMap<String,Object>(), userId, creationDate, creationDate, null, null, viewType, new HashMap<String,Map<String,Object>>(), null, null);
  }

  public String getName() {
    return this.name;
  }

  public Map<String, Object> getSearchParams() {
    return this.searchParams;
  }

  public String getCreatedById() {
    return this.createdById;
  }

  public Date getCreated() {
    return this.created;
  }

  public Date getLastModified() {
    return this.lastModified;
  }

  public Date getDeleted() {
    return this.deleted;
  }

  public String getLastModifiedById() {
    return this.lastModifiedById;
  }

  public String getViewType() { return this.viewType; }

  public Map<String, Map<String, Object>> getViewParams() {
    return viewParams;
  }

  /**
   * Returns the raw Boolean, which may be null, unlike getShared.
   */
  public Boolean getPublicAccess() {
    return publicAccess;
  }

  public boolean getShared() {
    // Null counts as false: null gives false, TRUE gives true.
    return shared != null && shared;
  }

  @Override
  @JsonIgnore
  public boolean equals(Object o) {
    // instanceof is false for null, so comparing with null returns false.
    if (!(o instanceof SavedSearch)) {
      return false;
    }
    // Two empty searches are equal; two non-empty ones are equal when their ids match; empty
    // against non-empty is unequal.
    if (this.isEmpty && ((SavedSearch) o).isEmpty) {
      return true;
    }
    if (!this.isEmpty && !((SavedSearch) o).isEmpty) {
      return this.getId().equals(((SavedSearch) o).getId());
    }
    return false;
  }

  @Override
  public SavedSearch emptyObject() {
    return EMPTY;
  }
}
