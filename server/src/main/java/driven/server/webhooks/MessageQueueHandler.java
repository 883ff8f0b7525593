/*
 * Delivers webhook messages asynchronously. put enqueues a WebhookMessage on an unbounded queue,
 * either from explicit parameters or by first resolving a connection. A single daemon listener
 * thread, started by the constructor, takes each message and hands its send to a bounded pool of
 * daemon workers that share one pooled HTTP client. A shutdown hook closes the connection manager
 * and stops both executors.
 */
package driven.server.webhooks;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.entity.EntityManager;
import driven.management.entity.Connection;
import driven.server.DrivenServerProps;
import driven.server.webhooks.clients.WebhookClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MessageQueueHandler implements Runnable {
    static final Logger LOG = LoggerFactory.getLogger(MessageQueueHandler.class);

    private BlockingQueue<WebhookMessage> queue = new LinkedBlockingQueue<WebhookMessage>();

    private ExecutorService queueListener = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread single = new Thread(runnable);
            single.setDaemon(true);
            single.setName("Webhooks_Queue_Consumer");
            return single;
        }
    });

    private ThreadPoolExecutor consumers;

    PoolingHttpClientConnectionManager connectionManager;
    CloseableHttpClient httpClient;

    EntityManager entityManager;

    /**
     * Shared counter, used only to number worker thread names.
     */
    static int msgThreadCnt = 0;

    @Inject
    public MessageQueueHandler(ESClientProvider client, DrivenServerProps properties) {

        int msgThreadsNum = properties.getWebMessagingThreadsNum();
        // Leaves one of the configured threads for the listener, so 4 gives 3 workers and a task
        // queue of 3, while 1 stays 1. A value below 1 makes the ThreadPoolExecutor or
        // ArrayBlockingQueue constructor throw.
        msgThreadsNum = (msgThreadsNum > 1) ? msgThreadsNum - 1 : msgThreadsNum;
        // With a core size of zero, tasks wait in the bounded queue and extra workers start only
        // once it is full. Idle workers exit after 90 seconds.
        consumers = new ThreadPoolExecutor(0, msgThreadsNum,
            90L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(msgThreadsNum));

        consumers.setThreadFactory(new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.setName("Webhooks_Message_Thread_" + msgThreadCnt ++);
                return t;
            }
        });

        // When all workers and queue slots are busy, the listener thread runs the send itself. It
        // takes no new messages until that send ends, which applies backpressure instead of
        // rejecting the message.
        consumers.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());

        this.entityManager = new EntityManager(client.get());

        this.connectionManager = new PoolingHttpClientConnectionManager();
        this.connectionManager.setMaxTotal(properties.getWebMessagingConnectionsTotal());
        this.connectionManager.setDefaultMaxPerRoute(properties.getWebMessagingConnectionsPerRoute());
        this.httpClient = HttpClientBuilder.create().setConnectionManager(this.connectionManager).build();

        // Starts the run loop on the listener's daemon thread.
        queueListener.execute(this);

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                connectionManager.close();
                if (consumers != null)
                    consumers.shutdown();
                interrupt();
                queueListener.shutdown();
                LOG.info("WebhookMessage handler is shutting down");
            }
        });
    }

    public void put(WebhookType type, Map<String, String> connParams, Map<String, String> msgParams) {
        try {
            // The queue is unbounded, so put waits only if interrupted. An interrupted or failed
            // put drops the message after logging it.
            queue.put(new WebhookMessage(type, connParams, msgParams));
        } catch (InterruptedException interruptedException) {
            LOG.error("thread interrupted while putting message {}->{} on queue", type, msgParams);
        } catch (Exception exception) {
            LOG.error("error while putting message {}->{} on queue", type, msgParams, exception);
        }
    }

    public void put(String connId, Map<String, String> msgParams) {
        try {
            Connection conn = entityManager.getConnection(connId);
            Map<String, String> connParams = new HashMap<String, String>();
            // Team parameters go in after the base ones, so on a shared key the first
            // team-parameter map wins. Only that first map is used.
            connParams.putAll(conn.getBaseParams());
            connParams.putAll(conn.getTeamParams().get(0));
            put(WebhookType.fromCode(conn.getConnType()), connParams, msgParams);
        } catch (IOException exception) {
            // Only IOException is caught here. Other failures, such as a connection without team
            // parameters, reach the caller.
            LOG.error("Unable to load connection: {}", connId);
        }
    }

    public void run() {
        // Never returns: an interrupt is logged and the loop keeps taking. Being a daemon thread,
        // it does not hold the JVM open.
        while (true) {
            try {
                final WebhookMessage msg = queue.take();
                consumers.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // Unsupported types and runtime failures are logged per message, so
                            // one bad connection does not stop other sends.
                            WebhookClient.getInstance(msg.getType(), msg.getConnParams(), httpClient).send(msg.getMessageParams());
                        } catch (ClientNotSupportedException exception) {
                            LOG.warn(exception.getMessage());
                        } catch (RuntimeException exception) {
                            LOG.error("error sending webhook message", exception);
                        }
                    }
                });
            } catch (InterruptedException exception) {
                LOG.info("WebhookMessage queue listening is interrupted");
            }
        }
    }

    public int getQueueSize() {
        return queue.size();
    }
}
