package com.adobe.fmdita.service;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Topics and state of approvals. An approval task (its id is its path) names its topics in
 * "orgTopics" ("a|b|"). A topic's jcr:content lists its approval workflows in "approvalWorkflows"
 * ("w1;w2"), the task of each in "<workflow>_tasks" and, once approved,
 * "<task>_approvedTopicVersion" (slashes as underscores).
 */
@Component
@Service(ApprovalManager.class)
public class ApprovalManager {

	public static final long NONE = 0L;
	public static final long IN_APPROVAL = 1L;
	public static final long APPROVED = 2L;

	/**
	 * Same lookup as the source topic path.
	 */
	public String GetPublishedTopicPath(int index, String taskId, Session session) {
		return GetSourceTopicPath(index, taskId, session);
	}

	/** @return the index-th topic of the task, or null */
	public String GetSourceTopicPath(int index, String taskId, Session session) {
		return ReviewManager.topicAt(index, taskId, session, "orgTopics");
	}

	/** @return NONE, IN_APPROVAL or APPROVED, from the topic's latest approval workflow */
	public long getApprovalStatusForNode(Node jcrContent) throws RepositoryException {
		if (!jcrContent.hasProperty("approvalWorkflows")) {
			return NONE;
		}
		// Blank entries are skipped, so "w1;;" lists one workflow and ";" lists none.
		List<String> workflows = new ArrayList<>();
		StringTokenizer tokens = new StringTokenizer(jcrContent.getProperty("approvalWorkflows").getString(), ";");
		while (tokens.hasMoreTokens()) {
			String wf = tokens.nextToken().trim();
			if (!wf.isEmpty()) {
				workflows.add(wf);
			}
		}
		if (workflows.isEmpty()) {
			return NONE;
		}
		// Only the last listed workflow counts, e.g. "/wf/2" gives property "_wf_2_tasks".
		String taskProp = workflows.get(workflows.size() - 1).replaceAll("/", "_") + "_tasks";
		if (jcrContent.hasProperty(taskProp)) {
			// The task id stored there names the approval marker, e.g. task "/t/5" gives
			// "_t_5_approvedTopicVersion".
			String approved = jcrContent.getProperty(taskProp).getString().replaceAll("/", "_") + "_approvedTopicVersion";
			if (jcrContent.hasProperty(approved)) {
				return APPROVED;
			}
		}
		// A listed workflow with no task yet, or a task without the marker, counts as in approval.
		return IN_APPROVAL;
	}
}
