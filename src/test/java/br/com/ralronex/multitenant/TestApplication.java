/*
 * A minimal host for the integration tests: it enables the library, async execution and nested JPA
 * repositories, and exposes endpoints that report the tenant bound to the handling thread.
 * current() formats that thread's tenant id and MDC value as one string. TenantController returns
 * it directly on three paths, or through AsyncService on an executor thread, so tests can compare
 * filtered and whitelisted paths and check across threads.
 */
package br.com.ralronex.multitenant;

import br.com.ralronex.multitenant.filter.TenantContextHolder;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

import org.slf4j.MDC;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host app of the tests: turns the library on as a host does.
 */
@SpringBootApplication
@EnableMultiTenant
@EnableAsync
@EnableJpaRepositories(considerNestedRepositories = true)
public class TestApplication {

    /**
     * Yields "<id>/<mdc>": "acme/acme" when both are set, and "none/null" when neither is, since a
     * missing MDC key reads as null.
     */
    static String current() {
        return TenantContextHolder.getTenantId().orElse("none") + "/" + MDC.get(TenantContextHolder.LOG_TENANT_KEY);
    }

    @Data
    @Entity(name = "item")
    public static class Item {
        @Id
        @GeneratedValue
        private Long id;
        private String nome;
    }

    public interface ItemRepository extends JpaRepository<Item, Long> {
    }

    @Service
    public static class AsyncService {
        /**
         * Runs through the Spring proxy on an executor thread, so the string reports that thread's
         * tenant rather than the caller's.
         */
        @Async
        public Future<String> current() {
            return CompletableFuture.completedFuture(TestApplication.current());
        }
    }

    @RestController
    public static class TenantController {
        private final AsyncService asyncService;

        public TenantController(AsyncService asyncService) {
            this.asyncService = asyncService;
        }

        /**
         * One handler for three paths lets tests tell a filtered path from whitelisted ones by the
         * same output.
         */
        @GetMapping({"/tenant", "/public/tenant", "/actuator/tenant"})
        public String tenant() {
            return current();
        }

        @GetMapping("/async")
        public String async() throws Exception {
            // The call goes through the injected proxy, so @Async applies; get() blocks until the
            // async thread has produced its answer.
            return asyncService.current().get();
        }
    }
}
