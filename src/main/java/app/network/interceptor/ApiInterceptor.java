/*
 * One OkHttp interceptor whose behavior depends on which constructor built it. Mode 0 appends a
 * token from a TokenSupplier as an "auth" query parameter, then rewrites the response from its
 * JSON body, setting a status when the body has an "error" object. Mode 1 adds a Bearer
 * Authorization header taken from a SessionManager. Mode 2 fills in standard request headers,
 * sends and stores cookies through a CookieJar, and transparently unzips gzip responses. Each
 * constructor sets mode and source together, and intercept casts source according to mode, so the
 * two must stay matched.
 */
package app.network.interceptor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;
import okhttp3.internal.http.HttpHeaders;
import okhttp3.internal.http.RealResponseBody;

import okio.GzipSource;
import okio.Okio;

import session.SessionManager;
import token.TokenSupplier;

public final class ApiInterceptor implements Interceptor {

    /**
     * 0 selects the token query branch and 1 the bearer header branch; any other value falls to
     * the cookie and header branch.
     */
    public final int mode;

    /**
     * Public and not final, so assigning an object whose type doesn't fit mode makes the cast in
     * intercept throw ClassCastException.
     */
    public Object source;

    public ApiInterceptor(CookieJar cookieJar) {
        this.mode = 2;
        this.source = cookieJar;
    }

    public ApiInterceptor(SessionManager tokenProvider) {
        this.mode = 1;
        this.source = tokenProvider;
    }

