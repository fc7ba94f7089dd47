/*
 * Runs end-to-end tests of the library inside the test application with its default configuration.
 * The tenant filters pick the tenant from X-Forwarded-Host or the server name, refuse unknown
 * tenants outside whitelisted paths, and leave the thread clean afterwards. Other tests bind a
 * tenant by hand through asTenant to check per-tenant databases, schema scripts and Liquibase
 * migration, and that the tenant follows work onto @Async threads and task decorators. Each test
 * resets the thread's tenant.
 */
package br.com.ralronex.multitenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.multitenant.async.MultitenantTaskDecorator;
import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.config.MultiTenantLiquibaseProperties;
import br.com.ralronex.multitenant.datasource.TenantDatasource;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.filter.TenantContextHolder;
import br.com.ralronex.multitenant.hook.HookException;
import br.com.ralronex.multitenant.hook.LiquibaseTenantHook;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.hibernate.MultiTenancyStrategy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class MultiTenantTest {

    @Autowired
    MockMvc mockMvc;
    @Autowired
    TenantClient tenantClient;
    @Autowired
    TenantDatasource dataSource;
    @Autowired
    TestApplication.ItemRepository repository;

    @AfterEach
    void reset() {
        TenantContextHolder.resetTenant();
    }

    /**
     * Binds the tenant read from the client, runs the work and unbinds in finally, so failing work
     * still leaves the thread without a tenant. An unknown id throws from get() before anything is
     * bound.
     */
    private <T> T asTenant(String id, Supplier<T> work) {
        TenantContextHolder.setTenant(tenantClient.getTenant(id).get());
        try {
            return work.get();
        } finally {
            TenantContextHolder.resetTenant();
        }
    }

    @Test
    void startsWithTheLibraryOnlyWhenEnabled(@Autowired Map<String, FilterRegistrationBean<?>> filters,
            @Autowired EntityManagerFactory entityManagerFactory, @Autowired SpringLiquibase liquibase) {
        // Both tenant filters are registered, Hibernate runs one database per tenant, and
        // Liquibase uses the test changelog.
        assertThat(filters).containsKeys("tenantPreAuthFilterFilterRegistrationBean",
                "tenantCheckPermissionFilterFilterRegistrationBean");
        assertThat(entityManagerFactory.getProperties()).containsEntry("hibernate.multiTenancy",
                MultiTenancyStrategy.DATABASE.name());
        assertThat(liquibase.getChangeLog()).isEqualTo("classpath:db/changelog.xml");

        // A context holding only @EnableMultiTenant, without this application's properties, starts
        // and contains none of the library's data source, filters or client.
        new ApplicationContextRunner().withUserConfiguration(Host.class)
                .run(context -> assertThat(context).hasNotFailed().doesNotHaveBean(TenantDatasource.class)
                        .doesNotHaveBean(FilterRegistrationBean.class).doesNotHaveBean(TenantClient.class));
    }

    @EnableMultiTenant
    static class Host {
    }

    @Test
    void resolvesTheTenantOfEachRequest() throws Exception {
        // ACME from the header resolves to acme, so the tenant id is matched in lower case.
        mockMvc.perform(get("/tenant").header("X-Forwarded-Host", "ACME.example.com"))
                .andExpect(content().string("acme/acme"));
        // Without the header the server name is used, so acme.localhost also resolves to acme.
        mockMvc.perform(get("/tenant").with(request -> {
            request.setServerName("acme.localhost");
            return request;
        })).andExpect(content().string("acme/acme"));
        // A plain request, with no header and no tenant in the host name, falls back to ralronex.
        mockMvc.perform(get("/tenant")).andExpect(content().string("ralronex/ralronex"));
        // MockMvc runs the filters on the test thread, so these checks show the tenant and the MDC
        // key are removed once the request ends.
        assertThat(TenantContextHolder.getTenant()).isNull();
        assertThat(MDC.get(TenantContextHolder.LOG_TENANT_KEY)).isNull();
    }

    @Test
    void refusesAnUnknownTenantButPassesWhitelistedPaths() throws Exception {
        mockMvc.perform(get("/tenant").header("X-Forwarded-Host", "foo.example.com"))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("O tenant [foo] não está registrado. Não será possível prosseguir."));
        // The /public and /actuator paths let the unknown host through without binding a tenant,
        // as none/null shows.
        mockMvc.perform(get("/public/tenant").header("X-Forwarded-Host", "foo.example.com"))
                .andExpect(content().string("none/null"));
        mockMvc.perform(get("/actuator/tenant").header("X-Forwarded-Host", "foo.example.com"))
                .andExpect(content().string("none/null"));
    }

    @Test
    void readsTenantsFromConfiguration() {
        Tenant acme = tenantClient.getTenant("acme").get();
        // The URL keeps its DB_CLOSE_DELAY=-1 suffix, which keeps each in-memory H2 database alive
        // after its last connection closes.
        assertThat(acme.getDatabaseUrl()).isEqualTo("jdbc:h2:mem:acme;DB_CLOSE_DELAY=-1");
        assertThat(acme.getDatabaseUser()).isEqualTo("sa");
        assertThat(acme.getAttribute("cor")).contains("azul");
        assertThat(acme.isAtivo()).isTrue();
        assertThat(tenantClient.getTenant("foo")).isEmpty();
        // contains, not containsExactly, because the list may hold other configured tenants.
        assertThat(tenantClient.getAllTenants()).extracting(Tenant::getId).contains("acme", "ralronex", "demo");
    }

    @Test
    void keepsEachTenantsRowsInItsOwnDatabase() {
        TestApplication.Item item = new TestApplication.Item();
        item.setNome("da acme");
        // The save and each read run under separate bindings, so the row reaches acme's database
        // and ralronex's database is queried on its own.
        asTenant("acme", () -> repository.save(item));
        List<TestApplication.Item> acme = asTenant("acme", () -> repository.findAll());
        List<TestApplication.Item> ralronex = asTenant("ralronex", () -> repository.findAll());
        assertThat(acme).extracting(TestApplication.Item::getNome).contains("da acme");
        assertThat(ralronex).extracting(TestApplication.Item::getNome).doesNotContain("da acme");
    }

    @Test
    void runsSchemaScriptsAndLiquibaseOnANewTenantDatabase() {
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        // The marca row shows schema.sql ran on ralronex's database. The changelog count shows
        // exactly one changeset authored test was recorded there.
        assertThat(asTenant("ralronex", () -> jdbc.queryForList("SELECT origem FROM marca", String.class)))
                .containsExactly("schema.sql");
        assertThat(asTenant("ralronex", () -> jdbc.queryForObject(
                "SELECT COUNT(*) FROM databasechangelog WHERE author = 'test'", Integer.class))).isEqualTo(1);
    }

    @Test
    void runsNoMigrationWhenMigrateIsFalse(@Autowired ObjectProvider<SpringLiquibase> liquibase) throws HookException {
        // The hook is built by hand with migrate false against a fresh, named in-memory database.
        MultiTenantLiquibaseProperties properties = new MultiTenantLiquibaseProperties();
        properties.setMigrate(false);
        DataSourceProperties h2 = new DataSourceProperties();
        h2.setUrl("jdbc:h2:mem:nomigrate;DB_CLOSE_DELAY=-1");
        DataSource target = h2.initializeDataSourceBuilder().build();

        new LiquibaseTenantHook(liquibase, properties).process(target);

        // H2 stores unquoted names in upper case, so the changelog table is looked up as
        // DATABASECHANGELOG; zero means Liquibase created nothing there.
        assertThat(new JdbcTemplate(target).queryForObject(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'DATABASECHANGELOG'", Integer.class))
                .isZero();
    }

    @Test
    void carriesTheTenantIntoAsyncTasks(@Autowired MultitenantTaskDecorator decorator) throws Exception {
        // acme/acme from /async shows that both the tenant and its MDC value reached the @Async
        // thread.
        mockMvc.perform(get("/async").header("X-Forwarded-Host", "acme.example.com"))
                .andExpect(content().string("acme/acme"));

        // Once a decorated task ends, its worker keeps no tenant: seen by a task run past the decorator.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // decorate is called while acme is bound. The single worker then runs this task and, after
        // it, the undecorated task below, in submission order.
        asTenant("acme", () -> worker.submit(decorator.decorate(() -> { })));
        // The undecorated task reads the worker's own state; none/null shows that neither tenant
        // nor MDC key remained after the decorated task.
        assertThat(worker.submit(TestApplication::current).get(5, TimeUnit.SECONDS)).isEqualTo("none/null");
        worker.shutdown();
    }
}
