/*
 * Converts users into their public form by loading each into a UserBuilder template and calling
 * buildPublic.
 */
package driven.common.datamodel.entity;

import driven.management.entity.User;
import driven.management.entity.UserBuilder;

import java.util.ArrayList;
import java.util.List;

public class UserUtil
  {
  public static User publicView( User user )
    {
    return UserBuilder.builder().fromTemplate( user ).buildPublic();
    }

  public static List<User> publicView(List<User> users )
    {
    List<User> list = new ArrayList<>();

    // A null list yields an empty list, so this overload never returns null.
    if( users == null )
      return list;

    for( User user : users )
      list.add( UserBuilder.builder().fromTemplate( user ).buildPublic() );

    return list;
    }
  }
