// Stand-in for a host API (task API: an inbox task), written from this project's callers.
package com.adobe.granite.taskmanagement;

public interface Task {
}
