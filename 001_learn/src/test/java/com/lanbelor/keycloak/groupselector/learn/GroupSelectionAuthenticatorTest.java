/*
 * Adds this module's realm-role rule to the shared cases: a user who has a group but an empty set
 * of realm role mappings is refused as an invalid user and never succeeds.
 */
package com.lanbelor.keycloak.groupselector.learn;

import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.keycloak.authentication.AuthenticationFlowError;

class GroupSelectionAuthenticatorTest extends GroupSelectionTestBase {

    @Test
    void refusesAUserWithoutRealmRoles() {
        groups.add(alpha);
        when(user.getRealmRoleMappings()).thenReturn(Set.of());
        authenticator.authenticate(context);
        verify(context).failure(AuthenticationFlowError.INVALID_USER);
        verify(context, never()).success();
    }
}
