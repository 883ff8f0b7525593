package driven.management.util;

import java.lang.reflect.Field;

/** Class loading and field helpers that answer null or nothing instead of throwing. */
public class ReflectUtil {

  public static boolean canLoad(String className) {
    return loadClass(className) != null;
  }

  public static Class loadClass(String className) {
    try {
      // False skips static initializers; a LinkageError, such as a missing dependency, also reads
      // as not loadable.
      return Class.forName(className, false, ReflectUtil.class.getClassLoader());
    } catch (ClassNotFoundException | LinkageError exception) {
      return null;
    }
  }

  public static Object newInstance(ClassLoader classLoader, String className) {
    try {
      // Any failure, including a missing no-argument constructor or one that throws, gives null.
      return classLoader.loadClass(className).newInstance();
    } catch (Exception | LinkageError exception) {
      return null;
    }
  }

  // sets the field, final or not, declared by the target's class or a superclass; does nothing when that fails
  public static void setInstanceFieldIfExistsSafe(Object target, String fieldName, Object value) {
    // The most derived declaration wins, so a field shadowed in a subclass is set there, not in
    // the superclass.
    for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(target, value);
        return;
      } catch (NoSuchFieldException exception) {
        // look in the superclass
      } catch (Exception exception) {
        return;
      }
    }
  }
}
