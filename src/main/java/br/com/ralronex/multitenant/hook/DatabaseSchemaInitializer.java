/*
 * Runs SQL schema scripts against a tenant DataSource as a TenantAfterCreateDataSource hook.
 * process delegates to runSchemaInitializer, which builds two classpath patterns, a
 * database-specific schema file and a generic schema.sql, resolves them through
 * SortedResourcesFactoryBean and executes them with a ResourceDatabasePopulator. Any failure is
 * logged and rethrown as a HookException naming this class; on success the same DataSource is
 * returned.
 */
package br.com.ralronex.multitenant.hook;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.orm.jpa.JpaProperties;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.config.SortedResourcesFactoryBean;
import org.springframework.jdbc.datasource.init.DatabasePopulatorUtils;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

public class DatabaseSchemaInitializer implements TenantAfterCreateDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSchemaInitializer.class);

    private final JpaProperties jpaProperties;

    public DatabaseSchemaInitializer(JpaProperties jpaProperties) {
        this.jpaProperties = jpaProperties;
    }

    @Override
    public DataSource process(DataSource dataSource) throws HookException {
        try {
            runSchemaInitializer(dataSource);

            return dataSource;
        } catch (Exception ex) {
            String message = String.format("Falha ao executar o 'Database Schema Initializer'. [%s]",
                    ex.getMessage());
            LOGGER.error(message, ex);

            throw new HookException(getClass(), message, ex);
        }
    }

    private void runSchemaInitializer(DataSource dataSource) {
        List<String> fallbackResources = new ArrayList<>();
        // The JPA database enum name is lower-cased, so POSTGRESQL gives
        // classpath*:schema-postgresql.sql; the classpath*: prefix matches that file in every jar
        // or directory on the classpath.
        fallbackResources.add("classpath*:schema-" + jpaProperties.getDatabase().name().toLowerCase() + ".sql");
        fallbackResources.add("classpath*:schema.sql");

        Resource[] scripts = doGetResources(fallbackResources);
        ResourceDatabasePopulator populator = new ResourceDatabasePopulator();
        populator.addScripts(scripts);
        DatabasePopulatorUtils.execute(populator, dataSource);
    }

    /**
     * Protected, so a subclass can override resolution; any resolution error becomes an
     * IllegalStateException, which process turns into a HookException.
     */
    protected Resource[] doGetResources(List<String> locations) {
        try {
            SortedResourcesFactoryBean factory = new SortedResourcesFactoryBean(new DefaultResourceLoader(), locations);
            factory.afterPropertiesSet();
            return factory.getObject();
        } catch (Exception ex) {
            throw new IllegalStateException("Unable to load resources from " + locations, ex);
        }
    }
}
