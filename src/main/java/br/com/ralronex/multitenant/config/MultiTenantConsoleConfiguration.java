package br.com.ralronex.multitenant.config;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.client.config.EnableConsoleClient;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.client.TenantClientConsole;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = "multitenant.type", havingValue = "CONSOLE")
@EnableConsoleClient
public class MultiTenantConsoleConfiguration {

    @Bean
    public TenantClient tenantClientConsole(MultiTenantProperties properties, ConsoleClient consoleClient){
        return new TenantClientConsole(consoleClient, properties);
    }

}
