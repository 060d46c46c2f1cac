/*
 * Login operations: login returns a UserLogin, while logout and lease take an id string.
 */
package com.torvibex.service.login;

import com.torvibex.service.login.model.UserLogin;

public interface I_LoginService
{	
	UserLogin login(String username, String password) throws Exception;
	void logout(String id) throws Exception;
	void lease(String id) throws Exception;
}
