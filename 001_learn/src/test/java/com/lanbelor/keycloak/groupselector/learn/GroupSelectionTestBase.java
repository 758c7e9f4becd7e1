/*
 * Drives the factory-built authenticator through mocked Keycloak flow objects, so each test only
 * fills the mutable groups and config and then calls authenticate or action. Before each test the
 * context hands back the config model, the user, a self-returning form builder and one page
 * response, and the user holds one realm role, so the group count alone picks the path. Results
 * are read only through Mockito verification of user attributes and context outcomes, plus
 * captured standard output for the debug flag.
 */
package com.lanbelor.keycloak.groupselector.learn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.spi.HttpRequest;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowContext;
import org.keycloak.authentication.AuthenticationFlowError;
import org.keycloak.authentication.Authenticator;
import org.keycloak.authentication.AuthenticatorFactory;
import org.keycloak.forms.login.LoginFormsProvider;
import org.keycloak.models.AuthenticatorConfigModel;
import org.keycloak.models.GroupModel;
import org.keycloak.models.RoleModel;
import org.keycloak.models.UserModel;
import org.keycloak.provider.ProviderConfigProperty;
import org.mockito.InOrder;

/**
 * The jobs both modules offer, run through the authenticator that the registered factory creates,
 * as Keycloak finds it. Each module's GroupSelectionAuthenticatorTest adds its realm-role case.
 */
public abstract class GroupSelectionTestBase {

    protected final AuthenticationFlowContext context = mock(AuthenticationFlowContext.class);
    protected final UserModel user = mock(UserModel.class);
    /**
     * RETURNS_SELF makes each unstubbed builder call on the form return the form itself, so
     * chained calls keep working without stubbing each one.
     */
    protected final LoginFormsProvider form = mock(LoginFormsProvider.class, RETURNS_SELF);
    protected final Response page = mock(Response.class);
    /**
     * The map itself goes into the config model, so a later put, as in the debug test, is seen by
     * the next authenticate call.
     */
    protected final Map<String, String> config = new HashMap<>();
    /**
     * Insertion order is kept so the expected groupsToSelect array reads alpha then beta.
     */
    protected final Set<GroupModel> groups = new LinkedHashSet<>();
    protected final GroupModel alpha = group("alpha", "Alpha", "A-1");
    protected final GroupModel beta = group("beta", "Beta", "B-2");
    protected Authenticator authenticator;

    @BeforeEach
    void wireContext() {
        AuthenticatorConfigModel configModel = new AuthenticatorConfigModel();
        configModel.setConfig(config);
        // Each comma-separated entry comes back as a user attribute with the groupSelected.
        // prefix, so name becomes groupSelected.name.
        config.put("groupAttributeMapping", "name,uniqueIdentifier");
        when(context.getAuthenticatorConfig()).thenReturn(configModel);
        when(context.getUser()).thenReturn(user);
        when(context.form()).thenReturn(form);
        when(form.createForm("group_selection.ftl")).thenReturn(page);
        when(user.getGroups()).thenReturn(groups);
        // One mocked role lets the shared cases pass the realm-role check in both modules; each
        // module's own test overrides this with an empty set.
        when(user.getRealmRoleMappings()).thenReturn(Set.of(mock(RoleModel.class)));
        // The factory is found as Keycloak finds it, and create is given a null session.
        authenticator = registeredFactory().create(null);
    }

    @Test
    void keycloakLoadsTheFactoryAndItsConfig() {
        assertTrue(authenticator instanceof GroupSelectionAuthenticator);
        // The expected list is order-sensitive: debug first, then groupAttributeMapping.
        assertEquals(List.of("debug", "groupAttributeMapping"), registeredFactory().getConfigProperties().stream()
                .map(ProviderConfigProperty::getName).collect(Collectors.toList()));
    }

    @Test
    void oneGroupIsMappedWithoutThePage() {
        groups.add(alpha);
        authenticator.authenticate(context);
        verify(user).setAttribute("groupSelected.name", List.of("Alpha"));
        verify(user).setAttribute("groupSelected.uniqueIdentifier", List.of("A-1"));
        verify(context).success();
        // With exactly one group the choice is made without building any page.
        verify(context, never()).form();
    }

    @Test
    void severalGroupsGetThePage() {
        groups.addAll(List.of(alpha, beta));
        authenticator.authenticate(context);
        // The page offers group names, not attribute values.
        verify(form).setAttribute("groupsToSelect", new Object[] {"alpha", "beta"});
        verify(context).challenge(page);
        verify(context, never()).success();
        verify(user, never()).setAttribute(anyString(), anyList());
    }

    @Test
    void actionMapsAKnownGroup() {
        groups.addAll(List.of(alpha, beta));
        post("beta");
        authenticator.action(context);
        verify(user).setAttribute("groupSelected.name", List.of("Beta"));
        verify(user).setAttribute("groupSelected.uniqueIdentifier", List.of("B-2"));
        verify(context).success();
    }

