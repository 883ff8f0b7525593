/*
 * Offers one entry point for storing and querying users, teams, saved searches, connections, keys,
 * bindings, tickets and invitations, where each call is passed to a per-kind client built on a
 * single Elasticsearch Client. Relations tie users and saved searches to teams, so membership,
 * sharing and access checks read or write relations first and then load the linked records.
 * Compound operations such as deleting a connection, a team or saved searches make several client
 * calls in sequence, and an IOException partway through leaves the earlier calls applied. The init
 * methods seed the default team, its key, the admin user and the default saved searches.
 */
package driven.common.es.client.entity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import driven.DrivenException;
import driven.common.es.ESUtil;
import driven.common.es.index.DrivenDataUtils;
import driven.common.es.index.cascading.CascadingIndex;
import driven.management.entity.Binding;
import driven.management.entity.Connection;
import driven.management.entity.Entity;
import driven.management.entity.Entity.Type;
import driven.management.entity.Invitation;
import driven.management.entity.Key;
import driven.management.entity.Relation;
import driven.management.entity.SavedSearch;
import driven.management.entity.Team;
import driven.management.entity.Ticket;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.client.Client;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.metrics.max.InternalMax;
import org.elasticsearch.search.aggregations.metrics.min.InternalMin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityManager
{
	static final Logger LOG = LoggerFactory.getLogger(EntityManager.class);
	
	/**
	 * One client per entity kind, each built in the constructor from the same Client and never
	 * reassigned; relationClient holds the user-to-team and saved-search-to-team links that many
	 * methods here read.
	 */
	final UserClient userClient;
	final TeamClient teamClient;
	final SavedSearchClient savedSearchClient;
	final ConnectionClient connectionClient;
	final RelationClient relationClient;
	final KeyClient keyClient;
	final BindingClient bindingClient;
	final TicketClient ticketClient;
	final InvitationClient invitationClient;
	/**
	 * Used only by deleteFully, to remove a team's apps before its other records are removed.
	 */
	final CascadingIndex cascadingIndex;
	
	public EntityManager(Client client)
	{
		userClient = new UserClient(client);
		teamClient = new TeamClient(client);	
		savedSearchClient = new SavedSearchClient(client);
		connectionClient = new ConnectionClient(client);
		relationClient = new RelationClient(client);
		keyClient = new KeyClient(client);
		bindingClient = new BindingClient(client);
		ticketClient = new TicketClient(client);
		invitationClient = new InvitationClient(client);
		cascadingIndex =  new CascadingIndex(client);
	}
	
	public User create(User user) throws IOException
	{		
		return userClient.create(user);
	}

	public Team create(Team team) throws IOException
	{		
		return teamClient.create(team);
	}
	
	public SavedSearch create(SavedSearch search) throws IOException
	{		
		return savedSearchClient.create(search);
	}
	
	public SavedSearch getSavedSearch(String id) throws IOException
	{		
		return savedSearchClient.get(id);
	}
	
	/**
	 * Merges new values into the stored search and does not replace them. Every stored search
	 * param is nulled first, then the new ones are put over it, so {a:1,b:2} updated with {b:3}
	 * becomes {a:null,b:3}. View params are merged per view key: a key present in viewParams has
	 * its stored inner map nulled and overwritten the same way, a new key is added as given, and
	 * stored keys absent from viewParams are left untouched.
	 */
	public SavedSearch updateSavedSearch(String ssId, String name, Map<String,Object> searchParams,
			String viewType, String userId, Map<String,Map<String,Object>> viewParams) throws IOException
	{		
		SavedSearch ss = savedSearchClient.get(ssId);
		for (Entry<String,Object> entry : ss.getSearchParams().entrySet())
		{
			entry.setValue(null); // does setting to null work with ES to perform delete of field?
		}
		ss.getSearchParams().putAll(searchParams);
		
		// A stored search may have no view params; a fresh map lets the merge below work the same
		// way in both cases.
		Map<String,Map<String,Object>> viewParamsRef = ss.getViewParams() != null ? ss.getViewParams() : new HashMap<>();
		
		if (viewParams != null)
		{
			for (Entry<String,Map<String,Object>> entry : viewParams.entrySet())
			{
				if (viewParamsRef.get(entry.getKey()) != null)
				{
					for (Entry<String,Object> entryOrig : viewParamsRef.get(entry.getKey()).entrySet())
					{
						entryOrig.setValue(null);
					}
					
					viewParamsRef.get(entry.getKey()).putAll(entry.getValue());
				} else
				{
					viewParamsRef.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		// Rebuilds the record so id, creator, creation date, publicAccess and shared are kept from
		// the stored search, while the name, view type, merged params, current time and userId
		// come from this call.
		SavedSearch updSavedSearch = new SavedSearch(ss.getId(), name, ss.getSearchParams(), ss.getCreatedById(),
				ss.getCreated(), Calendar.getInstance().getTime(), userId, null, viewType, viewParamsRef, ss.getPublicAccess(), ss.getShared()); 
		
		return savedSearchClient.update(updSavedSearch,true);
	}
	
	public SavedSearch updateSavedSearch(SavedSearch toBeUpdated) throws IOException
	{		
		return savedSearchClient.update(toBeUpdated);
	}
	
	/**
	 * Each id is deleted one at a time, then every relation whose leftId matches any of the ids is
	 * removed in one bulk call, which drops the team shares of those searches.
	 */
	public void deleteSavedSearches(String... ids) throws IOException
	{
		for (String id : ids)
		{
			savedSearchClient.delete(id);
		}
		
		List<Relation> teamShares = relationClient.forIdentityIds("leftId", ids);
		if (!teamShares.isEmpty())
		{
			// A set, so a relation returned more than once is only passed to the bulk delete once.
			Set<String> relIds = new HashSet<>();
			for (Relation relation : teamShares)
			{
				relIds.add(relation.getId());
			}
			
			relationClient.deleteBulk(relIds.toArray(new String[relIds.size()]));
		}
	}
	
	/**
	 * When all is true, the ids of searches shared with any of the user's teams are gathered and
	 * passed to list along with the user id. sharedIds stays null when all is false, when the user
	 * has no teams, or when none of those teams has a shared search.
	 */
	public List<SavedSearch> getSavedSearches(String userId, String sortBy, boolean ascending, int from, int count, boolean all) throws IOException
	{		
		Set<String> sharedIds = null;
		
		if (all)
		{
			// A placeholder User that carries only the id, with every other field null, used to
			// look up the user's team relations.
			User user = new User(userId, null, null, null, null, null, null, null, null, null);
			List<Team> userTeams = getTeamsForUser(user);
			
			if (!userTeams.isEmpty())
			{
				Set<String> teamIds = new HashSet<>();
				for (Team team : userTeams)
				{
					teamIds.add(team.getId());
				}
				
				List<Relation> sss = relationClient.getRelationsForTeams(Type.savedSearch, teamIds.toArray(new String[teamIds.size()])); 
				if (!sss.isEmpty())
				{
					sharedIds = new HashSet<>();
					for (Relation relation : sss)
					{
						sharedIds.add(relation.getLeftId());
					}
				}
			}
		}
		
		return savedSearchClient.list(userId, sortBy, ascending, from, count, all, sharedIds);
	}
	
	/**
	 * Groups team ids by saved-search id, skipping relations whose right side is not a team.
	 * Relations s1→t1, s1→t2 and s2→t1 give {s1:[t1,t2], s2:[t1]}; a search with no team shares
	 * has no entry in the map.
	 */
	public Map<String,List<String>> getTeamIdsBySharedSavedSearchIds(String... savedSearchIds) throws IOException
	{
		Map<String,List<String>> result = new HashMap<>();
		
		List<Relation> relations = relationClient.forIdentityIds("leftId", savedSearchIds);
		for (Relation relation : relations)
		{
			if (!Type.team.equals(relation.getRightType()))
			{
				continue;
			}
			
			// Get-or-create for the list; putting it back each time is harmless because the same
			// list instance is stored again.
			List<String> teamIds = result.get(relation.getLeftId()) != null ? result.get(relation.getLeftId()) : new ArrayList<>();
			result.put(relation.getLeftId(), teamIds);
			
			teamIds.add(relation.getRightId());
		}
		
		return result;
	}
	
	/**
	 * True only when the count of records found for these ids and this user equals the number of
	 * distinct ids. Ids are deduplicated first so repeats cannot cause a mismatch: [a,a,b] becomes
	 * {a,b}, and a count of 2 gives true. An empty list gives true whenever the count is 0.
	 */
	public boolean hasSavedSearchAccess(List<String> ids, String userId)
	{
		Set<String> deDupIds = new HashSet<>(ids);
		long cnt = savedSearchClient.getESRecordsCount(deDupIds, userId);
		
		return deDupIds.size() == cnt;		
	}
	
	public Connection create(Connection webConn) throws IOException
	{		
		return connectionClient.create(webConn);
	}
	
	public Connection getConnection(String id) throws IOException
	{		
		return connectionClient.get(id);
	}
	
  /**
   * Before deleting the connection, strips from each team named in its teamParams every message
   * rule whose connId equals this id. A team with no rules is skipped, and a team is only written
   * back when at least one rule was removed.
   */
  public void deleteConnection(String id) throws IOException {
    Connection toDelete = connectionClient.get(id);
    
    for (Map<String,String> teamRef : toDelete.getTeamParams()) {
      String teamId = teamRef.get("teamId");
      Team team = getTeam(teamId);
      if (team.getMessageRules()==null) {
        continue;
      }
      // Matches are collected first and removed after the loop, because removing from the list
      // while iterating over it would throw ConcurrentModificationException.
      List<Map<String,String>> rulesToDelete = new ArrayList<>();
      for (Map<String,String> rule:team.getMessageRules()) {
        if (id.equals(rule.get("connId"))) {
          rulesToDelete.add(rule);
        }
      }
      if (!rulesToDelete.isEmpty()) {
        team.getMessageRules().removeAll(rulesToDelete);
        teamClient.update(team);
      }
    }
    connectionClient.delete(id);
  }
	
	public List<Connection> getConnections(String teamId) throws IOException
	{
		return connectionClient.getConnections(teamId);
	}
	
	public Connection update(Connection webConn) throws IOException
	{		
		return connectionClient.update(webConn);
	}
	
	/**
	 * A null name or description keeps the team's current value; leader, creation date, links and
	 * rules are copied over unchanged.
	 */
	public Team update(Team team, String name, String description) throws IOException
	{
		Team update = new Team(team.getId(), name != null ? name : team.getName(), 
				description != null ? description : team.getDescription(), team.getLeaderId(), team.getCreated(),
				team.getExternalLinks(), team.getMessageRules());
		
		return teamClient.update(update);
	}
	
	/**
	 * Gives the link a fresh id, which removeLink later matches on, and creates the link list if
	 * the team has none. The caller's map itself gains the id entry.
	 */
	public Team addLink(String teamId, Map<String,String> link) throws IOException
	{		
		Team origTeam = getTeam(teamId);
		Team update = new Team(origTeam.getId(), origTeam.getName(), 
				origTeam.getDescription(), origTeam.getLeaderId(), origTeam.getCreated(),
				 origTeam.getExternalLinks() != null ? origTeam.getExternalLinks() : new ArrayList<>(),
						 origTeam.getMessageRules());
		
		link.put("id", Entity.newId());
		update.getExternalLinks().add(link);
		
		return teamClient.update(update);
	}
	
	/**
	 * Removes only the first link whose id matches. The break stops the loop right after the
	 * removal, since iterating on after modifying the list would throw. The team is written back
	 * even when no link matched; it is returned without a write only when it has no link list at
	 * all.
	 */
	public Team removeLink(String teamId, String linkId) throws IOException
	{		
		Team origTeam = getTeam(teamId);
		if (origTeam.getExternalLinks() == null)
		{
			return origTeam;
		}
		
		for (Map<String,String> link : origTeam.getExternalLinks())
		{
			if (linkId.equals(link.get("id")))
			{
				origTeam.getExternalLinks().remove(link);
				break;
			}
		}
		
		return teamClient.update(origTeam);
	}
	
	/**
	 * Stamps the rule with a fresh id for removeMsgRule and with the owning team id.
	 * deleteConnection finds rules by their connId entry, which must already be in the map the
	 * caller passes.
	 */
	public Team addMsgRule(String teamId, Map<String,String> rule) throws IOException
	{		
		Team origTeam = getTeam(teamId);
		Team update = new Team(origTeam.getId(), origTeam.getName(), 
				origTeam.getDescription(), origTeam.getLeaderId(), origTeam.getCreated(),
				origTeam.getExternalLinks(),
				 origTeam.getMessageRules() != null ? origTeam.getMessageRules() : new ArrayList<>());
		
		rule.put("id", Entity.newId());
		rule.put("teamId", teamId);
		update.getMessageRules().add(rule);
		
		return teamClient.update(update);
	}
	
	/**
	 * Same pattern as removeLink: the first rule with a matching id is removed, and the team is
	 * saved unless it has no rule list.
	 */
	public Team removeMsgRule(String teamId, String ruleId) throws IOException
	{		
		Team origTeam = getTeam(teamId);
		if (origTeam.getMessageRules() == null)
		{
			return origTeam;
		}
		
		for (Map<String,String> rule : origTeam.getMessageRules())
		{
			if (ruleId.equals(rule.get("id")))
			{
				origTeam.getMessageRules().remove(rule);
				break;
			}
		}
		
		return teamClient.update(origTeam);
	}
	
	public User getUser(String id) throws IOException
	{
		return userClient.get(id);
	}
	
	public List<User> addedSince(Date date) throws IOException
	{
		return userClient.addedSince(date);
	}
	
	public long userCount(Team team) throws IOException
	{
		return relationClient.userCount(team);
	}
	
	public Team getTeam(String id) throws IOException
	{
		return teamClient.get(id);
	}
	
	public Team getDefaultTeam() throws IOException
	{
		return teamClient.get(Team.DEFAULT_TEAM_ID);
	}
	
	public Key getKey(String id) throws IOException
	{
		return keyClient.get(id);
	}
	
	/**
	 * Collects the left-side ids of the team's relations that point from a user, then loads those
	 * users in one call.
	 */
	public List<User> getUsers(Team team) throws IOException
	{
		List<Relation> relations = relationClient.forTeam(team);
		List<String> userIds = new ArrayList<>();
		for (Relation relation : relations)
		{
			if (relation.getLeftId() != null && Type.user.equals(relation.getLeftType()))
			{
				userIds.add(relation.getLeftId());
			}
		}
		
		return userClient.get(userIds);
	}
	
	public List<User> getUsers(List<String> userIds) throws IOException
	{
		return userClient.get(userIds);
	}
	
	public boolean usernameExists(String name)
	{
		return userClient.nameExists(name);
	}
	
	public User userForName(String name)
	{
		return userClient.named(name);
	}
	
	public User userForEmail(String email)
	{
		return userClient.withEmail(email);
	}
	
	/**
	 * Loads the teams in one batch from the right-side ids of the user's relations.
	 * getTeamsForUser reaches a similar result with one team fetch per relation.
	 */
	public List<Team> getTeams(User user) throws IOException
	{
		List<Relation> relations = relationClient.forUser(user);
		List<String> teamIds = new ArrayList<>();
		for (Relation relation : relations)
		{
			if (Type.team.equals(relation.getRightType()))
			{
				teamIds.add(relation.getRightId());
			}
		}
		
		return teamClient.get(teamIds);
	}
	
	public List<Team> getAllTeams() throws IOException
	{
		return teamClient.list();
	}
	
	public List<Team> getTeams(List<String> teamIds) throws IOException
	{
		return teamClient.get(teamIds);
	}
	
	public Map<String,Integer> teamMembershipCounts()
	{		
		return relationClient.teamMembershipCountReport();
	}
	
	public Map<String,Number> teamAppCounts(Collection<String> teamIds)
	{		
		return ESUtil.stringTermToMap(bindingClient.teamAppCounts(teamIds));
	}
	
	public void addUser(User user, Team team) throws IOException
	{
		Relation relation = Relation.create(user, team);
		relationClient.create(relation);
	}
	
	/**
	 * Each id is wrapped in a placeholder User so membership can be checked, and ids already
	 * related to the team are skipped, so existing members get no second relation.
	 */
	public void addTeamUsers(Team team, String... userIds) throws IOException
	{
		for (String userId : userIds)
		{
			User user = new User(userId, "", "", "", false, false, null, null, null, null);
			if (isMember(user, team))
			{
				continue;
			}
			Relation relation = Relation.create(user, team);
			relationClient.create(relation);
		}
	}
	
	/**
	 * Placeholder view and team objects carry only ids for the relation checks. A relation is
	 * created only for pairs not already related, so sharing with the same team twice adds
	 * nothing.
	 */
	public void shareViewWithTeams(String viewId, List<String> teamIds) throws IOException
	{
		SavedSearch view = new SavedSearch(viewId,null,null,null, null,
				null, null, null, null, null, null, false);
		
		for (String teamId : teamIds)
		{
			Team team = new Team(teamId,null,null, null,null,null,null);
			if (relationClient.areRelated(view, team))
			{
				continue;
			}
			
			Relation relation = Relation.create(view, team);
			relationClient.create(relation);
		}
	}
	
	/**
	 * Deletes each relation from this view whose left side is a saved search and whose right id is
	 * one of the given teams; relations to other teams stay.
	 */
	public void unshareViewWithTeams(String viewId, List<String> teamIds) throws IOException
	{		
		List<Relation> relations = relationClient.forIdentityIds("leftId", viewId);
		for (Relation relation : relations)
		{
			if (Type.savedSearch.equals(relation.getLeftType()) && teamIds.contains(relation.getRightId()))
			{
				relationClient.delete(relation.getId());
			}
		}
	}
		
	public boolean isMember(User user, Team team) throws IOException
	{
		return relationClient.areRelated(user, team);
	}
	
	/**
	 * Deletes every relation between the user and the team, so duplicate memberships are all
	 * removed.
	 */
	public void removeUser(User user, Team team) throws IOException
	{
		List<Relation> relations = relationClient.forUserForTeam(user, team);
		for (Relation relation : relations)
		{
			relationClient.delete(relation.getId());
		}

	}
	
	/**
	 * Makes sure the new leader is a member first, then saves a copy of the team with the user's
	 * id as leader and every other field kept.
	 */
	public Team setLeader(Team team, User user) throws IOException
	{
		if (!isMember(user, team))
		{
			addUser(user, team);
		}
		return teamClient.update(new Team(team.getId(), team.getName(), 
				team.getDescription(), user.getId(), team.getCreated(), team.getExternalLinks(), team.getMessageRules()));
	}
	
	public List<Key> getKeys(Entity identity) throws IOException
	{
		return keyClient.forIdentity(identity);
	}
	
	public Key createKey(Entity identity) throws IOException
	{
		return keyClient.create(Key.createKey(identity));
	}
	
	public void deleteKey(Key key) throws IOException
	{		
		keyClient.delete(key.getId());
	}
	
	/**
	 * Re-issues the key under the same id, bound to the new entity's id and type. It is deleted
	 * before being created again, so for a moment between the two calls the key does not exist.
	 */
	public Key claimKey(Key key, Entity entity) throws IOException
	{
		keyClient.delete(key.getId());
		
		return keyClient.create(new Key(key.getId(), entity.getId(), entity.getType()));
	}
	
	/**
	 * Only user, team, key and relation owners can be resolved; any other entity type throws a
	 * DrivenException naming the type and the key id.
	 */
	public Entity forKey(Key key) throws IOException
	{
		Type type = key.getEntityType();
		String id = key.getEntityId();
    	
		switch(type)
    	{
    	case user:
    		return this.userClient.get(id);
    	case team:
    		return this.teamClient.get(id);
    	case key:
    		return this.keyClient.get(id);
    	case relation:
    		return this.relationClient.get(id);
		default:
			throw new DrivenException(String.format("invalid identity type %s for apiKey %s", type, key.getId()));
    	}
	}
	
	public Binding bind(String appId, Entity identity) throws IOException
	{
		return bindingClient.create(Binding.create(appId, identity));
	}
	
	/**
	 * The old binding is deleted before the replacement is created, so a failure in create leaves
	 * neither one stored.
	 */
	public Binding replace(Binding binding, Binding replacement) throws IOException
	{
		bindingClient.delete(binding.getId());
		
		return bindingClient.create(replacement);
	}

	public boolean bindingExists(String appId, Entity identity) throws IOException
	{
		return bindingClient.bindingExists(appId, identity);
	}
	
	public List<Binding> getBindings(Entity entity) throws IOException
	{
		return bindingClient.forIdentity(entity);
	}
	
	public List<Binding> getAllBindings() throws IOException
	{
		return bindingClient.list();
	}
	
	public List<Binding> getAppBindings(String appId) throws IOException
	{
		return bindingClient.forAppId(appId);
	}
		
	public List<Binding> getTeamBindingsForApps(Collection<String> appIds, Collection<String> entityIds) throws IOException
	{
		return bindingClient.teamsForAppIds(appIds, entityIds);
	}
	
	/**
	 * The TreeSet gives sorted, distinct entity ids. A null bindings list yields an empty set, and
	 * bindings without an entity id are skipped.
	 */
	public Set<String> getEntityIds(String appId) throws IOException
	{
		List<Binding> bindings = getAppBindings(appId);
		Set<String> entityIds = Sets.newTreeSet();
    	if (bindings != null)
    	{
	    	for (Binding binding : bindings)
	    	{
	    		if (binding.getEntityId() != null)
	    		{
	    			entityIds.add(binding.getEntityId());
	    		}
	    	}
    	}
    	return entityIds;
	}
	
	public void delete(Binding binding) throws IOException
	{
		bindingClient.delete(binding.getId());
	}
	
	public long bindingCount(Team... teams) throws IOException
	{
		return bindingClient.count(teams);
	}
	
	/**
	 * One app id per binding in the order returned, with no deduplication, so an app bound twice
	 * appears twice.
	 */
	public List<String> getAppIds(Entity identity) throws IOException
	{
		List<String> ids = new ArrayList<>();
		List<Binding> bindings = bindingClient.forIdentity(identity);
		for (Binding binding : bindings)
		{
			ids.add(binding.getAppId());
		}
		
		return ids;
	}
		
	public void create(Ticket ticket) throws IOException
	{
		ticketClient.create(ticket);
	}
	
	/**
	 * Stores the closed copy produced by Ticket.markClosed; the ticket passed in is not itself
	 * returned.
	 */
	public void close(Ticket ticket) throws IOException
	{
		ticketClient.update(Ticket.markClosed(ticket));
	}
	
	public Ticket getTicket(String id) throws IOException
	{
		return this.ticketClient.get(id);
	}
	
	public Invitation getInvitation(String id) throws IOException
	{
		return invitationClient.get(id);
	}
	
	public void create(Invitation invitation) throws IOException
	{
		invitationClient.create(invitation);
	}
	
	public List<Invitation> getInvitations(User user) throws IOException
	{
		return invitationClient.forUser(user);
	}
	
	public List<Invitation> getInvitations(Team team) throws IOException
	{
		return invitationClient.forTeam(team);
	}
	
	public long invitationCount(Team team) throws IOException
	{
		return invitationClient.count(team);
	}
	
	/**
	 * Returns the accepted copy that was stored, not the invitation passed in; decline works the
	 * same way.
	 */
	public Invitation accept(Invitation invitation) throws IOException
	{
		Invitation modified = Invitation.accept(invitation);
		invitationClient.update(modified);
		return modified;
	}
	
	public Invitation decline(Invitation invitation) throws IOException
	{
		Invitation modified =  Invitation.decline(invitation);
		invitationClient.update(modified);
		return modified;
	}
		
	public void delete(Invitation invitation) throws IOException
	{
		deleteInvitation(invitation.getId());
	}
	
	public void deleteInvitation(String id) throws IOException
	{
		invitationClient.delete(id);
	}
	
	public void deleteTeamKeys(Team team) throws IOException
	{
		List<Key> keys = getKeys(team);
		for (Key key : keys)
		{
			deleteKey(key);
		}
	}
	
	/**
	 * An empty team returns at once without deleting anything. Deleting the team record last means
	 * that if an earlier step throws, the team is still there for a later retry.
	 */
	public void deleteFully(Team team) throws IOException
	{
		if (team.isEmpty())
		{
			return;
		}
		
		// cascades manually: apps, bindings, keys, invitations and relations before the team itself
		DrivenDataUtils.deleteApps(getAppIds(team), cascadingIndex);		
		bindingClient.deleteFor(team);
		keyClient.deleteFor(team);
		invitationClient.deleteFor(team);
		relationClient.deleteFor(team);
		teamClient.delete(team.getId());
	}
	
	public Relation getMostRecentUserRelationForTeam(Team team) throws IOException
	{
		return relationClient.mostRecentUserRelationForTeam(team);
	}
	
	/**
	 * Parses the aggregation result and returns only its "teams" entry, or null if parsing yields
	 * no such key.
	 */
	public Map<String,Map<String,Object>> getMaxUserCreatedDateForTeams(Collection<String> teamIds)
	{
		return ESUtil.parseAggregations(relationClient.teamMaxUserCreatedDate(teamIds)).get("teams");
	}
	
	/**
	 * Reads the "min" and "max" aggregations into plain numbers and ignores any other key. A key
	 * is missing from the result when its aggregation was not returned.
	 */
	public Map<String,Number> getMinMaxAppDatesForTeam(String teamId) throws IOException
	{
		Map<String,Number> result = new HashMap<>();
		for (Entry<String, Aggregation> entry : bindingClient.getMinMaxBindingDatesForTeam(teamId).entrySet())
		{
			switch(entry.getKey())
			{
			case "min":
				result.put("min", ((InternalMin)entry.getValue()).getValue());
				break;
			case "max":
				result.put("max", ((InternalMax)entry.getValue()).getValue());
				break;
			default:
			}
			
		}
		
		return result;
	}
	
	/**
	 * Fetches each team separately, once per relation, in relation order; a team linked by two
	 * relations appears twice.
	 */
	public List<Team> getTeamsForUser(User user) throws IOException
	{
		List<Relation> relations = relationClient.getTeamRelationsForUser(user); 
		List<Team> teams = new ArrayList<>();
		for (Relation relation : relations)
		{
			Team team = teamClient.get(relation.getRightId());
			teams.add(team);
		}
		
		return teams;
	}
	
	/**
	 * Creates everything without checking what already exists: default team, a key for it, the
	 * admin user, the admin as leader (which also adds membership), and the default saved searches
	 * owned by the admin.
	 */
	public void initDefaultsHard() throws IOException
	{
		Team defaultTeam = initializeDefaultTeam();
		createKey(defaultTeam);
		
		User admin = initializeAdminUser();
		setLeader(defaultTeam, admin);
		
		createDefaultSavedSearches(admin);
	}
	
	/**
	 * Creates only what is missing: the team, its key, the admin user and the admin's membership.
	 * setLeader is still called every time, and no default saved searches are created here.
	 */
	public void initDefaultsSoft() throws IOException
	{
		Team defaultTeam = getDefaultTeam();
		if (defaultTeam.isEmpty())
		{
			defaultTeam = initializeDefaultTeam();
		}
		
		if (getKeys(defaultTeam).isEmpty())
		{
			createKey(defaultTeam);
		}

		User admin = userForName("admin");
		if (admin.isEmpty())
		{
			admin = initializeAdminUser();
		}
		
		if (!isMember(admin, defaultTeam))
		{
			addUser(admin, defaultTeam);
		}
		
		setLeader(defaultTeam, admin);
	}
	
	/**
	 * The default team starts with no leader and empty link and rule lists; initDefaults* set the
	 * leader afterwards.
	 */
	Team initializeDefaultTeam() throws IOException
	{
		Team defaultTeam = new Team(Team.DEFAULT_TEAM_ID, Team.DEFAULT_TEAM_NAME, Team.DEFAULT_TEAM_DESC, null, new Date(), new ArrayList<>(), new ArrayList<>());
		create(defaultTeam);
		
		LOG.info("initialized default team");
		
		return defaultTeam;
	}
	
	/**
	 * The admin is created with the default password and flagged to change it at first login.
	 */
	User initializeAdminUser() throws IOException
	{
		User admin = UserBuilder.builder().isAdmin(true).withName("admin").
			withPassword("admin").mustChangePassword(true).markCreated().build();

		
		create(admin);
		
		LOG.info("initialized admin account: admin/admin. Please login and change the admin password.");
		
		return admin;
	}
	
	/**
	 * Loads seed searches from a JSON resource on the classpath. A missing resource logs a warning
	 * and returns, a document with no "savedSearches" key creates nothing, and null entries are
	 * skipped. Each item gets a new id with the given user as creator, and the stream is closed in
	 * finally even if parsing or a create fails.
	 */
	public void createDefaultSavedSearches(User user) throws IOException
	{
		new ObjectMapper().reader(SavedSearch.class);
		InputStream input = this.getClass().getResourceAsStream("/driven/common/es/data/initial-default-saved-searches.json");
		if (input == null)
		{
			LOG.warn("no initial default views to import");
			return;
		}
		
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			Map<String,Object> searches = mapper.reader(Map.class).readValue(input);
			List<Map<String,Object>> items = Collections.emptyList();
			if (searches.containsKey("savedSearches"))
			{
				items = (List<Map<String,Object>>) searches.get("savedSearches");
			}
			
			for (Map<String,Object> map : items)
			{
				if (map == null)
				{
					continue;
				}
				String name = (String)map.get("name");
				Map<String,Object> searchParams = (Map<String,Object>)map.get("searchParams");
				String viewType = (String)map.get("viewType");
				Map<String,Map<String,Object>> viewParams = (Map<String,Map<String,Object>>)map.get("viewParams");
				Boolean publicAccess = (Boolean)map.get("publicAccess");
				Boolean shared = (Boolean)map.get("shared");
				
				SavedSearch newRecord = new SavedSearch(SavedSearch.newId(), 
						name, searchParams, user.getId(), new Date(), new Date(), user.getId(), null,
						viewType, viewParams, publicAccess, shared);
				
				savedSearchClient.create(newRecord);
			}
			LOG.info("created initial default views");
		} finally
		{
			IOUtils.closeQuietly(input);
		}
	}
	
	/**
	 * Resets the stored admin's password to the default and sets the must-change flag, keeping the
	 * other fields through fromTemplate. If no admin exists, a new one is created instead.
	 */
	public void initAdminPassword() throws IOException
	{
		User stored = userForName("admin");
		if (stored.isEmpty())
		{
			initializeAdminUser();
			return;
		}
			
		User admin = UserBuilder.builder().fromTemplate(stored).
				withPassword("admin").mustChangePassword(true).build();
		
		this.userClient.update(admin);
	}
	
	/**
	 * Unlike initAdminPassword, a missing admin is not created here; the call fails with an
	 * IOException.
	 */
	public void setAdminEmail(String email) throws IOException
	{
		User stored = userForName("admin");
		if (stored.isEmpty())
		{
			throw new IOException("admin user does not exist");
		}
		
		User admin = UserBuilder.builder().fromTemplate(stored).
				withEmail(email).build(); 
		
		this.userClient.update(admin);
	}
	
	/**
	 * Refreshes only the saved-search index, not the indexes of the other clients.
	 */
	public void refreshEntityIndex()
	{
		this.savedSearchClient.refreshIndex();
	}

  /**
   * Lists only by user and paging, with no team-shared ids, unlike the overload that takes the all
   * flag.
   */
  public List<SavedSearch> getSavedSearches(String userId, String sortBy, boolean ascending, int from, int count) throws IOException {
    return savedSearchClient.list(userId, sortBy, ascending, from, count);
  }
}
