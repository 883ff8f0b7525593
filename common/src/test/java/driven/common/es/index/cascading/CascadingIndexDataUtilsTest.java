/*
 * Runs two of the DrivenDataUtils checks against CascadingIndexDataUtils. The first exports and
 * deletes an app too wide for one terms query, counted as six base documents plus 1024. The second
 * expects the import to fail with DrivenException when a document's startTime is a word.
 */
package driven.common.es.index.cascading;

import driven.DrivenException;
import driven.common.es.ESNodeTestBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** Export and import of app data through the cascading index. */
public class CascadingIndexDataUtilsTest extends ESNodeTestBase
  {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void exportAndDeleteTakeAnAppWithMoreFlowsThanATermsQueryTakes() throws Exception
    {
    String[] ids = storeWideApp();

    assertEquals( 6 + 1024, CascadingIndexDataUtils.exportApps( JSON.writer(), new PrintStream( new ByteArrayOutputStream(), true ), Arrays.asList( ids[ 0 ] ), cascadingIndex ) );

    CascadingIndexDataUtils.deleteApps( Arrays.asList( ids[ 0 ] ), cascadingIndex );
    refresh();
    // The tap at index 4 of the wide app must be gone after delete and refresh.
    assertFalse( client.prepareGet( "current_cascading", "tap", ids[ 4 ] ).setRouting( ids[ 4 ] ).get().isExists() );
    }

  @Test(expected = DrivenException.class)
  public void importFailsWhenADocumentIsRejected() throws Exception
    {
    String bad = newId();
    File file = folder.newFile( "rejected.json" );
    PrintStream out = new PrintStream( file, "UTF-8" );
    // Same line form as the line helper of DrivenDataUtilsTest, with single quotes swapped to
    // double.
    out.println( ( "{'docType':'app','docID':'" + bad + "','doc':{'id':'" + bad + "','type':'app','startTime':'yesterday'}}" ).replace( '\'', '"' ) );
    out.close();

    CascadingIndexDataUtils.importAndMigrateAppsFromFile( JSON.reader( Map.class ), file, null, cascadingIndex );
    }
  }
