/*
 * Checks a user's password and the format of e-mail and password input with static methods. A
 * password is right when hashing it with the user's id gives the stored hash.
 */
package driven.common.datamodel.entity;

import driven.management.entity.User;
import driven.management.entity.UserBuilder;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/** Password and e-mail checks for users. */
public class UserValidator
  {
  private static final Pattern EMAIL = Pattern.compile( "[^@\\s]+@[^@\\s]+\\.[^@\\s]+" );

  public static boolean validatePassword( User user, String password )
    {
    String hash = UserBuilder.hash( user.getId(), password );

    return hash != null && hash.equals( user.getHash() );
    }

  public static boolean isValidEmailFormat( String email )
    {
    return email != null && EMAIL.matcher( email ).matches();
    }

  public static boolean isValidPasswordFormat( String password )
    {
    return StringUtils.isNotBlank( password );
    }
  }
