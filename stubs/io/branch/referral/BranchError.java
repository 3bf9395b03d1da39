// Stand-in for Branch's BranchError: the error a Branch call reports to its listener.
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
