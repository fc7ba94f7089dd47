/*
 * Wraps tasks handed to an executor so that they run with the tenant and logging MDC that were
 * current on the submitting thread, then clears both on the worker thread afterwards.
 */
package br.com.ralronex.multitenant.async;

import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.util.Map;

import org.slf4j.MDC;
import org.springframework.core.task.TaskDecorator;

public class MultitenantTaskDecorator implements TaskDecorator {

    @Override
    public Runnable decorate(Runnable runnable) {
        // Read here, on the thread that submits the task, so the captured values travel into the
        // lambda instead of being read later on the worker thread.
        Tenant tenant = TenantContextHolder.getTenant();
        Map<String, String> contextMap = MDC.getCopyOfContextMap();
        return () -> {
            TenantContextHolder.setTenant(tenant);
            if (contextMap != null) {
                MDC.setContextMap(contextMap);
            }
            try {
                runnable.run();
            } finally {
                // Reset in finally so that a pooled worker thread does not carry this tenant or
                // MDC into its next task, even if the task throws.
                TenantContextHolder.resetTenant();
                MDC.clear();
            }
        };
    }
}
