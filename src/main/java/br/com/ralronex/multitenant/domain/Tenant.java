/*
 * Describes a tenant: its identity, database connection data, pool size, active flag, free-form
 * attributes and modules. Equality and hashing use only the id, and toString shows only the id and
 * client name, so the database password never appears in logs.
 */
package br.com.ralronex.multitenant.domain;

import br.com.ralronex.console.dto.Modulo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString(of= {"id", "nomeCliente"})
@EqualsAndHashCode(of= {"id"})
public class Tenant {
	
	private static final Integer POOLSIZE = 10;

	private String id;
	
	private String nomeCliente;
	
	private String databaseUrl;

	private String databaseUser;

	private String databasePassword;

	private Integer poolSize = POOLSIZE;
	
	private Boolean ativo;
	
	private Map<String, String> attributes = new HashMap<>();
	
	private Boolean onPremise = Boolean.FALSE;
	
	private List<Modulo> modulos = new ArrayList<Modulo>();
	
	// A null ativo counts as inactive, so only an explicit TRUE makes a tenant active.
	public boolean isAtivo() {
		return Boolean.TRUE.equals(this.ativo);
	}
	
	// Returns empty for a missing key and also for a key mapped to null.
	public Optional<String> getAttribute(String key) {
		return Optional.ofNullable(attributes.get(key));
	}
	
}
