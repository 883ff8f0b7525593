/*
 * Wraps an Elasticsearch admin Client to register, look up and remove snapshot repositories, and
 * to create, list, restore and delete snapshots in them. Every method blocks on the cluster's
 * reply through actionGet or future.get, so calls are synchronous even when a listener is also
 * attached. The S3 and filesystem helpers each build a settings map and pass it to the private
 * createRepository. restoreSnapshot depends on live cluster state: it closes the indices that the
 * snapshot and the cluster have in common, restores, then reopens those same indices. Failures
 * from the snapshot futures are rethrown wrapped in DrivenException.
 */
package driven.common.es;

import com.google.common.collect.Sets;

import driven.DrivenException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.ListenableActionFuture;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.delete.DeleteRepositoryResponse;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesRequest;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesRequestBuilder;
import org.elasticsearch.action.admin.cluster.repositories.get.GetRepositoriesResponse;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryRequest;
import org.elasticsearch.action.admin.cluster.repositories.put.PutRepositoryResponse;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotRequestBuilder;
import org.elasticsearch.action.admin.cluster.snapshots.create.CreateSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotRequestBuilder;
import org.elasticsearch.action.admin.cluster.snapshots.delete.DeleteSnapshotResponse;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsRequest;
import org.elasticsearch.action.admin.cluster.snapshots.get.GetSnapshotsResponse;
import org.elasticsearch.action.admin.cluster.snapshots.restore.RestoreSnapshotResponse;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsRequest;
import org.elasticsearch.action.admin.indices.stats.IndicesStatsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.RepositoryMetaData;
import org.elasticsearch.repositories.RepositoryMissingException;
import org.elasticsearch.snapshots.RestoreInfo;
import org.elasticsearch.snapshots.SnapshotInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotManager {
    private static final Logger LOG = LoggerFactory.getLogger(SnapshotManager.class);
    /**
     * Shared by every method; all requests go through its admin cluster and indices APIs.
     */
    private final Client client;

    /**
     * Each constant's name() is sent as the repository type string, so renaming a constant changes
     * the type requested from the cluster.
     */
    public static enum Type {
        fs, // local disk
        s3  // S3-bucket
    }

    public SnapshotManager(Client client) {
        this.client = client;
    }

    /**
     * Sends a get-repositories request built with no names set and blocks until the reply arrives.
     */
    public List<RepositoryMetaData> listRepositories() {
        GetRepositoriesRequest request = new GetRepositoriesRequestBuilder(client.admin().cluster()).request();
        return client.admin().cluster().getRepositories(request).actionGet().repositories();
    }

    /**
     * Registers a repository of the given type under name, leaving the request's settings
     * untouched when settings is null, and returns whether the cluster acknowledged the put.
     */
    private boolean createRepository(String name, Type type, Map<String, Object> settings) {
        PutRepositoryRequest request = new PutRepositoryRequest(name);
        request.type(type.name());
        if (settings != null) {
            request.settings(settings);
        }
        PutRepositoryResponse response = client.admin().cluster().putRepository(request).actionGet();
        return response.isAcknowledged();
    }

    /**
     * Blocks on the delete-repository call and returns the acknowledgement flag.
     */
    public boolean unregisterRepository(String name) {
        DeleteRepositoryRequest request = new DeleteRepositoryRequest(name);
        DeleteRepositoryResponse response = client.admin().cluster().deleteRepository(request).actionGet();
        return response.isAcknowledged();
    }

    /**
     * Returns the first repository in the response, or null when the response holds none or the
     * cluster throws RepositoryMissingException for the name; any other failure propagates to the
     * caller.
     */
    public RepositoryMetaData getRepository(String name) {
        try {
            GetRepositoriesResponse response = client
                .admin()
                .cluster()
                .prepareGetRepositories(new String[] { name })
                .execute()
                .actionGet();
            return response.iterator().hasNext() ? response.iterator().next() : null;
        } catch (RepositoryMissingException rme) {
            return null;
        }
    }

    /**
     * The prefix is stored under base_path, and compression is switched on for every S3 repository
     * made here.
     */
    public boolean createS3Repository(String name, String region, String bucket, String prefix) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("region", region);
        settings.put("bucket", bucket);
        settings.put("base_path", prefix);
        settings.put("compress", Boolean.TRUE);
        return createRepository(name, Type.s3, settings);
    }

    /**
     * The path becomes the location setting; compression is switched on, as for S3.
     */
    public boolean createFilesystemRepository(String name, String path) {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("location", path);
        settings.put("compress", Boolean.TRUE);
        return createRepository(name, Type.fs, settings);
    }

    /**
     * Copies the snapshots into a new mutable list and sorts it ascending by startTime, so the
     * oldest comes first; start times 300, 100 and 200 come back in the order 100, 200, 300.
     */
    public List<SnapshotInfo> listSnapshots(String repository) {
        GetSnapshotsRequest request = new GetSnapshotsRequest(repository);
        GetSnapshotsResponse response = client.admin().cluster().getSnapshots(request).actionGet();

        List<SnapshotInfo> list = new ArrayList<SnapshotInfo>();
        list.addAll(response.getSnapshots().asList());
        Collections.sort(list, new Comparator<SnapshotInfo>() {

            @Override
            public int compare(SnapshotInfo snapshotInfo1, SnapshotInfo snapshotInfo2) {
                // Comparing boxed Longs, rather than subtracting and casting to int, keeps the
                // order right even when two start times are far enough apart for the difference to
                // overflow.
                return Long.valueOf(snapshotInfo1.startTime()).compareTo(snapshotInfo2.startTime());
            }
        });
        return list;
    }

    /**
     * Asks for a single snapshot by name and returns the first entry, or null when the list is
     * null or empty.
     */
    public SnapshotInfo getSnapshot(String repository, String snapshot) {
        GetSnapshotsRequest request = new GetSnapshotsRequest(repository).snapshots(new String[] { snapshot });
        GetSnapshotsResponse response = client.admin().cluster().getSnapshots(request).actionGet();
        return response.getSnapshots() != null && response.getSnapshots().size() > 0 ? response.getSnapshots().get(0) : null;
    }

    public SnapshotInfo createSnapshot(String repository, String snapshot, ActionListener listener) {
        // Passing null indices means the method below sets no index list on the request.
        return createSnapshot(repository, snapshot, null, listener);
    }

    /**
     * Because wait-for-completion is set, the response carries the finished snapshot's info.
     * future.get blocks until then, so a given listener is notified in addition to this wait, not
     * instead of it. Any failure, interruption included, is wrapped in DrivenException.
     */
    public SnapshotInfo createSnapshot(String repository, String snapshot, String[] indices, ActionListener listener) {
        CreateSnapshotRequestBuilder builder = client.admin().cluster().prepareCreateSnapshot(repository, snapshot);
        if (indices != null) {
            builder.setIndices(indices);
        }
        builder.setWaitForCompletion(true);
        ListenableActionFuture<CreateSnapshotResponse> future = builder.execute();
        if (listener != null) {
            future.addListener(listener);
        }
        try {
            CreateSnapshotResponse response = future.get();
            return response.getSnapshotInfo();
        } catch (Exception ex) {
            throw new DrivenException(ex);
        }
    }

    /**
     * Takes the snapshot's indices and the cluster's indices from an all-indices stats call,
     * closes their intersection, restores the snapshot with wait-for-completion, and reopens the
     * intersection in finally. For example, a snapshot with {a, b} on a cluster holding {b, c}
     * closes and reopens only b.
     */
    public RestoreInfo restoreSnapshot(RepositoryMetaData repository, SnapshotInfo snapshot, ActionListener listener) {

        // A TreeSet keeps the snapshot's index names sorted, both for the intersection and for the
        // error message.
        Set<String> snapshotIndices = new TreeSet<String>(snapshot.indices());
        Set<String> existingIndices = client
            .admin()
            .indices()
            .stats(new IndicesStatsRequest().all())
            .actionGet()
            .getIndices()
            .keySet();
        // Sets.intersection is a live view over both sets; toArray copies it, so the later close
        // and open calls work on one fixed list.
        String[] indices = Sets.intersection(snapshotIndices, existingIndices).toArray(new String[0]);

        // With no index in common the method throws before anything is closed, listing both sets
        // in the message.
        if (indices == null || indices.length == 0) {
            throw new DrivenException(String.format(
                    "target and backup have no indices in common, backup contains: %s, target contains: %s",
                    snapshotIndices,
                    existingIndices));
        }

        try {
            // An existing index has to be closed before a snapshot can be restored over it, so the
            // close must finish before the restore request is sent.
            client.admin().indices().prepareClose(indices).execute().actionGet();

            ListenableActionFuture<RestoreSnapshotResponse> future = client
                .admin()
                .cluster()
                .prepareRestoreSnapshot(repository.name(), snapshot.name())
                .setWaitForCompletion(true)
                .execute();

            // The listener is added after execute, so it may be notified at once if the restore
            // has already completed.
            if (listener != null) {
                future.addListener(listener);
            }
            try {
                RestoreSnapshotResponse response = future.get();
                return response.getRestoreInfo();
            } catch (Exception ex) {
                throw new DrivenException(ex);
            }
        } finally {
            // Runs whether the restore returns or throws, so the closed indices are reopened; if
            // this open call itself throws, that exception replaces any earlier one.
            client.admin().indices().prepareOpen(indices).execute().actionGet();
        }

    }

    /**
     * Builds the delete request directly on the cluster admin client, blocks for the result and
     * returns the acknowledgement flag; any failure is wrapped in DrivenException.
     */
    public boolean deleteSnapshot(String repository, String snapshot, ActionListener listener) {
        ListenableActionFuture<DeleteSnapshotResponse> future = new DeleteSnapshotRequestBuilder(client.admin().cluster())
            .setRepository(repository)
            .setSnapshot(snapshot)
            .execute();
        if (listener != null) {
            future.addListener(listener);
        }
        try {
            DeleteSnapshotResponse response = future.get();
            return response.isAcknowledged();
        } catch (Exception ex) {
            throw new DrivenException(ex);
        }
    }
}
