/*
 * Records a directed link from a left entity to a right entity, with both types and a creation
 * time. The public factory only allows a team on the right and delegates to a general private
 * builder.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Relation extends Entity {

  /**
   * Shared sentinel returned by emptyObject.
   */
  public static final Relation EMPTY = new Relation();

  final String leftId;

  final Type leftType;

  final String rightId;

  final Type rightType;

  final Date created;

  @JsonCreator
  public Relation(@JsonProperty("id") String id, @JsonProperty("leftId") String leftId, @JsonProperty("leftType") Type leftType, @JsonProperty("rightId") String rightId, @JsonProperty("rightType") Type rightType, @JsonProperty("created") Date created) {
    super(id, Type.relation);
    this.leftId = leftId;
    this.leftType = leftType;
    this.rightId = rightId;
    this.rightType = rightType;
    this.created = created;
  }

  private Relation() {
    leftId = null;
    leftType = null;
    rightId = null;
    rightType = null;
    created = null;
  }

  // create and return the relationship object
  public static Relation create(Entity identity, Team team) {
    return createRelation(identity, team);
  }

  /**
   * The identity becomes the left side and the peer the right; types are copied from the entities
   * as they are at this call.
   */
  private static Relation createRelation(Entity identity, Entity peer) {
    return new Relation(newId(), identity.getId(), identity.getType(), peer.getId(), peer.getType(), new Date());
  }

  @Override
  public Relation emptyObject() {
    return EMPTY;
  }

  public String getLeftId() {
    return leftId;
  }

  public Type getLeftType() {
    return leftType;
  }

  public String getRightId() {
    return rightId;
  }

  public Type getRightType() {
    return rightType;
  }

  public Date getCreated() {
    return created;
  }

}
