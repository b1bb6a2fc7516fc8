package com.jalnetia.resmd.task;

/**
 * Server task states; only FINISHED is compared against, through its text.
 */
public enum TaskStateType {

    // No operations have occurred to this task yet.
        NOT_STARTED("NotStarted"),
        // An operation is ongoing and doesn't match any of the other progress related states.
        INDEFINITE_PROGRESS("IndefiniteProgress"),

        // An operation is being performed and the task has a concept of overall progress toward completion.
        FINITE_PROGRESS("FiniteProgress"),

        // The task cancellation was requested by the task initiator.
        CANCELLATION_PENDING("CancellationPending"),

        // The task finished running and either completed, failed, or was cancelled. The task result is TaskResultType.
        FINISHED("Finished");

    private String text;

    TaskStateType(String text) {
        this.text = text;
    }

    public String asText(){
        return text;
    }

}
