/*
 * Each method sends a call named TranslationService.<method> over the shared AMF connection, with
 * arguments in a positional Object array, and converts the reply to the declared type. The
 * constructor registers aliases for the three translation models and UserLogin and allows both
 * model packages, so it must run before replies are deserialized. findCodes alone normalizes the
 * reply shape; the others cast directly.
 */
package com.torvibex.service.translation;

import com.torvibex.service.login.model.UserLogin;
import com.torvibex.service.translation.model.Code;
import com.torvibex.service.translation.model.CodeFilter;
import com.torvibex.service.translation.model.Translation;

import java.util.Arrays;
import java.util.Collection;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;

public class TranslationService implements I_TranslationService
{
	private AMFConnection connection;
	
	public TranslationService(AMFConnection connection) 
	{
		this.connection = connection;
		AMFConnection.registerAlias("translation.Code", Code.class.getCanonicalName());
		AMFConnection.registerAlias("translation.CodeFilter", CodeFilter.class.getCanonicalName());
		AMFConnection.registerAlias("translation.Translation", Translation.class.getCanonicalName());
		AMFConnection.registerAlias("login.UserLogin", UserLogin.class.getCanonicalName());
		// The client's class validator (per thread) creates only the model classes allowed here.
		((ClassDeserializationValidator)SerializationContext.getSerializationContext().getDeserializationValidator()).addAllowClassPattern("com\\.torvibex\\.service\\.(translation|login)\\.model\\..*");
	}
	
	@Override
	public UserLogin login(String username, String password) throws Exception 
	{
		return (UserLogin)this.connection.call("TranslationService.login", new Object[]{username, password});
	}

	@Override
	public void logout(String id) throws Exception 
	{
		this.connection.call("TranslationService.logout", new Object[]{ id });
	}

	@Override
	public void lease(String id) throws Exception
	{
		this.connection.call("TranslationService.lease", new Object[]{id});
	}

	@Override
	public int getLanguageLastModified(String authenticationToken, String languageIdentifier) throws Exception
	{
		// The reply is read as any Number and narrowed with intValue, so a Double such as 1.7E9
		// becomes 1700000000 and fractions are dropped.
		return ((Number)this.connection.call("TranslationService.getLanguageLastModified", new Object[]{authenticationToken, languageIdentifier})).intValue();
	}

	@Override
	public int getModuleLastModified(String authenticationToken, String languageIdentifier, String module) throws Exception
	{
		return ((Number)this.connection.call("TranslationService.getModuleLastModified", new Object[]{authenticationToken, languageIdentifier, module})).intValue();
	}

	@Override
	public String getLanguageExport(String authenticationToken, String languageIdentifier, String format) throws Exception
	{
	    return (String)this.connection.call("TranslationService.getLanguageExport", new Object[]{authenticationToken, languageIdentifier, format});
	}

	@Override
	public String getModuleExport(String authenticationToken, String languageIdentifier, String module, String format) throws Exception 
	{
		return (String)this.connection.call("TranslationService.getModuleExport", new Object[]{authenticationToken, languageIdentifier, module, format});
	}

	@Override
	public Code[] findCodes(String authenticationToken, CodeFilter codeFilter, int[] codeIdList) throws Exception 
	{
		// AMF arrays arrive as a list or an untyped object array, so the elements are copied into a Code array;
		// any other returned type throws ClassCastException here.
		Object result = this.connection.call("TranslationService.findCodes", new Object[]{authenticationToken, codeFilter, codeIdList});
		// A null reply comes back as null, and an already typed Code array passes through
		// uncopied.
		if (result == null || result instanceof Code[])
			return (Code[])result;
		// For example, a List holding two Code objects becomes an Object[2] via toArray.
		Object[] items = result instanceof Collection ? ((Collection<?>)result).toArray() : (Object[])result;
		// copyOf then builds a Code[2], and an element that is not a Code throws
		// ArrayStoreException.
		return Arrays.copyOf(items, items.length, Code[].class);
	}

	@Override
	public Code insertCode(String authenticationToken, int codeId, String code, Translation[] translations) throws Exception
	{
		// codeId is autoboxed to an Integer in the argument array, and the reply is cast to a
		// single Code.
		return (Code)this.connection.call("TranslationService.insertCode", new Object[]{authenticationToken, codeId, code, translations});
	}
}
