/*
 * Links applications to the entity that owns a key, doing the lookup and the write on a background
 * thread so callers of bind never wait on EntityManager. bind only puts an app and key pair on an
 * unbounded queue. A single daemon thread, started in the constructor, polls that queue, resolves
 * the key to an entity, writes the binding if it does not exist yet, and records the pair in a
 * size-capped cache so later repeats are skipped. A shutdown hook clears the running flag and
 * interrupts the thread.
 */
package driven.server.binding;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Entity;
import driven.management.entity.Key;
import driven.management.entity.Team;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncBindingService implements BindingService,Runnable {
    /**
     * 1 << 15 is 32768 pairs; once the map grows past that, the oldest-inserted pair is evicted.
     */
    static final int MAX_CACHE_SIZE = 1 << 15;
    static final Logger LOG = LoggerFactory.getLogger(AsyncBindingService.class);

    final ExecutorService service;
    final BlockingQueue<Binding> queue;
    final EntityManager manager;
    /**
     * Read and written only by the consumer thread in run.
     */
    final Map<Binding,Entity> keyCache = new LinkedHashMap<Binding, Entity>(MAX_CACHE_SIZE, 1f) {
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return this.size() > MAX_CACHE_SIZE;
        }
    };

    /**
     * Checked on every loop pass; once the shutdown hook sets it false, the loop ends within about
     * one 100 ms poll.
     */
    AtomicBoolean running;

    @Inject
    public AsyncBindingService(ESClientProvider client) {
        this.queue = new LinkedBlockingQueue<Binding>();
        this.manager = new EntityManager(client.get());
        this.running = new AtomicBoolean(true);
        service = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread single = new Thread(runnable,"app-key-entity-binder");
                // Daemon, so the binder thread does not keep the JVM alive on exit.
                single.setDaemon(true);
                return single;
            }
        });
        service.execute(this);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                running.set(false);
                service.shutdownNow();
                LOG.info("shutdown");
            }
        });
    }

    @Override
    public void bind(String appId, String keyId) {
        try {
            // The queue has no capacity limit, so put does not wait for space; any failure is only
            // logged and that binding is dropped.
            queue.put(new Binding(appId, keyId));
        } catch (InterruptedException e) {
            LOG.error("thread interrupted while putting binding {}->{} on queue", appId, keyId);
        } catch (Exception e) {
            LOG.error("error while putting binding {}->{} on queue", new Object[]{ appId, keyId, e });
        }
    }

    @Override
    public void run() {
        LOG.info("started consumer thread");
        while (running.get()) {
            try {
                // A timed poll instead of take, so the running flag is rechecked at least every
                // 100 ms even when idle.
                Binding item = queue.poll(100, TimeUnit.MILLISECONDS);
                // Unknown keys are cached as well, so a bad key is warned about once per pair
                // until it is evicted.
                if (item == null || keyCache.containsKey(item)) {
                    continue;
                }
                String appId = item.getAppId();
                String keyId = item.getKeyId();
                Entity entity = resolveEntity(manager, keyId);
                if (entity.isEmpty()) {
                    LOG.warn("unknown key provided [{}], will not bind [{}]", keyId, appId);
                }
                else if (!manager.bindingExists(appId, entity)) {
                    manager.bind(appId, entity);
                    LOG.info("app [{}] bound to {} [{}] through key [{}]", new Object[] { appId, entity.getType(), entity.getId(), keyId });
                }
                keyCache.put(item, entity);
            } catch (InterruptedException e) {
                LOG.error("interrupted binding app to key", e);
            } catch (IOException e) {
                LOG.error("error binding app to key", e);
            } catch (Throwable e) {
                LOG.error("runtime exception in binder loop", e);
            }
        }
    }

    /**
     * A null key resolves to the default team, an unknown key to Team.EMPTY, which run treats as
     * do-not-bind, and any other key to the entity the manager links to it.
     */
    public Entity resolveEntity(EntityManager manager, String keyId) throws IOException {
        if (keyId == null) {
            return manager.getDefaultTeam();
        }
        Key key = manager.getKey(keyId);
        if (key.isEmpty()) {
            return Team.EMPTY;
        }
        else {
            return manager.forKey(key);
        }
    }

    /**
     * Queue and cache key; equals and hashCode compare both ids and allow null, so pairs with a
     * null key id still match each other.
     */
    static class Binding {
        final String appId, keyId;

        public Binding(String appId, String keyId) {
            this.appId = appId;
            this.keyId = keyId;
        }

        public String getAppId() {
            return appId;
        }

        public String getKeyId() {
            return keyId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Binding binding = (Binding) o;

            if (appId != null ? !appId.equals(binding.appId) : binding.appId != null)
                return false;
            if (keyId != null ? !keyId.equals(binding.keyId) : binding.keyId != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = appId != null ? appId.hashCode() : 0;
            result = 31 * result + (keyId != null ? keyId.hashCode() : 0);
            return result;
        }
    }
}
