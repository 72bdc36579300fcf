package pl.rs.sip.softphone.model;

import org.pjsip.pjsua2.AccountConfig;

/**
 * One account as StoreManager reads it from the saved configuration.
 */
public class RsAccountConfig {
    public AccountConfig accCfg = new AccountConfig();
}
