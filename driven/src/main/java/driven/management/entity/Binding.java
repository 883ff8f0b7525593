/*
 * Links an app to another entity, recording that entity's id and type and when the link was made.
 * create derives the binding's id from the two ids, so the same app and entity always give the
 * same binding id.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigInteger;
import java.util.Date;

public class Binding extends Entity {
  /**
   * Shared sentinel returned by emptyObject.
   */
  public static final Binding EMPTY = new Binding();

  final String appId;

  final String entityId;

  final Type entityType;

  final Date created;

  @JsonCreator
  public Binding(@JsonProperty("id") String id, @JsonProperty("appId") String appId, @JsonProperty("entityId") String entityId, @JsonProperty("entityType") Type entityType, @JsonProperty("created") Date created) {
    super(id, Type.app);
    this.appId = appId;
    this.entityId = entityId;
    this.entityType = entityType;
    this.created = created;
  }

  private Binding() {
    appId = null;
    entityId = null;
    entityType = null;
    created = null;
  }

  public static Binding create(String appId, Entity entity) {
    // Both ids must be hex strings or BigInteger throws NumberFormatException. XOR is symmetric
    // and drops leading zeros: "0F" xor "03" gives "C", and "00A1" xor "00A0" gives "1".
    BigInteger idInt = new BigInteger(appId, 16).xor(new BigInteger(entity.getId(), 16));
    String idStr = idInt.toString(16).toUpperCase();
    return new Binding(idStr, appId, entity.getId(), entity.getType(), new Date());
  }

  @Override
  public Binding emptyObject() {
    return EMPTY;
  }

  public String getAppId() {
    return appId;
  }

  public String getEntityId() {
    return entityId;
  }

  public Type getEntityType() {
    return this.entityType;
  }

  public Date getCreated() {
    return created;
  }

  @Override
  @JsonIgnore
  public String toString() {
    return "Binding{appId='" + appId + '\'' + ", entityId='" + entityId + '\'' + ", entityType=" + entityType + ", created=" + created + '}';
  }
}
