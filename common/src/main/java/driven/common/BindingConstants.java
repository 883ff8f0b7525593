/*
 * Supplies the entityId field name and the unqualified Binding class name as shared constants.
 */
package driven.common;

import driven.management.entity.Binding;

public class BindingConstants
  {
  /** Field ENTITY_ID */
  public static final String ENTITY_ID = "entityId";

  public static String getTypeName()
    {
    return Binding.class.getSimpleName();
    }
  }
