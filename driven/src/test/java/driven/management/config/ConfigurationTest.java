/*
 * Checks that Configuration.resolve merges a child's properties over its parents' without changing
 * the parent objects.
 */
package driven.management.config;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ConfigurationTest {

  @Test
  public void resolvingAChildLeavesItsParentAsItWas() {
    Configuration parent = Configuration.builder().withName("defaults")
      .addProperty(Property.builder("classpath").updateMethod(UpdateMethod.append).withValues("a.jar").build())
      .addProperty(Property.builder("queue").withValues("default").build())
      .build();
    Configuration child = Configuration.builder().withName("nightly")
      .addProperty(Property.builder("classpath").withValues("b.jar").build())
      .addProperty(Property.builder("queue").withValues("night").build())
      .build();

    // The parent's classpath uses the append update method, so the child's b.jar is added after
    // a.jar. queue sets no update method, so the child's night replaces default.
    Configuration resolved = Configuration.resolve(child, Collections.singletonList(parent));

    assertEquals(Arrays.asList("a.jar", "b.jar"), resolved.get("classpath").getValue());
    assertEquals(Arrays.asList("night"), resolved.get("queue").getValue());
    // The parent must still hold its own values after resolving.
    assertEquals(Arrays.asList("a.jar"), parent.get("classpath").getValue());
    assertEquals(Arrays.asList("default"), parent.get("queue").getValue());
  }
}
