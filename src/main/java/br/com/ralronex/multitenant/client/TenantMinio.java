/*
 * Loads a tenant's database settings from a properties file kept in a MinIO bucket named after the
 * application. getTenant reads the object db-<schema>.conf, parses it with java.util.Properties
 * and fills a new Tenant. A MinIO error is logged and treated as no such tenant, while other
 * checked failures escape unchecked through Lombok's @SneakyThrows.
 */
package br.com.ralronex.multitenant.client;

import br.com.ralronex.multitenant.domain.Tenant;

import io.minio.MinioClient;
import io.minio.errors.MinioException;

import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.java.Log;

@Log
public class TenantMinio implements TenantClient {

    @Getter
    private final String accessKey;
    @Getter
    private final String secret;
    @Getter
    private final String url;
    @Getter
    private final String applicationName;
    private final MinioClient minioClient;

    public TenantMinio(String accessKey, String secret, String url, String applicationName, MinioClient minioClient){
        // Logs the access key, url and application name at info level; the secret is not included.
        log.info(String.format("Init params %s %s %s", accessKey, url, applicationName));
        this.accessKey = accessKey;
        this.secret = secret;
        this.url = url;
        this.applicationName = applicationName;
        this.minioClient = minioClient;
    }

    public TenantMinio(String accessKey, String secret, String url, String applicationName){
        this(accessKey, secret, url, applicationName, createMinio(accessKey, secret, url));
    }

    @SneakyThrows
    private static MinioClient createMinio(String accessKey, String secret, String url) {
        return new MinioClient(url, accessKey, secret);
    }

    @Override
    @SneakyThrows
    public Optional<Tenant> getTenant(final String schema) {
        // For schema acme the object fetched is db-acme.conf.
        String fileConfName = String.format("db-%s.conf", schema);
        log.info(String.format("Trying to get conf from %s -> %s", this.applicationName, fileConfName));

        // try-with-resources closes the object stream whether parsing succeeds or fails.
        try (InputStream inputStream = this.minioClient.getObject(this.applicationName, fileConfName)) {
            Properties prop = new Properties();
            prop.load(inputStream);

            final Tenant tenant = new Tenant();
            tenant.setId(schema);
            // A key that is absent from the file leaves the matching field null.
            tenant.setNomeCliente(prop.getProperty("nomeCliente"));
            tenant.setDatabaseUrl(prop.getProperty("databaseUrl"));
            tenant.setDatabaseUser(prop.getProperty("databaseUser"));
            tenant.setDatabasePassword(prop.getProperty("databasePassword"));
            // Boolean.valueOf is true only for the text "true", ignoring case, so a missing or
            // misspelled ativo key makes the tenant inactive.
            tenant.setAtivo(Boolean.valueOf(prop.getProperty("ativo")));
            return Optional.of(tenant);
        } catch (MinioException e) {
            log.log(Level.WARNING, String.format("Not found tenant using %s %s", this.applicationName, fileConfName), e);
            return Optional.empty();
        }
    }
}
