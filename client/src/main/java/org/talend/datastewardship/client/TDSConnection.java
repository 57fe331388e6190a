/*
 * HTTP client for a REST server that authenticates in one of two modes: Basic credentials traded
 * at a login endpoint for an Authorization header, or a bearer personal access token sent as is.
 * One of the init methods must run before any request, and in Basic mode login() must then succeed
 * so that the shared authorization header is set. Every request method builds its URL from rootUrl
 * plus a path through encodeURL and sends the current header on one Executor whose cookie store
 * persists across calls. Some methods return only the status code; the others pass the response
 * through TDSResponseHandler, which returns the body, turns error statuses into
 * HttpResponseException and picks up any renewed Authorization header. callWithRetry wraps
 * caller-supplied calls, repeating socket timeouts and logging in again once on a 401.
 */
package org.talend.datastewardship.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TDSConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(TDSConnection.class);

    /**
     * Used only to read error bodies as a JSON object so their code field can be checked.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Prefix of every request URL; request paths are appended to it directly, while coreUrl is
     * inserted only for /login and /logout.
     */
    private final String rootUrl;

    private final String coreUrl;

    /**
     * Header sent with every executor request. The bearer init sets it, login() replaces it with
     * the server's header (even with null), and successful responses that carry a new
     * Authorization header overwrite it.
     */
    private Header authorization;

    private String user;

    private String password;

    /**
     * Used only as the header of the login POST; null in bearer mode.
     */
    private String basicToken;

    /**
     * Non-null marks bearer mode: login() and logout() refuse to run and callWithRetry does not
     * renew on a 401.
     */
    private String beareToken;

    /**
     * All requests except login go through this executor, so cookies set by the server are sent
     * back on later calls until setHttpClient replaces it.
     */
    private Executor executor;

    private HttpClientContext loginHttpClientContext;

    /**
     * Separate client built without the httpConfig timeouts and used only by login().
     */
    private HttpClient loginHttpClient;

    private HttpClient httpClient;

    private String personalAccessToken;

    /**
     * How many times callWithRetry repeats a call that timed out. 0 repeats none.
     */
    private int retryOnTimeout;

    // before accessing, need to login!
    public TDSConnection(String rootUrl, String coreUrl) {
        this(rootUrl, coreUrl, Collections.emptyMap());
    }

    /**
     * The keys connectTimeout and socketTimeout, in milliseconds, set the HTTP client's timeouts.
     * Other keys are ignored.
     */
    public TDSConnection(String rootUrl, String coreUrl, Map<String, String> httpConfig) {
        this.rootUrl = rootUrl;
        this.coreUrl = coreUrl;
        // Keys that are absent leave the library defaults; a value that is not an integer makes
        // parseInt throw NumberFormatException from the constructor.
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        if (httpConfig.containsKey("connectTimeout")) {
            requestConfig.setConnectTimeout(Integer.parseInt(httpConfig.get("connectTimeout")));
        }
        if (httpConfig.containsKey("socketTimeout")) {
            requestConfig.setSocketTimeout(Integer.parseInt(httpConfig.get("socketTimeout")));
        }
        this.httpClient = HttpClientBuilder.create() //
                .useSystemProperties() // to pick up a proxy from system properties
                .setDefaultRequestConfig(requestConfig.build()) //
                .build();
        // A fresh cookie store per executor, so cookies do not carry over from any other
        // connection.
        executor = Executor.newInstance(httpClient).cookieStore(new BasicCookieStore());
    }

    /**
     * Sets up Basic credentials but does not log in; authorization stays unset until login() is
     * called.
     */
    public TDSConnection(String rootUrl, String coreUrl, String user, String password) {
        this(rootUrl, coreUrl);
        initAuthentication(user, password);
    }

    public void initAuthentication(String user, String password) {

        this.user = user;
        this.password = password;
        String plainTextCredentials;

        // Rebuilt on every init call, which replaces any client given earlier through
        // setLoginHttpClient.
        loginHttpClient = HttpClientBuilder.create() //
                .useSystemProperties() // to pick up a proxy from system properties
                .build();

        plainTextCredentials = user + ":" + password;
        // For example user "u" and password "p" give "u:p", whose UTF-8 bytes encode to "dTpw", so
        // the token becomes "Basic dTpw".
        byte[] base64Token = Base64.getEncoder().encode(plainTextCredentials.getBytes(Consts.UTF_8));
        basicToken = "Basic " + new String(base64Token);
        // Clearing the bearer token switches back to Basic mode, so login, logout and 401 renewal
        // work again.
        beareToken = null;

    }

    public void initAuthPersonAccessToken(String personalAccessToken) {

        this.personalAccessToken = personalAccessToken;
        loginHttpClient = HttpClientBuilder.create() //
                .useSystemProperties() // to pick up a proxy from system properties
                .build();

        beareToken = "Bearer " + personalAccessToken;
        // The header is usable at once; bearer mode needs no login call.
        authorization = new BasicHeader(TDSConstants.AUTHORIZATION, beareToken);
        basicToken = null;

    }

    public HttpResponse login() throws IOException {

        String url = rootUrl + coreUrl + "/login";
        if (beareToken != null) {
            throw new IOException("'" + url + "' is not support bearer authentication!");
        }

        HttpPost httpPost = new HttpPost(url);
        httpPost.addHeader(TDSConstants.AUTHORIZATION, basicToken);
        try {
            HttpResponse response = loginHttpClient.execute(httpPost);
            // The server's Authorization header becomes the session header for all later requests.
            authorization = response.getFirstHeader(TDSConstants.AUTHORIZATION);
            // Both conditions must hold to fail: a non-200 status that still carries an
            // Authorization header is returned as a success.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK && authorization == null) {
                String errMessage;
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_NOT_FOUND) {
                    errMessage = "Talend Data Stewardship URL not found.";
                } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                    errMessage = "Talend Data Stewardship username or password is not correct.";
                } else {
                    errMessage = "Unable to login to Talend Data Stewardship.";
                }
                // Reading the body to its end gives the connection back to the login client's pool.
                EntityUtils.consume(response.getEntity());

                // Always reports 401 whatever the server sent, but the catch below wraps this in a
                // plain IOException, so callers see an IOException whose cause is this one.
                throw new HttpResponseException(HttpStatus.SC_UNAUTHORIZED, errMessage);
            }
            // On success the response entity is left unread for the caller.
            return response;
        } catch (Exception e) {
            // Connection refusals and unknown hosts get a fixed message; every other failure,
            // including the exception thrown above, is rethrown as an IOException with the same
            // message.
            if (e instanceof ConnectException || e instanceof UnknownHostException) {
                LOGGER.error("Unable to connect to Talend Data Stewardship.", e);
                throw new IOException("Unable to connect to Talend Data Stewardship.", e);
            }

            LOGGER.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
    }

    public HttpResponse logout() throws IOException {
        String url = rootUrl + coreUrl + "/logout";
        if (beareToken != null) {
            throw new IOException("'" + url + "' is not support bearer authentication!");
        }

        Request request = Request.Post(url) //
                .addHeader(authorization);
        // Sent through the executor, so the main client's timeouts and the shared cookies apply.
        HttpResponse returnResponse = executor.execute(request).returnResponse();
        // A failed logout is only logged, never thrown; the caller still gets the response.
        if (returnResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK && authorization == null) {
            LOGGER.error("Logout failed: " + extractResponseContent(returnResponse));
        }

        return returnResponse;
    }

    // ---------------------
    // HTTP Request handler
    // ---------------------

    class TDSResponseHandler {

        /**
         * Absolute deadline in epoch milliseconds up to which a disabled-campaign 400 is waited
         * out; null means that case is never waited out.
         */
        private final Long timeout;

        /**
         * Once set it is never cleared, so a new handler is needed for each attempt.
         */
        private boolean shouldLoop = false;

        TDSResponseHandler() {
            this.timeout = null;
        }

        TDSResponseHandler(Long timeout) {
            this.timeout = timeout;
        }

        private ResponseHandler<String> getHandler() {
            return (response) -> {

                // The body is read before the status is checked so the error branch can parse it
                // and the success branch can return it.
                String responseContent = extractResponseContent(response);
                StatusLine statusLine = response.getStatusLine();

                // Any status of 300 or above, redirects included, counts as an error.
                if (statusLine.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
                    // Try to read the server's error code from the JSON response content.
                    try {
                        boolean isNotFound = statusLine.getStatusCode() == HttpStatus.SC_NOT_FOUND;
                        // A body that is not JSON fails here and ends in the throw below. An
                        // interrupted sleep lands in the same catch, which keeps the interrupt.
                        Map<String, String> map = MAPPER.readValue(responseContent, Map.class);
                        String code = map.get("code");
                        if (statusLine.getStatusCode() == HttpStatus.SC_BAD_REQUEST
                                && StringUtils.equals(TDSErrorCodes.TDS_ALL_CAMPAIGN_DISABLED.name(), code)) {
                            // With a deadline of now plus 3000 ms, each disabled-campaign response
                            // before that moment waits one second and asks for another attempt;
                            // after it, the response falls through to the checks below.
                            if (timeout != null && System.currentTimeMillis() < timeout) {
                                int waitSeconds = 1;
                                LOGGER.info(
                                        "Failed to update campaign because it is disabled.Will be retried in " + waitSeconds
                                                + " seconds.");
                                Thread.sleep(waitSeconds * 1000);
                                shouldLoop = true;
                                // Null here is a placeholder; the caller's loop sees shouldLoop
                                // and sends the request again.
                                return null;
                            }
                        }
                        // Only a 404 whose body code passes this check is swallowed; a 404 with
                        // any other code still throws.
                        boolean isTdsError = TDSUtils.isNotFoundInTdsOrSchema(code);
                        if (isNotFound && isTdsError) {
                            // if resource not found, do not throw exception
                            return null;
                        }

                    } catch (Exception e) {
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        String message = "Could not parse response : " + responseContent;
                        LOGGER.debug(message, e);
                    }

                    // Carries the server's real status, which is what callWithRetry checks for
                    // 401.
                    throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                }

                // Refresh token if necessary
                Header newAuthorization = response.getFirstHeader(TDSConstants.AUTHORIZATION);
                // Successful responses may carry a renewed token, which replaces the session
                // header for later calls.
                if (newAuthorization != null) {
                    authorization = newAuthorization;
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Successfully processed {}");
                }

                return responseContent;

            };
        }

        public boolean isShouldLoop() {
            return shouldLoop;
        }
    }

    public String get(String path) throws IOException {
        return get(path, Collections.emptyMap());
    }

    public String get(String path, Map<String, Object> queryParams) throws IOException {
        try {
            // The path is joined to rootUrl as is, so it must include any core prefix itself.
            URIBuilder builder = encodeURL(rootUrl + path);
            for (Entry<String, Object> entry : queryParams.entrySet()) {
                // Values are sent through toString, so a null value throws NullPointerException;
                // URIBuilder percent-encodes keys and values when the URI is built.
                builder.addParameter(entry.getKey(), entry.getValue().toString());
            }
            URI uri = builder.build();

            Request get = Request.Get(uri).addHeader(authorization);
            Response response = executor.execute(get);
            // A handler built without a deadline never waits; errors throw and the swallowed 404
            // case returns null.
            return response.handleResponse(new TDSResponseHandler().getHandler());
        } catch (URISyntaxException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wrong URI. {}", e);
            }
            // Only URISyntaxException is wrapped here; a URL that java.net.URL cannot parse
            // propagates from encodeURL as MalformedURLException.
            throw new IOException("Wrong URI", e);
        }
    }

    public String getWithResponse(String path) throws IOException {
        try {
            URIBuilder builder = encodeURL(rootUrl + path);
            URI uri = builder.build();

            Request get = Request.Get(uri).addHeader(authorization);
            // Same as the plain get except for asking the server for JSON.
            get.addHeader(new BasicHeader(TDSConstants.ACCEPT, TDSConstants.APPLICATION_JSON));
            Response response = executor.execute(get);
            return response.handleResponse(new TDSResponseHandler().getHandler());
        } catch (URISyntaxException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wrong URI. {}", e);
            }
            throw new IOException("Wrong URI", e);
        }
    }

    public String delete(String path) throws IOException {
        return delete(path, Collections.emptyMap());
    }

    public String delete(String path, Map<String, Object> queryParams) throws IOException {
        try {
            URIBuilder builder = encodeURL(rootUrl + path);
            for (Entry<String, Object> entry : queryParams.entrySet()) {
                builder.addParameter(entry.getKey(), entry.getValue().toString());
            }
            URI uri = builder.build();

            Request del = Request.Delete(uri).addHeader(authorization);
            Response response = executor.execute(del);
            return response.handleResponse(new TDSResponseHandler().getHandler());
        } catch (URISyntaxException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wrong URI. {}", e);
            }
            throw new IOException("Wrong URI", e);
        }
    }

    public int post(String path, String content) throws IOException {
        try {
            Request post = Request.Post(encodeURL(rootUrl + path).build()).addHeader(authorization)
                    .bodyString(content, ContentType.APPLICATION_JSON);
            HttpResponse response = executor.execute(post).returnResponse();
            // The status is returned unchecked, so error responses do not throw and
            // callWithRetry's 401 renewal never triggers for this method.
            return getStatusCode(response);
        } catch (URISyntaxException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wrong URI. {}", e);
            }
            throw new IOException("Wrong URI", e);
        }
    }

    public String postWithResponseBody(String path, String content) throws IOException {
        try {
            Request post = Request.Post(encodeURL(rootUrl + path).build()).addHeader(authorization)
                    .bodyString(content, ContentType.APPLICATION_JSON);
            Response response = executor.execute(post);
            return response.handleResponse(new TDSResponseHandler().getHandler());
        } catch (URISyntaxException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wrong URI. {}", e);
            }
            throw new IOException("Wrong URI", e);
        }
    }

    public String putWithResponseBody(String path, String content) throws IOException {
        try {
            Request put = Request.Put(encodeURL(rootUrl + path).build()).addHeader(authorization)
                    .bodyString(content, ContentType.APPLICATION_JSON);
            Response response = executor.execute(put);
            return response.handleResponse(new TDSResponseHandler().getHandler());
        } catch (URISyntaxException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wrong URI. {}", e);
            }
            throw new IOException("Wrong URI", e);
        }
    }

    /**
     * Sends the same PUT repeatedly while the server reports every campaign disabled and the
     * timeoutMs budget is not spent; other results behave as in putWithResponseBody.
     */
    public String putWithResponseBodyWithRetry(String path, String content, long timeoutMs) throws IOException {
        try {
            Request put = Request.Put(encodeURL(rootUrl + path).build()).addHeader(authorization)
                    .bodyString(content, ContentType.APPLICATION_JSON);
            // The budget is fixed before the first request, so time spent on requests counts
            // against it too.
            long timeout = System.currentTimeMillis() + timeoutMs;
            TDSResponseHandler responseHandler;
            String result;
            do {
                Response response = executor.execute(put);
                // A new handler per pass matters because shouldLoop is never reset inside one
                // handler.
                responseHandler = new TDSResponseHandler(timeout);
                result = response.handleResponse(responseHandler.getHandler());
            } while (responseHandler.isShouldLoop());
            // Null when the last response was the swallowed 404 case.
            return result;
        } catch (URISyntaxException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wrong URI. {}", e);
            }
            throw new IOException("Wrong URI", e);
        }
    }

    public int put(String path, String content) throws IOException {
        try {
            Request put = Request.Put(encodeURL(rootUrl + path).build()).addHeader(authorization)
                    .bodyString(content, ContentType.APPLICATION_JSON);
            HttpResponse response = executor.execute(put).returnResponse();
            return getStatusCode(response);
        } catch (URISyntaxException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Wrong URI. {}", e);
            }
            throw new IOException("Wrong URI", e);
        }
    }

    /**
     * Shared by post and put: returns the status without judging it and still picks up any renewed
     * Authorization header.
     */
    private int getStatusCode(HttpResponse response) {
        int statusCode = response.getStatusLine() //
                .getStatusCode();
        // Refresh token if necessary
        Header newAuthorization = response.getFirstHeader(TDSConstants.AUTHORIZATION);
        if (newAuthorization != null) {
            authorization = newAuthorization;
        }
        return statusCode;
    }

    private String extractResponseContent(HttpResponse response) throws IOException {
        StringBuilder sb = new StringBuilder();
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Response contains no content");
            }
        } else {
            ContentType contentType = ContentType.get(entity);
            // ContentType.APPLICATION_JSON carries UTF-8, so bodies without a declared charset are
            // decoded as UTF-8.
            if (contentType == null || contentType.getCharset() == null) {
                contentType = ContentType.APPLICATION_JSON;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), contentType.getCharset()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, so a body "a\nb" comes back as "ab".
                sb.append(line);
            }
        }
        // An empty string when the response has no entity.
        return sb.toString();
    }

    /**
     * Splits the string with java.net.URL and rebuilds it in a URIBuilder so that build()
     * percent-encodes the parts; for example a path "/api/a b" comes out as "/api/a%20b".
     */
    public URIBuilder encodeURL(String encodeURL) throws IOException {
        URIBuilder builder = new URIBuilder();
        URL url = new URL(encodeURL.trim());

        // getPort() gives -1 when the URL names no port, and URIBuilder then leaves the port out.
        // User info in the URL is not copied.
        builder.setScheme(url.getProtocol()).setHost(url.getHost()).setPort(url.getPort()).setPath(url.getPath()) //
                .setQuery(url.getQuery()).setFragment(url.getRef());

        return builder;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Retries once, only in Basic mode and only on an HttpResponseException with status 401. A
     * second failure propagates. Each attempt also repeats a call that timed out, as
     * setRetryOnTimeout says.
     */
    public String callWithRetry(TDSCaller<String> caller) throws IOException {

        String response;
        try {
            response = callWithRetryOnTimeout(caller);
        } catch (HttpResponseException httpResponseException) {
            if (beareToken != null) {// don't support retry using bearer authentication
                throw httpResponseException;
            }
            // Renewal is limited to 401s; any other status is rethrown unchanged.
            if (httpResponseException.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                LOGGER.info("Authentication token expired and will be renewed");
                // A failed login throws its IOException here and ends the retry.
                login();
                // This second round gets its own timeout retries, so one call can be made up to 2
                // × (retryOnTimeout + 1) times.
                response = callWithRetryOnTimeout(caller);
            } else {
                throw httpResponseException;
            }
        }
        return response;
    }

    /**
     * Repeats a call that timed out up to retryOnTimeout times, then lets the timeout through.
     */
    private String callWithRetryOnTimeout(TDSCaller<String> caller) throws IOException {
        // With retryOnTimeout 2, attempts 0 and 1 time out and loop, and attempt 2 either returns
        // or rethrows, for at most three calls; zero or a negative value allows a single call.
        for (int attempt = 0;; attempt++) {
            try {
                return caller.call();
            } catch (SocketTimeoutException socketTimeoutException) {
                // Only read timeouts match this catch; HttpClient reports a connect timeout as
                // ConnectTimeoutException, which is not a SocketTimeoutException and passes
                // straight through.
                if (attempt >= retryOnTimeout) {
                    throw socketTimeoutException;
                }
                LOGGER.info("Request timed out and will be retried");
            }
        }
    }

    /**
     * Read on each attempt, so a change affects calls already under way.
     */
    public void setRetryOnTimeout(int retryOnTimeout) {
        this.retryOnTimeout = retryOnTimeout;
    }

    /**
     * Same as initAuthPersonAccessToken: switches to bearer mode with this token.
     */
    public void initAuthentication(String personalAccessToken) {
        initAuthPersonAccessToken(personalAccessToken);
    }

    HttpClientContext getLoginHttpClientContext() {
        return loginHttpClientContext;
    }

    void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
        // The executor is rebuilt around the new client with an empty cookie store, so cookies
        // from earlier requests are dropped; the httpConfig timeouts apply only if the given
        // client has them.
        executor = Executor.newInstance(httpClient).cookieStore(new BasicCookieStore());
    }

    void setLoginHttpClient(HttpClient loginHttpClient) {
        // Both init methods overwrite this client, so it must be set after the init call to be
        // used by login().
        this.loginHttpClient = loginHttpClient;
    }
}
