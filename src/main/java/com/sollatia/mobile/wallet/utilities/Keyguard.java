package com.sollatia.mobile.wallet.utilities;

// Class to hold information about the current state of authentication for the app
public class Keyguard {

    /**
     * Created lazily in getInstance; synchronized so concurrent first calls share one instance.
     */
    private static Keyguard instance = null;
    /**
     * Public, so it can be read or written directly as well as through setAuthenticated.
     */
    public boolean authenticated = false;

    private Keyguard() {
    }

    public static synchronized Keyguard getInstance() {
        // only one instance per application
        // authenticated is reset when the app closes.
        if (instance == null) {
            instance = new Keyguard();
        }
        return instance;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
