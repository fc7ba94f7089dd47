/*
 * Picks the TenantClient implementation from multitenant.type, but only when multitenant.enabled
 * is "true" and the "test" profile is not active. PROPERTY, which is also the default when the
 * property is absent, builds the client from bound datasource properties. MINIO builds it from
 * connection settings plus the application name. CONSOLE is handled by the imported console
 * configuration.
 */
package br.com.ralronex.multitenant.config;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.client.TenantClientProperties;
import br.com.ralronex.multitenant.client.TenantMinio;
import br.com.ralronex.multitenant.properties.MultiTenantDatasourceProperties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;

@Configuration
@Profile("!test")
@ConditionalOnProperty(name = "multitenant.enabled", havingValue = "true")
@Import(MultiTenantConsoleConfiguration.class)
public class MultiTenantClientConfiguration {

	public static final String MULTITENANT_TYPE = "multitenant.type";

	/**
	 * This nested class binds MultiTenantDatasourceProperties under the same PROPERTY condition as
	 * tenantClient, so the properties bean exists whenever that bean needs it.
	 */
	@EnableConfigurationProperties(MultiTenantDatasourceProperties.class)
	@ConditionalOnProperty(name = MULTITENANT_TYPE, havingValue = "PROPERTY", matchIfMissing = true)
	public static class MultiTenantDatasourcePropertiesConfig {
	}

	@Bean
	@ConditionalOnProperty(name = MULTITENANT_TYPE, havingValue = "PROPERTY", matchIfMissing = true)
	public TenantClient tenantClient(MultiTenantDatasourceProperties dataSourceProperties) {
		return new TenantClientProperties(dataSourceProperties);
	}

	@Bean
	@ConditionalOnProperty(name = MULTITENANT_TYPE, havingValue = "MINIO")
	public TenantClient tenantClientMinio(@Value("${multitenant.minio.url}") String url,
			@Value("${multitenant.minio.key}") String accessKey, @Value("${multitenant.minio.secret}") String secret,
			@Value("${spring.application.name}") String applicationName) {
		// The constructor's argument order (key, secret, url, name) differs from this method's
		// parameter order, so match by position when changing either side.
		return new TenantMinio(accessKey, secret, url, applicationName);
	}

}
