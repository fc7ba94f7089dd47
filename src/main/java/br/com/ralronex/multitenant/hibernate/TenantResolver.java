/*
 * Gives Hibernate the current tenant identifier from TenantContextHolder, or "-" when no tenant id
 * is set, and passes through the holder's tenant-presence check and tenant object.
 */
package br.com.ralronex.multitenant.hibernate;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;

public class TenantResolver implements CurrentTenantIdentifierResolver {

    /**
     * Returned instead of an empty value, so Hibernate gets a non-null identifier even outside a
     * tenant context.
     */
    private static final String INVALID_ID = "-";

    @Override
    public String resolveCurrentTenantIdentifier() {
        return TenantContextHolder.getTenantId()
                .orElse(INVALID_ID);
    }

    @Override
    public boolean validateExistingCurrentSessions() {
        return true;
    }

    public Boolean hasTenant() {
        return TenantContextHolder.hasTenant();
    }

    public Tenant getTenant() {
        return TenantContextHolder.getTenant();
    }

}
