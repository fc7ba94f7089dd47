/*
 * Servlet filter that checks whether the authenticated user may access the tenant taken from
 * TenantContextHolder. Each request is checked with TenantClient.checkTenantAccess. If the check
 * throws, the filter answers 403 through ResponseUtils and stops the chain. Requests with no
 * authentication, or with an anonymous one, pass through unchecked. It relies on the tenant having
 * been placed in TenantContextHolder earlier in the chain; otherwise it passes a null tenant to
 * the access check.
 */
package br.com.ralronex.multitenant.filter;

import br.com.ralronex.multitenant.client.TenantClient;
import br.com.ralronex.multitenant.domain.Tenant;
import br.com.ralronex.multitenant.utils.ResponseUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Objects;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

public class TenantCheckPermissionFilter extends OncePerRequestFilter {

	private final Logger log = LoggerFactory.getLogger(TenantCheckPermissionFilter.class);
	private final TenantClient tenantClient;
	private final ObjectMapper objectMapper ;
	
	public TenantCheckPermissionFilter(TenantClient tenantClient, ObjectMapper objectMapper) {
		this.tenantClient = tenantClient;
		this.objectMapper = objectMapper;
	}
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
			throws ServletException, IOException {
		
		if (log.isDebugEnabled()) {
			logDebugRequest(request);
		}

		Tenant tenant = TenantContextHolder.getTenant();
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

		// Only a real, non-anonymous authentication is checked; anonymous and absent
		// authentications skip straight to the chain.
		if (Objects.nonNull(authentication) && !AnonymousAuthenticationToken.class.isInstance(authentication)) {
			try {
				try {
					// Any exception from the access check is treated as a denial, not only a
					// specific access error.
					tenantClient.checkTenantAccess(tenant, authentication);
				} catch (Exception e) {
					sendForbiddenError(response, e);
					// Returning inside the outer try still runs the finally, so the tenant is
					// cleared even when access is refused.
					return;
				} 
				filterChain.doFilter(request, response);
			}
			finally {
				// This clears the tenant only on the authenticated path; on the else path the
				// tenant stays set for whoever set it to clear.
				TenantContextHolder.resetTenant(); // always clear the tenant at the end of the request
			}
		} else {
			filterChain.doFilter(request, response);			
		}
		
	}

	private void sendForbiddenError(HttpServletResponse response, Exception ex, String ... vars) throws IOException {
		String message = StringUtils.stripToEmpty(ex.getMessage());
		// The message is formatted only when extra values are given; here none are, so a '%' in an
		// exception message is never read as a format code.
		String interpolatedMessage = vars.length == 0 ? message : String.format(message, (Object[]) vars);
		log.error(interpolatedMessage, ex);
		ResponseUtils.sendError(response, objectMapper, HttpStatus.FORBIDDEN, interpolatedMessage);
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
	
}
