package com.google.firebase.useragent;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class UserAgentPublisher implements UserAgentProvider {
    private final String componentLibraries;
    private final LibraryVersionRegistry versionRegistry;

    UserAgentPublisher(Set<LibraryInfo> set, LibraryVersionRegistry libraryVersionRegistry) {
        // The component set is formatted once, here. Registry entries are read again on every
        // getUserAgent call, so later registrations still appear.
        this.componentLibraries = formatLibraryInfos(set);
        this.versionRegistry = libraryVersionRegistry;
    }

    public static Component<UserAgentProvider> getComponents() {
        Component.Builder builder = Component.builder(UserAgentProvider.class);
        builder.add(Dependency.setOf(LibraryInfo.class));
        builder.factory(UserAgentComponentRegistrar.getInstance());
        return builder.build();
    }

    /**
     * Joins entries as name/version separated by single spaces, in the set's iteration order. For
     * example, {a 1, b 2} gives "a/1 b/2", and an empty set gives "".
     */
    private static String formatLibraryInfos(Set<LibraryInfo> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryInfo> it = set.iterator();
        while (it.hasNext()) {
            LibraryInfo next = it.next();
            sb.append(next.getName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override // com.google.firebase.useragent.UserAgentProvider
    public String getUserAgent() {
        // Registry entries follow the component list after one space. If the component list is
        // empty, the result begins with that space.
        if (this.versionRegistry.getLibraries().isEmpty()) {
            return this.componentLibraries;
        }
        return this.componentLibraries + " " + formatLibraryInfos(this.versionRegistry.getLibraries());
    }
}
