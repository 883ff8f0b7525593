/*
 * Drives DrivenDataUtils against the test node from ESNodeTestBase. Each test stores data through
 * helpers of that base, calls one utility, then calls refresh() so the writes become searchable.
 * It then reads the indices back through the aliases current_cascading and current_slice. Export
 * writes one JSON line per document to a PrintStream, delete removes an app with its descendants
 * and its bindings, and import reads such lines back from a file, filling the given set with the
 * app ids it saw. The two static helpers build import lines and collect which ids are stored.
 */
package driven.common.es.index;

import driven.DrivenException;
import driven.common.es.ESNodeTestBase;
import driven.common.es.client.entity.BindingClient;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Binding;
import driven.management.entity.Entity;
import driven.management.entity.Team;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.GZIPOutputStream;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** Export, delete, import (plain and gzip, current and pre-1.1 form), time-shift and binding de-duplication of app data. */
public class DrivenDataUtilsTest extends ESNodeTestBase
  {
  /**
   * A fresh directory per test holds the files that import reads.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void exportDeleteAndImportBack() throws Exception
    {
    // storeApp returns the app id first; the rest of the array are ids of its stored documents,
    // all of which the round trip must bring back.
    String[] ids = storeApp( "roundtrip", 1000000L );
    EntityManager manager = new EntityManager( client );
    // Binding the app to the default team gives delete a binding to remove, which is checked after
    // the delete.
    manager.bind( ids[ 0 ], manager.getDefaultTeam() );
    refresh();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Six is the number of documents export must report for this one app.
    assertEquals( 6, DrivenDataUtils.exportApps( JSON.writer(), new PrintStream( bytes, true ), Arrays.asList( ids[ 0 ] ), cascadingIndex ) );
    String export = bytes.toString( "UTF-8" );
    assertTrue( export.startsWith( "{\"docType\":\"app\",\"docID\":\"" + ids[ 0 ] + "\",\"doc\":{" ) );

    // After delete and refresh, neither alias may find any of the ids, and the app must have no
    // bindings left.
    DrivenDataUtils.deleteApps( Arrays.asList( ids[ 0 ] ), cascadingIndex );
    refresh();
    assertEquals( Collections.emptySet(), stored( ids ) );
    assertTrue( manager.getAppBindings( ids[ 0 ] ).isEmpty() );

    // The same export bytes are written once plain and once gzip-compressed, and each file must
    // import to the same result, so import has to read both forms.
    for( String name : new String[]{"apps.json", "apps.json.gz"} )
      {
      File file = folder.newFile( name );
      // try-with-resources closes the stream, which for GZIPOutputStream also writes the gzip
      // trailer before the file is read.
      try( OutputStream out = name.endsWith( ".gz" ) ? new GZIPOutputStream( new FileOutputStream( file ) ) : new FileOutputStream( file ) )
        {
        out.write( bytes.toByteArray() );
        }
      Set<String> apps = new TreeSet<String>();
      // Passing a set collects the ids of the imported apps; the count must match the six
      // exported.
      assertEquals( 6, DrivenDataUtils.importAndMigrateAppsFromFile( JSON.reader( Map.class ), file, apps, cascadingIndex ) );
      refresh();
      assertEquals( Collections.singleton( ids[ 0 ] ), apps );
      assertEquals( new TreeSet<String>( Arrays.asList( ids ) ), stored( ids ) );
      // Deleting again leaves the indices empty, so the gzip pass starts from the same state as
      // the plain one.
      DrivenDataUtils.deleteApps( apps, cascadingIndex );
      refresh();
      }
    }

  @Test
  public void importMigratesPre11Documents() throws Exception
    {
    String app = newId(), flow = newId(), step = newId(), slice = newId(), tap = newId();
    File file = folder.newFile( "old.json" );
    // The lines use the pre-1.1 doc types Info, Stats and Tap, and each child names only its
    // direct parent.
    PrintStream out = new PrintStream( file, "UTF-8" );
    out.println( line( "Info", app, "{'id':'" + app + "','type':'app','name':'old'}" ) );
    out.println( line( "Stats", app, "{'id':'" + app + "','type':'app','status':'SUCCESSFUL'}" ) );
    out.println( line( "Info", flow, "{'id':'" + flow + "','type':'flow','parents':[{'type':'app','id':'" + app + "'}]}" ) );
    out.println( line( "Info", step, "{'id':'" + step + "','type':'step','parents':[{'type':'flow','id':'" + flow + "'}]}" ) );
    out.println( line( "Info", slice, "{'id':'" + slice + "','type':'slice','parents':[{'type':'step','id':'" + step + "'}]}" ) );
    out.println( line( "Tap", tap, "{'id':'" + tap + "','parentID':'" + flow + "'}" ) );
    out.close();

    // Six lines give a count of six even though the Info and Stats lines share the app id; null is
    // passed for the app-id set.
    assertEquals( 6, DrivenDataUtils.importAndMigrateAppsFromFile( JSON.reader( Map.class ), file, null, cascadingIndex ) );
    refresh();

    // The app document carries both the name from Info and the status from Stats, so the two old
    // documents end as one.
    Map<String, Object> appDoc = client.prepareGet( "current_cascading", "app", app ).setRouting( app ).get().getSource();
    assertEquals( "SUCCESSFUL", appDoc.get( "status" ) );
    assertEquals( "old", appDoc.get( "name" ) );
    // The step ends with two parents and the slice, stored under current_slice, with three,
    // matching the number of ancestors each has in the chain app, flow, step.
    assertEquals( 2, ( (List) client.prepareGet( "current_cascading", "step", step ).setRouting( step ).get().getSource().get( "parents" ) ).size() );
    assertEquals( 3, ( (List) client.prepareGet( "current_slice", "slice", slice ).setRouting( slice ).get().getSource().get( "parents" ) ).size() );
    assertTrue( client.prepareGet( "current_cascading", "tap", tap ).setRouting( tap ).get().isExists() );
    }

  @Test
  public void exportAndDeleteTakeAnAppWithMoreFlowsThanATermsQueryTakes() throws Exception
    {
    // storeWideApp gives an app whose id comes first and a tap at index 4.
    String[] ids = storeWideApp();

    // The count expects the six base documents plus 1024 more.
    assertEquals( 6 + 1024, DrivenDataUtils.exportApps( JSON.writer(), new PrintStream( new ByteArrayOutputStream(), true ), Arrays.asList( ids[ 0 ] ), cascadingIndex ) );

    DrivenDataUtils.deleteApps( Arrays.asList( ids[ 0 ] ), cascadingIndex );
    refresh();
    // The tap at index 4 must be gone too, so delete has to reach the documents of the whole wide
    // app.
    assertFalse( client.prepareGet( "current_cascading", "tap", ids[ 4 ] ).setRouting( ids[ 4 ] ).get().isExists() );
    }

  @Test(expected = DrivenException.class)
  public void importFailsWhenADocumentIsRejected() throws Exception
    {
    String bad = newId();
    File file = folder.newFile( "rejected.json" );
    PrintStream out = new PrintStream( file, "UTF-8" );
    // startTime holds a word where a time is expected; the test expects the import to raise
    // DrivenException for it.
    out.println( line( "app", bad, "{'id':'" + bad + "','type':'app','startTime':'yesterday'}" ) );
    out.close();

    DrivenDataUtils.importAndMigrateAppsFromFile( JSON.reader( Map.class ), file, null, cascadingIndex );
    }

  @Test
  public void timeShiftMovesTheAppAndItsFlows() throws Exception
    {
    String[] ids = storeApp( "shifted", 5000000L );
    // Shifts by one hour, 3600000 ms.
    DrivenDataUtils.timeShiftApp( ids[ 0 ], 3600000L, cascadingIndex );

    for( int i = 0; i < 3; i++ )
      {
      Map<String, Object> doc = client.prepareGet( "current_cascading", new String[]{"app", "flow", "step"}[ i ], ids[ i ] ).setRouting( ids[ i ] ).get().getSource();
      // The app and the flow move from 5000000 to 8600000 while the step keeps 5000000, and
      // submitTime reads 0 on all three afterwards.
      assertEquals( i < 2 ? 8600000L : 5000000L, ( (Number) doc.get( "startTime" ) ).longValue() );
      assertEquals( 0, ( (Number) doc.get( "submitTime" ) ).longValue() );
      }
    }

  @Test
  public void deDupBindingsLeavesOnePerAppAndTeam() throws Exception
    {
    String[] ids = storeApp( "twice", 1000000L );
    EntityManager manager = new EntityManager( client );
    Team team = manager.getDefaultTeam();
    manager.bind( ids[ 0 ], team );
    // A second binding of the same app to the same team is written directly through BindingClient
    // under a new id, making a duplicate pair.
    new BindingClient( client ).create( new Binding( newId(), ids[ 0 ], team.getId(), Entity.Type.team, new Date() ) );
    refresh();
    assertEquals( 2, manager.getAppBindings( ids[ 0 ] ).size() );

    assertTrue( DrivenDataUtils.deDupBindings( cascadingIndex ) >= 1 ); // other tests may leave pairs too
    for( int i = 0; i < 50 && manager.getAppBindings( ids[ 0 ] ).size() != 1; i++ ) // the deletes are sent in the background
      {
      // Polls at most 50 times at 100 ms, about five seconds, before the final check.
      Thread.sleep( 100 );
      refresh();
      }
    assertEquals( 1, manager.getAppBindings( ids[ 0 ] ).size() );
    }

  static String line( String docType, String id, String doc )
    {
    // Single quotes let the JSON be written inline and are swapped to double quotes at the end, so
    // a document may not hold a literal single quote. For example, line("Info", "A", "{'id':'A'}")
    // gives {"docType":"Info","docID":"A","doc":{"id":"A"}}.
    return ( "{'docType':'" + docType + "','docID':'" + id + "','doc':" + doc + "}" ).replace( '\'', '"' );
    }

  static Set<String> stored( String[] ids )
    {
    Set<String> found = new TreeSet<String>();
    // Searches both aliases with an ids query, counting at most 20 hits per alias; the TreeSet
    // keeps an id found in both only once.
    for( String alias : new String[]{"current_cascading", "current_slice"} )
      for( SearchHit hit : client.prepareSearch( alias ).setQuery( QueryBuilders.idsQuery().ids( ids ) ).setSize( 20 ).get().getHits() )
        found.add( hit.getId() );
    return found;
    }
  }
