package app.mdm;

/**
 * Result of an action command (write path).
 * ok=true -> RESPONSE_OK. ok=false -> RESPONSE_ERROR.
 */
public class CommandResult {

    /**
     * MdmCommandHandler answers from ok alone and logs cause. message does not reach the response.
     */
    public final boolean ok;
    public final String message;
    /** Fixed-vocabulary failure code for logs. Null when the failure is not classified; always
     *  null on success. */
    public final String cause;

    private CommandResult(boolean ok, String message, String cause) {
        this.ok = ok;
        this.message = message;
        this.cause = cause;
    }

    public static CommandResult success(String message) {
        return new CommandResult(true, message, null);
    }

    /**
     * Leaves cause null, which the handler logs as "unclassified".
     */
    public static CommandResult failure(String text) {
        return new CommandResult(false, text, null);
    }

    /** Failure carrying an explicit fixed-vocabulary cause code. */
    public static CommandResult failureWithCode(String text, String cause) {
        return new CommandResult(false, text, cause);
    }

    /** Failure whose cause code is derived from the throwable via errorCode. */
    public static CommandResult failureFrom(String text, Throwable t) {
        // cause becomes the EMA reason name when there is one, otherwise one of the fixed error
        // kinds.
        return new CommandResult(false, text, MdmCommandHandler.errorCode(t));
    }

}
