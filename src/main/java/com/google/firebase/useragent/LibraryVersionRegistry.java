package com.google.firebase.useragent;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of library versions known outside the component container. Nothing in the app
 * registers one, so the set stays empty.
 */
public class LibraryVersionRegistry {
    private static volatile LibraryVersionRegistry instance;
    private final Set<LibraryInfo> libraries = new HashSet<>();

    LibraryVersionRegistry() {
    }

    public static LibraryVersionRegistry getInstance() {
        if (instance == null) {
            synchronized (LibraryVersionRegistry.class) {
                if (instance == null) {
                    instance = new LibraryVersionRegistry();
                }
            }
        }
        return instance;
    }

    public Set<LibraryInfo> getLibraries() {
        return Collections.unmodifiableSet(libraries);
    }
}
