/*
 * Confirms that the backup repository set up by the shared webapp start exists as an fs
 * repository.
 */
package driven.server.es.snapshot;

import driven.common.es.SnapshotManager;
import driven.common.es.client.ESClientFactory;
import driven.server.WebappTestBase;

import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.junit.Test;

import static org.junit.Assert.*;

/** The snapshot repository named in the settings is registered at start. */
public class SnapshotServiceTest extends WebappTestBase {

  @Test
  public void theFsRepositoryIsRegisteredAtStart() throws Exception {
    RepositoryMetaData repository = new SnapshotManager(ESClientFactory.client()).getRepository("driven-test-backup");
    assertEquals("fs", repository.type());
    // The location must equal the backup path WebappTestBase put in the system properties, so the
    // repository points where the settings say.
    assertEquals(System.getProperty("driven.backup.path"), repository.settings().get("location"));
  }
}
