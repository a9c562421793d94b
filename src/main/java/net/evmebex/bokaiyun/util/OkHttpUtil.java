/*
 * Runs a blocking GET on one shared OkHttpClient and returns the body as text, with the string
 * ERROR for a failed call or status.
 */
package net.evmebex.bokaiyun.util;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 同步 GET 请求(在子线程中调用)
 */
public class OkHttpUtil {

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * @return 响应内容; 请求失败或响应不成功时返回 "ERROR"
     */
    public static String getFromServer(String serverBase, String path) {
        Request request = new Request.Builder().url(serverBase + path).build();
        // try-with-resources closes the response whether the body is read or the status check
        // returns early.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return "ERROR";
            }
            return response.body().string();
        } catch (IOException e) {
            return "ERROR";
        }
    }
}
