/*
 * Contract for a step that processes a tenant DataSource and returns the one to use, failing with
 * HookException.
 */
package br.com.ralronex.multitenant.hook;

import javax.sql.DataSource;

public interface TenantAfterCreateDataSource {

    DataSource process(DataSource dataSource) throws HookException;
}
