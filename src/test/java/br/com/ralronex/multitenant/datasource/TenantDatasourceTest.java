/*
 * Unit tests of TenantDatasource, built by hand with a TenantResolver, one after-create hook, one
 * after-register hook, an empty fourth option and the application name app. The hooks log whether
 * the tenant is already cached when they run and keep the pool they receive. This shows when each
 * hook runs relative to caching, and it lets the tests check pool settings and cleanup after a
 * hook fails. Tenants are bound to the thread as they are built and unbound after each test.
 */
package br.com.ralronex.multitenant.datasource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hook.HookException;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantAfterRegisterDataSource;
import br.com.ralronex.multitenant.hook.TenantHookException;

import com.zaxxer.hikari.HikariDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TenantDatasourceTest {

    /**
     * Each entry reads "<hook>:<cached at that moment>".
     */
    private final List<String> events = new ArrayList<>();
    private TenantDatasource tenantDatasource;
    /**
     * The last pool a hook received, cast to Hikari so tests can inspect its size, name and closed
     * state.
     */
    private HikariDataSource created;

    @AfterEach
    void reset() {
        TenantContextHolder.resetTenant();
    }

    /**
     * Also binds the tenant to the thread, which is where resolveFromTenant reads it from.
     */
    private Tenant tenant(String id, String url) {
        Tenant tenant = new Tenant();
        tenant.setId(id);
        tenant.setDatabaseUrl(url);
        tenant.setDatabaseUser("sa");
        tenant.setPoolSize(3);
        TenantContextHolder.setTenant(tenant);
        return tenant;
    }

    /**
     * Kept in a field so that record can ask this same instance whether the tenant is cached.
     */
    private TenantDatasource datasource(TenantAfterCreateDataSource afterCreate, TenantAfterRegisterDataSource afterRegister) {
        tenantDatasource = new TenantDatasource(new TenantResolver(), Optional.of(Collections.singletonList(afterCreate)),
                Optional.of(Collections.singletonList(afterRegister)), Optional.empty(), "app");
        return tenantDatasource;
    }

    private DataSource record(String event, Tenant tenant, DataSource dataSource) {
        events.add(event + ":" + tenantDatasource.existsOnCache(tenant));
        created = (HikariDataSource) dataSource;
        return dataSource;
    }

    @Test
    void makesOnePoolPerTenantOnFirstUseAndRunsTheHooksAroundCaching() throws Exception {
        Tenant tenant = tenant("pools", "jdbc:h2:mem:pools");
        TenantDatasource dataSource = datasource(ds -> record("create", tenant, ds), ds -> record("register", tenant, ds));

        DataSource first = dataSource.resolveFromTenant();
        // A second resolve returns the cached pool without running a hook again, since events
        // stays at two entries.
        assertThat(dataSource.resolveFromTenant()).isSameAs(first);
        // create runs before the pool is cached, and register runs after.
        assertThat(events).containsExactly("create:false", "register:true");
        // The pool size comes from the tenant's 3, and the pool name wraps the tenant id.
        assertThat(created.getMaximumPoolSize()).isEqualTo(3);
        assertThat(created.getPoolName()).isEqualTo("ConnectionPool[ pools ]");

        TenantContextHolder.resetTenant();
        // With no tenant bound, getConnection returns null rather than throwing.
        assertThat(dataSource.getConnection()).isNull();
        // ApplicationName=app is joined with & because the URL already has a query string, so
        // ?ssl=false becomes ?ssl=false&ApplicationName=app.
        assertThat(dataSource.createDataSource(tenant("pg", "jdbc:postgresql://db/app?ssl=false")).getJdbcUrl())
                .isEqualTo("jdbc:postgresql://db/app?ssl=false&ApplicationName=app");
    }

    @Test
    void closesAndForgetsThePoolWhenAHookFails() {
        Tenant tenant = tenant("failing", "jdbc:h2:mem:failing");
        TenantAfterCreateDataSource failing = ds -> {
            record("create", tenant, ds);
            throw new HookException(TenantAfterCreateDataSource.class, "falhou");
        };
        TenantDatasource dataSource = datasource(failing, ds -> ds);
        // The hook's HookException surfaces as a TenantHookException.
        assertThatThrownBy(dataSource::resolveFromTenant).isInstanceOf(TenantHookException.class);
        // The pool the failing hook received is closed, and nothing is left in the cache.
        assertThat(created.isClosed()).isTrue();
        assertThat(dataSource.countCacheItems()).isZero();

        TenantDatasource afterRegisterFails = datasource(ds -> ds, ds -> {
            record("register", tenant, ds);
            throw new HookException(TenantAfterCreateDataSource.class, "falhou");
        });
        // A failure in the after-register hook, which runs once the pool is cached, still closes
        // the pool and removes it from the cache.
        assertThatThrownBy(afterRegisterFails::resolveFromTenant).isInstanceOf(TenantHookException.class);
        assertThat(created.isClosed()).isTrue();
        assertThat(afterRegisterFails.countCacheItems()).isZero();
    }
}
