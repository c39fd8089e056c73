package com.adobe.fmdita.service;

import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.commons.JcrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Topics and comments of reviews. A review's topics are the "orgTopics" ("a|b|") of its node
 * (the review id is its path); a topic's latest comments are a JSON object keyed by topic path,
 * kept under /var/dxml/inlinereview/comments. A topic is in review while its jcr:content has
 * "reviewWorkflows".
 */
@Component
@Service(ReviewManager.class)
public class ReviewManager {

	private static final Logger log = LoggerFactory.getLogger(ReviewManager.class);
	static final String COMMENTS_ROOT = "/var/dxml/inlinereview/comments";
	static final String SERVICE_USER = "fmdita-serviceuser";

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	/** The topic reviewed: its source path (index -1: the argument is already a source path). */
	public String GetPublishedTopicPath(int index, String reviewIdOrSource, Session session) {
		// A negative index means the argument already is the topic's path, and it is returned as
		// given.
		return index < 0 ? reviewIdOrSource : GetSourceTopicPath(index, reviewIdOrSource, session);
	}

	/** @return the index-th topic of the review, or null */
	public String GetSourceTopicPath(int index, String reviewId, Session session) {
		return topicAt(index, reviewId, session, "orgTopics");
	}

	/** @return the comments JSON of the topic, "{}" when it has none */
	public String GetLatestReviewComments(String topic) {
		try (ClosableResolver resolver = closableResourceFactory.getResolver(SERVICE_USER)) {
			Session session = resolver.getResolver().adaptTo(Session.class);
			// The node name is the 40-character SHA-1 hex of the topic path, so any path maps to
			// one valid node name. The path itself is kept in the "path" property.
			String prop = COMMENTS_ROOT + "/" + key(topic) + "/comments";
			// A missing node or property gives "{}", the same result as a read failure.
			return session.propertyExists(prop) ? session.getProperty(prop).getString() : "{}";
		} catch (Exception e) {
			log.warn("Unable to read review comments of {}", topic, e);
			return "{}";
		}
	}

	public void UpdateLatestReviewComments(String topic, String comments) {
		try (ClosableResolver resolver = closableResourceFactory.getResolver(SERVICE_USER)) {
			Session session = resolver.getResolver().adaptTo(Session.class);
			// Creates the node on first write. The comments are replaced as a whole, not merged.
			Node node = JcrUtils.getOrCreateByPath(COMMENTS_ROOT + "/" + key(topic), "nt:unstructured", session);
			node.setProperty("path", topic);
			node.setProperty("comments", comments);
			// Saved here because this method uses its own service-user session. Failures are only
			// logged and the caller is not told.
			session.save();
		} catch (Exception e) {
			log.warn("Unable to store review comments of {}", topic, e);
		}
	}

	/** Comments of the index-th topic of a review (isReviewId) or of the topic given. */
	public String GetComments(int index, String reviewIdOrTopic, boolean isReviewId) {
		String topic = reviewIdOrTopic;
		if (isReviewId) {
			try (ClosableResolver resolver = closableResourceFactory.getResolver(SERVICE_USER)) {
				topic = GetSourceTopicPath(index, reviewIdOrTopic, resolver.getResolver().adaptTo(Session.class));
			} catch (Exception e) {
				// A failure to get the resolver counts as no topic, so the result is "{}".
				topic = null;
			}
		}
		return topic == null ? "{}" : GetLatestReviewComments(topic);
	}

	/** @return 1 when the topic (its jcr:content) is in a review, else 0 */
	public long getReviewStatusForNode(Node jcrContent) throws RepositoryException {
		if (jcrContent.hasProperty("reviewWorkflows")) {
			javax.jcr.Property prop = jcrContent.getProperty("reviewWorkflows");
			// reviewWorkflows may be single- or multi-valued. Blank values do not count as a
			// review.
			Value[] values = prop.isMultiple() ? prop.getValues() : new Value[] { prop.getValue() };
			for (Value v : values) {
				if (!v.getString().trim().isEmpty()) {
					return 1L;
				}
			}
		}
		return 0L;
	}

	static String topicAt(int index, String itemPath, Session session, String property) {
		try {
			if (itemPath == null || !session.nodeExists(itemPath) || !session.getNode(itemPath).hasProperty(property)) {
				return null;
			}
			// "a|b|" splits to ["a", "b"] because split drops trailing empty strings, so index 2
			// gives null. For "a||b", index 1 is empty and also gives null.
			String[] topics = session.getNode(itemPath).getProperty(property).getString().split("\\|");
			// A negative index reads the first topic.
			int i = Math.max(index, 0);
			return i < topics.length && !topics[i].isEmpty() ? topics[i] : null;
		} catch (RepositoryException e) {
			// Repository errors read as "no topic".
			return null;
		}
	}

	private static String key(String topic) {
		return DigestUtils.sha1Hex(topic);
	}

	protected void bindClosableResourceFactory(ClosableResourceFactory factory) {
		this.closableResourceFactory = factory;
	}

	protected void unbindClosableResourceFactory(ClosableResourceFactory factory) {
		if (this.closableResourceFactory == factory) {
			this.closableResourceFactory = null;
		}
	}
}
