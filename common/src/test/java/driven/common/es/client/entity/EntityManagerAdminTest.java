/*
 * Exercises EntityManager's reset helpers and its webhook connection lifecycle on the shared node.
 * Each test changes stored users, teams or connections directly and then calls the manager. It
 * refreshes so the changes can be searched, then checks the outcome through the manager's lookups.
 */
package driven.common.es.client.entity;

import driven.common.es.ESNodeTestBase;
import driven.management.entity.Connection;
import driven.management.entity.Team;
import driven.management.entity.User;
import driven.management.entity.UserBuilder;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;

/** EntityManager's reset helpers for a command line (admin password and mail, default team) and the webhook connections. */
public class EntityManagerAdminTest extends ESNodeTestBase
  {
  @Test
  public void adminPasswordAndEmail() throws Exception
    {
    EntityManager manager = new EntityManager( client );
    User admin = manager.userForName( "admin" );
    // Moves the admin off the default password and clears the change flag, so the reset below has
    // something to undo.
    new UserClient( client ).update( UserBuilder.builder().fromTemplate( admin ).withPassword( "changed" ).mustChangePassword( false ).build() );

    // Expected to restore the hash of "admin" for this user id and to set mustChangePassword
    // again.
    manager.initAdminPassword();
    manager.setAdminEmail( "root@example.com" );
    refresh();

    User reset = manager.userForEmail( "root@example.com" );
    assertEquals( admin.getId(), reset.getId() );
    assertEquals( UserBuilder.hash( admin.getId(), "admin" ), reset.getHash() );
    assertTrue( reset.getMustChangePassword() );
    }

  @Test
  public void initDefaultsSoftRecreatesWhatIsMissing() throws Exception
    {
    EntityManager manager = new EntityManager( client );
    Team team = manager.getDefaultTeam();
    // The keys, the team and the admin user are all removed, so initDefaultsSoft has to recreate
    // each of them.
    manager.deleteTeamKeys( team );
    new TeamClient( client ).delete( team.getId() );
    new UserClient( client ).delete( manager.userForName( "admin" ).getId() );
    refresh();

    // Called twice to show it only fills gaps: the second call must not add a second key.
    manager.initDefaultsSoft();
    manager.initDefaultsSoft();
    refresh();

    User admin = manager.userForName( "admin" );
    assertEquals( UserBuilder.hash( admin.getId(), "admin" ), admin.getHash() );
    assertEquals( admin.getId(), manager.getDefaultTeam().getLeaderId() );
    // Looked up with the Team read before the delete, so the recreated default team is expected to
    // keep its id.
    assertEquals( 1, manager.getKeys( team ).size() );
    assertTrue( manager.isMember( admin, team ) );
    }

  @Test
  public void connectionCreateUpdateListDelete() throws Exception
    {
    EntityManager manager = new EntityManager( client );
    String teamId = manager.getDefaultTeam().getId();
    Connection created = Connection.newConnection( "alerts", "slack", "team alerts", "u1" );
    created.getBaseParams().put( "baseUrl", "http://127.0.0.1/hook" );
    created.getTeamParams().add( Collections.singletonMap( "teamId", teamId ) );
    manager.create( created );

    // Replaces the stored connection by id with a new name and description, a modified date and
    // modifier u2, while keeping its creation data and team entries.
    manager.update( new Connection( created.getId(), "alerts2", "slack", created.getBaseParams(), "renamed", "u1", created.getCreated(), new Date(), "u2", created.getTeamParams() ) );
    Map<String, String> rule = new HashMap<String, String>();
    rule.put( "onEvent", "FAILURE" );
    rule.put( "connId", created.getId() );
    // The rule ties FAILURE events on the default team to this connection by its id.
    manager.addMsgRule( teamId, rule );
    refresh();
    assertEquals( "alerts2", manager.getConnections( teamId ).get( 0 ).getName() );
    assertEquals( 1, manager.getDefaultTeam().getMessageRules().size() );

    // Deleting the connection is expected to drop the team's rule that names it as well, as the
    // last assertion checks.
    manager.deleteConnection( created.getId() );
    refresh();
    assertTrue( manager.getConnections( teamId ).isEmpty() );
    assertTrue( manager.getConnection( created.getId() ).isEmpty() );
    assertTrue( manager.getDefaultTeam().getMessageRules().isEmpty() );
    }
  }
