/*
 * Binds the generic entity client to Team, using the class's simple name as the type and
 * Team.EMPTY as the empty result.
 */
package driven.common.es.client.entity;

import driven.management.entity.Team;

import org.elasticsearch.client.Client;

public class TeamClient extends EntityClient<Team> {

    public TeamClient(Client client) {
        super(client, "entity_4", "current_entity", Team.class.getSimpleName());
    }

    @Override
    public Team emptyObject() {
        return Team.EMPTY;
    }
}
