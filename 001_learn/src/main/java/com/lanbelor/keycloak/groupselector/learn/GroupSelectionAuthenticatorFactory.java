/*
 * Registers the group selection step with Keycloak under the id group-selector-authenticator and
 * describes it in the admin console. Its two config properties, debug and groupAttributeMapping,
 * are the keys that GroupSelectionAuthenticator reads from the execution config. create hands out
 * a fresh authenticator, while the property list and the requirement choices are static and shared
 * by every call.
 */
package com.lanbelor.keycloak.groupselector.learn;

import java.util.ArrayList;
import java.util.List;

import org.keycloak.Config;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.authentication.ConfigurableAuthenticatorFactory;
import org.keycloak.models.AuthenticationExecutionModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;

public class GroupSelectionAuthenticatorFactory implements AuthenticatorFactory,
        ConfigurableAuthenticatorFactory {

    // Constants
    //-----------------------------------------------------------------------------------------
    public static final String PROVIDER_ID = "group-selector-authenticator";

    /**
     * Admins may mark the step only as required or as disabled; no other requirement is offered.
     */
    private static AuthenticationExecutionModel.Requirement[] REQUIREMENT_CHOICES = {
            AuthenticationExecutionModel.Requirement.REQUIRED,
            AuthenticationExecutionModel.Requirement.DISABLED,
    };

    /**
     * Must stay equal to the literal "debug" that the authenticator reads.
     */
    public static final String CONFIG_PROPERTY_DEBUG = "debug";
    /**
     * Key of the comma-separated list of group attribute names that resetGroupForUser and
     * setSelectedGroupForUser read.
     */
    public static final String CONFIG_PROPERTY_GROUP_ATTRIBUTE_MAPPING = "groupAttributeMapping";

    /**
     * Filled once by the static block, and getConfigProperties returns this same list each time.
     */
    private static final List<ProviderConfigProperty> configProperties = new ArrayList<ProviderConfigProperty>();

    static {
        ProviderConfigProperty property;

        property = new ProviderConfigProperty();
        property.setName(CONFIG_PROPERTY_DEBUG);
        property.setLabel("Debug");
        property.setDefaultValue(false);
        property.setType(ProviderConfigProperty.BOOLEAN_TYPE);
        property.setHelpText("If debug logging to the sysout should be enabled");
        configProperties.add(property);

        property = new ProviderConfigProperty();
        property.setName(CONFIG_PROPERTY_GROUP_ATTRIBUTE_MAPPING);
        property.setLabel("Group Attribute Mapping");
        // With an empty default, no attributes are mapped or cleared until an admin sets names.
        property.setDefaultValue("");
        property.setType(ProviderConfigProperty.STRING_TYPE);
        property.setHelpText("Define which attributes from the group object should be mapped to the user. They wil be prefixed with 'groupSelected.<attributeName>'." +
                            " Seperate multiple valus with a comma (without a space)");
        configProperties.add(property);
    }
    // Methods
    //-----------------------------------------------------------------------------------------
    @Override
    public Authenticator create(KeycloakSession keycloakSession) {
        // A new instance for each session, so the debug flag of one login is not another's.
        return new GroupSelectionAuthenticator();
    }

    @Override
    public void init(Config.Scope scope) {
        // NOOP
    }

    @Override
    public void postInit(KeycloakSessionFactory keycloakSessionFactory) {
        // NOOP
    }

    @Override
    public void close() {
        // NOOP
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }

    @Override
    public String getHelpText() {
        return "The user is forced to select the group to login with.";
    }

    @Override
    public List<ProviderConfigProperty> getConfigProperties() {
        return configProperties;
    }

    @Override
    public String getDisplayType() {
        return "Group Selection";
    }

    @Override
    public String getReferenceCategory() {
        return "Group Selection";
    }

    /**
     * true lets admins attach a config to the execution; without one the authenticator sees a null
     * config, keeps debug off and maps nothing.
     */
    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public AuthenticationExecutionModel.Requirement[] getRequirementChoices() {
        return REQUIREMENT_CHOICES;
    }

    /**
     * false, so the step offers no user setup, which matches setRequiredActions doing nothing.
     */
    @Override
    public boolean isUserSetupAllowed() {
        return false;
    }

}
