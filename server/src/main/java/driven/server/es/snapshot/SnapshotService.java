/*
 * Makes sure the snapshot repository named in the server properties is registered with
 * Elasticsearch at startup, and logs its snapshot history. The injector builds the SnapshotManager
 * in the constructor and then calls initialize. If the repository already exists, initialize
 * checks it against the configured type and path. Otherwise it registers a new S3 or filesystem
 * repository. When the check or the registration succeeds, reportRepository logs how many
 * snapshots exist and how long the last one took. With no repository name configured, nothing
 * happens.
 */
package driven.server.es.snapshot;

import driven.common.es.SnapshotManager;
import driven.common.es.client.ESClientProvider;
import driven.server.DrivenServerProps;

import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verify the registered snapshot repository, create a new repository if one does
 * not exist.
 */
public class SnapshotService {
    static final Logger LOG = LoggerFactory.getLogger(SnapshotService.class);
    final SnapshotManager manager;

    @Inject
    public SnapshotService(ESClientProvider client) {
        this.manager = new SnapshotManager(client.get());
    }

    /**
     * Method injection runs after the constructor, so manager is already set when this is called.
     */
    @Inject
    public void initialize(DrivenServerProps properties) {
        String name = properties.getBackupRepositoryName();
        if (name != null) {
            LOG.info("initializing");
            // The configured type is parsed before the lookup, so a type string that names no Type
            // constant throws even when the repository already exists.
            SnapshotManager.Type type = SnapshotManager.Type.valueOf(properties.getBackupRepositoryType());
            RepositoryMetaData repository = manager.getRepository(name);

            if (repository != null) {
                if (verifyExisting(properties, repository)) reportRepository(repository);
                // An existing repository is never replaced or registered again: on a type or path
                // mismatch the method only logs the warning from verifyExisting and returns.
                return;
            }

            boolean successful = false;
            // A type with no case here leaves successful false and ends in the warning below.
            switch (type) {
                case s3:
                    successful = manager.createS3Repository(
                            name,
                            properties.getBackupRepositoryRegion(),
                            properties.getBackupRepositoryBucket(),
                            properties.getBackupPath());
                    break;

                case fs:
                    successful = manager.createFilesystemRepository(name, properties.getBackupPath());
                    break;
            }

            if (successful) {
                LOG.info("registered repository {}", name);
                reportRepository(manager.getRepository(name));
            } else {
                LOG.warn("could not register repository {}", name);
            }
        }
    }

    private void reportRepository(RepositoryMetaData repository) {
        List<SnapshotInfo> snapshots = manager.listSnapshots(repository.name());
        LOG.info("{} snapshots exist in repository {}", snapshots.size(), repository.name());
        if (snapshots.size() > 0) {
            // Treats the last list entry as the latest snapshot.
            SnapshotInfo latest = snapshots.get(snapshots.size() - 1);
            // Times are in milliseconds and integer division truncates, so a snapshot running from
            // 1000 to 3500 reports 2 seconds.
            LOG.info("last snapshot '{}' was taken on {} and took {} seconds",
                    latest.name(), new Date(latest.startTime()), (latest.endTime() - latest.startTime()) / 1000);
        }
    }

    private boolean verifyExisting(DrivenServerProps properties, RepositoryMetaData repository) {
        LOG.info("snapshot repository {} exists", repository.name());
        SnapshotManager.Type existingType = SnapshotManager.Type.valueOf(repository.type());
        SnapshotManager.Type expectedType = SnapshotManager.Type.valueOf(properties.getBackupRepositoryType());

        if (!existingType.equals(expectedType)) {
            LOG.warn("existing repository {} is of type {}, does not match configured type {}",
                    repository.name(), existingType, expectedType);
            return false;
        }

        // The repository's base_path setting must equal the configured backup path; a repository
        // without that setting fails the check.
        String existingPath = repository.settings().get("base_path");
        if (existingPath == null || !existingPath.equals(properties.getBackupPath())) {
            LOG.warn("registered repository path {} does not match configured one {}",
                    existingPath, properties.getBackupPath());
            return false;
        }

        return true;
    }
}
