/*
 * Wires the core multitenant beans when multitenant.enabled is "true". These are a
 * TenantDatasource built around a TenantResolver and optional lifecycle hooks, two servlet filters
 * ordered around Spring Security's order numbers, a schema initializer and a task decorator. The
 * resolver variant depends on multitenant.datasource-default.enabled, and the default-datasource
 * variant consults the TenantClient that the client configuration selects. The same TenantClient
 * and ObjectMapper instances are shared by both filters.
 */
package br.com.ralronex.multitenant.config;

import br.com.ralronex.multitenant.async.MultitenantTaskDecorator;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.datasource.TenantDatasource;
import br.com.ralronex.multitenant.filter.TenantCheckPermissionFilter;
import br.com.ralronex.multitenant.filter.TenantPreAuthFilter;
import br.com.ralronex.multitenant.hibernate.TenantResolver;
import br.com.ralronex.multitenant.hibernate.TenantResolverDefaultDatasource;
import br.com.ralronex.multitenant.hook.DatabaseSchemaInitializer;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;
import br.com.ralronex.multitenant.hook.TenantAfterRegisterDataSource;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;

@Configuration
@EnableConfigurationProperties(MultiTenantProperties.class)
@ConditionalOnProperty(name = "multitenant.enabled", havingValue = "true")
public class MultiTenantConfiguration {
    private final Logger log = LoggerFactory.getLogger(MultiTenantConfiguration.class);

    @PostConstruct
    public void postConstruct(){
        log.info("Iniciando configuração do multitenant ...");
    }

    /**
     * The hook lists and the registry are Optional, so the datasource still builds when no hook
     * beans or no MeterRegistry exist. The application name falls back to "oxy" when
     * spring.application.name is unset.
     */
    @Bean
    public DataSource dataSource(TenantResolver tenantResolver,
                                 Optional<List<TenantAfterCreateDataSource>> listAfterCreateHook,
                                 Optional<List<TenantAfterRegisterDataSource>> listAfterRegisterHook,
                                 Optional<MeterRegistry> registry, @Value("${spring.application.name:oxy}") String applicationName) {
        log.info("Configurando o tenant datasource ...");
        return new TenantDatasource(tenantResolver, listAfterCreateHook, listAfterRegisterHook, registry, applicationName);
    }

    /**
     * With matchIfMissing this resolver is used when the property is absent or "false", and the
     * next bean is used only for "true". Any other value matches neither bean and leaves no
     * TenantResolver for dataSource.
     */
    @Bean
    @ConditionalOnProperty(name = "multitenant.datasource-default.enabled", havingValue = "false", matchIfMissing = true)
    public TenantResolver tenantResolver(){
        log.info("Configurando o tenantResolver");
        return new TenantResolver();
    }

    @Bean
    @ConditionalOnProperty(name = "multitenant.datasource-default.enabled", havingValue = "true")
    public TenantResolver tenantResolverDefaultDataSource(TenantClient tenantClient){
        log.info("Configurando o tenantResolver com suporte a Datasource default");
        return new TenantResolverDefaultDatasource(tenantClient);
    }

    @Bean
    public FilterRegistrationBean<TenantPreAuthFilter> tenantPreAuthFilterFilterRegistrationBean(
            TenantClient tenantClient, MultiTenantProperties multiTenantProperties, ObjectMapper objectMapper){
        FilterRegistrationBean<TenantPreAuthFilter> registrationBean = new FilterRegistrationBean<>();
        // The whitelist handed over already ends with the actuator patterns, because
        // MultiTenantProperties appends them in afterPropertiesSet before it can be injected here.
        registrationBean.setFilter(new TenantPreAuthFilter(tenantClient, objectMapper, multiTenantProperties.getWhitelist()));
        registrationBean.setEnabled(true);
        // This borrows the numeric order of the reactive SecurityWebFiltersOrder.FIRST.
        // FilterRegistrationBean only uses the number, and lower values run earlier, so this
        // filter runs ahead of registrations with higher orders.
        registrationBean.setOrder(SecurityWebFiltersOrder.FIRST.getOrder());
        return registrationBean;
    }

    @Bean
    public FilterRegistrationBean<TenantCheckPermissionFilter> tenantCheckPermissionFilterFilterRegistrationBean(
            TenantClient tenantClient, ObjectMapper objectMapper) {
        FilterRegistrationBean<TenantCheckPermissionFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(new TenantCheckPermissionFilter(tenantClient, objectMapper));
        registrationBean.setEnabled(true);
        // Adding one places this filter directly after the AUTHORIZATION number, so it sees
        // requests after anything registered at exactly that order.
        registrationBean.setOrder(SecurityWebFiltersOrder.AUTHORIZATION.getOrder() + 1);
        return registrationBean;
    }

    /**
     * The initializer is given the JPA settings so it can read the configured schema and DDL
     * options.
     */
    @Bean
    public DatabaseSchemaInitializer dataSourceInitializer(JpaProperties jpaProperties){
        return new DatabaseSchemaInitializer(jpaProperties);
    }

    @Bean
    public MultitenantTaskDecorator multitenantTaskDecorator(){
        return new MultitenantTaskDecorator();
    }
}
