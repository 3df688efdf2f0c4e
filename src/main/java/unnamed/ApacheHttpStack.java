/*
 * Runs Volley requests through an Apache HttpClient. performRequest builds the matching Apache
 * request from the Volley method, adds headers, applies timeouts and executes it. It then copies
 * the status line, headers and entity metadata into new Basic* objects before handing the response
 * back. The response body stream is passed along without being read into memory, so the caller
 * must consume it while the connection is still open. Subclasses can change each request just
 * before it executes by overriding onPrepareRequest.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.toolbox.HttpStack;

import java.io.IOException;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

/**
 * An HttpStack that performs request over an {@link HttpClient}.
 */
public class ApacheHttpStack implements HttpStack {

    public ApacheHttpStack(HttpClient mClient2) {
        super();

        // The client is supplied from outside and reused for every request this stack performs.
        mClient = mClient2;
    }
    protected final HttpClient mClient;

    /**
     * setHeader replaces any header that already has the same name, so when this is called twice,
     * the later map wins on clashes.
     */
    private static void addHeaders(HttpUriRequest httpRequest, Map<String, String> additionalHeaders) {
        for (String key : additionalHeaders.keySet()) {
            httpRequest.setHeader(key, additionalHeaders.get(key));
        }
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        HttpUriRequest httpRequest = createHttpRequest(request, additionalHeaders);
        // Volley's additional headers are applied first and the request's own headers second, so
        // the request's headers override them.
        addHeaders(httpRequest, additionalHeaders);
        addHeaders(httpRequest, request.getHeaders());
        onPrepareRequest(httpRequest);
        HttpParams httpParams = httpRequest.getParams();
        int timeoutMs = request.getTimeoutMs();
        // The connect timeout is fixed at 5000 ms for every request. Only the socket read timeout
        // follows the request's own timeout.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, timeoutMs);
        HttpResponse execute = mClient.execute(httpRequest);
        return toBasicResponse(execute);
    }

    /**
     * Rebuilds the protocol version and status line field by field, so the result does not depend
     * on the client's own response classes.
     */
    private HttpResponse toBasicResponse(HttpResponse response) throws IOException {
        ProtocolVersion protocolVersion = new ProtocolVersion(response.getProtocolVersion().getProtocol(),
                response.getProtocolVersion().getMajor(),
                response.getProtocolVersion().getMinor());
        BasicStatusLine statusLine = new BasicStatusLine(protocolVersion, response.getStatusLine().getStatusCode(),
                response.getStatusLine().getReasonPhrase());

        BasicHttpResponse basicHttpResponse = new BasicHttpResponse(statusLine);
        basicHttpResponse.setEntity(toBasicEntity(response.getEntity()));
        Header[] headers = response.getAllHeaders();
        for (Header header : headers) {
            basicHttpResponse.addHeader(copyHeader(header));
        }
        return basicHttpResponse;
    }

    /**
     * A null source yields an empty BasicHttpEntity instead of null, so callers always get an
     * entity. The source's content stream is reused as is, not copied.
     */
    private HttpEntity toBasicEntity(HttpEntity src) throws IOException {
        BasicHttpEntity basicHttpEntity = new BasicHttpEntity();
        if (src != null) {
            basicHttpEntity.setContent(src.getContent());
            basicHttpEntity.setContentLength(src.getContentLength());
            Header contentEncoding = src.getContentEncoding();
            if (contentEncoding != null) {
                basicHttpEntity.setContentEncoding(copyHeader(contentEncoding));
            }
            Header contentType = src.getContentType();
            if (contentType != null) {
                basicHttpEntity.setContentType(copyHeader(contentType));
            }
        }
        return basicHttpEntity;
    }

    /**
     * Copies only the name and value, so any header elements parsed by the original header are
     * rebuilt lazily from the value.
     */
    private Header copyHeader(Header header) {
        return new BasicHeader(header.getName(), header.getValue());
    }

    /**
     * Called before the request is executed using the underlying HttpClient.
     */
    protected void onPrepareRequest(HttpUriRequest request) {}

    /**
     * Creates the appropriate subclass of HttpUriRequest for passed in request.
     */
    @SuppressWarnings("deprecation")
    static HttpUriRequest createHttpRequest(Request<?> request,
                                           Map<String, String> additionalHeaders) throws AuthFailureError {
        switch (request.getMethod()) {
            case Method.DEPRECATED_GET_OR_POST: {
                // If the request's post body is null, then the assumption is that the request is
                // GET.  Otherwise, it is assumed that the request is a POST.
                byte[] postBody = request.getBody();
                // A non-null body, even an empty array, turns the legacy method into a POST. Only
                // a null body gives a GET.
                if (postBody != null) {
                    HttpPost postRequest = new HttpPost(request.getUrl());
                    postRequest.addHeader(HTTP.CONTENT_TYPE, request.getBodyContentType());
                    ByteArrayEntity entity = new ByteArrayEntity(postBody);
                    postRequest.setEntity(entity);
                    return postRequest;
                } else {
                    return new HttpGet(request.getUrl());
                }
            }
            case Method.GET:
                return new HttpGet(request.getUrl());

            case Method.POST: {
                HttpPost httpPost = new HttpPost(request.getUrl());
                httpPost.addHeader(HTTP.CONTENT_TYPE, request.getBodyContentType());
                setBody(httpPost, request);
                return httpPost;
            }

            case Method.PUT: {
                HttpPut httpPut = new HttpPut(request.getUrl());
                httpPut.addHeader(HTTP.CONTENT_TYPE, request.getBodyContentType());
                setBody(httpPut, request);
                return httpPut;
            }

            // DELETE is built without a body, even if the Volley request supplies one.
            case Method.DELETE:
                return new HttpDelete(request.getUrl());

            default:
                // Any method code other than the five handled here fails fast with an
                // IllegalStateException.
                throw new IllegalStateException("Unknown request method.");
        }
    }

    private static void setBody(HttpEntityEnclosingRequestBase httpRequest, Request<?> request)
            throws AuthFailureError {
        byte[] body = request.getBody();
        // POST and PUT with a null body are sent with no entity, but still carry the Content-Type
        // header added by the caller.
        if (body != null) {
            HttpEntity entity = new ByteArrayEntity(body);
            httpRequest.setEntity(entity);
        }
    }
}
