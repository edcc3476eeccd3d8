package com.google.firebase.useragent;

import android.content.Context;

import com.google.firebase.components.d_2;
import com.google.firebase.components.q;

public class LibraryVersionRegistrar {

    public interface VersionExtractor<T> {
        String extract(T t);
    }

    /**
     * Use this when the version is known up front; the LibraryInfo is built immediately.
     */
    public static d_2<?> createComponent(String libraryName, String version) {
        return d_2.g(LibraryInfo.create(libraryName, version), LibraryInfo.class);
    }

    /**
     * Use this when the version needs a Context; extraction waits until the Context dependency is
     * available.
     */
    public static d_2<?> createContextComponent(String libraryName, VersionExtractor<Context> versionExtractor) {
        d_2.b_2 builder = d_2.h(LibraryInfo.class);
        builder.b(q.i(Context.class));
        builder.f(LibraryVersionComponentFactory.create(libraryName, versionExtractor));
        return builder.d();
    }
}
