/*
 * Checks that MetaBase.validate, called on an AppMeta, returns an accepted value unchanged and
 * allows null on a nullable field. It must throw DrivenException for a value of the wrong type or
 * for null on any other field.
 */
package driven.management.meta;

import driven.DrivenException;
import driven.management.scope.AppMeta;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class MetaBaseTest {

  @Test
  public void validateRefusesValueOfWrongType() {
    AppMeta app = new AppMeta();
    assertEquals("wordcount", app.validate(CascadingFields.NAME, "wordcount"));
    // A Long passes for the Number-typed child count.
    assertEquals(3L, app.validate(StatsFields.CHILD_COUNT, 3L));
    try {
      app.validate(CascadingFields.NAME, 42);
      fail("a number was accepted as a name");
    } catch (DrivenException expected) {
    }
  }

  @Test
  public void validateRefusesNullOnFieldWithoutNullAllowed() {
    AppMeta app = new AppMeta();
    assertNull(app.validate(InfoFields.JAR_NAME, null));
    try {
      app.validate(InfoFields.COMMAND, null);
      fail("null was accepted for a field without @NullAllowed");
    } catch (DrivenException expected) {
    }
  }
}
