/*
 * Annotation for a configuration class that, through @Import, registers the four listed
 * configuration classes together, so placing it on one type brings all of them in at once.
 */
package br.com.ralronex.multitenant;

import br.com.ralronex.multitenant.config.MultiTenantClientConfiguration;
import br.com.ralronex.multitenant.config.MultiTenantConfiguration;
import br.com.ralronex.multitenant.config.MultiTenantHibernateConfiguration;
import br.com.ralronex.multitenant.config.MultiTenantLiquibaseConfiguration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import({
        MultiTenantConfiguration.class,
        MultiTenantClientConfiguration.class,
        MultiTenantHibernateConfiguration.class,
        MultiTenantLiquibaseConfiguration.class
})
public @interface EnableMultiTenant {
}
