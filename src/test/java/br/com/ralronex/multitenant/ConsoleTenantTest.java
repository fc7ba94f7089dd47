/*
 * Exercises the CONSOLE tenant source inside the test application. One test reads tenants through
 * the autowired TenantClient. Another drives /tenant for acme under different Spring Security
 * authentications, setting each in SecurityContextHolder before the request and clearing it after
 * each test. A third builds a TenantClientConsole by hand around a mocked ConsoleClient and a
 * controllable Ticker to trace its cache.
 */
package br.com.ralronex.multitenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.console.client.ConsoleClient;
import br.com.ralronex.console.dto.Modulo;
import br.com.ralronex.console.dto.ModuloConfigDTO;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.client.TenantClientConsole;
import br.com.ralronex.multitenant.config.MultiTenantProperties;
import br.com.ralronex.multitenant.domain.Tenant;

import com.google.common.base.Ticker;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.keycloak.KeycloakPrincipal;
import org.keycloak.adapters.RefreshableKeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.account.SimpleKeycloakAccount;
import org.keycloak.adapters.springsecurity.token.KeycloakAuthenticationToken;
import org.keycloak.representations.AccessToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;

@SpringBootTest(properties = "multitenant.type=CONSOLE")
@AutoConfigureMockMvc
class ConsoleTenantTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    TenantClient tenantClient;
    @Autowired
    MultiTenantProperties properties;

    @AfterEach
    void reset() {
        // request() leaves its authentication in the thread-bound security context; clearing it
        // keeps it from leaking into the next test on the same thread.
        SecurityContextHolder.clearContext();
    }

    @Test
    void readsTheTenantsFromTheConsole() throws Exception {
        // get() assumes acme is known; for an unknown id it would throw NoSuchElementException.
        Tenant acme = tenantClient.getTenant("acme").get();
        assertThat(acme.getModulos()).containsExactly(new Modulo("financeiro"), new Modulo("estoque"));
        assertThat(acme.getPoolSize()).isEqualTo(4);
        assertThat(acme.getNomeCliente()).isEqualTo("Acme");
        // beta yields a pool size of 10 against acme's 4, so the size is read per tenant.
        assertThat(tenantClient.getTenant("beta").get().getPoolSize()).isEqualTo(10);
        assertThat(tenantClient.getTenant("zeta")).isEmpty();
        // Lookup by id and listing differ: beta is found by id, yet the list holds only acme.
        assertThat(tenantClient.getAllTenants()).extracting(Tenant::getId).containsExactly("acme");
        // a record without cliente-ativo is an inactive tenant
        mockMvc.perform(get("/tenant").header("X-Forwarded-Host", "delta.example.com"))
                .andExpect(jsonPath("$.message").value("O tenant [delta] não está ativo"));
    }

    /**
     * Builds a Keycloak authentication whose access token carries only a subject, the client it
     * was issued for and one realm role.
     */
    private static KeycloakAuthenticationToken keycloak(String subject, String issuedFor, String realmRole) {
        AccessToken token = new AccessToken();
        token.setSubject(subject);
        token.issuedFor(issuedFor);
        token.setRealmAccess(new AccessToken.Access().addRole(realmRole));
        RefreshableKeycloakSecurityContext context = new RefreshableKeycloakSecurityContext(null, null, "token", token, null, null, null);
        return new KeycloakAuthenticationToken(
                new SimpleKeycloakAccount(new KeycloakPrincipal<>(subject, context), Collections.emptySet(), context), false);
    }

    /**
     * Every call asks for acme's host, so only the authentication varies between calls.
     */
    private void request(Authentication authentication, ResultMatcher expected) throws Exception {
        SecurityContextHolder.getContext().setAuthentication(authentication);
        mockMvc.perform(get("/tenant").header("X-Forwarded-Host", "acme.example.com")).andExpect(expected);
    }

    @Test
    void checksTheAccessOfEachUser() throws Exception {
        // These cases pass: subject user-1 as a plain or a Keycloak token, user-2 when the token
        // was issued for portal or carries the service_account role, and an anonymous user.
        request(new UsernamePasswordAuthenticationToken("user-1", null, List.of()), status().isOk());
        request(keycloak("user-1", "app", "user"), status().isOk());
        request(keycloak("user-2", "portal", "user"), status().isOk());
        request(keycloak("user-2", "app", "service_account"), status().isOk());
        request(new AnonymousAuthenticationToken("key", "anonymous", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")),
                status().isOk());

        // user-2 with a token issued for app and the plain user role is refused. So is the plain
        // user-2 token, and its error message names the user.
        request(keycloak("user-2", "app", "user"), status().isForbidden());
        request(new UsernamePasswordAuthenticationToken("user-2", null, List.of()),
                jsonPath("$.message", containsString("user-2")));
    }

    /**
     * Traces a cache of single-tenant lookups against a fake clock. The acme stub throws once,
     * then answers empty, then answers with a record. The Ticker reads nanos, so the test decides
     * when entries expire.
     */
    @Test
    void cachesTheConsolesAnswersUntilTheTtlPasses() {
        ConsoleClient console = mock(ConsoleClient.class);
        ModuloConfigDTO acme = new ModuloConfigDTO();
        acme.setClienteTenant("acme");
        when(console.findModuloConfigByTenantAndModulo(eq("acme"), any()))
                .thenThrow(new IllegalStateException("console fora do ar"))
                .thenReturn(Optional.empty())
                .thenReturn(Optional.of(acme));
        when(console.findAllModuloConfigByModuloAndClienteAtivo(any())).thenThrow(new IllegalStateException("console fora do ar"));
        AtomicLong nanos = new AtomicLong();
        TenantClient client = new TenantClientConsole(console, properties, new Ticker() {
            @Override
            public long read() {
                return nanos.get();
            }
        });

        // The first call reaches the console and rethrows its failure. The next call gets the
        // second stub answer, so the failure was not cached.
        assertThatThrownBy(() -> client.getTenant("acme")).hasMessageContaining("console fora do ar");
        // The empty answer is cached, and the checks below show the console is not asked again
        // until the TTL passes.
        assertThat(client.getTenant("acme")).isEmpty();
        // One nanosecond short of the TTL, the cached empty answer still stands.
        nanos.addAndGet(properties.getCache().getTtl().toNanos() - 1);
        assertThat(client.getTenant("acme")).isEmpty();
        // At exactly the TTL the entry expires, the console is asked a third time, and its record
        // makes the tenant present.
        nanos.addAndGet(1);
        assertThat(client.getTenant("acme")).isPresent();
        // The listing's console call throws, yet getAllTenants returns an empty list instead of
        // propagating the failure.
        assertThat(client.getAllTenants()).isEmpty();
    }
}
