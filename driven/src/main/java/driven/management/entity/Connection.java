/*
 * Stores a named connection of some type with base parameters, per-team parameter maps and who
 * created and last changed it and when. newConnection fills in a fresh id, empty parameter holders
 * and a single timestamp for both creation and modification. Equality goes by id alone, with the
 * empty sentinel equal only to other empty connections.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Connection extends Entity {
  /**
   * Shared sentinel returned by emptyObject and the only instance built by the private
   * constructor.
   */
  public static final Connection EMPTY = new Connection();

  final String connType;

  final String name;

  final String description;

  final Map<String, String> baseParams;

  final String createdById;

  final Date created;

  final Date lastModified;

  final String lastModifiedById;

  /**
   * A list of string maps, one per entry; newConnection starts it empty.
   */
  final List<Map<String, String>> teamParams;

  @JsonCreator
  public Connection(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("connType") String connType, @JsonProperty("baseParams") Map<String, String> baseParams, @JsonProperty("description") String description, @JsonProperty("createdById") String createdById, @JsonProperty("created") Date created, @JsonProperty("lastModified") Date lastModified, @JsonProperty("lastModifiedById") String lastModifiedById, @JsonProperty("teamParams") List<Map<String, String>> teamParams) {
    super(id, Type.connection);
    this.name = name;
    this.connType = connType;
    this.description = description;
    this.baseParams = baseParams;
    this.createdById = createdById;
    this.created = created;
    this.lastModified = lastModified;
    this.lastModifiedById = lastModifiedById;
    this.teamParams = teamParams;
  }

  private Connection() {
    name = null;
    connType = null;
    description = null;
    baseParams = null;
    createdById = null;
    created = null;
    lastModified = null;
    lastModifiedById = null;
    teamParams = null;
  }

  public static Connection newConnection(String name, String connType, String description, String userId) {
    Date creationDate = new Date();
    // The same Date instance is used for created and lastModified, and lastModifiedById starts
    // null.
    return new Connection(newId(), name, connType, new HashMap<String,String>(), description, userId, creationDate, creationDate, null, new ArrayList<Map<String, String>>());
  }

  public String getName() {
    return this.name;
  }

  public String getConnType() {
    return connType;
  }

  public String getDescription() {
    return this.description;
  }

  public Map<String, String> getBaseParams() {
    return baseParams;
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

  public String getLastModifiedById() {
    return this.lastModifiedById;
  }

  public List<Map<String, String>> getTeamParams() {
    return this.teamParams;
  }

  @Override
  @JsonIgnore
  public boolean equals(Object o) {
    // instanceof is false for null, so comparing with null returns false.
    if (!(o instanceof Connection)) {
      return false;
    }
    // Two empty connections are equal; two non-empty ones are equal when their ids match even if
    // every other field differs; empty against non-empty is unequal.
    if (this.isEmpty && ((Connection) o).isEmpty) {
      return true;
    }
    if (!this.isEmpty && !((Connection) o).isEmpty) {
      return this.getId().equals(((Connection) o).getId());
    }
    return false;
  }

  @Override
  public Connection emptyObject() {
    return EMPTY;
  }
}
