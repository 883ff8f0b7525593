/*
 * Ticket is an immutable record that points at another entity by that entity's id, and it is read
 * from JSON through the annotated constructor. A ticket is never changed in place: create makes a
 * new open ticket, and markClosed returns a closed copy. Both stamp their timestamps with the
 * current time.
 */
package driven.management.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class Ticket extends Entity {

    final String entityId;
    final Boolean open;
    final Date created;
    final Date modified;

    /**
     * Jackson fills each argument from the JSON property of the same name, so a property missing
     * from the input arrives as null.
     */
    @JsonCreator
    public Ticket(   @JsonProperty("id") String id,
                     @JsonProperty("entityId") String entityId,
                     @JsonProperty("open") Boolean open,
                     @JsonProperty("created") Date created,
                     @JsonProperty("modified") Date modified  )
    {
        super( id, Type.ticket );
        this.entityId = entityId;
        this.open = open;
        this.created = created;
        this.modified = modified;
    }

    public Ticket() {
        this.entityId = null;
        this.open = null;
        this.created = null;
        this.modified = null;
    }


    /**
     * The new ticket gets a fresh id and starts open, and entity must not be null because its id
     * is read.
     */
    public static Ticket create( Entity entity ) {
        return new Ticket( newId(), entity.getId(), true, new Date(), new Date() );
    }


    /**
     * Builds a new instance that keeps id, entityId and created, sets open to false and sets
     * modified to now, leaving the given ticket as it was.
     */
    public static Ticket markClosed( Ticket ticket ) {
        return new Ticket( ticket.getId(), ticket.getEntityId(), false, ticket.getCreated(), new Date() );
    }

    @Override
    public String getId() {
        return id;
    }

    public String getEntityId() {
        return entityId;
    }

    public Boolean getOpen() {
        return open;
    }

    public Date getCreated() {
        return created;
    }

    public Date getModified() {
        return modified;
    }

    public static final Ticket EMPTY = new Ticket();

    @Override
    public Entity emptyObject() {
        return EMPTY;
    }

}
