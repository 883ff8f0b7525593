/*
 * Represents a key issued for another entity, recording that entity's id and type; createKey gives
 * each new key a fresh id.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Key extends Entity {
  final String entityId;

  final Type entityType;

  @JsonCreator
  public Key(@JsonProperty("id") String id, @JsonProperty("entityId") String entityId, @JsonProperty("entityType") Type entityType) {
    super(id, Type.key);
    this.entityId = entityId;
    this.entityType = entityType;
  }

  /**
   * Shared sentinel returned by emptyObject.
   */
  public static final Key EMPTY = new Key();

  private Key() {
    entityId = null;
    entityType = null;
  }

  public static Key createKey(Entity identity) {
    return new Key(newId(), identity.getId(), identity.getType());
  }

  public String getEntityId() {
    return entityId;
  }

  public Type getEntityType() {
    return this.entityType;
  }

  @Override
  public Key emptyObject() {
    return EMPTY;
  }

}
