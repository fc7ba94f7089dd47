/*
 * Unchecked exception with only a message and optional cause, unlike HookException, which also
 * records the failing hook's class.
 */
package br.com.ralronex.multitenant.hook;

public class TenantHookException extends RuntimeException {

    private static final long serialVersionUID = -1367567730702492772L;

    public TenantHookException(String message) {
        super(message);
    }

    public TenantHookException(String message, Throwable cause) {
        super(message, cause);
    }

}
