package com.adobe.fmdita.xmleditor.userlist.service;

import com.adobe.fmdita.common.ACLUtils;
import com.adobe.fmdita.common.ClosableResolver;
import com.adobe.fmdita.common.ClosableResourceFactory;
import com.adobe.fmdita.common.NodeUtils;
import com.adobe.fmdita.common.PathUtils;
import com.adobe.fmdita.roles.RolesAPI;
import com.adobe.fmdita.xmleditor.userlist.dto.AllUsersResponseDto;
import com.adobe.fmdita.xmleditor.userlist.dto.GetAllUsersRequestDto;
import com.adobe.fmdita.xmleditor.userlist.dto.GuidesUserDto;
import com.adobe.fmdita.xmleditor.userlist.dto.UserFiltersDto;
import com.adobe.granite.security.user.util.AuthorizableUtil;
import com.adobe.guides.customannotations.LogExecutionTime;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.api.security.user.User;
import org.apache.jackrabbit.api.security.user.UserManager;
import org.apache.sling.api.resource.ResourceResolver;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class which provides different services for getting users related service
 * from the repository
 */
@Component(service=UsersService.class)
public class UsersService {
	
	
	private static final Logger log = LoggerFactory.getLogger(UsersService.class);

	private static final String JCR_UUID_PROPERTY = "jcr:uuid";
	private static final String ADMIN_GROUP = "administrators";
	private static final String PROFILE_PATH = "/profile/photos/primary/image";
	public static final String AUTHORIZABLE_ID = "rep:authorizableId";

	@Reference
	private ClosableResourceFactory closableResourceFactory;

