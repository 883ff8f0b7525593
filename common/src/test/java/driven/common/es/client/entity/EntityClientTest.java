/*
 * Checks the paged searches of five entity clients when hits disappear between pages, and checks
 * that EntityManager's per-team aggregation covers only the teams it is asked for. Each paging
 * check builds eleven records of one type. It then queries through a client that deletes all
 * eleven before its second search, and expects the ten of the first page.
 */
package driven.common.es.client.entity;

import driven.common.es.ESNodeTestBase;
import driven.management.entity.Binding;
import driven.management.entity.Invitation;
import driven.management.entity.Key;
import driven.management.entity.Relation;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.elasticsearch.client.Client;
import org.junit.Test;

import static driven.common.es.client.ESConfigClientTest.beforeSecondSearch;
import static org.junit.Assert.*;

/** The entity clients' searches: paging through hits that are deleted between two pages, and the per-team aggregation. */
public class EntityClientTest extends ESNodeTestBase
  {
  @Test(timeout = 60000)
  public void pagingStopsWhenHitsVanishBetweenPages() throws Exception
    {
    Team team = Team.newTeam( "paging" );
    User user = UserBuilder.builder().withName( "pager" ).build();
    // Set one millisecond back, so users created in the loop count as added since.
    Date since = new Date( System.currentTimeMillis() - 1 );
    KeyClient keys = new KeyClient( client );
    InvitationClient invitations = new InvitationClient( client );
    RelationClient relations = new RelationClient( client );
    BindingClient bindings = new BindingClient( client );
    UserClient users = new UserClient( client );
    List<String> keyIds = new ArrayList<>(), invitationIds = new ArrayList<>(), relationIds = new ArrayList<>(), bindingIds = new ArrayList<>(), userIds = new ArrayList<>();
    // Eleven of each type, one more than the ten the first page is expected to hold.
    for( int i = 0; i < 11; i++ )
      {
      keyIds.add( keys.create( Key.createKey( team ) ).getId() );
      invitationIds.add( invitations.create( Invitation.create( user, user, team ) ).getId() );
      relationIds.add( relations.create( Relation.create( user, team ) ).getId() );
      bindingIds.add( bindings.create( Binding.create( newId(), team ) ).getId() );
      userIds.add( users.create( UserBuilder.builder().withName( "pager-" + i ).markCreated().build() ).getId() );
      }
    refresh();

    // Each query goes through a client that deletes that type's eleven records before the second
    // search, so only the first ten return and the call must still end.
    assertEquals( 10, new KeyClient( deleting( keys, keyIds ) ).forIdentity( team ).size() );
    assertEquals( 10, new InvitationClient( deleting( invitations, invitationIds ) ).forTeam( team ).size() );
    assertEquals( 10, new RelationClient( deleting( relations, relationIds ) ).forUser( user ).size() );
    assertEquals( 10, new BindingClient( deleting( bindings, bindingIds ) ).forIdentity( team ).size() );
    assertEquals( 10, new UserClient( deleting( users, userIds ) ).addedSince( since ).size() );
    }

  @Test
  public void maxUserCreatedDateOnlyForTheGivenTeams() throws Exception
    {
    EntityManager manager = new EntityManager( client );
    RelationClient relations = new RelationClient( client );
    User user = manager.userForName( "admin" );
    Team first = Team.newTeam( "first" ), second = Team.newTeam( "second" );
    // Both relations link the same admin user, so the user belongs to both teams.
    relations.create( Relation.create( user, first ) );
    relations.create( Relation.create( user, second ) );
    refresh();

    // Asked for the first team only, the result holds that team's key and not the second's, even
    // though the user belongs to both.
    assertEquals( Collections.singleton( first.getId() ), manager.getMaxUserCreatedDateForTeams( Collections.singleton( first.getId() ) ).keySet() );
    }

  /** A client that deletes the given documents of the owner's type between the first and the second page. */
  static Client deleting( EntityClient<?> owner, List<String> ids )
    {
    // Each id is deleted through the client that owns it, so the delete goes to the right type.
    return beforeSecondSearch( () -> ids.forEach( owner::delete ) );
    }
  }
