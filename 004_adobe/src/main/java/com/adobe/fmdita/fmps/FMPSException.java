/*
 * Unchecked FMPS failure that keeps a caller-supplied message in details, separate from the
 * exception message.
 */
package com.adobe.fmdita.fmps;

public class FMPSException extends RuntimeException {

    private static final long serialVersionUID = 2835225632810628065L;

    private final String details;

    public FMPSException(String msg) {
        super(msg);
        this.details = msg;
    }

    /**
     * The cause's message becomes getMessage(), and msg is kept only in details. The cause itself
     * is not passed to super, so getCause() stays null.
     */
    public FMPSException(String msg, Exception e) {
        super(e.getMessage());
        this.details = msg;
    }

    public String getDetails() {
        return this.details;
    }

}
