/*
 * Separate type with the same process signature as TenantAfterCreateDataSource, taking and
 * returning a tenant DataSource.
 */
package br.com.ralronex.multitenant.hook;

import javax.sql.DataSource;

public interface TenantAfterRegisterDataSource {

    DataSource process(DataSource dataSource) throws HookException;
}
