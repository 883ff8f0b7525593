/*
 * Holds a named set of properties belonging to a user, with tags and parent ids, and builds a
 * resolved configuration by layering parents under a child. Properties are kept both as the
 * serialized collection and as a name index used by get. The Builder collects ids, parent ids,
 * sorted tags and name-keyed properties, and addProperty decides how a property whose name is
 * already present combines with it. resolve feeds each parent's properties through that Builder in
 * list order and then the child's, so later entries combine with earlier ones according to the
 * earlier entry's update method.
 */
package driven.management.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import driven.management.meta.MetaBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class Configuration extends MetaBase {
  final String id;

  final String name;

  final String userId;

  final List<String> parentIds;

  final Collection<String> tags;

  final Collection<Property> properties;

  /**
   * Built from properties in the constructor and left out of JSON output; after deserialization it
   * is rebuilt the same way.
   */
  @JsonIgnore
  final Map<String, Property> propertyMap;

  @JsonCreator
  public Configuration(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("userId") String userId, @JsonProperty("parentIds") List<String> parentIds, @JsonProperty("properties") Collection<Property> properties, @JsonProperty("tags") Collection<String> tags) {
    this.id = id;
    this.name = name;
    this.userId = userId;
    this.parentIds = parentIds;
    this.properties = properties;
    this.tags = tags;
    this.propertyMap = new HashMap<>();
    // With null properties the index stays empty, so get returns null for every key; with two
    // properties of the same name, the later one wins in the index.
    if (properties != null) {
      for (Property property : properties) {
        propertyMap.put(property.getName(), property);
      }
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Precondition: the template's parent ids, tags and properties must be non-null, since
   * fromTemplate passes each to addAll or a loop.
   */
  public static Builder copy(Configuration template) {
    return new Builder().fromTemplate(template);
  }

  /**
   * With null or empty parents the child itself is returned unchanged. Otherwise the result lists
   * the parents' ids in list order, not the child's own parent ids, and has the union of all tags
   * sorted. Example: a parent with "path"=[a] and update append, then a child with "path"=[b],
   * gives "path"=[a,b]; if that parent property were immutable the child's [b] would be dropped.
   */
  public static Configuration resolve(Configuration child, List<Configuration> parents) {
    Builder builder = new Builder();
    if (parents == null || parents.size() == 0) {
      return child;
    }

    // Order matters: each parent's properties are merged over those of the parents before it.
    for (Iterator<Configuration> itr = parents.iterator(); itr.hasNext(); ) {
      Configuration parent = itr.next();
      builder.withProperties(parent.getProperties());
      builder.addParent(parent.getId());
      builder.withTags(parent.getTags());
    }

    // The child goes last so its values combine with, or replace, everything inherited, while its
    // id, name and user id become those of the result.
    return builder
      .withProperties(child.getProperties())
      .withId(child.getId())
      .withName(child.getName())
      .withUserId(child.getUserId())
      .withTags(child.getTags())
      .build();
  }

  public String getName() {
    return name;
  }

  public String getUserId() {
    return userId;
  }

  public String getId() {
    return id;
  }

  public List<String> getParentIds() {
    return parentIds;
  }

  public Collection<Property> getProperties() {
    return properties;
  }

  public Collection<String> getTags() {
    return tags;
  }

  @JsonIgnore
  public Property get(String key) {
    return propertyMap.get(key);
  }

  /**
   * The tag set is a TreeSet, so tags come out sorted and duplicates collapse; parent ids are a
   * list that keeps order and duplicates; properties are keyed by name.
   */
  public static class Builder {
    String id = null;
    String name = null;
    String userId = null;
    List<String> parentIds = new ArrayList<>();
    Set<String> tags  = new TreeSet<>();
    Map<String, Property> properties = new HashMap<>();

    Builder() {}

    public Builder withNewId() {
      // Yields 32 uppercase hex characters: a random UUID with its hyphens removed.
      this.id = UUID.randomUUID().toString().replace("-","").toUpperCase();
      return this;
    }

    /**
     * Adds to whatever the builder already holds rather than clearing it; template properties are
     * put directly by name, bypassing the merge rules of addProperty.
     */
    public Builder fromTemplate(Configuration template) {
      this.id = template.getId();
      this.name = template.getName();
      this.userId = template.getUserId();
      this.parentIds.addAll(template.getParentIds());
      this.tags.addAll(template.getTags());
      for (Property prop : template.getProperties()) {
        properties.put(prop.getName(), prop);
      }
      return this;
    }

    public Builder withId(String id) {
      this.id = id;
      return this;
    }

    public Builder withName(String name) {
      this.name = name;
      return this;
    }

    public Builder withUserId(String userId) {
      this.userId = userId;
      return this;
    }

    public Builder withParents(Collection<String> ids) {
      this.parentIds.addAll(ids);
      return this;
    }

    public Builder addParent(String id) {
      this.parentIds.add(id);
      return this;
    }

    public Builder withTags(Collection<String> tags) {
      this.tags.addAll(tags);
      return this;
    }

    public Builder addTag(String tag) {
      this.tags.add(tag);
      return this;
    }

    public Builder withProperties(Collection<Property> props) {
      // Each property goes through addProperty, so merge rules apply in collection order.
      for (Property property : props) {
        addProperty(property);
      }
      return this;
    }

    // Values of an already present, mutable property are appended, prepended or replaced
    // according to that property's update method (replace when it has none), in a copy that
    // takes its place, so the configurations it came from keep their values; a new property is
    // simply stored.
    public Builder addProperty(Property property) {
      if (properties.containsKey(property.getName())) {
        Property existing = properties.get(property.getName());
        // A null immutable flag counts as mutable; when the existing property is immutable the
        // incoming one is ignored without error.
        if (!Boolean.TRUE.equals(existing.isImmutable())) {
          List<String> value = new ArrayList<>(existing.getValue());
          // Example with existing [a,b] and incoming [c]: append gives [a,b,c], prepend gives
          // [c,a,b], replace gives [c].
          switch (existing.getUpdate() == null ? UpdateMethod.replace : existing.getUpdate()) {
            case append:
              value.addAll(property.getValue());
              break;
            case prepend:
              value.addAll(0, property.getValue());
              break;
            case replace:
            default:
              value.clear();
              value.addAll(property.getValue());
              break;
          }
          // The replacement keeps the existing property's immutable flag, update method and
          // description; the incoming property's flags are not used.
          properties.put(existing.getName(), new Property(existing.getName(), value, existing.isImmutable(), existing.getUpdate(), existing.getDescription()));
        }
      } else {
        properties.put(property.getName(), property);
      }
      return this;
    }

    public Configuration build() {
      // properties.values() is a live view of the builder's map, and the list and set are the
      // builder's own, so further calls on this builder show through in the built configuration.
      return new Configuration(id, name, userId, parentIds, properties.values(), tags);
    }
  }
}
