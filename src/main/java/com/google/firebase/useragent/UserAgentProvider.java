package com.google.firebase.useragent;

/**
 * Gives the user-agent text built from the registered library names and versions.
 */
public interface UserAgentProvider {
    String getUserAgent();
}
