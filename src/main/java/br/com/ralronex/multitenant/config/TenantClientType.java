package br.com.ralronex.multitenant.config;

/**
 * Representa o tipo de client utilizado para obter a configuracao dos tenants 
 *
 */
public enum TenantClientType {
	/**
	 * Configuracoes dos tenants definidas em property
	 */
	PROPERTY,		
	
	/**
	 * Configuracoes dos tenants recuperadas do Minio
	 */
	MINIO,
	
	/**
	 * Configuracoes dos tenants recuperadas do Console
	 */
	CONSOLE
}
