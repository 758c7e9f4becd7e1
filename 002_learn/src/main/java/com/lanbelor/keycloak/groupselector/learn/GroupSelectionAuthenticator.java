package com.lanbelor.keycloak.groupselector.learn;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;

/**
 * Lets a user with several groups pick one, then copies the group attributes listed in the
 * "groupAttributeMapping" config onto the user as attributes prefixed with "groupSelected.".
 */
public class GroupSelectionAuthenticator implements Authenticator
{
	// Template of the challenge.
	public static final String TEMPLATE_FORM_NAME = "group_selection.ftl";
	// Form field of the template-form.
	public static final String TEMPLATE_FORM_VALUE_NAME = "groupsToSelect";
	// Returnvalue of the HTML-select in the template-form.
	public static final String FORM_PARAMTER_NAME_SELECTED_GROUP = "groupSelected";
	// User attribute names for the selected group.
	public static final String USER_ATTRIBUTE_NAME_GROUP_NAME = "groupSelectedName";
	public static final String USER_ATTRIBUTE_NAME_GROUP_ID = "groupSelectedId";
	// Prefix to set the mapping field to
	public static final String USER_ATTRIBUTE_NAME_PREFIX = "groupSelected.";
	// Name of the field in the group attributes.
	public static final String GROUP_ATTRIBUTE_NAME_NAME = "name";
	public static final String GROUP_ATTRIBUTE_NAME_ID = "uniqueIdentifier";

	protected boolean debug = false;

	@Override
	public void close()
	{
		log("close-start");

		// Nothing to implement here. Also no use-case so far

		log("close-end");
	}

	@Override
	public void authenticate(AuthenticationFlowContext context)
	{
		AuthenticatorConfigModel config = context.getAuthenticatorConfig();
		// Debug is read again on every authenticate call. Boolean.valueOf gives false for a
		// missing config or key, or for any text but "true" in any case.
		this.debug = config != null && Boolean.valueOf(config.getConfig().get("debug"));

		log("authenticate-start");

		// Get logged in user that is required to be able to select a group.
		UserModel user = context.getUser();

		// Checks if the use was supplied.
		if (user != null)
		{
			log("user available");

			// Before selecting the correct groups and before setting this to
			// the user we need to remove the old ones.
			resetGroupForUser(context);

			// Get all groups of the user.
			Set<GroupModel> groupSet = user.getGroups();
			// Groups are kept by name only, so two groups with the same name show twice, and both
			// resolve to the first match in getGroupFromUser.
			List<String> groupNames = new ArrayList<String>(0);
			for (GroupModel currentGroup : groupSet)
			{
				groupNames.add(currentGroup.getName());
			}

			if (debug)
			{
				log("Group-size: " + groupNames.size());
				for (String currentGroup : groupNames)
				{
					log("Group: " + currentGroup);
				}
			}

			// User should be in a group otherwise it makes no sense to have the
			// authenticator there.
			if (groupNames.size() == 0)
			{
				log("User has no groups");
				// The reset above has already run, so a user who fails here is left with no mapped
				// "groupSelected." attributes.
				context.failure(AuthenticationFlowError.INVALID_USER);
			}
			// Only one group is available --> no selection for the group is
			// needed --> only save the group
			else if (groupNames.size() == 1)
			{
				log("User has exactly one group");
				// The name is looked up again through getGroupFromUser. A null or empty name gives
				// null, so nothing is written, yet the flow still succeeds.
				String groupNameToSave = groupNames.get(0);

				// Save the group
				setSelectedGroupForUser(context, getGroupFromUser(context, groupNameToSave));
				// Mark flow as success
				context.success();
			}
			// We have more than one group to add it to the view for selection.
			else
			{
				log("User has more than one group --> let him select the group");

				// Show the form
				Response challenge = context.form().setAttribute(TEMPLATE_FORM_VALUE_NAME, groupNames.toArray()).createForm(TEMPLATE_FORM_NAME);
				context.challenge(challenge);
				log("authenticate-end");
			}
		}
		else
		{
			log("user not available");
			context.failure(AuthenticationFlowError.INVALID_USER);
		}
	}

