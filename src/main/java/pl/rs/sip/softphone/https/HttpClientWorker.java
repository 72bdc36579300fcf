/*
 * Sends DialogueRequests over HTTPS and parses the replies as JSON. Both request methods build the
 * URL from DialogueRequest.toUri and set the socket factory from SSLSocketFactoryBuilder and the
 * host check from NullHostNameVerifier. They then read the reply through jsonFromStream. execute
 * sends a plain GET, while executeSuggestionPost first writes a multipart request body. Connection
 * or TLS failures return null, while a reply that is not JSON gives an empty object.
 */
package pl.rs.sip.softphone.https;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientWorker {
    
    private static final String TAG = "DialogueHttpClient";
    
    /**
     * Opening the input stream sends the request, and try-with-resources closes the stream after
     * parsing. A ConnectException also turns on Crashlytics collection before recording, other
     * exceptions are only recorded, and both return null.
     */
    public static JSONObject execute(DialogueRequest dr, Context context) {
        try {
            URL url = new URL(dr.toUri());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(SSLSocketFactoryBuilder.buildSslSocketFactory(context));
            connection.setHostnameVerifier(new NullHostNameVerifier());
            
            try (InputStream is = connection.getInputStream()) {
                return jsonFromStream(is);
            }
        }catch (ConnectException e) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            FirebaseCrashlytics.getInstance().recordException(e);
            FirebaseCrashlytics.getInstance().log("Connection problem.");
            Timber.e("Http execute -> ConnectException: %s", e.getMessage());
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Timber.e("Http execute -> Exception: %s", e.getMessage());
        }
        return null;
    }


    public static JSONObject executeSuggestionPost(DialogueRequest dr, File image_file, Context context) {
        // The boundary is the current time in milliseconds written in hex; for example, 1000000 ms
        // gives "f4240".
        String boundary =  Long.toHexString(System.currentTimeMillis());
        try {
            URL url = new URL(dr.toUri());
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(SSLSocketFactoryBuilder.buildSslSocketFactory(context));
            connection.setHostnameVerifier(new NullHostNameVerifier());
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            PrintWriter writer = null;
            OutputStream output = null;
            try {
                output = connection.getOutputStream();
                writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true); // true = autoFlush
                writer.append("--" + boundary + "--").append("\r\n").flush();			
            } catch (Exception e) {
                throw e; // no response is read for a request that was not sent whole
            } finally {
                // These run whether or not the write succeeded, and each close has its own guard,
                // so a failing close does not skip the other.
                try {output.close();} catch (Exception e) {}
                try {writer.close();} catch (Exception e) {}
            }

            // The reply is read only after the body stream is closed, which completes the upload.
            InputStream is = connection.getInputStream();

            JSONObject response = jsonFromStream(is);
            is.close();
            return response;	

        } catch (Exception e1) {
            e1.printStackTrace();
        }		
        return null;		
    }

    /**
     * Reads the whole stream line by line, adds a newline after each line, and parses the result
     * as one JSON object. A reply that is not valid JSON, including an empty one, gives an empty
     * JSONObject instead of an exception. The stream is left for the caller to close.
     */
    public static JSONObject jsonFromStream(InputStream is) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            result.append(line);
            result.append('\n');
        }
        JSONObject json = null;
        try {
            json = new JSONObject(result.toString());
        }
        catch (JSONException ex) {
            Timber.e("jsonFromStream error: %s", ex.getMessage());
            json = new JSONObject();
        }
        return json;
    }
}
