// Stand-in for the Facebook SDK's GraphRequest: sends the parameters and the token to the Graph API
// at facebook.graph.url and reads its answer.
package com.facebook;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class GraphRequest {
    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
    }

    public GraphResponse executeAndWait() {
        try {
            StringBuilder form = new StringBuilder();
            for (String key : parameters.keySet()) {
                // Parameters go as a URL-encoded form body, whereas the SDK posts them as
                // multipart form data.
                form.append(key).append('=').append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8")).append('&');
            }
            if (accessToken != null && !accessToken.getToken().isEmpty()) {
                form.append("access_token=").append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
            }
            // The path is joined to the base URL as given, with no Graph API version prefix added
            // as the SDK does.
            HttpURLConnection connection = (HttpURLConnection) new URL(FacebookSdk.graphUrl() + graphPath).openConnection();
            connection.setRequestMethod(httpMethod.name());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            in.close();
            connection.disconnect();
            return new GraphResponse(body.toString("UTF-8"));
        } catch (IOException e) {
            return new GraphResponse(null, new FacebookRequestError(-1, e.getClass().getSimpleName(), e.getMessage()));
        }
    }
}
