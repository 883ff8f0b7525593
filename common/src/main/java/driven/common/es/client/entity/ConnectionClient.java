/*
 * Loads Connection entities from Elasticsearch by team. The search targets the inherited alias and
 * type and matches teamParams.teamId, and the inherited load turns the hits into the returned
 * list.
 */
package driven.common.es.client.entity;

import driven.management.entity.Connection;

import java.io.IOException;
import java.util.List;

import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionClient extends EntityClient<Connection> {
	private final static Logger LOG = LoggerFactory.getLogger(ConnectionClient.class);

	public ConnectionClient(Client client) {
		super(client, "entity_4", "current_entity", Connection.class.getSimpleName());
	}

	@Override
	public Connection emptyObject() {
		return Connection.EMPTY;
	}

	public List<Connection> getConnections(String teamId) throws IOException {
		// The match query sits in a bool must clause, so Elasticsearch analyses the team id by the
		// field's mapping instead of comparing it exactly.
		SearchRequestBuilder builder = getClient().prepareSearch(getAlias()).setTypes(getType())
				.setQuery(QueryBuilders.boolQuery().must(QueryBuilders.matchQuery("teamParams.teamId", teamId)));

		return super.load(builder);
	}
}