	@LogExecutionTime
	public Map<String,String> executeQueryGetAllUsers(UserFiltersDto userFiltersDto) {
		Map<String, String> users = new HashMap<>();
		// The service-user resolver is closed when this block ends; the query results are copied
		// into plain strings before that.
		try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
			ResourceResolver resourceResolver = closableResolver.getResolver();
			Session query_session = resourceResolver.adaptTo(Session.class);
			if (query_session != null) {

				QueryManager qm = query_session.getWorkspace().getQueryManager();
				// With no search term the query matches the filter's exact ids; with a term it
				// does a substring search over name and profile fields, and the ids are ignored.
				final String query =  StringUtils.isEmpty(userFiltersDto.getFuzzySearchTerm()) ? getQueryStringForGettingAllUsersFromId(userFiltersDto.getSearchIds()) : getQueryStringForGettingAllUsers(userFiltersDto.getFuzzySearchTerm());

				Query find_query = qm.createQuery(query, "JCR-SQL2");

				// Paging is pushed into the query only when both values are usable, so limit -1
				// returns every match.
				if (userFiltersDto.getOffset() >= 0 && userFiltersDto.getLimit() > 0) {
					find_query.setLimit(userFiltersDto.getLimit());
					find_query.setOffset(userFiltersDto.getOffset());
				}

				final QueryResult res = find_query.execute();
				final NodeIterator nodes = res.getNodes();
				for (;nodes.hasNext();) {
					Node n = nodes.nextNode();
					if (n == null) {
						continue;
					}
					Optional<String> users_uuid = getUserUuidFromNode(n);
					Optional<String> users_authorizableId = getUserAuthorizableIdFromNode(n);

					// Keys are uuids, so nodes without a uuid all share the "" key and only the
					// last one is kept. Such entries are dropped later by the empty check in
					// getAllUsersWithDetailsForAGroup.
					users.put(users_uuid.isPresent() ? users_uuid.get() : "",
							users_authorizableId.isPresent() ? users_authorizableId.get() : "");
				}
			}
		} catch (Exception e) {
			log.warn("failed to get users ", e);
		}
		return users;
	}

	/**
	 * gets the uuid of a user wrt to jcr from the node
	 * @param n node from whom params are to be populated
	 * @return populated params
	 * @throws RepositoryException in case of repository exceptions
	 */
	public Optional<String> getUserUuidFromNode(Node n) throws RepositoryException {
		if (n == null) {
			return Optional.empty();
		}

		Property p = NodeUtils.getPropertyIfExists(n, JCR_UUID_PROPERTY);
		if (p != null) {
			return Optional.of(p.getString());
		}
		return Optional.empty();
	}

	/**
	 * gets the authorizable id of a user from the node
	 * @param n node 
	 * @return Optional authorizable id of the user
	 * @throws RepositoryException in case of repository exceptions
	 */
	public Optional<String> getUserAuthorizableIdFromNode(Node n) throws RepositoryException {
		if (n == null) {
			return Optional.empty();
		}

		Property p = NodeUtils.getPropertyIfExists(n, AUTHORIZABLE_ID);
		if (p != null) {
			return Optional.of(p.getString());
		}
		return Optional.empty();
	}

	/**
	 * gets guides user details wrt to authorizable id
	 * @param authorizableId authorizable id(user id)
	 * @param resourceResolver resource resolver
	 * @return GuidesUserDto pojo containing guides user details, null if no such user exists
	 * @throws RepositoryException in case of repository exceptions
	 */
	public GuidesUserDto getUserDetailsFromNode(String authorizableId, ResourceResolver resourceResolver)
			throws RepositoryException {
		GuidesUserDto guidesUserDto = null;
		UserManager userManager = resourceResolver.adaptTo(UserManager.class);
		String userId = authorizableId;
		Authorizable userAuth = null;
		if (userManager != null) {
			userAuth = userManager.getAuthorizable(userId);
		}
		// Groups with a matching id are ignored, so only real users produce a DTO.
		if (userAuth != null && !userAuth.isGroup()) {
			User user = (User) userAuth;
			guidesUserDto = new GuidesUserDto(user, this.getDisplayNameFromNode(authorizableId, resourceResolver));
		}
		return guidesUserDto;
	}

	/**
	 * update effective roles for a particular guides user in a guides user DTO 
	 * @param guidesUserDto already inited guides user dto which needs roles to be updated
	 * @param resourceResolver resource resolver
	 * @param userFiltersDto service level rules to be used for validating and filtering
	 * @return GuidesUserDto updated user dto with complete details including effective roles
	 */
	public GuidesUserDto updateRolesForAUser(GuidesUserDto guidesUserDto,
			UserFiltersDto userFiltersDto, ResourceResolver resourceResolver) {
		Map<String, Boolean> effectiveRoles = RolesAPI.getEffectiveRoles(userFiltersDto.getPath(), guidesUserDto.getId(), resourceResolver);
		UserManager userManager = resourceResolver.adaptTo(UserManager.class);
		// The administrator flag is added next to the path-based roles, so isUserPresentAsPerRole
		// can always look it up.
		effectiveRoles.put(ADMIN_GROUP, ACLUtils.isAdmin(guidesUserDto.getUser(), userManager));
		guidesUserDto.setEffectiveRoles(effectiveRoles);
		return guidesUserDto;
	}

	/**
	 * update profile picture path for a particular guides user in a guides user DTO 
	 * @param guidesUserDto already inited guides user dto which needs picture path to be updated
	 * @param resourceResolver resource resolver
	 * @return GuidesUserDto updated user dto with complete details including picture path if present
	 */
	public GuidesUserDto updateProfilePath(GuidesUserDto guidesUserDto, ResourceResolver resourceResolver) {
		String profilePath = PathUtils.appendPath(guidesUserDto.getPath() , PROFILE_PATH);
		Session session;
		try {
			session = resourceResolver != null ? resourceResolver.adaptTo(Session.class) : null;
			// The image path is set only when the node exists; otherwise the DTO keeps whatever
			// profile path it already had.
			if (session != null && session.nodeExists(profilePath)) {
				log.debug("profile path is present for {} ", guidesUserDto.getId());
				guidesUserDto = guidesUserDto.setProfileImagePath(profilePath);
			}
		} catch (Exception e) {
			log.warn("Failed to get profile path");
		}
		return guidesUserDto;
	}

	/**
	 * get all users for a particular role after applying all filters
	 * @param userFiltersDto dto
	 * @return AllUsersResponseDto response dto
	 */
	@LogExecutionTime
	public AllUsersResponseDto getAllUsersWithDetailsForAGroup(UserFiltersDto userFiltersDto) {
		AllUsersResponseDto allUsersResponseDto = new AllUsersResponseDto();
		allUsersResponseDto.setLimit(userFiltersDto.getLimit());
		allUsersResponseDto.setCurrentPage(userFiltersDto.getCurrentPage());
		Map<String,String> users = executeQueryGetAllUsers(userFiltersDto);


		// A second resolver is opened because the one used for the query was closed when
		// executeQueryGetAllUsers returned.
		try (ClosableResolver closableResolver = closableResourceFactory.getResolver("fmdita-serviceuser")) {
			ResourceResolver resourceResolver = closableResolver.getResolver();
			// The map comes from a HashMap, so users are added in no defined order.
			for (Map.Entry<String, String> entry : users.entrySet()) {

				if (!StringUtils.isEmpty(entry.getKey()) && !StringUtils.isEmpty(entry.getValue())) {
					GuidesUserDto guidesUserDto = getUserDetailsFromNode(entry.getValue(), resourceResolver);
					if (guidesUserDto == null) {
						log.debug("User details could not be fetched for {} skip " , entry.getValue());
						continue;
					}
					guidesUserDto = updateProfilePath(guidesUserDto , resourceResolver);

					guidesUserDto = updateRolesForAUser(guidesUserDto, userFiltersDto, resourceResolver);
					// Paging happens in the query, before role filtering, so a page can hold fewer
					// users than the limit.
					if (!userFiltersDto.isUseRoles()) {
						allUsersResponseDto.addToListOfUsers(guidesUserDto);
					}
					else if (isUserPresentAsPerRole(guidesUserDto, userFiltersDto)) {
						allUsersResponseDto.addToListOfUsers(guidesUserDto);
					}
				}

			}
		} catch (Exception e) {
			log.error("error while fetching user detail ",e);
		}

		log.info("no of users {} " , allUsersResponseDto.getAllUsers().size());
		return allUsersResponseDto;
	}
	/**
	 * checks if the user is present as per role from effective role perspective from service rules
	 * @param guidesUserDto user with its effective roles
	 * @param userFiltersDto filters holding the requested roles
	 * @return true if the user is an administrator or has one of the requested roles
	 */
	public boolean isUserPresentAsPerRole(GuidesUserDto guidesUserDto, UserFiltersDto userFiltersDto) {
		boolean foundUser = false;
		// With an empty roles map the loop never runs, so even administrators are not matched.
		for (Map.Entry<String, Boolean> entry : userFiltersDto.getUserRolesMap().entrySet()) {
			//administrators are always included
			if (guidesUserDto.getEffectiveRoles().get(ADMIN_GROUP)) {
				foundUser = true;
				break;
			}
			//condition when we find the user role in the guides user role then, only condition to break is that
			//the user is suppose to have that role
			if (guidesUserDto.getEffectiveRoles().get(entry.getKey()) && entry.getValue()) {
				foundUser = true;
				break;
			}
		}
		return foundUser;
	}
	/**
	 * get display name from authorizable id
	 * @param authorizableId authorizable id of the user
	 * @param resourceResolver resource resolver
	 * @return formatted display name of the user
	 */
	public String getDisplayNameFromNode(String authorizableId, ResourceResolver resourceResolver) {
		return AuthorizableUtil.getFormattedName(resourceResolver, authorizableId);
	}

	/**
	 * get all users wrt to provided filters
	 * @param getAllUsersRequestDto getAllUsersRequestDto
	 * @return AllUsersResponseDto response dto
	 */
	public AllUsersResponseDto getAllUsers(GetAllUsersRequestDto getAllUsersRequestDto) {
		return getAllUsersWithDetailsForAGroup(new UserFiltersDto(getAllUsersRequestDto));
	}

	/**
	 * gets the query string for getting all users
	 * @param fuzzySearchTerm term for search
	 * @return complete query string
	 */
	public String getQueryStringForGettingAllUsers(String fuzzySearchTerm) {
		// single quotes are doubled so the term stays inside the string literal
		String escapedSearchTerm = StringUtils.replace(StringUtils.lowerCase(fuzzySearchTerm, Locale.ROOT), "'", "''");
		return String.format("select * from [rep:User] as a where not([jcr:primaryType] = 'rep:SystemUser') "
				+ "and isdescendantnode(a, '/home/users') "
				+ "and (lower([rep:principalName]) like '%%%s%%' "
				+ "or lower([profile/givenName]) like '%%%s%%' "
				+ "or lower([profile/familyName]) like '%%%s%%' "
				+ "or lower([profile/displayName]) like '%%%s%%' "
				+ "or lower([profile/email]) like '%%%s%%')",
				escapedSearchTerm,
				escapedSearchTerm,
				escapedSearchTerm,
				escapedSearchTerm,
				escapedSearchTerm);
	}

	/**
	 * gets the query string for getting all users from specific ids
	 * @param searchTerms ids of the users to search for
	 * @return complete query string
	 */
	public String getQueryStringForGettingAllUsersFromId(List<String> searchTerms) {
		// Each id is trimmed, lowercased and its quotes doubled, then compared for equality with the
		// lowercased authorizable id.
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("select * from [rep:User] as a where not([jcr:primaryType] = 'rep:SystemUser')")
				.append(" and isdescendantnode(a, '/home/users')")
				.append(" and (");
		// An empty list leaves "and ()" in the query, which is not valid JCR-SQL2. The caller then
		// logs the failure and gets no users back.
		for (int i = 0; i < searchTerms.size(); i++) {
			if (i > 0) {
				queryBuilder.append(" or ");
			}
			queryBuilder.append("lower([rep:authorizableId]) = '")
							.append(StringUtils.replace(searchTerms.get(i).trim().toLowerCase(Locale.ROOT), "'", "''")).append("'");
		}
		queryBuilder.append(")");
		return queryBuilder.toString();
	}

}
