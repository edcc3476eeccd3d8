package com.google.firebase.useragent;

import com.google.firebase.components.e_2;
import com.google.firebase.components.h;

/**
 * Holds no state. The shared instance builds a publisher from the registered LibraryInfo
 * components plus the registry from LibraryVersionRegistry.getInstance().
 */
final class UserAgentComponentRegistrar implements h {
    private static final UserAgentComponentRegistrar instance = new UserAgentComponentRegistrar();

    private UserAgentComponentRegistrar() {
    }

    public static h getInstance() {
        return instance;
    }

    @Override // com.google.firebase.components.h
    public Object a(e_2 container) {
        return new UserAgentPublisher(container.b(LibraryInfo.class), LibraryVersionRegistry.getInstance());
    }
}
