/*
 * Converts between the JSON accounts file and pjsua2 config objects. Loading builds one
 * RsAccountConfig per entry of "accounts" and writes the transport settings straight into the
 * shared SipServiceBroker.sipTpConfig. Saving reads that same shared object back, so it stores
 * whatever was last set there. Enum settings are stored as their swig integer and matched back by
 * scanning the enum's values. Both methods catch any Exception and only log it, so callers never
 * see a failure.
 */
package pl.rs.sip.softphone.service;

import android.content.Context;

import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_ssl_method;

import pl.rs.sip.softphone.commons.ConfigConverter;
import pl.rs.sip.softphone.model.RsAccount;
import pl.rs.sip.softphone.model.RsAccountConfig;
import timber.log.Timber;

/**
 * Reads and writes the accounts file (pjsua2.json) in the layout of res/raw/newconf:
 * {"accounts": [{"AccountConfig": {"idUri", "AccountRegConfig": {"registrarUri",
 * "retryIntervalSec"}, "AccountSipConfig": {"authCreds": [{"scheme", "realm", "username",
 * "dataType", "data"}]}, "AccountMediaConfig": {"srtpUse"}}}]}, and beside the accounts the TLS
 * transport of SipServiceBroker.sipTpConfig: "TransportConfig": {"port", "TlsConfig":
 * {"caListFile", "method"}}.
 * ICE and video flags are not stored: SipServiceBroker sets them on every load.
 */
public class StoreManager {

    /**
     * An old-format file is first converted in place. A file that cannot be read gives the
     * accounts read so far, possibly none. A file without "TransportConfig" leaves
     * SipServiceBroker.sipTpConfig as it is.
     */
    public static ArrayList<RsAccountConfig> loadConfig(Context ctx, String path) {
        ArrayList<RsAccountConfig> configs = new ArrayList<RsAccountConfig>();
        try {
            // The conversion runs before parsing because the reads below expect only the new
            // layout. If it fails, the load ends with no accounts.
            ConfigConverter.checkValidity(ctx, path);
            JSONObject root = new JSONObject(ConfigConverter.getStringFromFile(path));
            JSONObject transport = root.optJSONObject("TransportConfig");
            if (transport != null) {
                // Transport values are applied as they are read, so a later error in TlsConfig or
                // in the accounts leaves the port, and possibly the CA file, already changed.
                SipServiceBroker.sipTpConfig.setPort(transport.getLong("port"));
                JSONObject tls = transport.getJSONObject("TlsConfig");
                SipServiceBroker.sipTpConfig.getTlsConfig().setCaListFile(tls.getString("caListFile"));
                // A stored value that matches no enum constant leaves the method as it was. The
                // value is read again on each pass.
                for (pjsip_ssl_method method : pjsip_ssl_method.values()) {
                    if (method.swigValue() == tls.getInt("method")) {
                        SipServiceBroker.sipTpConfig.getTlsConfig().setMethod(method);
                    }
                }
            }
            // A missing "accounts" key throws and ends the load with an empty list.
            JSONArray accounts = root.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject acc = accounts.getJSONObject(i).getJSONObject("AccountConfig");
                RsAccountConfig config = new RsAccountConfig();
                config.accCfg.setIdUri(acc.getString("idUri"));

                JSONObject reg = acc.getJSONObject("AccountRegConfig");
                config.accCfg.getRegConfig().setRegistrarUri(reg.getString("registrarUri"));
                config.accCfg.getRegConfig().setRetryIntervalSec(reg.getLong("retryIntervalSec"));

                JSONArray creds = acc.getJSONObject("AccountSipConfig").getJSONArray("authCreds");
                for (int j = 0; j < creds.length(); j++) {
                    JSONObject cred = creds.getJSONObject(j);
                    // Each credential is appended to this config's vector in file order. Any
                    // missing key throws, which loses this account and every later one.
                    config.accCfg.getSipConfig().getAuthCreds().add(new AuthCredInfo(cred.getString("scheme"),
                            cred.getString("realm"), cred.getString("username"), cred.getInt("dataType"),
                            cred.getString("data")));
                }

                int srtpUse = acc.getJSONObject("AccountMediaConfig").getInt("srtpUse");
                // An unmatched srtpUse leaves the default of the freshly made AccountConfig.
                for (pjmedia_srtp_use use : pjmedia_srtp_use.values()) {
                    if (use.swigValue() == srtpUse) {
                        config.accCfg.getMediaConfig().setSrtpUse(use);
                    }
                }
                // The entry is added only after every one of its keys has been read, so a
                // half-parsed account is never returned.
                configs.add(config);
            }
        } catch (Exception e) {
            Timber.e(e, "loadConfig %s", path);
        }
        return configs;
    }

    /**
     * Failures are only logged.
     */
    public static void saveConfig(String path, ArrayList<RsAccount> accList) {
        try {
            JSONArray accounts = new JSONArray();
            for (RsAccount account : accList) {
                AccountConfig cfg = account.cfg;

                JSONObject reg = new JSONObject();
                reg.put("registrarUri", cfg.getRegConfig().getRegistrarUri());
                reg.put("retryIntervalSec", cfg.getRegConfig().getRetryIntervalSec());

                JSONArray creds = new JSONArray();
                AuthCredInfoVector credVector = cfg.getSipConfig().getAuthCreds();
                for (int i = 0; i < credVector.size(); i++) {
                    AuthCredInfo cred = credVector.get(i);
                    JSONObject credJson = new JSONObject();
                    credJson.put("scheme", cred.getScheme());
                    credJson.put("realm", cred.getRealm());
                    credJson.put("username", cred.getUsername());
                    credJson.put("dataType", cred.getDataType());
                    credJson.put("data", cred.getData());
                    creds.put(credJson);
                }

                JSONObject acc = new JSONObject();
                acc.put("idUri", cfg.getIdUri());
                acc.put("AccountRegConfig", reg);
                acc.put("AccountSipConfig", new JSONObject().put("authCreds", creds));
                // Stored as the swig integer, which is the form loadConfig matches back.
                acc.put("AccountMediaConfig", new JSONObject().put("srtpUse", cfg.getMediaConfig().getSrtpUse().swigValue()));
                accounts.put(new JSONObject().put("AccountConfig", acc));
            }
            // The transport block is written on every save, so a saved file always carries
            // "TransportConfig".
            TlsConfig tlsCfg = SipServiceBroker.sipTpConfig.getTlsConfig();
            JSONObject tls = new JSONObject();
            tls.put("caListFile", tlsCfg.getCaListFile());
            tls.put("method", tlsCfg.getMethod().swigValue());
            JSONObject transport = new JSONObject();
            transport.put("port", SipServiceBroker.sipTpConfig.getPort());
            transport.put("TlsConfig", tls);

            // The file is opened only after the whole JSON is built, so an error while reading the
            // configs leaves the old file untouched. Opening the file truncates it.
            FileWriter writer = new FileWriter(path);
            // toString(2) writes the JSON indented two spaces per level.
            writer.write(new JSONObject().put("accounts", accounts).put("TransportConfig", transport).toString(2));
            writer.close();
        } catch (Exception e) {
            Timber.e(e, "saveConfig %s", path);
        }
    }
}
