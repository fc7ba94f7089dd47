/*
 * A Spring Boot host that switches the multi-tenant library on and serves one JPA entity over
 * HTTP. GET /itens returns every row the repository finds, and POST /itens stores the posted JSON
 * body and returns the saved entity. The controller calls the repository directly; nothing here
 * picks a tenant or a database, which is left to what @EnableMultiTenant turns on.
 */
package br.com.ralronex.example;

import br.com.ralronex.multitenant.EnableMultiTenant;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Host app: each tenant lists and adds its own items.
 */
@SpringBootApplication
@EnableMultiTenant
@EnableJpaRepositories(considerNestedRepositories = true)
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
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

    @RestController
    public static class ItemController {
        private final ItemRepository repository;

        public ItemController(ItemRepository repository) {
            this.repository = repository;
        }

        @GetMapping("/itens")
        public List<Item> list() {
            return repository.findAll();
        }

        @PostMapping("/itens")
        public Item add(@RequestBody Item item) {
            // save returns the persisted entity, so the reply carries the id set by
            // @GeneratedValue; a body that already holds an id is merged rather than persisted.
            return repository.save(item);
        }
    }
}
