/*
 * Serves tenants from an object store. Before the Spring context starts, an in-process S3Proxy
 * backed by a temporary directory is started on a free loopback port, using the credentials the
 * test properties give the library. Its URL is then registered as multitenant.minio.url. Each
 * tenant is a db-<id>.conf object of key=value lines in bucket test. The second test skips the
 * server and feeds TenantMinio a mocked client to check that the object stream is closed after
 * reading.
 */
package br.com.ralronex.multitenant;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import br.com.ralronex.multitenant.client.TenantMinio;

import io.minio.MinioClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.filesystem.reference.FilesystemConstants;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Tenants read from a bucket served by S3Proxy, in process and on loopback, playing the MinIO server.
 */
@SpringBootTest(properties = {"multitenant.type=MINIO", "multitenant.minio.key=identity",
        "multitenant.minio.secret=credential"})
@AutoConfigureMockMvc
class MinioTenantTest {

    // Static because both the static property-source method and the @AfterAll method use the same
    // running proxy.
    static S3Proxy s3Proxy;

    @Autowired
    MockMvc mockMvc;

    // Spring calls this before building the context, so the proxy is running and its port is known
    // by the time the library reads its URL.
    @DynamicPropertySource
    static void startS3Proxy(DynamicPropertyRegistry registry) throws Exception {
        Path basedir = Files.createTempDirectory("s3proxy");
        // With the filesystem blob store each subdirectory of basedir is a bucket, so this creates
        // bucket test.
        Path bucket = Files.createDirectories(basedir.resolve("test"));
        // acme is active and names an in-memory H2 database; inativo sets ativo=false and gives no
        // database URL.
        Files.writeString(bucket.resolve("db-acme.conf"), "nomeCliente=Acme\ndatabaseUrl=jdbc:h2:mem:acme\nativo=true\n");
        Files.writeString(bucket.resolve("db-inativo.conf"), "nomeCliente=Inativo\nativo=false\n");

        Properties overrides = new Properties();
        overrides.setProperty(FilesystemConstants.PROPERTY_BASEDIR, basedir.toString());
        // Port 0 lets the operating system pick a free port, which getPort reads back once the
        // proxy has started. The V2-or-V4 credentials match multitenant.minio.key and secret.
        s3Proxy = S3Proxy.builder()
                .blobStore(ContextBuilder.newBuilder("filesystem").overrides(overrides)
                        .build(BlobStoreContext.class).getBlobStore())
                .endpoint(URI.create("http://127.0.0.1:0"))
                .awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "identity", "credential")
                .build();
        s3Proxy.start();
        registry.add("multitenant.minio.url", () -> "http://127.0.0.1:" + s3Proxy.getPort());
    }

    @AfterAll
    static void stopS3Proxy() throws Exception {
        s3Proxy.stop();
    }

    @Test
    void servesTheTenantsThatTheBucketHolds() throws Exception {
        mockMvc.perform(get("/tenant").header("X-Forwarded-Host", "acme.example.com"))
                .andExpect(content().string("acme/acme"));
        // foo has no object in the bucket, so it is reported as not registered.
        mockMvc.perform(get("/tenant").header("X-Forwarded-Host", "foo.example.com"))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("O tenant [foo] não está registrado. Não será possível prosseguir."));
        // inativo's object exists, but the tenant is refused for being inactive.
        mockMvc.perform(get("/tenant").header("X-Forwarded-Host", "inativo.example.com"))
                .andExpect(status().isForbidden())
                .andExpect(jsonPath("$.message").value("O tenant [inativo] não está ativo"));
    }

    @Test
    void closesTheObjectItReads() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        MinioClient minioClient = mock(MinioClient.class);
        // The stub answers only for bucket test and object db-acme.conf; other names get the
        // mock's null. A present tenant therefore shows that acme maps to that object, and the
        // overridden close records that the stream was released.
        when(minioClient.getObject("test", "db-acme.conf")).thenReturn(new ByteArrayInputStream("ativo=true".getBytes()) {
            @Override
            public void close() {
                closed.set(true);
            }
        });

        // A body of just ativo=true is enough for the tenant to come back present.
        assertThat(new TenantMinio("identity", "credential", "http://127.0.0.1", "test", minioClient).getTenant("acme")).isPresent();
        // The stream is closed even though the read succeeded.
        assertThat(closed).isTrue();
    }
}
