/*
 * Turns a string of host URLs, separated by commas or whitespace, into HttpClient hosts and keeps
 * one of them active. The constructor parses the string and makes the first valid host active.
 * nextHost then steps through the list in order and wraps round to the start, under the lock it
 * shares with getActiveHost.
 */
package driven.common.rest;

import driven.DrivenException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailoverHosts {
    static final Logger LOG = LoggerFactory.getLogger(FailoverHosts.class);

    final String hosts;
    final List<HttpHost> list;
    HttpHost active;
    Iterator<HttpHost> iterator;

    public FailoverHosts(String commaDelimited) {
        this.hosts = commaDelimited;
        list = new ArrayList<>();

        for (String item : Arrays.asList(hosts.split("\\s*(,|\\s)\\s*"))) {
            try {
                URL url = new URL(item);
                list.add(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()));
            } catch (MalformedURLException exception) {
                LOG.warn("{} is malformed URL and will not be used as a Driven host.", item);
            }
        }

        if (list.size() == 0) {
            throw new DrivenException("no valid driven hosts provided");
        }

        iterator = list.iterator();
        active = iterator.next();
    }

    public int getHostCount() {
        return list.size();
    }

    public synchronized HttpHost getActiveHost() {
        return active;
    }

    public List<HttpHost> getHosts() {
        return list;
    }

    public synchronized void nextHost() {
        // Restarts the iterator once it is spent, so with hosts A and B the active host goes A, B,
        // A.
        if (!iterator.hasNext())
            iterator = list.iterator();

        active = iterator.next();
    }
}
