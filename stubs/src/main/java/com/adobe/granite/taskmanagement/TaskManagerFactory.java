// Stand-in for a host API (task API: builds new tasks), written from this project's callers.
package com.adobe.granite.taskmanagement;

public interface TaskManagerFactory {

    Task newTask(String taskType) throws TaskManagerException;
}
