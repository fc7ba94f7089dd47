/*
 * Binds multitenant.liquibase settings; migrate and clearChecksum both default to true.
 */
package br.com.ralronex.multitenant.config;

import lombok.Data;

@Data
public class MultiTenantLiquibaseProperties {
    private Boolean migrate = Boolean.TRUE;
    private Boolean clearChecksum = Boolean.TRUE;
}
