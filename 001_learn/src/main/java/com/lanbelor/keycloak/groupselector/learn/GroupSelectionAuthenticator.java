/*
 * Runs as a Keycloak login step after the user is identified: it requires at least one realm role
 * and at least one group. A user with a single group logs in directly; otherwise the step shows
 * the group_selection.ftl form listing the group names. authenticate clears earlier mapped user
 * attributes, then either decides or challenges, and action handles the submitted form by finding
 * the named group among the user's groups. Once a group is chosen, setSelectedGroupForUser copies
 * the group attributes named in the comma-separated mapping config onto the user under the
 * groupSelected. prefix. The debug flag is instance state, set at the start of both authenticate
 * and action, and it gates every log call.
 */
package com.lanbelor.keycloak.groupselector.learn;

import java.util.ArrayList;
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
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;

public class GroupSelectionAuthenticator implements Authenticator {

    // Constants
    //-----------------------------------------------------------------------------------------
    public static final String TEMPLATE_FORM_NAME = "group_selection.ftl";
    /**
     * Attribute name under which the group names are handed to the form template, so the template
     * must use the same name.
     */
    public static final String TEMPLATE_FORM_VALUE_NAME = "groupsToSelect";
    /**
     * Name of the form field whose first value action reads as the chosen group name.
     */
    public static final String FORM_PARAMTER_NAME_SELECTED_GROUP = "groupSelected";
    public static final String USER_ATTRIBUTE_NAME_GROUP_NAME = "groupSelectedName";
    public static final String USER_ATTRIBUTE_NAME_GROUP_ID = "groupSelectedId";
    /**
     * Put before each mapped group attribute name to form the user attribute key, e.g. mapping
     * name uniqueIdentifier becomes user attribute groupSelected.uniqueIdentifier.
     */
    public static final String USER_ATTRIBUTE_NAME_PREFIX = "groupSelected.";
    public static final String GROUP_ATTRIBUTE_NAME_NAME = "name";
    public static final String GROUP_ATTRIBUTE_NAME_ID = "uniqueIdentifier";

    // Attributes
    //-----------------------------------------------------------------------------------------
    protected boolean debug = false;

    // Methods
    //-----------------------------------------------------------------------------------------
    @Override
    public void close() {
        log("close-start");
        // Intentionally left empty
        log("close-end");
    }

    /**
     * Fails the flow with INVALID_USER when there is no user, no realm role or no group, succeeds
     * at once with one group, and otherwise returns the selection form as a challenge so that
     * action handles the reply.
     */
    @Override
    public void authenticate(AuthenticationFlowContext context) {

        // Parse config already here
        AuthenticatorConfigModel config = context.getAuthenticatorConfig();
        // Parsed before any log call so the flag applies to this whole pass. Boolean.valueOf gives
        // false for a missing value or anything other than "true" in any case. Without a config
        // (an execution that was never configured) debug is off and nothing is mapped.
        this.debug = config != null && Boolean.valueOf(config.getConfig().get("debug"));

        log("authenticate-start");
        UserModel user = context.getUser();

        if( user != null ) {
            log("user available");

            // First of all check roles
            Set<RoleModel> roles = user.getRealmRoleMappings();
            // A user without realm role mappings is refused before any group is looked at, and
            // null is treated like an empty set.
            if ( roles != null && !roles.isEmpty() ) {
                log("user has roles");
                log("roles-size: "+roles.size());

                // List roles and check if user has currentRole
                if( debug == true ) {
                    for (RoleModel currentRole : roles) {
                        log("role: "+currentRole.getName());
                        log("has this role: "+user.hasRole(currentRole));
                    }
                }

                // Reset activeGroupe(s) for this login process
                resetGroupForUser(context);

                Set<GroupModel> groupSet = user.getGroups();

                // Copy group names into a list
                List<String> groupNames = new ArrayList<>(0);
                // Only names are kept here; the matching GroupModel is found again by name once a
                // group is chosen, both in this method and in action.
                for (GroupModel currentGroup : groupSet) {
                    groupNames.add(currentGroup.getName());
                }

                // list all group names
                if( debug == true ) {
                    log("Group-size: " + groupNames.size());

                    for (String currentGroup : groupNames) {
                        log("Group: " + currentGroup);
                    }
                }

                if( groupNames.size() == 0 ) {
                    // User has no groups -> not possible
                    log("User has no groups");
                    context.failure(AuthenticationFlowError.INVALID_USER);
                } else if (groupNames.size() == 1) {
                    // User has excatly one group --> allow login (and select that one)
                    log("User has exactly one group");
                    // The group is looked up again by name; if that name is null or empty the
                    // lookup gives null, nothing is mapped, and the login still succeeds.
                    setSelectedGroupForUser(context, getGroupFromUser(context, groupNames.get(0)));
                    context.success();
                } else {
                    // User has more than one group --> valid case
                    log("User has more than one group --> let him select the group");
                    // The names reach the template as an array under groupsToSelect, and the flow
                    // then waits for the form post, which is handled by action.
                    Response challenge = context.form().setAttribute(TEMPLATE_FORM_VALUE_NAME, groupNames.toArray()).createForm(TEMPLATE_FORM_NAME);
                    context.challenge(challenge);
                    log("authenticate-end");
                }

            } else {
                log("user has no roles");
                context.failure(AuthenticationFlowError.INVALID_USER);
            }

        } else {
            log("user not available");
            context.failure(AuthenticationFlowError.INVALID_USER);
        }


    }

