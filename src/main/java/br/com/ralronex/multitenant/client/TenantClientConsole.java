/*
 * Resolves tenants by asking a console service for this module's configuration and turning each
 * returned record into a Tenant. Single lookups go through a Guava loading cache whose entries
 * expire a configured time after being written. A cache miss calls loadTenant, which rejects any
 * tenant id other than the configured one when running on premise. Listing all tenants bypasses
 * the cache off premise. Access checks skip Keycloak public clients and service accounts, then ask
 * the console about the user.
 */
package br.com.ralronex.multitenant.client;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;
import br.com.ralronex.multitenant.config.MultiTenantProperties;
import br.com.ralronex.multitenant.domain.Tenant;

import com.google.common.base.Predicates;
import com.google.common.base.Ticker;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.OidcKeycloakAccount;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.JsonWebToken;
import org.springframework.security.core.Authentication;

@Slf4j
public class TenantClientConsole implements TenantClient {

    private final ConsoleClient consoleClient;
    private final MultiTenantProperties properties;
    /**
     * Keyed by tenant id. An Optional.empty() result is cached too, so the console is not asked
     * again about an unknown tenant until that entry expires.
     */
    private final LoadingCache<String, Optional<Tenant>> tenantCache;
    private static final String SERVICE_ACCOUNT_IDENTIFIER = "service_account";

    public TenantClientConsole(final ConsoleClient consoleClient, final MultiTenantProperties properties) {
        this(consoleClient, properties, Ticker.systemTicker());
    }

    /**
     * The Ticker drives expiry and can be replaced to control time; the two-argument constructor
     * passes the system ticker.
     */
    public TenantClientConsole(final ConsoleClient consoleClient, final MultiTenantProperties properties, Ticker ticker) {
        this.consoleClient = consoleClient;
        this.properties = properties;

        // The ttl is truncated to whole seconds, so 1500 ms becomes 1 second, and a ttl under one
        // second becomes 0, which makes Guava evict entries immediately.
        this.tenantCache = CacheBuilder.newBuilder()
                .expireAfterWrite(properties.getCache().getTtl().getSeconds(), TimeUnit.SECONDS)
                .ticker(ticker)
                .recordStats()
                .build(CacheLoader.from(this::loadTenant));
    }

    @Override
    public Optional<Tenant> getTenant(final String tenantId) {
        // Exceptions thrown by loadTenant reach callers wrapped in Guava's
        // UncheckedExecutionException and are not cached, so the next call for the same id tries
        // the console again.
        return tenantCache.getUnchecked(tenantId);
    }

    private Optional<Tenant> loadTenant(String tenantId) {
        log.debug("Buscando informacoes do modulo {} para o tenant {}", getModulo(), tenantId);
        // On premise only the configured tenant id may be loaded; the exception is thrown before
        // the console is contacted.
        if (properties.isRunningOnPremise() && !properties.getConsole().getTenant().equals(tenantId)) {
            throw new IllegalArgumentException(String.format("Você não tem permissão para acessar os dados do cliente \"%s\".", tenantId));
        }

        try {
            Optional<ModuloConfigDTO> moduloConfig = consoleClient.findModuloConfigByTenantAndModulo(tenantId, getModulo());
            // A missing module config becomes Optional.empty(), which the cache then keeps.
            return moduloConfig.map(this::moduloConfigToTenant);
        } catch (Exception e) {
            log.error("Erro ao buscar os dados do modulo {} para o tenant {} : {}", getModulo(), tenantId, e.getMessage());
            // Rethrown after logging only the message, so the cache stores nothing for this id.
            throw e;
        }
    }

    private Modulo getModulo() {
        return properties.getConsole().getModulo();
    }