    public ApiInterceptor(TokenSupplier tokenProvider) {
        this.mode = 0;
        this.source = tokenProvider;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        switch (this.mode) {
            case 0 -> {
                // Read on every request rather than stored in the interceptor.
                String accessToken = ((TokenSupplier) this.source).get();

                Request request = chain.request();

                // addQueryParameter appends, so an "auth" parameter already on the URL stays and a
                // second one is added.
                request = request.newBuilder()
                        .url(request.url().newBuilder()
                                .addQueryParameter(
                                        "auth",
                                        accessToken
                                ).build()
                        ).build();

                Response response = chain.proceed(request);

                JsonParser jsonParser = new JsonParser();

                // string() consumes the body stream, so the response cannot be returned as is and
                // needs the rebuilt body below; getAsJsonObject throws if the body is not a JSON
                // object.
                JsonObject result = jsonParser.parse(response.body() == null ? null : response.body().string()).getAsJsonObject();

                ResponseBody responseBody = response.body();
                Objects.requireNonNull(responseBody);
                MediaType contentType = responseBody.contentType();
                String responseData = result.toString();
                // The body is re-serialized from the parsed tree, so its bytes can differ in
                // whitespace from what the server sent; the content type is carried over.
                ResponseBody newBody = ResponseBody.create(responseData, contentType);
                //error 객체 응답이면 errorCode 4701 은 401, 그 외는 400 으로 바꾼다
                if (result.has("error")) {
                    JsonObject error = result.get("error").getAsJsonObject();
                    // A JSON number 4701 also matches, because getAsString renders it as "4701".
                    if ("4701".equals(error.get("errorCode").getAsString())) {
                        return response.newBuilder()
                                .code(401)
                                .body(newBody)
                                .build();
                    } else {
                        return response.newBuilder()
                                .code(400)
                                .body(newBody)
                                .build();
                    }
                }
                // Without an "error" key the server's status is kept and only the body is swapped.
                return response.newBuilder()
                        .body(newBody)
                        .build();
            }
            case 1 -> {
                // Only the exact value "false" opts out; a missing header gives null and the
                // request is authorized. The isAuthorizable header itself is still sent to the
                // server.
                boolean isAuthorizable = !"false".equals(chain.request().headers().get("isAuthorizable"));
                String accessToken = ((SessionManager) this.source).getAccessToken();

                // An empty token sends the request without an Authorization header.
                if (isAuthorizable && !accessToken.isEmpty()) {
                    Headers.Builder headersBuilder = chain.request().headers().newBuilder();
                    // add rather than set, so an Authorization header already on the request is
                    // kept next to the new one.
                    headersBuilder.add("Authorization", "Bearer " + accessToken);
                    return chain.proceed(chain.request()
                            .newBuilder()
                            .headers(headersBuilder.build())
                            .build());
                } else {
                    return chain.proceed(chain.request()
                            .newBuilder()
                            .build());
                }
            }
            default ->  { //2
                Request request = chain.request();

                Request.Builder builder = new Request.Builder(request);

                RequestBody body = request.body();

                if (body != null) {
                    MediaType contentType = body.contentType();
                    if (contentType != null) {
                        builder.header("Content-Type", contentType.toString());
                    }
                    long contentLength = body.contentLength();
                    // A length of -1 means unknown, so the body is sent chunked; the two framing
                    // headers exclude each other, which is why each branch removes the other.
                    if (contentLength != -1L) {
                        builder.header("Content-Length", String.valueOf(contentLength));
                        builder.removeHeader("Transfer-Encoding");
                    } else {
                        builder.header("Transfer-Encoding", "chunked");
                        builder.removeHeader("Content-Length");
                    }
                }

                // Records whether this interceptor asked for gzip itself; only then is the
                // response unzipped, so a caller who set Accept-Encoding gets the raw bytes.
                boolean transparentGzip = false;
                if (request.header("Host") == null) {
                    builder.header("Host", Util.toHostHeader(request.url(), false));
                }
                if (request.header("Connection") == null) {
                    builder.header("Connection", "Keep-Alive");
                }

                // Range requests are skipped because byte offsets into a compressed stream would
                // not match the decompressed content.
                if (request.header("Accept-Encoding") == null && request.header("Range") == null) {
                    transparentGzip = true;
                    builder.header("Accept-Encoding", "gzip");
                }

                List<Cookie> cookies = ((CookieJar) this.source).loadForRequest(request.url());
                if (!cookies.isEmpty()) {
                    builder.header("Cookie", buildCookieHeader(cookies));
                }
                if (request.header("User-Agent") == null) {
                    builder.header("User-Agent", "okhttp/4.7.2");
                }

                Response response = chain.proceed(builder.build());

                // Stores any Set-Cookie headers from the response in the same jar used above.
                HttpHeaders.receiveHeaders((CookieJar) this.source, request.url(), response.headers());

                Response.Builder responseBuilder = new Response.Builder(response);
                // Callers see the original request, not the one with the added headers.
                responseBuilder.request(request);

                // promisesBody rules out responses that carry no body, such as HEAD replies and
                // 204 or 304.
                if (transparentGzip
                        && "gzip".equalsIgnoreCase(response.header("Content-Encoding"))
                        && HttpHeaders.promisesBody(response)) {

                    ResponseBody responseBody = response.body();
                    if (responseBody != null) {

                        GzipSource gzippedResponseBody = new GzipSource(responseBody.source());

                        Headers.Builder headersBuilder = response.headers().newBuilder();
                        headersBuilder.removeAll("Content-Encoding");
                        // The decompressed length differs from the compressed one, so the length
                        // is dropped and -1 (unknown) is passed below.
                        headersBuilder.removeAll("Content-Length");
                        responseBuilder.headers(headersBuilder.build());

                        String contentType = response.header("Content-Type");
                        responseBuilder.body(new RealResponseBody(contentType, -1L, Okio.buffer(gzippedResponseBody)));
                    }
                }

                return responseBuilder.build();
            }
        }
    }

    /**
     * Joins name=value pairs with "; ", for example cookies a=1 and b=2 give "a=1; b=2"; an empty
     * list gives "".
     */
    public String buildCookieHeader(List<Cookie> cookies) {
        StringBuilder cookieHeader = new StringBuilder();
        int i = 0;
        for (Cookie cookie : cookies) {
            if (i++ > 0) {
                cookieHeader.append("; ");
            }
            cookieHeader.append(cookie.name())
                    .append('=')
                    .append(cookie.value());
        }
        return cookieHeader.toString();
    }

}
