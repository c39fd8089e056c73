// Stand-in for a host API (task API: task failure), written from this project's callers.
package com.adobe.granite.taskmanagement;

public class TaskManagerException extends Exception {

    public TaskManagerException(String message) {
        super(message);
    }

    public TaskManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public TaskManagerException(Throwable cause) {
        super(cause);
    }
}
