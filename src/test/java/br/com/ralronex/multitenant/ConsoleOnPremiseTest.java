/*
 * Runs console mode in its on-premise form, where multitenant.console.tenant fixes a single
 * tenant. The first test shows that a request for that tenant's host is served, while another host
 * gets 403 with a message naming the refused tenant. The second test starts a bare context that
 * holds only the property binding and expects startup to fail when the tenant property is absent.
 */
package br.com.ralronex.multitenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.multitenant.config.MultiTenantProperties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(properties = {"multitenant.type=CONSOLE", "multitenant.console.onpremise=true",
        "multitenant.console.tenant=acme"})
@AutoConfigureMockMvc
class ConsoleOnPremiseTest {

    @Test
    void servesOnlyTheConfiguredTenant(@Autowired MockMvc mockMvc) throws Exception {
        // "acme/acme" is the tenant id followed by its logging MDC value, as the test
        // application's /tenant endpoint prints them.
        mockMvc.perform(get("/tenant").header("X-Forwarded-Host", "acme.example.com"))
                .andExpect(content().string("acme/acme"));
        // gama reaches the same endpoint but is refused, and the message quotes the tenant taken
        // from the first label of the host.
        mockMvc.perform(get("/tenant").header("X-Forwarded-Host", "gama.example.com"))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message",
                        containsString("Você não tem permissão para acessar os dados do cliente \"gama\".")));
    }

    // Only enables binding of MultiTenantProperties, so the context in the next test holds nothing
    // else and its failure points at those properties.
    @EnableConfigurationProperties(MultiTenantProperties.class)
    static class Properties {
    }

    @Test
    void refusesToStartWithoutTheTenant() {
        // hasRootCauseMessage checks the innermost cause, so the message matches however deeply
        // the startup exception wraps it.
        new ApplicationContextRunner().withUserConfiguration(Properties.class)
                .withPropertyValues("multitenant.type=CONSOLE", "multitenant.console.onpremise=true")
                .run(context -> assertThat(context).getFailure().hasRootCauseMessage(
                        "Para o modo ON PREMISE é obrigatório informar a propriedade multitenant.console.tenant!"));
    }
}
