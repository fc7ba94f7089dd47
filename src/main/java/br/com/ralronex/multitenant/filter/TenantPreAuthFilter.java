/*
 * First tenant filter: it works out the tenant id from the request host, loads the tenant through
 * TenantClient and puts it in TenantContextHolder for the rest of the chain. Whitelisted paths
 * skip all of this and run with no tenant set. A lookup error, an unknown tenant or an inactive
 * tenant ends the request with a 403 JSON error from ResponseUtils. When the chain does run, the
 * tenant is cleared in a finally block, so a pooled thread never keeps the previous request's
 * tenant.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.utils.ResponseUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

public class TenantPreAuthFilter extends OncePerRequestFilter {

	static final String FORWARDED_HEADER = "X-FORWARDED-HOST";
	static final String TENANT_IDENTIFIER = "X-TENANT-ID";

	private final Logger log = LoggerFactory.getLogger(TenantPreAuthFilter.class);
	private final TenantClient tenantClient;
	private final ObjectMapper objectMapper;
	private final List<String> whiteList;
	public static final AntPathMatcher PATH_MATCHER = new AntPathMatcher();
	
	public TenantPreAuthFilter(TenantClient tenantClient, ObjectMapper objectMapper, List<String> whiteList) {
		this.tenantClient = tenantClient;
		this.objectMapper = objectMapper;
		this.whiteList = whiteList;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, 
									HttpServletResponse response,
									FilterChain filterChain) throws ServletException, IOException {

		if (log.isDebugEnabled()) {
			logDebugRequest(request);
		}

		if (isInWhiteList(request)) {
			filterChain.doFilter(request, response);
			return;
		}

		String tenantId = getTenantId(request);
		Optional<Tenant> tenant;
		try {
			tenant = tenantClient.getTenant(tenantId);
		} catch (Exception e) {
			// The exception text goes in as a value for "%s" rather than as the format, so a '%'
			// in it can't break String.format.
			sendForbiddenError(response, "%s", StringUtils.stripToEmpty(e.getMessage()));
			return;
		}

		if (!tenant.isPresent()) {
			sendForbiddenError(response, "O tenant [%s] não está registrado. Não será possível prosseguir.", tenantId);
			return;
		}

		if (!tenant.get().isAtivo()) {
			sendForbiddenError(response, "O tenant [%s] não está ativo", tenantId);
			return;
		}

		// Set only after every check passes, so a rejected request never leaves a tenant on the
		// thread.
		TenantContextHolder.setTenant(tenant.get());

		try {
			// Also exposes the resolved id as a request attribute for later handlers.
			request.setAttribute(TENANT_IDENTIFIER, tenantId);
			filterChain.doFilter(request, response);
		} finally {
			TenantContextHolder.resetTenant(); // always clear the tenant at the end of the request
		}
	}

	private boolean isInWhiteList(HttpServletRequest request) {
		for (String pattern : whiteList) {
			if (PATH_MATCHER.match(pattern, request.getRequestURI())) {
				return true;
			}
		}
		return false;
	}

	private void logDebugRequest(HttpServletRequest request) {
		log.debug("Recebendo requisição. Remote address:[{}] Remote host:[{}]", 
				StringUtils.stripToEmpty(request.getRemoteAddr()),
				StringUtils.stripToEmpty(request.getRemoteHost()));
		log.debug("Iniciando tenant filter para a requisição {}: {}", 
				StringUtils.stripToEmpty(request.getMethod()),
				StringUtils.stripToEmpty(request.getRequestURL().toString()));
		
        Enumeration<String> headerNames = request.getHeaderNames();

        StringBuilder builder = new StringBuilder();
        while (headerNames.hasMoreElements()) {
        	String headerName = headerNames.nextElement();
        	// omite credenciais do log
        	boolean sensitive = "Authorization".equalsIgnoreCase(headerName) || "Cookie".equalsIgnoreCase(headerName);
        	builder.append(headerName)
				   .append(':')
        		   .append(sensitive ? "****" : request.getHeader(headerName))
        		   .append(System.lineSeparator());
        }
        log.debug("Headers => {}", builder.toString());
	}

	private void sendForbiddenError(HttpServletResponse response, String message, String... vars) throws IOException {
		String interpolatedMessage = String.format(message, (Object[]) vars);
		log.error(interpolatedMessage);
		ResponseUtils.sendError(response, objectMapper, HttpStatus.FORBIDDEN, interpolatedMessage);
	}

	private String getTenantId(HttpServletRequest request) {
		// X-Forwarded-Host wins when it is present and not blank, so behind a proxy the original
		// host, not the proxy's, decides the tenant.
		String host = StringUtils.defaultIfBlank(request.getHeader(FORWARDED_HEADER), request.getServerName());
		// "localhost" and "localhost:8080" map to the default tenant from TenantClient, but
		// "localhost.local" does not, because it neither equals "localhost" nor starts with
		// "localhost:".
		if("localhost".equalsIgnoreCase(host) || host.startsWith("localhost:")) {
			log.debug("Aplicação rodando no ambiente de desenvolvimento: {}", host);
			return tenantClient.getDefaultTenant();
		}

		// The first label of the host is the tenant id, e.g. "Acme.app.local" gives "acme". A host
		// with no dot is used whole, and a port stays attached in that case, e.g. "acme:8080".
		String tenantId = StringUtils.substringBefore(host, ".");
		return tenantId.toLowerCase(Locale.getDefault());
	}

}
