/*
 * Keeps the current request's tenant in an inheritable thread-local and mirrors its id into the
 * logging MDC under LOG_TENANT_ID. setTenant and resetTenant always change both together. The
 * getters read only the thread-local.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.domain.Tenant;

import java.util.Optional;

import org.slf4j.MDC;
import org.springframework.core.NamedInheritableThreadLocal;

public final class TenantContextHolder {

	/**
	 * Inheritable, so threads started while a tenant is set receive that tenant object as their
	 * starting value.
	 */
	private static final ThreadLocal<Tenant> INHERITABLE_TENANTID_HOLDER = new NamedInheritableThreadLocal<>("Tenant identifier");

	public static final String LOG_TENANT_KEY = "LOG_TENANT_ID";
	public static final String DEFAULT_TENANT = "demo";
	
	private TenantContextHolder() {
	}
	
	public static void resetTenant() {
		INHERITABLE_TENANTID_HOLDER.remove();
		MDC.remove(LOG_TENANT_KEY);
	}

	public static void setTenant(Tenant tenant) {
		// Passing null is the same as resetTenant, which also drops the MDC entry.
		if (tenant == null) {
			resetTenant();
		} else {
			INHERITABLE_TENANTID_HOLDER.set(tenant);
			MDC.put(LOG_TENANT_KEY, tenant.getId());			
		}
	}

	public static Tenant getTenant() {
		return INHERITABLE_TENANTID_HOLDER.get();
	}

	public static Boolean hasTenant() {
		return Optional.ofNullable(getTenant()).isPresent();
	}

	public static Optional<String> getTenantId() {
		return Optional.ofNullable(getTenant()).map(Tenant::getId) ;
	}

	/**
	 * For callers that need a tenant; throws IllegalStateException instead of returning null when
	 * none is set.
	 */
	public static String getCurrentTenantId() {
		return Optional
				.ofNullable(getTenant())
				.map(Tenant::getId)
				.orElseThrow(() -> new IllegalStateException("Nenhum tenant ativo!"));
	}
	
}
