package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.security.core.Authentication;

public interface TenantClient {

    /**
     * Empty when the schema is unknown; implementations differ on whether errors throw or yield
     * empty.
     */
    Optional<Tenant> getTenant(String schema);


    default String getDefaultTenant() {
        return "ralronex";
    }

    default List<Tenant> getAllTenants() {
        return new ArrayList<>();
    }

    /**
     * Check if user has access to the tenant
     *
     * @param tenant tenant to check
     * @param authentication user authentication
     */
    default void checkTenantAccess(Tenant tenant, Authentication authentication){
    }
}
