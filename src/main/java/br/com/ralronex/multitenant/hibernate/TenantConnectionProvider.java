/*
 * Adapts the library's TenantDatasource to Hibernate's multi-tenant connection contract. Both
 * getters ask the same data source, and both release methods close the connection they are given.
 * So the tenant identifier Hibernate passes in never chooses the connection; the data source's own
 * resolution at call time does.
 */
package br.com.ralronex.multitenant.hibernate;

import br.com.ralronex.multitenant.datasource.TenantDatasource;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.spi.MultiTenantConnectionProvider;

/**
 * Hands Hibernate the connections of the current tenant's pool, which TenantDatasource resolves
 * from the tenant bound to the thread.
 */
public class TenantConnectionProvider implements MultiTenantConnectionProvider {

    private final TenantDatasource dataSource;

    public TenantConnectionProvider(TenantDatasource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Connection getAnyConnection() throws SQLException {
        return dataSource.getConnection();
    }

    @Override
    public void releaseAnyConnection(Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public Connection getConnection(String tenantIdentifier) throws SQLException {
        // tenantIdentifier is ignored, so the connection is whatever the data source resolves on
        // this thread, even if Hibernate asked for another tenant.
        return dataSource.getConnection();
    }

    @Override
    public void releaseConnection(String tenantIdentifier, Connection connection) throws SQLException {
        connection.close();
    }

    @Override
    public boolean supportsAggressiveRelease() {
        // false makes Hibernate keep a connection until the transaction ends instead of releasing
        // it after each statement.
        return false;
    }

    @Override
    public boolean isUnwrappableAs(Class unwrapType) {
        return unwrapType.isInstance(this);
    }

    @Override
    public <T> T unwrap(Class<T> unwrapType) {
        // Class.cast throws ClassCastException when this provider is not of unwrapType;
        // isUnwrappableAs above tests the same condition without throwing.
        return unwrapType.cast(this);
    }
}
