package de.welreren.rs.workspace.api.production;

import de.welreren.rs.core.api.RSException;

/**
 * Signals that applying a production bundle for production failed.
 */
public class RSApplyProductionException extends RSException {

    private static final long serialVersionUID = 1L;

    /**
     * Stored as the caller's string; never parsed here.
     */
    private final String time;
    
    public RSApplyProductionException(Throwable aT, String aTime) {
        // The cause must not be null, because its message becomes this exception's message.
        super(aT.getMessage(), aT);
        setCode("rs.production-bundle.failed-apply-production");
        this.time = aTime;
    }
    
    /**
     * Returns the time associated with the failed apply.
     *
     * @return time
     */
    public String getTime() {
        return time;
    }
}
