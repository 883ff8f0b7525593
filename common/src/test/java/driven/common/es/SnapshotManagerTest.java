/*
 * Walks one fs snapshot repository through its whole lifecycle on the shared node, checking the
 * manager's view after each step. A ticket is created before the snapshot and deleted after it, so
 * restoring the snapshot must bring the ticket back. The snapshot and the repository are removed
 * at the end, so the shared node no longer holds them for later tests.
 */
package driven.common.es;

import driven.common.es.client.entity.TicketClient;
import driven.common.es.client.entity.UserClient;
import driven.common.es.index.entity.EntityIndex;
import driven.management.entity.Ticket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.snapshots.SnapshotInfo;
import org.elasticsearch.snapshots.SnapshotState;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** A snapshot of the entity index in an fs repository: taken, listed, restored over a change, deleted; the repository unregistered. */
public class SnapshotManagerTest extends ESNodeTestBase
  {
  /**
   * A fresh directory for each test holds the fs repository, and JUnit deletes it afterwards.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void snapshotLifecycle() throws Exception
    {
    SnapshotManager manager = new SnapshotManager( client );
    assertTrue( manager.createFilesystemRepository( "backup", folder.getRoot().getPath() ) );
    assertEquals( "fs", manager.getRepository( "backup" ).type() );
    assertTrue( manager.listRepositories().contains( manager.getRepository( "backup" ) ) );

    TicketClient tickets = new TicketClient( client );
    Ticket ticket = tickets.create( Ticket.create( new UserClient( client ).named( "admin" ) ) );
    SnapshotInfo taken = manager.createSnapshot( "backup", "snap1", new String[]{EntityIndex.INDEX}, null );
    assertEquals( SnapshotState.SUCCESS, taken.state() );
    assertEquals( Collections.singletonList( "snap1" ), names( manager ) );
    assertEquals( Collections.singletonList( EntityIndex.INDEX ), manager.getSnapshot( "backup", "snap1" ).indices() );

    tickets.delete( ticket.getId() );
    assertTrue( tickets.get( ticket.getId() ).isEmpty() );
    // The entity index was created with one shard, so a full restore reports exactly one
    // successful shard.
    assertEquals( 1, manager.restoreSnapshot( manager.getRepository( "backup" ), taken, null ).successfulShards() );
    // Waits until the restored index is usable before the ticket is read back.
    entityIndex.waitForStatus();
    assertEquals( ticket.getEntityId(), tickets.get( ticket.getId() ).getEntityId() );

    assertTrue( manager.deleteSnapshot( "backup", "snap1", null ) );
    assertTrue( names( manager ).isEmpty() );
    assertTrue( manager.unregisterRepository( "backup" ) );
    assertNull( manager.getRepository( "backup" ) );
    }

  /**
   * Names of the snapshots in the backup repository, in the order listSnapshots returns them.
   */
  static List<String> names( SnapshotManager manager )
    {
    List<String> names = new ArrayList<String>();
    for( SnapshotInfo info : manager.listSnapshots( "backup" ) )
      names.add( info.name() );
    return names;
    }
  }
