package com.adobe.dxml.util;

import com.adobe.dxml.Dao.BaselineDao;
import com.adobe.dxml.dto.BaselineAsyncJobResultDto;
import com.adobe.dxml.service.BaselineDynamicService;
import com.adobe.dxml.service.BaselineObjectService;
import com.adobe.fmdita.baselines.Baseline;
import com.adobe.fmdita.baselines.BaselineRef;
import com.adobe.fmdita.common.RetriableRepoOps;
import com.google.common.annotations.VisibleForTesting;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Optional;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.osgi.service.component.ComponentContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic Baseline utils class to call for all dynamic baseline needs
 * 
 *
 */
@Component(service = DynamicBaselineUtils.class, property = {
		"service.description=DXML Dynamic Baseline Utilities", "service.vendor=Adobe" })
public class DynamicBaselineUtils {

	// Set on activation, so getInstance returns null until the component has been activated or
	// setInstance has been called.
	private static DynamicBaselineUtils instance = null;

	protected final Logger log = LoggerFactory.getLogger(this.getClass());

	@Reference
	public BaselineDynamicService baselineDynamicService;

	@Reference
	public BaselineObjectService baselineObjectService;

	/**
	 * Access to the singleton instance of this component.
	 * 
	 * @return the singleton instance
	 */
	public static DynamicBaselineUtils getInstance() {
		return instance;
	}

	@VisibleForTesting
	public static void setInstance(DynamicBaselineUtils instanceToSet) {
		instance = instanceToSet;
	}

	@Activate
	protected void activate(ComponentContext ctx) {
		// A later activation replaces the shared instance, so static callers always see the most
		// recently activated component.
		instance = this;
	}

	/**
	 * This method initiates dynamic baseline creation if the baseline is dynamic
	 * 
	 * @param sourcePath   - source path
	 * @param baselineName - baselineName
	 * 
	 * @param session
	 * @throws RepositoryException
	 */
	public void checkDynamicBaseline(String sourcePath, String baselineName, Session session)
			throws RepositoryException {
		// The session's own user is recorded as the modifier, and the value is treated as a
		// baseline name, not a title.
		this.checkDynamicBaseline(sourcePath, baselineName, session, false, null, session.getUserID());
	}

	/**
	 * This method initiates dynamic baseline creation if the baseline is dynamic
	 * 
	 * @param sourcePath   - source path
	 * @param baselineName - baselineName
	 * @param session
	 * @throws RepositoryException
	 */
	public void checkDynamicBaseline(String sourcePath, String baselineName, Session session, String userID)
			throws RepositoryException {
		this.checkDynamicBaseline(sourcePath, baselineName, session, false, null, userID);
	}

	/**
	 * This method initiates dynamic baseline creation if the baseline is dynamic
	 * 
	 * @param sourcePath   - source path
	 * @param baselineName - baselineName
	 * @param session
	 * @throws RepositoryException
	 */
	public void checkDynamicBaseline(String sourcePath, String baselineName, boolean isTitle, Session session,
			String userID) throws RepositoryException {
		this.checkDynamicBaseline(sourcePath, baselineName, session, isTitle, null, userID);
	}

	/**
	 * This method initiates dynamic baseline creation if the baseline is dynamic
	 * logs with stringbuffer
	 * 
	 * @param sourcePath   - source path
	 * @param baselineName - baselineName
	 * @param session      - session
	 * @param logBuffer    - stringbuffer to add the logs
	 * @throws RepositoryException
	 */
	public void checkDynamicBaseline(String sourcePath, String baselineName, Session session, StringBuffer logBuffer)
			throws RepositoryException {
		this.checkDynamicBaseline(sourcePath, baselineName, session, false, logBuffer, session.getUserID());
	}

	/**
	 * This method initiates dynamic baseline creation if the baseline is dynamic
	 * logs with stringbuffer
	 * 
	 * @param sourcePath   - source path
	 * @param baselineName - baselineName
	 * @param session      - session
	 * @param isTitle      - whether or not the baseline ref send is a baseline
	 *                     title or baseline name. True if it is baseline title
	 *                     and false if name is send
	 * @param logBuffer    - stringbuffer to add the logs
	 * @param uderID       - user id associated with this request
	 * @throws RepositoryException
	 */
	public void checkDynamicBaseline(String sourcePath, String baselineName, Session session, boolean isTitle,
			StringBuffer logBuffer, String uderID) throws RepositoryException {
		// A null or empty baseline reference does nothing, with no lookup and no logging.
		if ((baselineName != null) && (baselineName.length() > 0)) {
			// isTitle is inverted because prepareDynamicBaseline takes an isName flag.
			Baseline dynamicBaseline = prepareDynamicBaseline(sourcePath, baselineName, !isTitle, session);
			if (dynamicBaseline != null && dynamicBaseline.auditInfo != null) {
				// The modifier is stamped only on the in-memory audit info; nothing here saves it.
				dynamicBaseline.auditInfo.setModifiedByAndModifiedDate(uderID);
			}
			printingDynamicRefsToLog(dynamicBaseline);
			if (logBuffer != null) {
				printingDynamicRefsToStringBuffer(dynamicBaseline, logBuffer);
			}

		}
	}