	@Override
	public void action(AuthenticationFlowContext context)
	{
		AuthenticatorConfigModel config = context.getAuthenticatorConfig();
		this.debug = config != null && Boolean.valueOf(config.getConfig().get("debug"));
		log("action-start");

		MultivaluedMap<String, String> formParameters = context.getHttpRequest().getDecodedFormParameters();

		// Get name of the selected group
		String groupNameSelected = formParameters.getFirst(FORM_PARAMTER_NAME_SELECTED_GROUP);

		log("selected group: " + groupNameSelected);

		// Get the group from the user object.
		GroupModel groupSelected = getGroupFromUser(context, groupNameSelected);

		// Selected group is not in the list given to the user.
		if (groupSelected == null)
		{
			log("selected group was not found");
			// Show the form again with the user's groups to choose from
			Object[] groupNames = context.getUser().getGroups().stream().map(GroupModel::getName).toArray();
			Response challenge = context.form().setError("BadGroup").setAttribute(TEMPLATE_FORM_VALUE_NAME, groupNames).createForm(TEMPLATE_FORM_NAME);
			context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, challenge);
		}
		// Selected group found --> save it to the user
		else
		{
			log("selected group was found");
			setSelectedGroupForUser(context, groupSelected);
			context.success();
			log("action-end");
		}
	}

	@Override
	public boolean requiresUser()
	{
		// With true, the flow must have identified a user before authenticate runs. The null check
		// there still fails the flow if it has not.
		return true;
	}

	@Override
	public boolean configuredFor(KeycloakSession session, RealmModel realm, UserModel user)
	{
		// With true, the step is never skipped for missing per-user setup.
		return true;
	}

	@Override
	public void setRequiredActions(KeycloakSession session, RealmModel realm, UserModel user)
	{
		// Nothing to implement here. Also no use-case so far.
	}

	/**
	 * Parses out a GroupModel object of the given name
	 * 
	 * @param context
	 *            - the authentication context for the current attempt to
	 *            authenticate
	 * @param groupToGet
	 *            - the name to get.
	 * @return - the group of the user that matches the provided name. Null if
	 *         none was found.
	 */
	protected GroupModel getGroupFromUser(AuthenticationFlowContext context, String groupToGet)
	{
		GroupModel groupFound = null;

		// Check given parameters
		if (groupToGet != null && !groupToGet.isEmpty())
		{
			Set<GroupModel> groupSet = context.getUser().getGroups();

			// Iterate over all user groups
			for (Iterator<GroupModel> iterator = groupSet.iterator(); iterator.hasNext();)
			{
				// Get current group and name
				GroupModel currentGroup = iterator.next();
				String currentGroupName = currentGroup.getName();

				// Comparee name and group to get
				if (Objects.equals(currentGroupName, groupToGet))
				{
					// leave on success
					groupFound = currentGroup;
					break;
				}
			}
		}
		return groupFound;
	}

	/**
	 * Saves the group as attribute to the user considering also the
	 * authenticator configuration
	 * 
	 * @param context
	 *            - the authentication context for the current attempt to
	 *            authenticate
	 * @param group
	 *            - the group to save
	 */
	protected void setSelectedGroupForUser(AuthenticationFlowContext context, GroupModel group)
	{
		log("setSelectedGroupForUser-start");

		// Check parameters
		if (group != null)
		{
			log("given group available");

			// Get configuration values
			AuthenticatorConfigModel config = context.getAuthenticatorConfig();
			// Comma-separated group attribute names, with no trimming. For example,
			// "name,uniqueIdentifier" fills "groupSelected.name" and
			// "groupSelected.uniqueIdentifier". With "name, uniqueIdentifier" the second key keeps
			// its leading space and matches only a group attribute whose name has that space.
			String groupAttrbuteMappingsFromConfig = config == null ? null : config.getConfig().get("groupAttributeMapping");
			log("groupAttrbuteMappingsFromConfig: " + groupAttrbuteMappingsFromConfig);

			if (groupAttrbuteMappingsFromConfig != null && !groupAttrbuteMappingsFromConfig.isEmpty())
			{
				// Split it to get all single names
				String[] groupAttrbuteMappingsSplitted = groupAttrbuteMappingsFromConfig.split(",");

				if (groupAttrbuteMappingsSplitted != null && groupAttrbuteMappingsSplitted.length > 0)
				{
					UserModel user = context.getUser();

					// Safe check
					if (user != null)
					{
						log("user available");

						// Iterate over all mappings and set the group attribute
						// (given in the name) to the user attribute (+ prefix)
						for (String currentGroupAttributeMapping : groupAttrbuteMappingsSplitted)
						{
							log("start to map: " + currentGroupAttributeMapping);

							// The key is expected to have in the name already
							// the related group attribute name
							List<String> groupAttributeToMap = group.getAttribute(currentGroupAttributeMapping);
							log("found group attribute: " + groupAttributeToMap);

							// Set the user attribute in case the group
							// attribute was found
							if (groupAttributeToMap != null && !groupAttributeToMap.isEmpty())
							{
								log("add to user");
								// The value is always a list in the case one
								// key
								// contains more than one attribute.
								user.setAttribute(USER_ATTRIBUTE_NAME_PREFIX + currentGroupAttributeMapping, groupAttributeToMap);
							}
						}

						if (debug)
						{
							// This dumps every user attribute, not only the mapped ones.
							Map<String, List<String>> userAttributes = user.getAttributes();

							if (userAttributes != null)
							{
								log("user has attributes");

								// Iterate over attributes and print the
								// attribute and corresponding values.
								for (Map.Entry<String, List<String>> currentEntry : userAttributes.entrySet())
								{
									log("Key: " + currentEntry.getKey());
									log("Values: ");
									for (String currentValue : currentEntry.getValue())
									{
										log("   Value: " + currentValue);
									}
								}
							}
							else
							{
								log("user has no attributes");
							}
						}
					}
				}
			}
		}

		log("setSelectedGroupForUser-end");
	}

	/**
	 * Logs message on console which starts with
	 * "KeycloakGroupSelector: <logText>"
	 * 
	 * @param logText
	 *            - the text to show.
	 */
	protected void log(String logText)
	{
		// The message text is still built before this check, even when debug is off.
		if (debug)
		{
			System.out.println("KeycloakGroupSelector: " + logText);
		}
	}

	/**
	 * Resets the user attributes given in the authenticator configuration
	 * as group AttributeMapping
	 * 
	 * @param context
	 *            - the authentication context for the current attempt to
	 *            authenticate
	 */
	protected void resetGroupForUser(AuthenticationFlowContext context)
	{
		log("resetGroupForUser");

		// get user
		UserModel user = context.getUser();

		// Check parameter
		if (user != null)
		{
			log("user available");

			// Get config and split the values
			AuthenticatorConfigModel config = context.getAuthenticatorConfig();
			String groupAttrbuteMappingsFromConfig = config == null ? null : config.getConfig().get("groupAttributeMapping");
			log("groupAttrbuteMappingsFromConfig: " + groupAttrbuteMappingsFromConfig);

			if (groupAttrbuteMappingsFromConfig != null && !groupAttrbuteMappingsFromConfig.isEmpty())
			{
				// Split it to get all single names
				String[] groupAttrbuteMappingsSplitted = groupAttrbuteMappingsFromConfig.split(",");

				if (groupAttrbuteMappingsSplitted != null && groupAttrbuteMappingsSplitted.length > 0)
				{
					// Iterate over all mappings and remove the attribute (+
					// prefix)
					for (String currentGroupAttributeMapping : groupAttrbuteMappingsSplitted)
					{
						log("start to remove: " + currentGroupAttributeMapping);
						log("remove from user");
						// The key must be built the same way as in setSelectedGroupForUser, prefix
						// plus the raw split entry. Otherwise old values would survive a new
						// selection.
						user.removeAttribute(USER_ATTRIBUTE_NAME_PREFIX + currentGroupAttributeMapping);
					}
				}
			}
		}
	}
}
