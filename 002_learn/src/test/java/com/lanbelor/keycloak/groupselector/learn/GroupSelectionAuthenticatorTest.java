/*
 * Adds this module's opposite realm-role case: a user with one group and no realm role mappings
 * still gets the group's name attribute mapped and succeeds.
 */
package com.lanbelor.keycloak.groupselector.learn;

import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GroupSelectionAuthenticatorTest extends GroupSelectionTestBase
{
	@Test
	void logsInAUserWithoutRealmRoles()
	{
		groups.add(alpha);
		when(user.getRealmRoleMappings()).thenReturn(Set.of());
		authenticator.authenticate(context);
		verify(user).setAttribute("groupSelected.name", List.of("Alpha"));
		verify(context).success();
	}
}
