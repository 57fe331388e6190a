package org.talend.datastewardship.server.task.creation;

/**
 * Signals a 403 or 500 response from the task load endpoint; other failures surface as their own
 * exceptions.
 */
public class TaskLoadException extends Exception {

    private static final long serialVersionUID = -3216762578344941915L;

    /**Constructs a new exception with the specified detail message.  The
     * cause is not initialized, and may subsequently be initialized by
     * a call to {@link #initCause}.
     *
     * @param   message   the detail message. The detail message is saved for
     *          later retrieval by the {@link #getMessage()} method.
     */
    public TaskLoadException(String message) {
        super(message);
    }

}
