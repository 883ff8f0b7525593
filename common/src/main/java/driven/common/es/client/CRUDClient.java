/*
 * Generic JSON-over-HTTP client for one resource type T at a fixed endpoint URL, used by
 * subclassing with T bound. The constructor reads T from the subclass's generic superclass and
 * builds a Jackson mapper plus readers for T and List<T>. Every request runs on the instance's own
 * DefaultHttpClient with the supplied HttpContext, so clients sharing a context from createContext
 * share cookies. Each method accepts exactly one status code, drains the body on any other, and
 * wraps every IOException in DrivenException. Identities and paths are joined to the endpoint as
 * endpoint/value.
 */
package driven.common.es.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.collect.Multimap;

import driven.DrivenException;
import driven.common.ObjectMapperProvider;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public abstract class CRUDClient<T> {
    final HttpClient http;
    final String endpoint;
    final ObjectMapper mapper;
    final ObjectReader reader;
    final ObjectReader listReader;
    final Class<T> typeOfT;
    final HttpContext httpContext;

    /**
     * Throwing here means no instance can ever exist without an endpoint, a context and a resolved
     * type.
     */
    @SuppressWarnings("unused")
    private CRUDClient() {
        throw new RuntimeException(); // no default constructor
    }

    public CRUDClient(String endpoint, HttpContext httpContext) {
        this.endpoint = endpoint;
        // Each instance gets its own HttpClient; only the context, and with it the cookie store,
        // can be shared.
        this.http = new DefaultHttpClient();
        this.httpContext = httpContext;
        // Reads T from the direct superclass's first type argument, so a subclass must bind T
        // concretely, as in a class extending CRUDClient<Item>. A subclass that leaves T generic,
        // or a subclass of such a subclass, makes this cast throw ClassCastException.
        typeOfT = (Class<T>)((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        mapper = new ObjectMapperProvider().getContext(typeOfT);
        reader = mapper.reader(typeOfT);
        // Reads JSON arrays into a List<T>; only the query-based get uses it.
        listReader = mapper.reader(mapper.getTypeFactory().constructCollectionType(List.class, typeOfT));
    }

    // creates a context with its own cookie store, which can be shared between clients
    public static HttpContext createContext() {
        BasicCookieStore cookieStore = new BasicCookieStore();
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        return httpContext;
    }

    public HttpClient getHttpClient() {
        return http;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public ObjectReader getReader() {
        return reader;
    }

    public Class<T> getType() {
        return typeOfT;
    }

    /**
     * Sends the object as JSON to the bare endpoint and treats only 201 Created as success, so
     * even a 200 fails. The reply body is parsed as T.
     */
    public T post(T object) {
        HttpPost post;
        try {
            post = new HttpPost(endpoint);
            post.setEntity(new StringEntity(mapper.writeValueAsString(object), "UTF-8"));
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Connection", "Close"); //default is keep-alive.
            HttpResponse response = http.execute(post, httpContext);
            int rc = response.getStatusLine().getStatusCode();
            if (rc != HttpURLConnection.HTTP_CREATED) {
                // Consuming the entity releases the connection before the exception is thrown.
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not POST object: HTTP error: %d", rc));
            }
            HttpEntity entity = response.getEntity();
            return reader.readValue(EntityUtils.toString(entity));
        } catch (IOException exception) {
            throw new DrivenException(exception);
        }
    }

    /**
     * Posts params to the bare endpoint, accepting only the status code the caller passes.
     */
    public T post(Map<String, String> params, int expectedResponseCode) {
        return postParams(endpoint, params, expectedResponseCode);
    }

    /**
     * The path is joined with a slash, so an endpoint ending in /items with path x gives /items/x.
     */
    public T post(String path, Map<String, String> params, int expectedResponseCode) {
        String url = String.format("%s/%s", endpoint, path);
        return postParams(url, params, expectedResponseCode);
    }

    public T postNoParams(String path, int expectedResponseCode) {
        String url = String.format("%s/%s", endpoint, path);
        // An empty map is written as the JSON body {}.
        return postParams(url, Collections.<String, String>emptyMap(), expectedResponseCode);
    }

    /**
     * Despite its name, path is a complete URL. The params are written with a fresh default
     * ObjectMapper instead of the mapper built for T, giving a flat JSON object of strings. A
     * response without an entity yields null instead of being parsed.
     */
    private T postParams(String path, Map<String, String> params, int expectedResponseCode) {
        HttpPost post;
        try {
            post = new HttpPost(path);
            ObjectMapper genericMapper = new ObjectMapper();
            post.setEntity(new StringEntity(genericMapper.writeValueAsString(params), "UTF-8"));
            post.setHeader("Content-Type", "application/json");
            post.setHeader("Connection", "Close"); //default is keep-alive.
            HttpResponse response = http.execute(post, httpContext);
            int rc = response.getStatusLine().getStatusCode();
            if (rc != expectedResponseCode) {
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not POST object: HTTP error: %d", rc));
            }
            HttpEntity entity = response.getEntity();

            if (null == entity) {
                return null;
            }
            return reader.readValue(EntityUtils.toString(entity));
        } catch (IOException exception) {
            throw new DrivenException(exception);
        }
    }

    /**
     * PUTs the object as JSON to the bare endpoint with no identity in the URL, treats only 200 as
     * success and parses the reply as T.
     */
    public T put(T object) {
        HttpPut put;
        try {
            put = new HttpPut(endpoint);
            put.setEntity(new StringEntity(mapper.writeValueAsString(object), "UTF-8"));
            put.setHeader("Content-Type", "application/json");
            put.setHeader("Connection", "Close"); //default is keep-alive.
            HttpResponse response = http.execute(put, httpContext);
            int rc = response.getStatusLine().getStatusCode();
            if (rc != HttpURLConnection.HTTP_OK) {
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not PUT object: HTTP error: %d", rc));
            }
            HttpEntity entity = response.getEntity();


            return reader.readValue(EntityUtils.toString(entity));
        } catch (IOException exception) {
            throw new DrivenException(exception);
        }
    }

    /**
     * The identity is joined as endpoint/identity without URL encoding, so it must already be
     * valid in a path; only 200 counts as success.
     */
    public T get(String identity) {
        HttpGet get;
        try {
            String url = String.format("%s/%s", endpoint, identity);
            get = new HttpGet(url);
            get.setHeader("Connection", "Close"); //default is keep-alive.
            HttpResponse response = http.execute(get, httpContext);
            int rc = response.getStatusLine().getStatusCode();
            if (rc != HttpURLConnection.HTTP_OK) {
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not GET object: HTTP status: %d", rc));
            }
            HttpEntity entity = response.getEntity();

            return reader.readValue(EntityUtils.toString(entity));
        } catch (IOException exception) {
            throw new DrivenException(exception);
        }
    }

    /**
     * Builds a query string in which each key repeats once per value. For {tag: [a, b], n: [1]} it
     * gives ?tag=a&tag=b&n=1. Values are URL-encoded as UTF-8 but keys are not. Null or empty
     * params send the bare endpoint. The reply is read as a JSON array of T.
     */
    public List<T> get(Multimap<String, Object> params) {
        HttpGet get;
        try {
            StringBuilder query = new StringBuilder();
            if (params != null && params.size() > 0) {
                query.append("?");
                Map<String, Collection<Object>> map = params.asMap();
                Iterator<String> keyIterator = map.keySet().iterator();
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    Iterator<Object> valuesIterator = params.get(key).iterator();
                    while (valuesIterator.hasNext()) {
                        Object value = valuesIterator.next();
                        query.append(String.format("%s=%s", key, URLEncoder.encode(String.valueOf(value), "UTF-8")));
                        // Separators go only between values and, below, only between keys, and
                        // every key in asMap has at least one value, so the query never ends with
                        // &.
                        if (valuesIterator.hasNext()) {
                            query.append("&");
                        }
                    }
                    if (keyIterator.hasNext()) {
                        query.append("&");
                    }
                }
            }

            // No slash is added here, so the query string attaches directly to the endpoint.
            String url = String.format("%s%s", endpoint, query.toString());
            get = new HttpGet(url);
            get.setHeader("Connection", "Close"); //default is keep-alive.
            HttpResponse response = http.execute(get, httpContext);
            int rc = response.getStatusLine().getStatusCode();
            if (rc != HttpURLConnection.HTTP_OK) {
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not GET object: HTTP status: %d", rc));
            }
            HttpEntity entity = response.getEntity();

            return listReader.readValue(EntityUtils.toString(entity));
        } catch (IOException exception) {
            throw new DrivenException(exception);
        }
    }

    /**
     * Treats only 204 No Content as success, so a 200 counts as a failure; nothing is read or
     * returned on success.
     */
    public void delete(String identity) {
        HttpDelete delete;
        try {
            String url = String.format("%s/%s", endpoint, identity);
            delete = new HttpDelete(url);
            delete.setHeader("Connection", "Close"); //default is keep-alive.
            HttpResponse response = http.execute(delete, httpContext);
            int rc = response.getStatusLine().getStatusCode();
            if (HttpURLConnection.HTTP_NO_CONTENT != rc) {
                EntityUtils.consume(response.getEntity());
                throw new IOException(String.format("could not DELETE object: HTTP status: %d", rc));
            }
        } catch (IOException exception) {
            throw new DrivenException(exception);
        }
    }
}