    @Test
    void actionShowsBadGroupForAMissingEmptyOrUnknownChoice() {
        groups.addAll(List.of(alpha, beta));
        // Arrays.asList is used because it accepts a null element; post(null) leaves the
        // groupSelected parameter out of the form.
        for (String choice : Arrays.asList(null, "", "gamma")) {
            post(choice);
            authenticator.action(context);
        }
        verify(form, times(3)).setError("BadGroup");
        verify(form, times(3)).setAttribute("groupsToSelect", new Object[] {"alpha", "beta"});
        // Each of the three bad choices shows the page again instead of failing the flow outright.
        verify(context, times(3)).failureChallenge(AuthenticationFlowError.INVALID_CREDENTIALS, page);
        verify(context, never()).success();
        verify(user, never()).setAttribute(anyString(), anyList());
    }

    @Test
    void aStepWithoutConfigLogsInAndMapsNothing() {
        // With no config model, authenticate with one group and action with a posted known group
        // both succeed, and no attribute is removed or set.
        when(context.getAuthenticatorConfig()).thenReturn(null);
        groups.add(alpha);
        authenticator.authenticate(context);
        groups.add(beta);
        post("beta");
        authenticator.action(context);
        verify(context, times(2)).success();
        verify(user, never()).removeAttribute(anyString());
        verify(user, never()).setAttribute(anyString(), anyList());
    }

    @Test
    void refusesAUserWithoutGroupsAndAFlowWithoutUser() {
        // Groups start empty here, so the first call fails on groups; the second removes the user
        // entirely.
        authenticator.authenticate(context);
        when(context.getUser()).thenReturn(null);
        authenticator.authenticate(context);
        verify(context, times(2)).failure(AuthenticationFlowError.INVALID_USER);
        verify(context, never()).success();
    }

    @Test
    void resetsEveryConfiguredAttributeBeforeMapping() {
        // Gamma has no uniqueIdentifier stub, so the mock returns Mockito's default empty list,
        // and that attribute is cleared but never set.
        groups.add(group("gamma", "Gamma", null));
        authenticator.authenticate(context);
        // Both removals must come before the set, so a stale value from an earlier login cannot
        // survive next to the new one.
        InOrder order = inOrder(user);
        order.verify(user).removeAttribute("groupSelected.name");
        order.verify(user).removeAttribute("groupSelected.uniqueIdentifier");
        order.verify(user).setAttribute("groupSelected.name", List.of("Gamma"));
        verify(user, never()).setAttribute(eq("groupSelected.uniqueIdentifier"), anyList());
    }

    @Test
    void debugPrintsOnlyWhenTrue() {
        groups.add(alpha);
        // With the debug key absent and then set to false nothing is printed; only the literal
        // true turns on output, where every line carries the prefix.
        assertEquals("", stdoutOfAuthenticate());
        config.put("debug", "false");
        assertEquals("", stdoutOfAuthenticate());
        config.put("debug", "true");
        String out = stdoutOfAuthenticate();
        assertTrue(out.contains("KeycloakGroupSelector: Group: alpha"), out);
        assertTrue(out.contains("KeycloakGroupSelector: found group attribute: [A-1]"), out);
        assertTrue(out.lines().allMatch(line -> line.startsWith("KeycloakGroupSelector: ")), out);
    }

    /**
     * The name attribute is always stubbed; uniqueIdentifier is stubbed only when given, which
     * lets a test build a group missing that attribute.
     */
    protected static GroupModel group(String name, String nameAttribute, String uniqueIdentifier) {
        GroupModel group = mock(GroupModel.class);
        when(group.getName()).thenReturn(name);
        when(group.getAttribute("name")).thenReturn(List.of(nameAttribute));
        if (uniqueIdentifier != null) {
            when(group.getAttribute("uniqueIdentifier")).thenReturn(List.of(uniqueIdentifier));
        }
        return group;
    }

    private static AuthenticatorFactory registeredFactory() {
        // Each registered factory is instantiated and the first with the matching id is kept; if
        // none is registered, orElseThrow fails the test with NoSuchElementException.
        return ServiceLoader.load(AuthenticatorFactory.class).stream().map(ServiceLoader.Provider::get)
                .filter(factory -> "group-selector-authenticator".equals(factory.getId())).findFirst().orElseThrow();
    }

    /**
     * Each call replaces the getHttpRequest stub, so the latest post is what the next action call
     * reads.
     */
    private void post(String choice) {
        MultivaluedMap<String, String> parameters = new MultivaluedHashMap<>();
        if (choice != null) {
            parameters.putSingle("groupSelected", choice);
        }
        HttpRequest request = mock(HttpRequest.class);
        when(request.getDecodedFormParameters()).thenReturn(parameters);
        when(context.getHttpRequest()).thenReturn(request);
    }

    private String stdoutOfAuthenticate() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Standard output is swapped for a buffer with autoflush on, and the finally block
        // restores it even if authenticate throws, so later tests still print normally.
        System.setOut(new PrintStream(out, true));
        try {
            authenticator.authenticate(context);
        } finally {
            System.setOut(original);
        }
        // The bytes are decoded with the platform default charset.
        return out.toString();
    }
}
