/*
 * User is an immutable account record that comes either from JSON or from UserBuilder, and it
 * holds a password hash rather than a clear password. A single shared EMPTY instance, made by the
 * private constructor, is what emptyObject returns.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class User extends Entity {

    /**
     * Built by the private constructor, so every field is null except isAdmin, which is false.
     */
    public static final User EMPTY = new User();

    final String name;
    final String hash;
    final String email;
    final Boolean isAdmin;
    final Boolean mustChangePassword;
    final Date created;
    final Date modified;
    final Date lastLogin;
    
    final String externalId;

    /**
     * Jackson maps each named JSON property to the matching argument, and UserBuilder calls this
     * directly as well, passing a null hash for its public view.
     */
    @JsonCreator
    public User(@JsonProperty("id") String id,
                @JsonProperty("name") String name,
                @JsonProperty("hash") String hash,
                @JsonProperty("email") String email,
                @JsonProperty("isAdmin") Boolean isAdmin,
                @JsonProperty("mustChangePassword") Boolean mustChangePassword,
                @JsonProperty("created") Date created,
                @JsonProperty("modified") Date modified,
                @JsonProperty("lastLogin") Date lastLogin,
                @JsonProperty("externalId") String externalId
            )
    {
        super(id, Type.user);
        this.name = name;
        this.hash = hash;
        this.email = email;
        this.isAdmin = isAdmin;
        this.mustChangePassword = mustChangePassword;
        this.created = created;
        this.modified = modified;
        this.lastLogin = lastLogin;
        this.externalId = externalId;
    }

    /**
     * isAdmin is set to false rather than null, so code reading EMPTY.getIsAdmin() can unbox it
     * without a null check.
     */
    private User() {
        this.name = null;
        this.hash = null;
        this.email = null;
        this.isAdmin = false;
        this.mustChangePassword = null;
        this.created = null;
        this.modified = null;
        this.lastLogin = null;
        this.externalId = null;
    }


    @Override
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHash() {
        return hash;
    }

    public String getEmail() {
        return email;
    }

    public Boolean getIsAdmin() {
        return isAdmin;
    }

    public Boolean getMustChangePassword() {
        return mustChangePassword;
    }

    public Date getModified() {
        return modified;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public String getExternalId() {
        return externalId;
    }

    /**
     * The covariant return type lets callers that hold a User get a User back without a cast.
     */
    @Override
    public User emptyObject() {
        return EMPTY;
    }


}
