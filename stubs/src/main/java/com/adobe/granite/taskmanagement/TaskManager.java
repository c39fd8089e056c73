// Stand-in for a host API (task API: creates and reads tasks), written from this project's callers.
package com.adobe.granite.taskmanagement;

public interface TaskManager {
}
