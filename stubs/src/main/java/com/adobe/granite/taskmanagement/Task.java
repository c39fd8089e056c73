// Stand-in for a host API (task API: an inbox task), written from this project's callers.
package com.adobe.granite.taskmanagement;

public interface Task {

    void setName(String name);

    void setDescription(String description);

    String getContentPath();

    void setContentPath(String contentPath);

    void setCurrentAssignee(String assignee);
}
