package com.google.firebase.useragent;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

public class LibraryVersionRegistrar {

    public interface VersionExtractor<T> {
        String extract(T t);
    }

    /**
     * Use this when the version is known up front; the LibraryInfo is built immediately.
     */
    public static Component<?> createComponent(String libraryName, String version) {
        return Component.intoSet(LibraryInfo.create(libraryName, version), LibraryInfo.class);
    }

    /**
     * Use this when the version needs a Context; extraction waits until the Context dependency is
     * available.
     */
    public static Component<?> createContextComponent(String libraryName, VersionExtractor<Context> versionExtractor) {
        Component.Builder builder = Component.intoSetBuilder(LibraryInfo.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(LibraryVersionComponentFactory.create(libraryName, versionExtractor));
        return builder.build();
    }
}
