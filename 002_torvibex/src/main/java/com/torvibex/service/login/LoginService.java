/*
 * Forwards login, logout and lease as named remote calls over the given AMF connection, with
 * arguments in a positional Object array. The constructor registers the UserLogin alias and allows
 * its model package, so it must run before login replies are read.
 */
package com.torvibex.service.login;

import com.torvibex.service.login.model.UserLogin;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;

public class LoginService implements I_LoginService
{

	private AMFConnection connection;
	
	public LoginService(AMFConnection connection) 
	{
		this.connection = connection;
		AMFConnection.registerAlias("login.UserLogin", UserLogin.class.getCanonicalName());
		// The client's class validator (per thread) creates only the model classes allowed here.
		((ClassDeserializationValidator)SerializationContext.getSerializationContext().getDeserializationValidator()).addAllowClassPattern("com\\.torvibex\\.service\\.login\\.model\\..*");
	}
	
	@Override
	public UserLogin login(String username, String password) throws Exception
	{
		// A reply of another type fails the cast with ClassCastException.
		return (UserLogin)this.connection.call("LoginService.login", new Object[]{username, password});
	}

	@Override
	public void logout(String id) throws Exception
	{
		this.connection.call("LoginService.logout", new Object[]{id});
	}

	@Override
	public void lease(String id) throws Exception
	{
		this.connection.call("LoginService.lease", new Object[]{id});
	}

}
