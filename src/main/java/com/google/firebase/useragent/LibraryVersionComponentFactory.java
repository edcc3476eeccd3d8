package com.google.firebase.useragent;

import android.content.Context;

import com.google.firebase.components.e_2;
import com.google.firebase.components.h;

/**
 * Resolves a library's version from the Context only when the component is built, not when it is
 * declared.
 */
final class LibraryVersionComponentFactory implements h {
    private final String libraryName;
    private final LibraryVersionRegistrar.VersionExtractor<Context> versionExtractor;

    private LibraryVersionComponentFactory(String libraryName, LibraryVersionRegistrar.VersionExtractor<Context> versionExtractor) {
        this.libraryName = libraryName;
        this.versionExtractor = versionExtractor;
    }

    public static h create(String libraryName, LibraryVersionRegistrar.VersionExtractor<Context> versionExtractor) {
        return new LibraryVersionComponentFactory(libraryName, versionExtractor);
    }

    @Override // com.google.firebase.components.h
    public Object a(e_2 container) {
        // The name is fixed at creation; the version text is whatever the extractor returns for
        // this Context.
        return LibraryInfo.create(this.libraryName, this.versionExtractor.extract((Context) container.a(Context.class)));
    }
}
