// Stand-in for cwac-security's com.commonsware.cwac.security.trust.TrustManagerBuilder (not served
// here): only useDefault() and buildArray(), backed by the JDK's TrustManagerFactory with the
// default KeyStore (the platform's trusted CAs).
package com.commonsware.cwac.security.trust;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustManagerBuilder {
    private final ArrayList<TrustManager> trustManagers = new ArrayList<>();

    /**
     * Adds the trust managers of the default algorithm initialised with the default KeyStore.
     */
    public TrustManagerBuilder useDefault() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        trustManagers.addAll(Arrays.asList(factory.getTrustManagers()));
        return this;
    }

    public TrustManager[] buildArray() {
        return trustManagers.toArray(new TrustManager[0]);
    }
}
