/*
 * Holds a license's text as an entity; a private all-null sentinel is returned by emptyObject.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class License extends Entity {
  final String text;
  private static final License EMPTY = new License();

  @JsonCreator
  public License(@JsonProperty("id") String id, @JsonProperty("text") String text) {
    super(id, Type.license);
    this.text = text;
  }

  public License() {
    this.text = null;
  }

  public String getText() {
    return this.text;
  }

  @Override
  public Entity emptyObject() {
    return EMPTY;
  }
}
