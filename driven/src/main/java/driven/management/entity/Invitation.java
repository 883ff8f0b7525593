/*
 * Records that a creator invited a user to a team, plus creation and last change times. The
 * accepted flag is null while pending, and accept and decline return new invitations with that
 * flag set and a fresh modified time, leaving the original untouched. check tells whether a given
 * user is the one invited to a team.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Invitation extends Entity {
  final String userId;

  final String creatorId;

  final String teamId;

  /**
   * Three states: null pending, true accepted, false declined.
   */
  final Boolean accepted;

  final Date created;

  final Date modified;



  @JsonCreator
  public Invitation(@JsonProperty("id") String id, @JsonProperty("userId") String userId, @JsonProperty("creatorId") String creatorId, @JsonProperty("teamId") String teamId, @JsonProperty("accepted") Boolean accepted, @JsonProperty("created") Date created, @JsonProperty("modified") Date modified) {
    super(id, Type.invitation);
    this.userId = userId;
    this.creatorId = creatorId;
    this.teamId = teamId;
    this.accepted = accepted;
    this.created = created;
    this.modified = modified;
  }

  /**
   * Public, so besides the EMPTY sentinel callers can also build all-null invitations.
   */
  public Invitation() {
    this.userId = null;
    this.creatorId = null;
    this.teamId = null;
    this.accepted = null;
    this.created = null;
    this.modified = null;
  }

  public static Invitation create(User user, User creator, Team team) {
    return new Invitation(newId(), user.getId(), creator.getId(), team.getId(), null, new Date(), null);
  }

  public static Invitation accept(Invitation invitation) {
    // Keeps id, user, creator, team and creation time; only accepted and modified change.
    return new Invitation(invitation.getId(), invitation.getUserId(), invitation.getCreatorId(), invitation.getTeamId(), true, invitation.getCreated(), new Date());
  }

  public static Invitation decline(Invitation invitation) {
    return new Invitation(invitation.getId(), invitation.getUserId(), invitation.getCreatorId(), invitation.getTeamId(), false, invitation.getCreated(), new Date());
  }

  /**
   * True only for a non-empty user whose id equals the invited user id, and only when the
   * invitation names a team.
   */
  public boolean check(User user) {
    return !user.isEmpty() && user.getId().equals(userId) && teamId != null;
  }

  public String getUserId() {
    return this.userId;
  }

  public String getCreatorId() {
    return this.creatorId;
  }

  public String getTeamId() {
    return this.teamId;
  }

  public Boolean getAccepted() {
    return this.accepted;
  }

  public Date getCreated() {
    return this.created;
  }

  public Date getModified() {
    return this.modified;
  }



  /**
   * Shared sentinel returned by emptyObject.
   */
  public static final Invitation EMPTY = new Invitation();

  @Override
  public Entity emptyObject() { return EMPTY; }
}
