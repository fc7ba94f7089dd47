/*
 * Holds the cache settings; the cache TTL defaults to one minute.
 */
package br.com.ralronex.multitenant.config;

import java.time.Duration;

import lombok.Data;

@Data
public class MultitenantCacheProperties {

	/**
	 * TTL do cache
	 */
	private Duration ttl = Duration.ofMinutes(1);
	
}
