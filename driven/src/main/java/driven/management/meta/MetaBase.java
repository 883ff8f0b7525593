/*
 * Base of metadata types whose attributes are fields and whose values live in objMap, a document
 * map. Static helpers split dotted attribute names and read values out of a map, either under the
 * flat dotted key or along the nested path. validate checks a value against the subclass field
 * named by the first component, and the typed getters read objMap through getSourceAttribute.
 * createMetaMapping returns the name it is given, so constants can be declared through it, while
 * it logs names that a type does not declare.
 */
package driven.management.meta;

import com.fasterxml.jackson.annotation.JsonIgnore;

import driven.DrivenException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Base of the metadata types: declares their attributes as fields and reads them from the wrapped document map. */
public class MetaBase {

  private static final Logger LOG = LoggerFactory.getLogger(MetaBase.class);

  @JsonIgnore
  public Map objMap;

  public MetaBase() {
  }

  public MetaBase(Map objMap) {
    this.objMap = objMap;
  }

  // declares that the given meta types carry the attribute; only warns, as it runs in static initializers
  @SafeVarargs
  public static String createMetaMapping(String attribName, Class<? extends MetaBase>... declaringTypes) {
    try {
      // Only the first component names a field; the rest of a dotted name lies inside that field's
      // value.
      String fieldName = getAttribNameComponents(attribName)[0];
      for (Class<? extends MetaBase> type : declaringTypes) {
        if (findField(type, fieldName) == null) {
          LOG.warn("attribute {} is not declared in {}", attribName, type.getSimpleName());
        }
      }
    } catch (Throwable throwable) {
      // Any failure, a null name included, is logged instead of thrown, so the name is still
      // returned.
      LOG.warn("could not check attribute " + attribName, throwable);
    }
    return attribName;
  }

  public static String[] getAttribNameComponents(String attribName) {
    return attribName.split("\\.");
  }

  // the value under the name itself (query results key dotted names flat), else at its dotted path; a list on the way yields the list of the values of its elements
  public static Object getSourceAttribute(String attribName, Map sourceMap) {
    String[] attribNameComponents = getAttribNameComponents(attribName);
    // A one-part name, or a flat dotted key present in the map, is read directly; for example,
    // {"a.b": 1} gives 1 for a.b.
    if (attribNameComponents.length == 1 || sourceMap.containsKey(attribName)) {
      return sourceMap.get(attribName);
    }
    int currentLevel = 0;
    Object val = sourceMap.get(attribNameComponents[currentLevel]);

    // Each pass steps one component deeper. For parents.id over {parents: [{id: A}, {id: B}]}, the
    // list at level 1 yields [A, B]. A missing step gives null, since null is neither a map nor a
    // list.
    while (currentLevel < attribNameComponents.length - 1) {
      currentLevel += 1;
      if (val instanceof Map) {
        val = ((Map) val).get(attribNameComponents[currentLevel]);
      } else if (val instanceof List) {
        // A list is accepted only before the last component: for a.b.c with a list under a,
        // currentLevel is 1 of 2, and it throws.
        if (currentLevel < attribNameComponents.length - 1) {
          throw new DrivenException("This function does not support nested attributes on List elements");
        }
        List resultVals = new ArrayList<Object>();
        for (Object listVal : (List) val) {
          if (listVal instanceof Map) {
            resultVals.add(((Map) listVal).get(attribNameComponents[currentLevel]));
          } else {
            // Elements that are not maps pass into the result unchanged.
            resultVals.add(listVal);
          }
        }
        val = resultVals;
      } else {
        break;
      }
    }
    return val;
  }

  private static Field findField(Class type, String name) {
    // Walks the superclasses too, so inherited fields count; the first match wins.
    for (Class current = type; current != null; current = current.getSuperclass()) {
      for (Field field : current.getDeclaredFields()) {
        if (field.getName().equals(name)) {
          return field;
        }
      }
    }
    return null;
  }

  // returns the value if it fits the field its attribute names, else throws
  public Object validate(String attribName, Object val) {
    String[] attribNameComponents = getAttribNameComponents(attribName);
    Field field = findField(getClass(), attribNameComponents[0]);
    if (field == null) {
      throw new DrivenException("unknown attribute " + attribName + " for " + getClass().getSimpleName());
    }
    // null passes only for fields marked NullAllowed.
    if (val == null) {
      if (!field.isAnnotationPresent(NullAllowed.class)) {
        throw new DrivenException("attribute " + attribName + " of " + getClass().getSimpleName() + " may not be null");
      }
      return null;
    }
    // The type is checked only for a one-part name; the value of a dotted name lies inside the
    // field and is returned unchecked.
    if (attribNameComponents.length == 1 && !field.getType().isInstance(val)) {
      throw new DrivenException("attribute " + attribName + " of " + getClass().getSimpleName() + " must be a " + field.getType().getSimpleName() + ", not a " + val.getClass().getSimpleName());
    }
    return val;
  }

  public String getStringAttribute(String attrib) {
    Object val = getSourceAttribute(attrib, objMap);
    return val == null ? null : val.toString();
  }

  public long getLongAttribute(String attrib, long dflt) {
    Object val = getSourceAttribute(attrib, objMap);
    // Anything that is not a Number, null and numeric strings included, gives the default.
    return val instanceof Number ? ((Number) val).longValue() : dflt;
  }

  public List<String> getStringListAttribute(String attrib) {
    // The cast checks only that the value is a List; its elements are not checked to be strings.
    return (List<String>) getSourceAttribute(attrib, objMap);
  }
}
