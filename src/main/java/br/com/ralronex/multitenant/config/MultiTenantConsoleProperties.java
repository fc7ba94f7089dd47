package br.com.ralronex.multitenant.config;

import br.com.ralronex.console.dto.Modulo;

import lombok.Data;

@Data
public class MultiTenantConsoleProperties {
	private Modulo modulo;
    private String tenant;
    /**
     * Defaults to false. When true with type CONSOLE, a tenant must be set.
     */
    private Boolean onpremise = Boolean.FALSE;
}
