/*
 * Pairs a service declaration with the provider instance created from it, so the container can
 * find a provider by declared name, or a declaration by provider identity.
 */
package com.torvibex.toolx.network.container;

import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

final class ServiceHolder {
    private ServiceDeclaration declaration;
    private I_ServiceProvider provider;
    
    ServiceHolder(ServiceDeclaration declaration,I_ServiceProvider provider) {
        this.declaration=declaration;
        this.provider=provider;
    }
    final ServiceDeclaration getDeclaration() {
        return declaration;
    }
    final I_ServiceProvider getProvider() {
        return provider;
    }
}
