/*
 * Thrown by neutron.core.Core.stop while the client thread is still releasing core resources. Boot
 * keeps the session, waits for the retirement future and then runs the detach again. It lives in
 * the boot loader, which CoreLoader shares with core, so Boot's instanceof check sees the class
 * core threw.
 */
package neutron.boot;

import java.util.concurrent.CompletableFuture;

public final class RetirementPending extends RuntimeException {
    /**
     * Completes when the client-side release has finished; a repeated stop reports the same
     * future, which Boot compares by identity.
     */
    public final CompletableFuture<?> retirement;

    public RetirementPending(String message, CompletableFuture<?> retirement) {
        super(message);
        this.retirement = retirement;
    }
}
