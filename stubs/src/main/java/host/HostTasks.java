// The host stand-in's task manager (inbox notifications): a task is an nt:unstructured node
// /var/taskmanagement/tasks/<id> holding its type, name, description, content path and assignee.
package host;

import com.adobe.granite.taskmanagement.Task;
import com.adobe.granite.taskmanagement.TaskManager;
import com.adobe.granite.taskmanagement.TaskManagerException;
import com.adobe.granite.taskmanagement.TaskManagerFactory;
import java.util.Calendar;
import java.util.UUID;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.sling.api.resource.ResourceResolver;

final class HostTasks implements TaskManager, TaskManagerFactory {

    static final String ROOT = "/var/taskmanagement/tasks";

    private final ResourceResolver resolver;

    HostTasks(ResourceResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public TaskManagerFactory getTaskManagerFactory() {
        return this;
    }

    @Override
    public Task newTask(String taskType) {
        HostTask task = new HostTask();
        task.type = taskType;
        return task;
    }

    /** Stores a new task under a new id (a task already stored is stored again). */
    @Override
    public Task createTask(Task task) throws TaskManagerException {
        saveTask(task);
        return task;
    }

    @Override
    public Task getTask(String id) throws TaskManagerException {
        Session session = resolver.adaptTo(Session.class);
        try {
            if (id == null || !id.matches("[0-9a-f-]+") || !session.nodeExists(ROOT + "/" + id)) {
                throw new TaskManagerException("no task " + id);
            }
            Node node = session.getNode(ROOT + "/" + id);
            HostTask task = new HostTask();
            task.id = id;
            task.type = string(node, "taskType");
            task.name = string(node, "name");
            task.description = string(node, "description");
            task.contentPath = string(node, "contentPath");
            task.assignee = string(node, "assignee");
            return task;
        } catch (RepositoryException e) {
            throw new TaskManagerException("cannot read task " + id, e);
        }
    }

    private static String string(Node node, String name) throws RepositoryException {
        return node.hasProperty(name) ? node.getProperty(name).getString() : null;
    }

    @Override
    public void saveTask(Task task) throws TaskManagerException {
        if (!(task instanceof HostTask)) {
            throw new TaskManagerException("not a task of this host");
        }
        HostTask t = (HostTask) task;
        Session session = resolver.adaptTo(Session.class);
        try {
            Node node;
            if (t.id == null) {
                t.id = UUID.randomUUID().toString();
                node = JcrUtils.getOrCreateByPath(ROOT + "/" + t.id, "sling:Folder", "nt:unstructured", session, false);
                node.setProperty("created", Calendar.getInstance());
                node.setProperty("createdBy", session.getUserID());
                node.setProperty("status", "ACTIVE");
            } else {
                node = session.getNode(ROOT + "/" + t.id);
            }
            // Only these five fields are kept, unlike the host's task manager, which also stores
            // fields such as priority, due time and custom properties.
            node.setProperty("taskType", t.type);
            node.setProperty("name", t.name);
            node.setProperty("description", t.description);
            node.setProperty("contentPath", t.contentPath);
            node.setProperty("assignee", t.assignee);
            session.save();
        } catch (RepositoryException e) {
            throw new TaskManagerException("cannot save task " + t.name, e);
        }
    }

    static final class HostTask implements Task {
        String id;
        String type;
        String name;
        String description;
        String contentPath;
        String assignee;

        @Override
        public void setName(String name) {
            this.name = name;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String getContentPath() {
            return contentPath;
        }

        @Override
        public void setContentPath(String contentPath) {
            this.contentPath = contentPath;
        }

        @Override
        public void setCurrentAssignee(String assignee) {
            this.assignee = assignee;
        }
    }
}
