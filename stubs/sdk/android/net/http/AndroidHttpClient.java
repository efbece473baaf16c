// Stand-in for android.net.http.AndroidHttpClient (removed from the SDK, not in android-all; android-build.md §6): same surface, backed by Apache HttpClient 4.5 DefaultHttpClient; a refused connection is reported as HttpHostConnectException, as Android's client did.
package android.net.http;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.net.ConnectException;

/**
 * Stand-in for android.net.http.AndroidHttpClient, which Android removed from the SDK (API 23)
 * and which is therefore not in org.robolectric:android-all. Same public surface the app uses
 * (newInstance, getParams, execute, close), backed by Apache HttpClient 4.5's DefaultHttpClient.
 */
@SuppressWarnings("deprecation")
public final class AndroidHttpClient implements HttpClient {
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final DefaultHttpClient delegate;

    private AndroidHttpClient(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpClientParams.setRedirecting(params, false);
        if (userAgent != null) {
            HttpProtocolParams.setUserAgent(params, userAgent);
        }
        delegate = new DefaultHttpClient(
                new PoolingClientConnectionManager(SchemeRegistryFactory.createDefault()), params);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    /**
     * The context is ignored in this stub, while Android's client used it for an SSL session
     * cache, so no TLS sessions are kept between connections here.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        return new AndroidHttpClient(userAgent);
    }

    public void close() {
        delegate.getConnectionManager().shutdown();
    }

    @Override
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        try {
            return delegate.execute(request);
        } catch (ConnectException e) {
            throw refused(request, e);
        }
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        try {
            return delegate.execute(request, context);
        } catch (ConnectException e) {
            throw refused(request, e);
        }
    }

    /**
     * Android's own client (Apache HttpClient 4.0) reports a refused connection as HttpHostConnectException;
     * HttpClient 4.5 lets the plain ConnectException through.
     */
    private static ConnectException refused(HttpUriRequest request, ConnectException e) {
        if (e instanceof HttpHostConnectException) {
            return e;
        }
        java.net.URI uri = request.getURI();
        return new HttpHostConnectException(e, new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme()));
    }

    /**
     * This overload and the four below it do not go through refused, so a ConnectException from
     * the delegate reaches the caller just as the delegate threw it.
     */
    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        return delegate.execute(target, request);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        return delegate.execute(target, request, context);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler)
            throws IOException, ClientProtocolException {
        return delegate.execute(request, handler);
    }

    @Override
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context)
            throws IOException, ClientProtocolException {
        return delegate.execute(request, handler, context);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler)
            throws IOException, ClientProtocolException {
        return delegate.execute(target, request, handler);
    }

    @Override
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler,
                         HttpContext context) throws IOException, ClientProtocolException {
        return delegate.execute(target, request, handler, context);
    }
}
