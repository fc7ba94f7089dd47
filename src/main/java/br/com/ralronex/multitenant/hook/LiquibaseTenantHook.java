/*
 * Applies Liquibase migrations to a tenant DataSource as a TenantAfterCreateDataSource hook.
 * process takes the SpringLiquibase bean from the ObjectProvider, sets checksum clearing, whether
 * to run and the target DataSource from MultiTenantLiquibaseProperties, then triggers the run
 * through afterPropertiesSet. A missing bean or any Liquibase error is logged and rethrown as a
 * HookException naming this class.
 */
package br.com.ralronex.multitenant.hook;

import br.com.ralronex.multitenant.config.MultiTenantLiquibaseProperties;

import java.util.Objects;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;

public class LiquibaseTenantHook implements TenantAfterCreateDataSource {

    private static final Logger LOGGER = LoggerFactory.getLogger(LiquibaseTenantHook.class);

    private final ObjectProvider<SpringLiquibase> springLiquibaseProvider;
    private final MultiTenantLiquibaseProperties properties;

    public LiquibaseTenantHook(ObjectProvider<SpringLiquibase> springLiquibaseProvider,
            MultiTenantLiquibaseProperties properties) {

        this.springLiquibaseProvider = springLiquibaseProvider;
        this.properties = properties;
    }

    @Override
    public DataSource process(DataSource dataSource)
            throws HookException {
        try {
            // getIfAvailable returns null rather than throwing when no SpringLiquibase bean
            // exists, so the check below turns that case into a descriptive error.
            SpringLiquibase springLiquibase = springLiquibaseProvider.getIfAvailable();

            if (Objects.isNull(springLiquibase)) {
                throw new IllegalStateException(
                        "O bean #springLiquibase não está disponível no contexto da aplicação.  "
                                + "Provavelmente a configuração do liquibase foi desativada. "
                                + "Se você não quer utilizar liquibase, remova-o do classpath. Caso contrário, "
                                + "reative a configuração.");
            }

            springLiquibase.setClearCheckSums(properties.getClearChecksum());
            springLiquibase.setShouldRun(properties.getMigrate());
            // The same bean is pointed at each tenant's DataSource in turn, so these setters must
            // run before afterPropertiesSet on every call.
            springLiquibase.setDataSource(dataSource);

            // SpringLiquibase performs the migration inside afterPropertiesSet and skips it when
            // shouldRun is false.
            springLiquibase.afterPropertiesSet();

            return dataSource;
        } catch (Exception ex) {
            String message = String.format("Falha ao executar o liquibase. [%s]", ex.getMessage());
            LOGGER.error(message, ex);

            throw new HookException(getClass(), message, ex);
        }
    }
}
