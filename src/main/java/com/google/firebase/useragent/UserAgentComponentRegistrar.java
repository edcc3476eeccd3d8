package com.google.firebase.useragent;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

/**
 * Holds no state. The shared instance builds a publisher from the registered LibraryInfo
 * components plus the registry from LibraryVersionRegistry.getInstance().
 */
final class UserAgentComponentRegistrar implements ComponentFactory {
    private static final UserAgentComponentRegistrar instance = new UserAgentComponentRegistrar();

    private UserAgentComponentRegistrar() {
    }

    public static ComponentFactory getInstance() {
        return instance;
    }

    @Override // com.google.firebase.components.ComponentFactory
    public Object create(ComponentContainer container) {
        return new UserAgentPublisher(container.setOf(LibraryInfo.class), LibraryVersionRegistry.getInstance());
    }
}
