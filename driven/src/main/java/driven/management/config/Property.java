/*
 * Describes one configuration setting: a name, an ordered list of string values, an immutable
 * flag, an update method and a description. Instances are built directly by JSON deserialization
 * or through the Builder, which defaults to mutable, replace and an empty description.
 * Configuration's merge reads the flag and update method of the property already present.
 */
package driven.management.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class Property {
  final String name;

  final List<String> value;

  /**
   * A Boolean that may be null; the configuration merge treats null as mutable.
   */
  final Boolean immutable;

  /**
   * May be null; the configuration merge treats null as replace.
   */
  final UpdateMethod update;

  final String description;

  @JsonCreator
  public Property(@JsonProperty("name") String name, @JsonProperty("value") List<String> value, @JsonProperty("immutable") Boolean immutable, @JsonProperty("update") UpdateMethod update, @JsonProperty("description") String description) {
    this.name = name;
    this.value = value;
    this.immutable = immutable;
    this.update = update;
    this.description = description;
  }

  public static Builder builder(String name) {
    return new Builder(name);
  }

  public String getName() {
    return this.name;
  }

  public List<String> getValue() {
    return this.value;
  }

  public Boolean isImmutable() {
    return this.immutable;
  }

  public UpdateMethod getUpdate() {
    return this.update;
  }

  public String getDescription() {
    return this.description;
  }

  public static class Builder {
    final String name;
    /**
     * Values accumulate across withValue calls; there is no way to remove one.
     */
    List<String> value = new ArrayList<>();
    Boolean immutable = Boolean.FALSE;
    UpdateMethod method = UpdateMethod.replace;
    String description = "";

    public Builder(String name) {
      this.name = name;
    }

    public Builder immutable(Boolean immutable) {
      this.immutable = immutable;
      return this;
    }

    public Builder updateMethod(UpdateMethod method) {
      this.method = method;
      return this;
    }

    public Builder withValue(String value) {
      this.value.add(value);
      return this;
    }

    public Builder withValues(String... values) {
      for (String value : values)
        withValue(value);
      return this;
    }

    public Builder withValues(List<String> values) {
      for (String value : values)
        withValue(value);
      return this;
    }

    public Builder withDescription(String description) {
      this.description = description;
      return this;
    }

    /**
     * Hands over the builder's own value list, so later withValue calls on this builder also
     * change the built property.
     */
    public Property build() {
      return new Property(name, value, immutable, method, description);
    }
  }
}
