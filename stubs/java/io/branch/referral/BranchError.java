// Stand-in for the Branch deep-link SDK's error type.
package io.branch.referral;

public class BranchError {
    public static final int ERR_BRANCH_INIT_FAILED = -104;
    private final String message;
    private final int code;

    public BranchError(String message, int code) {
        this.message = message;
        this.code = code;
    }

    /**
     * Gives the message as passed; Branch appends a description of the code.
     */
    public String getMessage() { return message; }

    public int getErrorCode() { return code; }
}