	/**
	 * Prepares dynamic baseline if needed
	 * 
	 * @param sourcePath
	 * @param baselineNameOrTitle
	 * @param isName
	 * @param session
	 * @return
	 * @throws RepositoryException
	 */
	public Baseline prepareDynamicBaseline(String sourcePath, String baselineNameOrTitle, boolean isName,
			Session session) throws RepositoryException {

		// Fails fast while the service reference is unset, such as when the class was built
		// outside the component runtime.
		if (baselineDynamicService == null) {
			log.warn("baseline dynamic service or util object not initialized");
			throw new RepositoryException("baseline dynamic service or util object not initialized");
		}
		try {
			// A title is resolved to its name before the existence check; the service checks by
			// name only.
			String baselineName = !isName
					? getBaselineNameForTitle(sourcePath, baselineNameOrTitle, isName, session)
					: baselineNameOrTitle;
			if (!baselineDynamicService.doesBaselineExistAndIsDynamic(sourcePath, baselineName, session)) {
				return null;
			}
		} catch (Exception e) {
			log.warn("Could not get dynamic baseline: {} for map with name {}", sourcePath, baselineNameOrTitle);
			return null;
		}

		RetriableRepoOps<BaselineAsyncJobResultDto> retriableRepoOps = new RetriableRepoOps<>(session);
		// The create step runs inside commitWithRetry, so the lambda may run more than once and
		// has to be repeatable.
		Optional<BaselineAsyncJobResultDto> dynamicBaselineCreateResult = retriableRepoOps.commitWithRetry(() -> {

			try {
				// The title is resolved again inside the lambda so each retry works from the
				// current repository state.
				String dynamicBaselineName = !isName
						? getBaselineNameForTitle(sourcePath, baselineNameOrTitle, isName, session)
						: baselineNameOrTitle;
				log.debug("the current baseline is dynamic so starting the provision to create it ");
				BaselineDao baselineDao = new BaselineDao(sourcePath, dynamicBaselineName, true);
				return baselineDynamicService.getDynamicBaseline(baselineDao,
						session, session.getUserID(), true);
			}

			catch (Exception e1) {
				log.warn("Could not get dynamic baseline: {} for map with name {}", sourcePath, baselineNameOrTitle);
				// Wrapped as RepositoryException so RetriableRepoOps receives a repository failure
				// from the lambda.
				throw new RepositoryException(e1);
			}

		});

		// An empty result from the retry helper gives null, the same as a baseline that is not
		// dynamic.
		return dynamicBaselineCreateResult.isPresent() ? dynamicBaselineCreateResult.get().getBaseline() : null;

	}

	/***
	 * Get baseline name for the baseline title
	 * 
	 * @param sourcePath
	 * @param baselineNameOrTitle
	 * @param isName
	 * @param session
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws RepositoryException
	 */
	public String getBaselineNameForTitle(String sourcePath, String baselineNameOrTitle, boolean isName,
			Session session) throws UnsupportedEncodingException, RepositoryException {
		// The reference is URL-decoded first, so an encoded value such as "My%20Title" is looked
		// up as "My Title"; a malformed escape throws IllegalArgumentException.
		BaselineDao baselineDao = new BaselineDao(sourcePath, URLDecoder.decode(baselineNameOrTitle, "UTF-8"), "");
		String baselineName = baselineObjectService.getBaselineNameOrTitle(baselineDao, session, isName);

		return baselineName;
	}

	/**
	 * Prints the dynamic baselines refs to the logger
	 * 
	 * @param baseline the dynamic baseline
	 */
	public void printingDynamicRefsToLog(Baseline baseline) {
		if (baseline != null) {
			log.debug("Printing paths used in dynamic baseline");
			List<BaselineRef> directRefs = baseline.getDirectRefs();
			List<BaselineRef> indirectRefs = baseline.getIndirectRefs();

			// Entries are logged only at debug level, and direct refs always come before indirect
			// refs.
			for (int i = 0; i < directRefs.size(); i++) {
				log.debug(" Direct Ref for baseline with name {} has path {} and copath {}  with copath uuid {}",
						baseline.baselineName, directRefs.get(i).path, directRefs.get(i).coPath,
						directRefs.get(i).coPathUUID);
			}
			for (int i = 0; i < indirectRefs.size(); i++) {
				log.debug(" inDirect Ref for baseline with name {} has path {} and copath {}  with copath uuid {}",
						baseline.baselineName, indirectRefs.get(i).path, indirectRefs.get(i).coPath,
						indirectRefs.get(i).coPathUUID);

			}
		}
	}

	/**
	 * Prints the dynamic baselines refs to the StringBuffer
	 * 
	 * @param baseline  the dynamic baseline
	 * @param logBuffer the string buffer to put the logs to
	 */
	public void printingDynamicRefsToStringBuffer(Baseline baseline, StringBuffer logBuffer) {
		// Writes the same entries as printingDynamicRefsToLog, one per line, using the platform
		// line separator.
		if ((baseline != null) && (logBuffer != null)) {
			logBuffer.append("Printing paths used in dynamic baseline");
			logBuffer.append(System.lineSeparator());
			List<BaselineRef> directRefs = baseline.getDirectRefs();
			List<BaselineRef> indirectRefs = baseline.getIndirectRefs();

			String msg;
			for (int i = 0; i < directRefs.size(); i++) {
				msg = String.format(" Direct Ref for baseline with name %s has path %s and copath %s  with copath uuid %s",
						baseline.baselineName, directRefs.get(i).path, directRefs.get(i).coPath,
						directRefs.get(i).coPathUUID);
				logBuffer.append(msg);
				logBuffer.append(System.lineSeparator());
			}
			for (int i = 0; i < indirectRefs.size(); i++) {
				msg = String.format(
						" inDirect Ref for baseline with name %s has path %s and copath %s  with copath uuid %s",
						baseline.baselineName, indirectRefs.get(i).path, indirectRefs.get(i).coPath,
						indirectRefs.get(i).coPathUUID);
				logBuffer.append(msg);
				logBuffer.append(System.lineSeparator());

			}
		}
	}

}
