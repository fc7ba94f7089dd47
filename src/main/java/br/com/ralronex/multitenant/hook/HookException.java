/*
 * Checked exception a TenantAfterCreateDataSource hook throws on failure, carrying the hook's
 * class along with the message and optional cause so a caller can report which hook failed.
 */
package br.com.ralronex.multitenant.hook;

public class HookException extends Exception {

    private static final long serialVersionUID = -1367567730702492772L;

    private final Class<? extends TenantAfterCreateDataSource> hook;

    public HookException(Class<? extends TenantAfterCreateDataSource> hook, String message) {
        super(message);
        this.hook = hook;
    }

    public HookException(Class<? extends TenantAfterCreateDataSource> hook, String message, Throwable cause) {
        super(message, cause);
        this.hook = hook;
    }

    public Class<?> getHook() {
        return hook;
    }

}
