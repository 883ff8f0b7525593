/*
 * Base of the stored entities: an id, a Type, and a flag marking an empty instance, set only by
 * the no-argument constructor. Type ties each entity kind to the class that holds its data.
 * getDataClass(String) maps an Elasticsearch document type back to that class; getESDocumentType
 * gives that type as the class's simple name. When no kind matches, it returns null. newId gives a
 * random UUID without hyphens, in upper case: 32 hex characters.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.UUID;

/** Base of the stored entities: id, kind and the EMPTY sentinel flag. */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Entity implements Serializable {

  public enum Type {
    /**
     * app maps to Binding, so a document type named Binding resolves to Binding.class; nullEntity
     * has no class.
     */
    app(Binding.class), connection(Connection.class), invitation(Invitation.class), key(Key.class),
    license(License.class), relation(Relation.class), savedSearch(SavedSearch.class), team(Team.class),
    ticket(Ticket.class), user(User.class), nullEntity(null);

    final Class<? extends Entity> dataClass;

    Type(Class<? extends Entity> dataClass) {
      this.dataClass = dataClass;
    }

    public Class<? extends Entity> getDataClass() {
      return dataClass;
    }

    public static Class<? extends Entity> getDataClass(String esDocType) {
      for (Type type : values()) {
        if (type.dataClass != null && type.dataClass.getSimpleName().equals(esDocType)) {
          return type.dataClass;
        }
      }
      return nullEntity.dataClass;
    }
  }

  protected String id;

  protected Type type;

  protected boolean isEmpty;

  protected Entity() {
    this.isEmpty = true;
  }

  protected Entity(String id, Type type) {
    this.id = id;
    this.type = type;
  }

  public static String newId() {
    return UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }

  public String getId() {
    return id;
  }

  public Type getType() {
    return type;
  }

  @JsonIgnore
  public boolean isEmpty() {
    return isEmpty;
  }

  @JsonIgnore
  public String getESDocumentType() {
    return getClass().getSimpleName();
  }

  public abstract Entity emptyObject();
}
