package com.google.firebase.useragent;

import android.content.Context;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Resolves a library's version from the Context only when the component is built, not when it is
 * declared.
 */
final class LibraryVersionComponentFactory implements ComponentFactory {
    private final String libraryName;
    private final LibraryVersionRegistrar.VersionExtractor<Context> versionExtractor;

    private LibraryVersionComponentFactory(String libraryName, LibraryVersionRegistrar.VersionExtractor<Context> versionExtractor) {
        this.libraryName = libraryName;
        this.versionExtractor = versionExtractor;
    }

    public static ComponentFactory create(String libraryName, LibraryVersionRegistrar.VersionExtractor<Context> versionExtractor) {
        return new LibraryVersionComponentFactory(libraryName, versionExtractor);
    }

    @Override // com.google.firebase.components.ComponentFactory
    public Object create(ComponentContainer container) {
        // The name is fixed at creation; the version text is whatever the extractor returns for
        // this Context.
        return LibraryInfo.create(this.libraryName, this.versionExtractor.extract(container.get(Context.class)));
    }
}
