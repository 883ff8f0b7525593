/*
 * Gathers user fields through chained setters and turns them into an immutable User, hashing a
 * clear password with the user's id as the salt. A caller starts at builder(), may copy an
 * existing user with fromTemplate, applies changes, and then calls build. buildPublic gives the
 * same user with no hash. The static reflectUpdateNotNull copies a fixed set of request parameters
 * straight onto an existing User.
 */
package driven.management.entity;

import driven.management.util.ReflectUtil;

import java.util.Date;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class UserBuilder {

    String id = null;
    String name = null;
    String email = null;
    Boolean isAdmin = Boolean.FALSE;
    String password = null;
    String hash = null;
    Boolean mustChangePassword = Boolean.FALSE;

    /**
     * The dates default to the epoch (new Date(0)) rather than null until a mark method or
     * fromTemplate sets them.
     */
    Date created = new Date(0);
    Date modified = new Date(0);
    Date lastLogin = new Date(0);

    String externalId = null;

    private UserBuilder() {
    }

    public static UserBuilder builder() {
        return new UserBuilder();
    }

    public UserBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public UserBuilder withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * The clear password is kept only until build, which replaces hash with a hash of this
     * password.
     */
    public UserBuilder withPassword(String clear) {
        this.password = clear;
        return this;
    }

    public UserBuilder isAdmin(Boolean is) {
        this.isAdmin = is;
        return this;
    }

    public UserBuilder withEmail(String email) {
        this.email = email;
        return this;
    }

    public UserBuilder mustChangePassword(Boolean on) {
        this.mustChangePassword = on;
        return this;
    }

    public UserBuilder markModified() {
        this.modified = new Date();
        return this;
    }

    /**
     * created and modified share one Date instance, and lastLogin goes back to null so a new
     * account has no login time.
     */
    public UserBuilder markCreated() {
        this.created = new Date();
        this.modified = created;
        this.lastLogin = null;
        return this;
    }

    public UserBuilder markLastLogin() {
        this.lastLogin = new Date();
        return this;
    }
    
    public UserBuilder withExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    /**
     * Copies the stored hash but no password, so build keeps the existing hash unless withPassword
     * is called afterwards.
     */
    public UserBuilder fromTemplate( User user ) {
        this.id = user.getId();
        this.name = user.getName();
        this.hash = user.getHash();
        this.email = user.getEmail();
        this.isAdmin = user.getIsAdmin();
        this.mustChangePassword = user.getMustChangePassword();
        this.created = user.getCreated();
        this.modified = user.getModified();
        this.lastLogin = user.getLastLogin();
        this.externalId = user.getExternalId();
        return this;
    }

    /**
     * reflectUpdateNotNull can change only these field names, and it ignores any other key in
     * params.
     */
    final private static String[] UPDATEABLE_FIELDS =
            { "name", "isAdmin", "externalId", "email" };

    /**
     * A null value or an absent key leaves the field as it is, so this method can never clear a
     * field.
     */
    public static void reflectUpdateNotNull(User record,
                                            Map<String, Object> params)
    {
        for( String fieldName : UPDATEABLE_FIELDS ) {
            Object value = params.get(fieldName);
            if (value != null) {
                ReflectUtil.setInstanceFieldIfExistsSafe(record, fieldName, value);
            }
        }
    }


    /**
     * The id is settled before hashing because it is the salt: a builder with no id gets a new one
     * here, and that same id is both stored and hashed with the password.
     */
    public User build() {
        if (id == null) {
            id = Entity.newId();
        }
        if (password != null) {
            hash = hash(id, password);
        }
        return new User(id, name, hash, email, isAdmin,
                        mustChangePassword, created, modified, lastLogin,
                        externalId);
    }
    
    
    /**
     * Passes null for the hash and creates neither an id nor a hash, so the result keeps whatever
     * id was set, which may be null.
     */
    public User buildPublic() {
        return new User(id, name, null, email, isAdmin,
                        mustChangePassword, created, modified, lastLogin,
                        externalId);
    }

    /**
     * Returns null if either argument is null. Otherwise the salt and the password are each
     * SHA-256 hashed to hex, the two hex strings are joined, and the joined string is hashed
     * again, giving a 64-character lowercase hex digest.
     */
    public static String hash(String salt, String password) {
        if (salt == null || password == null) {
            return null;
        }

        return DigestUtils.sha256Hex(
                DigestUtils.sha256Hex(salt) + DigestUtils.sha256Hex(password)
            );
    }

}
