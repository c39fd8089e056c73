// Stand-in for a host API (task API: creates and reads tasks), written from this project's callers.
package com.adobe.granite.taskmanagement;

public interface TaskManager {

    TaskManagerFactory getTaskManagerFactory();

    Task createTask(Task task) throws TaskManagerException;

    Task getTask(String id) throws TaskManagerException;

    void saveTask(Task task) throws TaskManagerException;
}
