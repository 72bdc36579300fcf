package pl.rs.sip.softphone.https;

import android.content.Context;

import com.google.firebase.crashlytics.c_2;

import i.a.a_2;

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
    
    public static JSONObject execute(DialogueRequest dr, Context context) {
        try {
            String uri_str = dr.toUri();
            URL url = new URL(uri_str);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(SSLSocketFactoryBuilder.buildSslSocketFactory(context));
            connection.setHostnameVerifier(new NullHostNameVerifier());
            
            InputStream is = connection.getInputStream();
            JSONObject response = jsonFromStream(is);
            is.close();
            return response;
        }catch (ConnectException e) {
            c_2.a().e(true);
            c_2.a().d(e);
            c_2.a().c("Connection problem.");
            a_2.b("Http execute -> ConnectException: %s", e.getMessage());
        } catch (Exception e) {
            c_2.a().d(e);
            a_2.b("Http execute -> Exception: %s", e.getMessage());
        }
        return null;
    }


    public static JSONObject executeSuggestionPost(DialogueRequest dr, File image_file, Context context) {
        String boundary =  Long.toHexString(System.currentTimeMillis());
        try {
            String uri_str = dr.toUri();
            URL url = new URL(uri_str);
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

            } finally {
                try {output.close();} catch (Exception e) {}
                try {writer.close();} catch (Exception e) {}
            }

            InputStream is = connection.getInputStream();

            JSONObject response = jsonFromStream(is);
            is.close();
            return response;	

        } catch (Exception e1) {
            e1.printStackTrace();
        }		
        return null;		
    }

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
            a_2.b("jsonFromStream error: %s", ex.getMessage());
            json = new JSONObject();
        }
        return json;
    }
}
