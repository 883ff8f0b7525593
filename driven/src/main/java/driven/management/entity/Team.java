/*
 * Represents a team with a name, description, leader, creation time and lists of external links
 * and message rules. Factories create new teams with fresh ids and empty lists, and makeAllTeam
 * builds a pseudo team with a fixed id that stands for all teams together. Equality goes by id
 * alone, with the empty sentinel equal only to other empty teams, and isLeader compares a user's
 * id with the leader id.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Team extends Entity {

  /**
   * Shared sentinel returned by emptyObject.
   */
  public static final Team EMPTY = new Team();

  final String name;

  final String description;

  final String leaderId;

  final Date created;

  final List<Map<String, String>> externalLinks;

  final List<Map<String, String>> messageRules;

  /**
   * Fixed id of the combined pseudo team; isAllTeamId and isAllTeam compare against it.
   */
  static final String ALL_TEAM_FAKE_ID = "0";

  public static final String DEFAULT_TEAM_ID = "000000009D0147679D34B0BA00000000";
  public static final String DEFAULT_TEAM_NAME = "Default";
  public static final String DEFAULT_TEAM_DESC = "The default team for apps without an API key";

  @JsonCreator
  public Team(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("description") String description, @JsonProperty("leaderId") String leaderId, @JsonProperty("created") Date created, @JsonProperty("externalLinks") List<Map<String, String>> externalLinks, @JsonProperty("messageRules") List<Map<String, String>> messageRules) {
    super(id, Type.team);
    this.name = name;
    this.description = description;
    this.leaderId = leaderId;
    this.created = created;
    this.externalLinks = externalLinks;
    this.messageRules = messageRules;
  }

  private Team() {
    name = null;
    description = null;
    leaderId = null;
    created = null;
    externalLinks = null;
    messageRules = null;
  }

  public static Team newTeam(String name) {
    // Leader and description stay null; both lists start empty.
    return new Team(newId(), name, null, null, new Date(), new ArrayList<Map<String, String>>(), new ArrayList<Map<String, String>>());
  }

  public static Team newTeam(String name, String description) {
    return new Team(newId(), name, description, null, new Date(), new ArrayList<Map<String, String>>(), new ArrayList<Map<String, String>>());
  }

  public static boolean isAllTeamId(String id) {
    // The id must be non-null, since equals is called on it.
    return id.equals(ALL_TEAM_FAKE_ID);
  }

  // a fake team that represents all teams together
  public static Team makeAllTeam() {
    // Created is fixed at the epoch, so every pseudo team made here has the same fields.
    return new Team(ALL_TEAM_FAKE_ID, "All teams", null, null, new Date(0), new ArrayList<Map<String, String>>(), new ArrayList<Map<String, String>>());
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

  public String getLeaderId() {
    return leaderId;
  }

  public Date getCreated() {
    return this.created;
  }

  public List<Map<String, String>> getExternalLinks() {
    return this.externalLinks;
  }

  public List<Map<String, String>> getMessageRules() {
    return messageRules;
  }

  @Override
  @JsonIgnore
  public boolean equals(Object o) {
    // instanceof is false for null, so comparing with null returns false.
    if (!(o instanceof Team)) {
      return false;
    }
    // Two empty teams are equal; two non-empty ones are equal when their ids match; empty against
    // non-empty is unequal.
    if (this.isEmpty && ((Team) o).isEmpty) {
      return true;
    }
    if (!this.isEmpty && !((Team) o).isEmpty) {
      return this.getId().equals(((Team) o).getId());
    }
    return false;
  }

  @Override
  public Team emptyObject() {
    return EMPTY;
  }

  @JsonIgnore
  public boolean isAllTeam() {
    return id.equals(ALL_TEAM_FAKE_ID);
  }

  @JsonIgnore
  public boolean isLeader(User user) {
    // An empty user, a user without id or a team without leader is never the leader.
    if ((user.isEmpty()) || (user.getId() == null) || (getLeaderId() == null)) {
      return false;
    }
    return user.getId().equals(getLeaderId());
  }
}
