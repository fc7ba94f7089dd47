/*
 * Binds each entry under spring.datasource to its own DataSourceProperties, keyed by entry name
 * and extended with a string attribute map; ignoreInvalidFields makes binding skip values whose
 * type does not fit.
 */
package br.com.ralronex.multitenant.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "spring", ignoreInvalidFields = true)
@Data
public class MultiTenantDatasourceProperties {

    private Map<String, TenantProperties> datasource = new HashMap<>();

    @EqualsAndHashCode(callSuper = false)
    @Data
    public static class TenantProperties extends DataSourceProperties {

        /**
         * TreeMap keeps the attribute keys in natural sorted order.
         */
        private Map<String, String> attributes = new TreeMap<>();
    }

}
