/*
 * Binds the generic entity client to Ticket, using the class's simple name as the type and
 * Ticket.EMPTY as the empty result.
 */
package driven.common.es.client.entity;

import driven.management.entity.Ticket;

import org.elasticsearch.client.Client;

public class TicketClient extends EntityClient<Ticket> {

    public TicketClient(Client client) {
        super(client, "entity_4", "current_entity", Ticket.class.getSimpleName());
    }

    @Override
    public Ticket emptyObject() {
        return Ticket.EMPTY;
    }

}
