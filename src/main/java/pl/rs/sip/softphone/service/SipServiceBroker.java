/*
 * Owns the pjsua2 endpoint and its account list. Loading the class loads the native libraries.
 * init starts the endpoint, creates one TLS transport, restores accounts from pjsua2.json in
 * appDir and starts the library. deinit saves the accounts back and shuts the endpoint down. The
 * observer given to init is held statically for the account callbacks.
 */
package pl.rs.sip.softphone.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_state;

import pl.rs.sip.softphone.TlsConfigFactory;
import pl.rs.sip.softphone.model.RsAccount;
import pl.rs.sip.softphone.model.RsAccountConfig;
import pl.rs.sip.softphone.model.RsEndpoint;
import pl.rs.sip.softphone.model.interfaces.CallStateObserver;

public class SipServiceBroker {

    static {
        // openh264 and yuv are optional, and a failure to load them is ignored. pjsua2 is loaded
        // outside the try, so if it is missing, class initialisation fails.
        try {
            System.loadLibrary("openh264");
            System.loadLibrary("yuv");
        } catch (UnsatisfiedLinkError e) {
        }
        System.loadLibrary("pjsua2");
    }

    /**
     * Static, so its port and TLS settings are shared by every broker in the process.
     */
    public static TransportConfig sipTpConfig = new TransportConfig();


    // Private constants
    private static final int MSG_SAVE = 1;
    private static final int MSG_ERROR = 0;

    private final String configName = "pjsua2.json";
    private final int SIP_PORT = 33222;

    /**
     * A MSG_SAVE message posted here saves the config on the thread that ran init.
     */
    public Handler mMessagesHandler;
    private Context ctx;

    public RsEndpoint epoint = new RsEndpoint();

    public ArrayList<RsAccount> accList = new ArrayList<RsAccount>();
    private String appDir;

    public static CallStateObserver observer;

    /**
     * Returns null without adding anything when native creation fails; callers must check for
     * null.
     */
    public RsAccount addAcc(AccountConfig accCfg, Context c) {

        RsAccount acc = new RsAccount(accCfg, c);
        try {
            acc.create(accCfg);
        } catch (Exception e) {
            return null;
        }
        accList.add(acc);
        return acc;
    }

    /**
     * The config is saved before the endpoint stops. Afterwards epoint is null, so this broker
     * cannot be used again.
     */
    public void deinit() {
        saveConfig();
        epoint.deinit();
        epoint = null;
    }

    public void delAcc(RsAccount acc) {
        accList.remove(acc);
    }

    public boolean endpointInitialized() {
        return epoint.checkLibState().swigValue() == pjsua_state.PJSUA_STATE_RUNNING.swigValue();
    }

    /**
     * Sets ctx and the save handler and then calls the boolean overload, which reads ctx for
     * loading and creating accounts.
     */
    public void init(CallStateObserver observer, String appDir, Context ctx) {
        mMessagesHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_SAVE) {
                    saveConfig();
                }
                super.handleMessage(msg);
            }
        };
        this.ctx = ctx;
        this.init(observer, appDir, false);
    }

    /**
     * Order: endpoint init, transport, accounts, then libStart. Accounts are created only after
     * the TLS transport exists.
     */
    public void init(CallStateObserver observer, String appDir, boolean mainThreadOnly) {
        SipServiceBroker.observer = observer;
        this.appDir = appDir;
        epoint.init(mainThreadOnly);
        String name = appDir + "/" + configName;
        ArrayList<RsAccountConfig> configs = null;
        File file = new File(name);
        // Port 33222 and the TLS config are the first start's values; a config file that holds
        // the transport's settings puts its own back on load.
        sipTpConfig.setPort(SIP_PORT);
        sipTpConfig.setTlsConfig(TlsConfigFactory.getInstance(appDir));
        if (file.exists()) {
            configs = StoreManager.loadConfig(ctx, name);
        } else {
            configs = new ArrayList<RsAccountConfig>();
        }
        epoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
        // ICE and automatic video are forced on for each restored account, whatever was saved.
        for (int i = 0; i < configs.size(); ++i) {
            RsAccountConfig accCfg = configs.get(i);
            accCfg.accCfg.getNatConfig().setIceEnabled(true);
            accCfg.accCfg.getVideoConfig().setAutoTransmitOutgoing(true);
            accCfg.accCfg.getVideoConfig().setAutoShowIncoming(true);
            // A restored account whose native creation fails is kept all the same, so that
            // saveConfig writes it back instead of losing it.
            if (addAcc(accCfg.accCfg, ctx) == null) {
                accList.add(new RsAccount(accCfg.accCfg, ctx));
            }
        }
        // Starts the library only after the transport and all accounts are in place.
        epoint.libStart();
    }

    /**
     * Writes every entry of accList, including restored accounts whose native creation failed.
     */
    public void saveConfig() {
        StoreManager.saveConfig(appDir + "/" + configName, accList);
    }
}
