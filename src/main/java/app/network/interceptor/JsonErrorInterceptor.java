/*
 * Passes the request through unchanged, reads the whole response body as a JSON object and returns
 * it with a re-serialized body. If the top-level object has an "error" key the status becomes 401,
 * whatever that object holds.
 */
package app.network.interceptor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

//응답 본문이 error 객체로 리턴된 경우 status code 를 401 로 바꿔 리턴한다
public final class JsonErrorInterceptor implements Interceptor {

    public JsonErrorInterceptor() {}

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());

        JsonParser jsonParser = new JsonParser();

        // string() consumes the stream, hence the new body built below; a body that is not a JSON
        // object makes getAsJsonObject throw.
        JsonObject result = jsonParser.parse(response.body() == null ? null : response.body().string()).getAsJsonObject();

        ResponseBody responseBody = response.body();
        Objects.requireNonNull(responseBody);
        MediaType contentType = responseBody.contentType();
        String responseData = result.toString();
        ResponseBody newBody = ResponseBody.create(responseData, contentType);
        if (result.has("error")) { //error 객체 응답이 온 경우
            return response.newBuilder()
                    .code(401)
                    .body(newBody)
                    .build();
        }
        // Without an "error" key the original status is kept.
        return response.newBuilder()
                .body(newBody)
                .build();
    }

}
