/*
 * Answers every request itself with a fixed HTTP 200 JSON reply whose data is an empty array and
 * never calls chain.proceed, so nothing reaches the network or later interceptors.
 */
package com.syvetor.swindr.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OfflineMockInterceptor implements Interceptor {

    private static final MediaType MEDIA_JSON = MediaType.parse("application/json");

    @Override
    public Response intercept(Chain chain) throws IOException {

        // The same JSON serves as the status message and as the body a converter reads.
        String responseString = "{\"status\":200,\"result\":\"success\",\"data\":[]}";
        Response response = new Response.Builder()
                .message(responseString)
                .body(ResponseBody.create(MEDIA_JSON, responseString))
                .request(chain.request())
                .protocol(Protocol.HTTP_1_1)
                .code(200)
                .addHeader("content-type", "application/json")
                .build();

        return response;
    }
}
