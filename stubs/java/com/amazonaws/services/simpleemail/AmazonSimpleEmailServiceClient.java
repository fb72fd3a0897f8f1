// Stand-in for the Amazon SES client: sends each message to the mail outbox of the local stand-in server.
package com.amazonaws.services.simpleemail;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.simpleemail.model.SendEmailRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts {from, to[], subject, body} as JSON to the outbox endpoint: system property "ses.endpoint",
 * else http://127.0.0.1:8089/ses/send. The credentials provider is kept but never asked for
 * credentials, so no identity service is contacted.
 */
public class AmazonSimpleEmailServiceClient implements AmazonSimpleEmailService {

    static final String DEFAULT_ENDPOINT = "http://127.0.0.1:8089/ses/send";

    private final AWSCredentialsProvider credentialsProvider;
    private Region region;

    public AmazonSimpleEmailServiceClient(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    @Override
    public void setRegion(Region region) {
        // Only stored: the endpoint still comes from ses.endpoint, unlike the AWS SDK client,
        // whose setRegion points it at that region's service endpoint.
        this.region = region;
    }

    @Override
    public void sendEmail(SendEmailRequest request) {
        String json;
        try {
            JSONObject message = new JSONObject();
            message.put("from", request.getSource());
            message.put("to", new JSONArray(request.getDestination().getToAddresses()));
            message.put("subject", request.getMessage().getSubject().getData());
            message.put("body", request.getMessage().getBody().getText().getData());
            json = message.toString();
        } catch (JSONException e) {
            throw new AmazonClientException("Unable to encode the message", e);
        }

        String endpoint = System.getProperty("ses.endpoint", DEFAULT_ENDPOINT);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }

            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                AmazonServiceException error = new AmazonServiceException(
                        "Sending failed with HTTP " + status + ": " + read(connection.getErrorStream()));
                error.setStatusCode(status);
                error.setServiceName("AmazonSimpleEmailService");
                throw error;
            }
            // The reply is read and dropped and nothing is returned, whereas the AWS SDK client's
            // sendEmail returns a result holding the message id.
            read(connection.getInputStream());
        } catch (IOException e) {
            throw new AmazonClientException("Unable to reach " + endpoint, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