    @Override
    public void action(AuthenticationFlowContext context) {
        // Read again so that logging in this pass follows the current config, by the same rule as
        // in authenticate.
        AuthenticatorConfigModel config = context.getAuthenticatorConfig();
        this.debug = config != null && Boolean.valueOf(config.getConfig().get("debug"));
        log("action-start");

        // Only the first value of groupSelected is used; a missing field gives null, which
        // getGroupFromUser treats as not found.
        MultivaluedMap<String, String> formParameters = context.getHttpRequest().getDecodedFormParameters();
        String groupNameSelected = formParameters.getFirst(FORM_PARAMTER_NAME_SELECTED_GROUP);
        log("selected group: "+groupNameSelected);

        //  Find the group to confirm it is present
        GroupModel groupSelected = getGroupFromUser(context, groupNameSelected);
        // The posted name must match one of the user's own groups, so the name of any other realm
        // group is refused like an unknown one.
        if (groupSelected == null ) {
            log("selected group was not found");

            // User send an invalid group to login with
            Object[] groupNames = context.getUser().getGroups().stream().map(GroupModel::getName).toArray();
            Response challenge = context.form().setError("BadGroup").setAttribute(TEMPLATE_FORM_VALUE_NAME, groupNames).createForm(TEMPLATE_FORM_NAME);
            context.failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, challenge);
        } else {
            log("selected group was found");
            setSelectedGroupForUser(context,groupSelected);
            context.success();
            log("action-end");
        }

    }

    @Override
    public boolean requiresUser() {
        // Keycloak must already have a user in the flow before this step runs.
        return true;
    }

    @Override
    public boolean configuredFor(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {
        // No per-user setup exists, so every user counts as configured.
        return true;
    }

    @Override
    public void setRequiredActions(KeycloakSession keycloakSession, RealmModel realmModel, UserModel userModel) {
        // NOOP
    }


    // Helpers
    //-----------------------------------------------------------------------------------------
    protected GroupModel getGroupFromUser(AuthenticationFlowContext context, String groupToGet) {
        // Returns the first of the user's groups whose name equals groupToGet exactly, with case
        // counting, or null for a null or empty name or when nothing matches. If two groups share
        // a name, the set's iteration order decides which one is returned.
        GroupModel groupFound = null;
        if (groupToGet != null && !groupToGet.isEmpty()) {

            Set<GroupModel> groupSet = context.getUser().getGroups();
            for (GroupModel currentGroup : groupSet) {

                String currentGroupName = currentGroup.getName();
                // Objects equals works even if currentGroupName is null
                if (Objects.equals(currentGroupName, groupToGet)) {
                    groupFound = currentGroup;
                    break;
                }
            }
        }
        return groupFound;
    }

    /**
     * Removes groupSelected.<name> from the user for each name in the mapping config, so that
     * values from an earlier login don't remain when the group chosen now lacks that attribute,
     * since setSelectedGroupForUser writes only non-empty ones. Without a config or with an empty
     * mapping nothing is removed.
     */
    protected void resetGroupForUser(AuthenticationFlowContext context) {
        log("resetGroupForUser");

        UserModel user = context.getUser();
        if( user != null ) {

            log("user available");

            // Read all configured name from Config
            AuthenticatorConfigModel config = context.getAuthenticatorConfig();
            String groupAttrbuteMappingsFromConfig = config == null ? null : config.getConfig().get(GroupSelectionAuthenticatorFactory.CONFIG_PROPERTY_GROUP_ATTRIBUTE_MAPPING);
            log("groupAttrbuteMappingsFromConfig: "+groupAttrbuteMappingsFromConfig);

            if( groupAttrbuteMappingsFromConfig != null && !groupAttrbuteMappingsFromConfig.isEmpty() ) {

                // The parts aren't trimmed, so "name, id" gives the key "groupSelected. id" for
                // its second part; setSelectedGroupForUser splits the same way, so the keys it
                // writes match the ones removed here.
                String[] groupAttrbuteMappingsSplitted = groupAttrbuteMappingsFromConfig.split(",");
                if( groupAttrbuteMappingsSplitted != null && groupAttrbuteMappingsSplitted.length > 0) {

                    for( String currentGroupAttributeMapping : groupAttrbuteMappingsSplitted ) {
                        log("start to remove: "+currentGroupAttributeMapping);

                        log("remove from user");
                        // Remove attribute from user
                        user.removeAttribute(USER_ATTRIBUTE_NAME_PREFIX+currentGroupAttributeMapping);
                    }

                }
            }
        }
    }

    /**
     * For each mapping name, copies the whole value list of that group attribute onto the user as
     * groupSelected.<name>, and skips a missing or empty attribute, which leaves that key cleared.
     * A null group, a missing config or an empty mapping changes nothing.
     */
    protected void setSelectedGroupForUser(AuthenticationFlowContext context, GroupModel group) {
        log("setSelectedGroupForUser-start");

        if (group != null) {
            log("given group available");

            // Read all configured name from Config
            AuthenticatorConfigModel config = context.getAuthenticatorConfig();
            String groupAttrbuteMappingsFromConfig = config == null ? null : config.getConfig().get(GroupSelectionAuthenticatorFactory.CONFIG_PROPERTY_GROUP_ATTRIBUTE_MAPPING);
            log("groupAttrbuteMappingsFromConfig: "+groupAttrbuteMappingsFromConfig);

            if( groupAttrbuteMappingsFromConfig != null && !groupAttrbuteMappingsFromConfig.isEmpty() ) {

                String[] groupAttrbuteMappingsSplitted = groupAttrbuteMappingsFromConfig.split(",");
                if( groupAttrbuteMappingsSplitted != null && groupAttrbuteMappingsSplitted.length > 0) {

                    // Get the user object to add the attribute
                    UserModel user = context.getUser();
                    if( user != null ) {
                        log("user available");

                        // Loop over the mappings
                        for (String currentGroupAttributeMapping : groupAttrbuteMappingsSplitted) {
                            log("start to map: " + currentGroupAttributeMapping);

                            // Try to get the groups attribute given in the mapping
                            List<String> groupAttributeToMap = group.getAttribute(currentGroupAttributeMapping);
                            log("found group attribute: " + groupAttributeToMap);

                            if( groupAttributeToMap != null && !groupAttributeToMap.isEmpty() ) {
                                log("add to user");

                                // Create a new attribute and save the group attribute value
                                user.setAttribute(USER_ATTRIBUTE_NAME_PREFIX + currentGroupAttributeMapping, groupAttributeToMap);
                            }
                        }

                        // TEST - read all user attributes
                        if( this.debug == true ) {
                            // Dumps every user attribute after mapping, and does so only in debug
                            // mode.
                            Map<String, List<String>> userAttributes = user.getAttributes();
                            if(userAttributes != null) {
                                log("user has attributes");
                                for (Map.Entry<String, List<String>> currentEntry : userAttributes.entrySet()) {
                                    log("Key: " + currentEntry.getKey());
                                    log("Values: ");
                                    for (String currentValue : currentEntry.getValue()) {
                                        log("   Value: " + currentValue);
                                    }
                                }
                            } else {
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
     * Writes to standard output with a fixed prefix, and only while debug is true for this
     * instance.
     */
    protected void log(String logText) {
        if( this.debug == true ) {
            System.out.println("KeycloakGroupSelector: "+logText);
        }
    }

}