    private Tenant moduloConfigToTenant(ModuloConfigDTO moduloConfig) {
        Tenant tenant = new Tenant();
        tenant.setId(moduloConfig.getClienteTenant());
        tenant.setNomeCliente(moduloConfig.getClienteNome());
        tenant.setDatabaseUrl(moduloConfig.getJdbcUrl());
        tenant.setDatabaseUser(moduloConfig.getUsername());
        tenant.setDatabasePassword(moduloConfig.getPassword());
        tenant.setAtivo(moduloConfig.getClienteAtivo());
        tenant.setAttributes(moduloConfig.getAttributes());
        tenant.setOnPremise(moduloConfig.getClienteOnPremise());

        // Pool size is copied only when the console sends one; otherwise the Tenant keeps whatever
        // value it already holds.
        Optional.ofNullable(moduloConfig.getPoolSize()).ifPresent(tenant::setPoolSize);

        // Added to the list the new Tenant already holds rather than replacing it.
        tenant.getModulos().addAll(moduloConfig.getModulos());
        return tenant;
    }

    @Override
    public List<Tenant> getAllTenants() {
        log.debug("Buscando tenants ativos com o modulo {} associado", getModulo());
        // On premise the result is only the configured tenant, read through the cache, or an empty
        // list if the console has no config for it.
        if (properties.isRunningOnPremise()) {
            return getTenant(properties.getConsole().getTenant())
                    .map(Collections::singletonList)
                    .orElseGet(Collections::emptyList);
        }

        try {
            // Off premise, records flagged as on-premise clients are dropped, and any failure is
            // logged and yields an empty list instead of an exception.
            return consoleClient.findAllModuloConfigByModuloAndClienteAtivo(getModulo()).stream()
                    .filter(Predicates.not(ModuloConfigDTO::getClienteOnPremise))
                    .map(this::moduloConfigToTenant)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            log.error("Erro ao buscar os tenants ativos do modulo {}", getModulo(), e);
            return new ArrayList<>();
        }
    }

    @Override
    public void checkTenantAccess(Tenant tenant, Authentication authentication){
        log.debug("Buscando informacoes do modulo {} para o tenant {}", getModulo(), tenant.getId());
        try {
            // The console call's return value is not used, so the only outcome that can stop the
            // caller is an exception, which is logged and rethrown.
            String idUsuario = null;
            if (authentication instanceof KeycloakAuthenticationToken) {
                final KeycloakAuthenticationToken token = (KeycloakAuthenticationToken) authentication;

                // Tokens issued for a configured public client, or carrying the service_account
                // realm role, return at once without any user lookup.
                if (isPublicClient(token)) {
                    return;
                }

                if (isServiceAccount(token)) {
                    return;
                }

                // For Keycloak tokens the user id is the token subject; for any other
                // Authentication it is the principal's toString().
                idUsuario = token.getAccount().getKeycloakSecurityContext().getToken().getSubject();

            } else {
                idUsuario = authentication.getPrincipal().toString();
            }
            consoleClient
                    .findModuloConfigByTenantModuloAndUser(
                            tenant.getId(),
                            getModulo(),
                            idUsuario);
        } catch (Exception e) {
            log.error("Erro ao buscar os dados do modulo {} para o tenant {} : {}", getModulo(), tenant.getId(), e.getMessage());
            throw e;
        }
    }

    /**
     * Each map step turns empty when a link is null, so a token missing its account, context or
     * issued-for value counts as not public.
     */
    private boolean isPublicClient(KeycloakAuthenticationToken token) {
        return Optional.ofNullable(token)
                .map(KeycloakAuthenticationToken::getAccount)
                .map(OidcKeycloakAccount::getKeycloakSecurityContext)
                .map(KeycloakSecurityContext::getToken)
                .map(JsonWebToken::getIssuedFor)
                .map(issuedFor -> properties.getPublicClients().contains(issuedFor))
                .orElse(false);
    }

    /**
     * Returns false when the token has no realm access section.
     */
    private Boolean isServiceAccount(KeycloakAuthenticationToken token) {
        return Optional.ofNullable(token)
                .map(KeycloakAuthenticationToken::getAccount)
                .map(OidcKeycloakAccount::getKeycloakSecurityContext)
                .map(KeycloakSecurityContext::getToken)
                .map(AccessToken::getRealmAccess)
                .map(realmAccess -> realmAccess.isUserInRole(SERVICE_ACCOUNT_IDENTIFIER))
                .orElse(false);
    }
}
