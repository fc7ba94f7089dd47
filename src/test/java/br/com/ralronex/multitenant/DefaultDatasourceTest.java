/*
 * Checks that with multitenant.datasource-default.enabled set and no tenant bound to the thread,
 * the injected DataSource still answers queries, against a database named DEMO.
 */
package br.com.ralronex.multitenant;

import static org.assertj.core.api.Assertions.assertThat;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(properties = "multitenant.datasource-default.enabled=true")
class DefaultDatasourceTest {

    @Test
    void usesTheDemoDatabaseWhenNoTenantIsBound(@Autowired DataSource dataSource) {
        // DATABASE() asks the connected database for its own name, which shows where the unbound
        // data source led.
        assertThat(new JdbcTemplate(dataSource).queryForObject("SELECT DATABASE()", String.class)).isEqualTo("DEMO");
    }
}
