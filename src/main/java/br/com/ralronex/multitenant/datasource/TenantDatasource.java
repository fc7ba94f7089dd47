/*
 * Gives each tenant its own Hikari connection pool and hands out connections from the pool of the
 * tenant that the TenantResolver reports for the current call. On the first request for a tenant,
 * resolveFromTenant builds the pool with createDataSource, runs the after-create hooks, stores it
 * in the cache and then runs the after-register hooks, all under one lock. Later requests read the
 * pool straight from the cache. A failing hook closes the new pool and throws TenantHookException,
 * so a pool is never left half set up.
 */
package br.com.ralronex.multitenant.datasource;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hook.HookException;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantAfterRegisterDataSource;
import br.com.ralronex.multitenant.hook.TenantHookException;

import com.google.common.annotations.VisibleForTesting;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.metrics.micrometer.MicrometerMetricsTrackerFactory;

import io.micrometer.core.instrument.MeterRegistry;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.jdbc.datasource.AbstractDataSource;

public class TenantDatasource extends AbstractDataSource {

	/**
	 * The lock is static, so it is shared by every instance: pool creation for any tenant, in any
	 * instance, runs one at a time.
	 */
	private static final Object LOCK_TENANT = new Object();
	/**
	 * Keys compare by tenant id only, so a tenant object with the same id but new credentials
	 * still gets the pool already cached.
	 */
	private final Map<Tenant, HikariDataSource> cache = new ConcurrentHashMap<>();
	private final Logger log = LoggerFactory.getLogger(TenantDatasource.class);
	private final TenantResolver	  			tenantResolver;
	private final Optional<List<TenantAfterCreateDataSource>> hooks;
	private final Optional<List<TenantAfterRegisterDataSource>> hooksAfterRegister;
	private final Optional<MeterRegistry>  registry;
	private final String applicationName;

	public TenantDatasource(TenantResolver tenantResolver, 
							Optional<List<TenantAfterCreateDataSource>> hooks, 
							Optional<List<TenantAfterRegisterDataSource>> hooksAfterRegister, 
							Optional<MeterRegistry> registry,
							String applicationName) {
		
		this.tenantResolver = tenantResolver;
		this.hooks = hooks;
		this.hooksAfterRegister = hooksAfterRegister;
		this.registry = registry;
		this.applicationName = applicationName;

	}

	@Override
	public Connection getConnection() throws SQLException {
		return maybeGetConnection();
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * Returns null instead of a connection when no tenant is set, because resolveFromTenant yields
	 * null in that case.
	 */
	protected Connection maybeGetConnection() throws SQLException {
		DataSource dataSource = resolveFromTenant();
		return dataSource == null ? null : dataSource.getConnection();
	}
	
	/**
	 * Recupera o DataSource do Tenant.
	 */
	protected DataSource resolveFromTenant() {
		if(!tenantResolver.hasTenant()) {
			log.warn("Ignorando criação do DataSource pois nenhum Tenant está definido.");
			return null;
		}
		
		Tenant tenant = tenantResolver.getTenant();

		// Double-checked lookup: the unlocked get serves the common case, and the second get
		// inside the lock stops two threads from both building a pool for the same tenant.
		HikariDataSource value = cache.get(tenant);
		if (value == null) {
			synchronized (LOCK_TENANT) {
				value = cache.get(tenant);
				if (value == null) {
					log.info("Registrando novo datasource para o tenant [{}] ", tenant);
					value =  createDataSource(tenant);
					// After-create hooks run before the pool is cached, so a failure here leaves
					// nothing in the cache to clean up.
					fireHooks(tenant, value);
					cache.put(tenant, value);
					// The pool is already visible to other threads at this point, which is why a
					// failure in these hooks must remove it from the cache again.
					fireHooksAfterRegister(tenant, value);
				}
			}
		}
		return value;

	}

	private void fireHooksAfterRegister(Tenant tenant, HikariDataSource value) {
		try {
			if (hooksAfterRegister.isPresent()) {
				for (TenantAfterRegisterDataSource hook : hooksAfterRegister.get()) {
					log.debug("Processando hook after register {} ", hook.getClass().getSimpleName());
					hook.process(value);					
				}			
			}
			
		} catch (HookException ex) {
			String mensagem = String.format("Falha ao processar hook [%s] do tenant [%s]. => %s", 
										ex.getHook().getSimpleName(), 
										tenant.getId(), 
										ex.getMessage());
			log.error(mensagem, ex);
			// The pool is removed before it is closed, so no other thread picks up a closed pool
			// from the cache.
			cache.remove(tenant);
			value.close();
			throw new TenantHookException(mensagem, ex);
		}
		
	}

	private void fireHooks(Tenant tenant, HikariDataSource value) {
		try {
			if (hooks.isPresent()) {
				for (TenantAfterCreateDataSource hook : hooks.get()) {
					log.debug("Processando hook {} ", hook.getClass().getSimpleName());				
					hook.process(value);
				}			
			}
		} catch (HookException ex) {
			String mensagem = String.format("Falha ao processar hook [%s] do tenant [%s]. => %s", 
										ex.getHook().getSimpleName(), 
										tenant.getId(), 
										ex.getMessage());
			log.error(mensagem, ex);
			value.close();
			throw new TenantHookException(mensagem, ex);
		}
	}

	/**
	 * Construtor de um HikariDataSource para o Tenant.
	 */
	public HikariDataSource createDataSource(Tenant tenant) {
				
		String jdbcUrl = tenant.getDatabaseUrl();
	
		// ApplicationName
		if (StringUtils.containsIgnoreCase(jdbcUrl, ":postgresql:")) {
			jdbcUrl += (jdbcUrl.contains("?") ? "&" : "?") + "ApplicationName=" + applicationName;
		}
		
		HikariDataSource hikariDatasource = DataSourceBuilder.create()
				.type(HikariDataSource.class)
				.url(jdbcUrl)
				.username(tenant.getDatabaseUser())
				.password(tenant.getDatabasePassword())
				.build();

		hikariDatasource.setRegisterMbeans(Boolean.TRUE);
		hikariDatasource.setPoolName(String.format("ConnectionPool[ %s ]", tenant.getId()));
		// Keeps at least one idle connection per tenant and caps the pool at the tenant's
		// poolSize, which is 10 unless the tenant sets another value.
		hikariDatasource.setMinimumIdle(1);
		hikariDatasource.setMaximumPoolSize(tenant.getPoolSize());
		
		// Metrics are tracked only when a MeterRegistry was supplied; otherwise the pool uses
		// Hikari's default tracking.
		registry.ifPresent(value -> hikariDatasource.setMetricsTrackerFactory(new MicrometerMetricsTrackerFactory(value)));
		
		return hikariDatasource;
	}
	
	
	@VisibleForTesting
	protected Boolean existsOnCache(Tenant tenant) {
		return cache.containsKey(tenant);
	}
	

	@VisibleForTesting
	protected Integer countCacheItems() {
		return cache.size();
	}


}
