/*
 * Binds the multitenant.* settings and validates them once binding finishes. afterPropertiesSet
 * appends the actuator paths to the whitelist and rejects on-premise console mode when no tenant
 * is configured.
 */
package br.com.ralronex.multitenant.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "multitenant", ignoreUnknownFields = true)
public class MultiTenantProperties implements InitializingBean {

    /**
     * This list is fixed-size, so it is only copied into the whitelist and never modified itself.
     */
    public static final List<String> WHITE_LIST_ACTUATOR = Arrays.asList("/actuator/**", "/*/actuator/**");

    private Boolean enabled = Boolean.FALSE;
    private TenantClientType type;
    private MultiTenantConsoleProperties console = new MultiTenantConsoleProperties();
    private MultiTenantLiquibaseProperties liquibase = new MultiTenantLiquibaseProperties();
    private MultitenantCacheProperties cache = new MultitenantCacheProperties();
    /**
     * This list must stay mutable, because afterPropertiesSet appends to it.
     */
    private List<String> whitelist = new ArrayList<>();
    private List<String> publicClients = new ArrayList<>();

    @Override
    public void afterPropertiesSet() {
        // The list runs after binding, so configured entries come first and the two actuator
        // patterns follow. A second call would append them again.
        this.whitelist.addAll(WHITE_LIST_ACTUATOR);
        // For example, type CONSOLE with console.onpremise true and a blank console.tenant stops
        // startup here.
        if(isRunningOnPremise() && StringUtils.isBlank(console.getTenant())) {
           throw new IllegalStateException("Para o modo ON PREMISE é obrigatório informar a propriedade multitenant.console.tenant!");
        }
    }

    public boolean isRunningOnPremise() {
        // A null type or a null onpremise flag gives false: equals on the constant tolerates null,
        // and BooleanUtils.isTrue treats null as false.
        return TenantClientType.CONSOLE.equals(type) && BooleanUtils.isTrue(console.getOnpremise());
    }

}
