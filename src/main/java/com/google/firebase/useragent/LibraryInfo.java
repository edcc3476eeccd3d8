package com.google.firebase.useragent;

/**
 * Name and version of one library, as listed in the user agent. Equal name and version make equal
 * entries, so a set holds each library once.
 */
public final class LibraryInfo {
    private final String name;
    private final String version;

    private LibraryInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public static LibraryInfo create(String name, String version) {
        return new LibraryInfo(name, version);
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LibraryInfo)) {
            return false;
        }
        LibraryInfo other = (LibraryInfo) o;
        return name.equals(other.name) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + version.hashCode();
    }
}
