/*
 * Rewrites a stored pjsua2 JSON account configuration into the app's current template.
 * checkValidity reads the file at confPath and acts only when the file contains APP_SIGNATURE. In
 * that case it takes the first account's first credential and substitutes it into the raw newconf
 * resource. The result is written to app-private storage under the same file name.
 */
package pl.rs.sip.softphone.commons;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.rs.sip.softphone.R;

public class ConfigConverter {

	/**
	 * Marker text whose presence in the file decides whether a conversion is done.
	 */
	private static final String APP_SIGNATURE = "Pjsua2 Android 2.4.5";

	public static void checkValidity(Context ctx, String confPath) throws IOException, JSONException {
		String conf = getStringFromFile(confPath);

		// A plain substring test on the raw text; files without the marker are left untouched.
		if(conf.contains(APP_SIGNATURE)) {
			JSONObject jObjRoot = new JSONObject(conf);
			// A missing key or empty array anywhere along this path throws JSONException to the
			// caller, and nothing is written.
			JSONArray jArAccounts = jObjRoot.getJSONArray("accounts");
			JSONObject jObjAccOne = jArAccounts.getJSONObject(0);
			JSONObject jObjAccCfg = jObjAccOne.getJSONObject("AccountConfig");
			JSONObject jObjSipCfg = jObjAccCfg.getJSONObject("AccountSipConfig");
			JSONArray jArAuthCreds = jObjSipCfg.getJSONArray("authCreds");
			JSONObject jObjAuthCreds = jArAuthCreds.getJSONObject(0);

			String login = jObjAuthCreds.getString("username");
			String password = jObjAuthCreds.getString("data");

			String newConf = ConfigConverter.getNewConfFromRaw(ctx);
			// replaceAll reads its second argument as a replacement pattern; quoteReplacement
			// keeps '$' and '\' in the credentials literal, so a password like "a$1" is inserted
			// as is.
			newConf = newConf.replaceAll("<username>", Matcher.quoteReplacement(login));
			newConf = newConf.replaceAll("<password>", Matcher.quoteReplacement(password));

			ConfigConverter.saveNewConfig(ctx, confPath, newConf);
		}
	}

	public static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// readLine strips line terminators, so each line is re-terminated with "\n": any
			// non-empty result ends in a newline, and "\r\n" files come back with "\n".
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	public static String getNewConfFromRaw(Context ctx) throws IOException {
		InputStream is = ctx.getResources().openRawResource(R.raw.newconf);
		String conf = convertStreamToString(is);
		is.close();
		return conf;
	}

	public static String getStringFromFile (String filePath) throws IOException {
		File fl = new File(filePath);
		FileInputStream fin = new FileInputStream(fl);
		String ret = convertStreamToString(fin);
		fin.close();

		return ret;
	}

	public static void saveNewConfig(Context c, String filename, String conf) throws IOException {
		// openFileOutput does not accept names containing a path separator, so only the last
		// segment is kept: "/data/x/conf.json" becomes "conf.json".
		String retFileName = filename.substring(filename.lastIndexOf("/") + 1);
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(c.openFileOutput(retFileName, Activity.MODE_PRIVATE));
		outputStreamWriter.write(conf);
		outputStreamWriter.close();
	}
}
