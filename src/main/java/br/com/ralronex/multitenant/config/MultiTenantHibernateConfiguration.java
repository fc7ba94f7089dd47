/*
 * Switches Hibernate to database-per-tenant multitenancy through a HibernatePropertiesCustomizer,
 * which Spring Boot applies while building the entity manager factory. The same TenantResolver and
 * TenantDatasource beans created in MultiTenantConfiguration are given to Hibernate. Tenant
 * identification and connection lookup therefore work on the same objects the rest of the module
 * uses. It also defines its own JpaVendorAdapter, copied field by field from JpaProperties.
 */
package br.com.ralronex.multitenant.config;

import br.com.ralronex.multitenant.datasource.TenantDatasource;
import br.com.ralronex.multitenant.hibernate.TenantConnectionProvider;
import br.com.ralronex.multitenant.hibernate.TenantResolver;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.util.Strings;
import org.hibernate.MultiTenancyStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.orm.jpa.HibernatePropertiesCustomizer;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.JpaVendorAdapter;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

@Configuration
@ConditionalOnProperty(name = "multitenant.enabled", havingValue = "true")
public class MultiTenantHibernateConfiguration implements HibernatePropertiesCustomizer {
    private final Logger log = LoggerFactory.getLogger(MultiTenantHibernateConfiguration.class);

    private final TenantResolver tenantResolver;
    private final TenantDatasource dataSource;

    public MultiTenantHibernateConfiguration(TenantResolver tenantResolver, TenantDatasource dataSource) {
        this.tenantResolver = tenantResolver;
        this.dataSource = dataSource;
    }

    @PostConstruct
    public void postConstruct(){
        log.info("Iniciando configuração do hibernate para o Multitenant");
    }

    @Override
    public void customize(Map<String, Object> hibernateProperties) {
        // With the DATABASE strategy, Hibernate asks the resolver for the current tenant id and
        // then asks the connection provider for a connection to that tenant's database.
        hibernateProperties.put("hibernate.multiTenancy", MultiTenancyStrategy.DATABASE.name());
        hibernateProperties.put("hibernate.tenant_identifier_resolver", tenantResolver);
        // Each customize call wraps the shared datasource in a new provider. The tenant
        // connections themselves are still served by the one TenantDatasource bean.
        hibernateProperties.put("hibernate.multi_tenant_connection_provider", new TenantConnectionProvider(dataSource));
        // The inline strategy runs bulk HQL updates and deletes with explicit id IN lists instead
        // of temporary tables.
        hibernateProperties.put("hibernate.hql.bulk_id_strategy","org.hibernate.hql.spi.id.inline.InlineIdsInClauseBulkIdStrategy");
    }

    @Bean
    public JpaVendorAdapter jpaVendorAdapter(JpaProperties properties){
        // A blank platform only produces a warning, and the value is still passed to the adapter
        // unchanged.
        if(Strings.isBlank(properties.getDatabasePlatform())){
            log.warn("DatabasePlatform null");
        }
        HibernateJpaVendorAdapter adapter = new HibernateJpaVendorAdapter();
        adapter.setShowSql(properties.isShowSql());
        adapter.setDatabasePlatform(properties.getDatabasePlatform());
        adapter.setGenerateDdl(properties.isGenerateDdl());
        adapter.setDatabase(properties.getDatabase());
        return adapter;
    }
}
