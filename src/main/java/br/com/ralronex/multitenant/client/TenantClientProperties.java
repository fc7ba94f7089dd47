/*
 * Builds tenants from a map of datasource properties keyed by schema. Each key becomes the tenant
 * id, and its entry supplies connection details and attributes.
 */
package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.properties.MultiTenantDatasourceProperties;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class TenantClientProperties implements TenantClient {

    private final MultiTenantDatasourceProperties properties;

    public TenantClientProperties(final MultiTenantDatasourceProperties properties) {
        this.properties = properties;
    }

    @Override
    public Optional<Tenant> getTenant(String schema) {
        // A schema with no entry in the map yields Optional.empty() rather than an error.
        final MultiTenantDatasourceProperties.TenantProperties props = properties.getDatasource().get(schema);

        if (Objects.isNull(props))
            return Optional.empty();

        return Optional.of(propertiesToTenant(schema, props));
    }

    @Override
    public List<Tenant> getAllTenants() {
        return properties.getDatasource().entrySet().stream()
                .map(e -> propertiesToTenant(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    private Tenant propertiesToTenant(String schema, MultiTenantDatasourceProperties.TenantProperties properties) {
        final Tenant tenant = new Tenant();
        tenant.setId(schema);
        // The client name is built from the key, so schema acme gives "Cliente tenant => acme",
        // and every tenant from this source is marked active.
        tenant.setNomeCliente("Cliente tenant => " + schema);
        tenant.setDatabaseUrl(properties.getUrl());
        tenant.setDatabaseUser(properties.getUsername());
        tenant.setDatabasePassword(properties.getPassword());
        tenant.setAtivo(true);
        // Attributes are merged into the Tenant's own map rather than replacing it.
        tenant.getAttributes().putAll(properties.getAttributes());
        return tenant;
    }
}
