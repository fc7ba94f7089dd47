/*
 * Prepares Liquibase for the multitenant datasource instead of migrating at startup. The primary
 * SpringLiquibase bean copies the standard spring.liquibase settings but is switched off. A
 * LiquibaseTenantHook registered as a TenantAfterCreateDataSource receives that bean lazily,
 * together with the multitenant.liquibase settings. That hook is one of the after-create hooks
 * that MultiTenantConfiguration passes to TenantDatasource. All of this applies only when
 * Liquibase is on the classpath and multitenancy is enabled.
 */
package br.com.ralronex.multitenant.config;

import br.com.ralronex.multitenant.hook.LiquibaseTenantHook;
import br.com.ralronex.multitenant.hook.TenantAfterCreateDataSource;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.liquibase.LiquibaseProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@EnableConfigurationProperties(LiquibaseProperties.class)
@AutoConfigureAfter(MultiTenantConfiguration.class)
@ConditionalOnClass(SpringLiquibase.class)
@ConditionalOnProperty(name = "multitenant.enabled", havingValue = "true")
public class MultiTenantLiquibaseConfiguration {
    private final Logger logger = LoggerFactory.getLogger(MultiTenantLiquibaseConfiguration.class);

    /**
     * ObjectProvider defers the SpringLiquibase lookup. Without it, dataSource would need this
     * hook, the hook would need liquibase, and liquibase would need dataSource, forming a circular
     * dependency.
     */
    @Bean
    public TenantAfterCreateDataSource liquibaseMigrationsAfterCreation(ObjectProvider<SpringLiquibase> springLiquibaseProvider,
                                                                        MultiTenantProperties multiTenantProperties){
        logger.info("Registrando bean do liquibase");
        return new LiquibaseTenantHook(springLiquibaseProvider, multiTenantProperties.getLiquibase());
    }

    @Bean
    @Primary
    public SpringLiquibase liquibase(MultiTenantProperties multiTenantProperties, LiquibaseProperties properties, DataSource dataSource) {
        SpringLiquibase springLiquibase = new SpringLiquibase();
        // The checksum flag comes from multitenant.liquibase.clear-checksum, which defaults to
        // true.
        springLiquibase.setClearCheckSums(multiTenantProperties.getLiquibase().getClearChecksum());
        // Disabling shouldRun stops SpringLiquibase from migrating during its own initialization,
        // so the bean only carries configuration for later use.
        springLiquibase.setShouldRun(false);

        springLiquibase.setChangeLog(properties.getChangeLog());
        springLiquibase.setContexts(properties.getContexts());
        // This is the DataSource bean from MultiTenantConfiguration, meaning the TenantDatasource.
        springLiquibase.setDataSource(dataSource);
        springLiquibase.setDefaultSchema(properties.getDefaultSchema());
        springLiquibase.setDropFirst(properties.isDropFirst());
        springLiquibase.setLabels(properties.getLabels());
        springLiquibase.setChangeLogParameters(properties.getParameters());
        springLiquibase.setRollbackFile(properties.getRollbackFile());
        return springLiquibase;
    }

}
