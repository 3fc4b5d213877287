/*
 * Does one blocking GET of the server base plus a path and parses the answer as a JSON object,
 * turning every failure into MktoException. The base comes from a system property, and both
 * timeouts come from Dorderia.getNetworkTimeout. DorderiaClient calls it only from TaskRunner's
 * background thread, off the caller's thread.
 */
package dorderia.util;

import android.content.Context;

import com.dorderia.Dorderia;
import com.dorderia.errors.MktoException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Requests to the Dorderia server, whose base URL is the system property dorderia.server.
 */
public final class ServerRequest {

    private ServerRequest() {
    }

    /**
     * Gets the path from the server within the SDK's network timeout.
     *
     * @return the JSON body of the answer
     * @throws MktoException on any failure
     */
    public static JSONObject fetch(String path, Context context) throws MktoException {
        String server = System.getProperty("dorderia.server");
        // A missing base or path fails before any connection is opened.
        if (path == null || server == null) {
            throw new MktoException("No server or path to request");
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(server + path).openConnection();
            connection.setConnectTimeout(Dorderia.getNetworkTimeout());
            connection.setReadTimeout(Dorderia.getNetworkTimeout());
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // MktoException is a Throwable, not an Exception, so the catch below lets this one
                // through with its status message.
                throw new MktoException("Server answered " + status + " for " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            throw new MktoException("Request failed: " + e);
        } finally {
            // Runs on every path, including the status error thrown above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
