// Stand-in for the console client (br.com.ralronex.console), which no registry serves.
package br.com.ralronex.console.client.config;

import br.com.ralronex.console.client.ConsoleClient;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * Stand-in for the console client's switch: registers the in-memory ConsoleClient as a bean.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@EnableConfigurationProperties(ConsoleClient.class)
public @interface EnableConsoleClient {
}
