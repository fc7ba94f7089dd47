/*
 * Subclass of TenantResolver that never reports a missing tenant: Hibernate receives
 * TenantContextHolder.DEFAULT_TENANT when the context holds no id, and getTenant falls back to
 * asking TenantClient for that default tenant.
 */
package br.com.ralronex.multitenant.hibernate;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

/**
 * Resolver that falls back to the "demo" tenant when no tenant is set in the current context.
 */
@RequiredArgsConstructor
public class TenantResolverDefaultDatasource extends TenantResolver
        implements CurrentTenantIdentifierResolver {

    private final TenantClient tenantClient;

    @Override
    public String resolveCurrentTenantIdentifier() {
        return TenantContextHolder.getTenantId()
                .orElse(TenantContextHolder.DEFAULT_TENANT);
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return true;
    }


    @Override
    public Boolean hasTenant() {
        // Always true, because every path through this resolver substitutes the default tenant
        // instead of reporting its absence.
        return Boolean.TRUE;
    }

    @Override
    public Tenant getTenant() {
        return Optional.ofNullable(TenantContextHolder.getTenant())
                .orElseGet(this::getTenantDefault);

    }

    /**
     * Reached only when the context holds no tenant, and each such call goes back to the client.
     */
    private Tenant getTenantDefault() {
        return tenantClient.getTenant(TenantContextHolder.DEFAULT_TENANT).get();
    }

}
