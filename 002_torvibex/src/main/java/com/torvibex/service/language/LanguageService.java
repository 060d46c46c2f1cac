/*
 * Client proxy that sends listLanguages as a named remote call over the given AMF connection and
 * casts the reply to a Language list.
 */
package com.torvibex.service.language;

import com.torvibex.service.language.model.Language;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.validators.ClassDeserializationValidator;

import java.util.List;

public class LanguageService implements I_LanguageService
{
	private AMFConnection connection;
	
	public LanguageService(AMFConnection connection) 
	{
		this.connection = connection;
		// Registering the alias lets replies typed as language.Language deserialize into the local
		// Language class, and the allow pattern then permits creating it.
		AMFConnection.registerAlias("language.Language", Language.class.getCanonicalName());
		((ClassDeserializationValidator)SerializationContext.getSerializationContext().getDeserializationValidator()).addAllowClassPattern("com\\.torvibex\\.service\\.language\\.model\\..*");
	}

	@Override
	public List<Language> listLanguages() throws Exception
	{
		return (List<Language>)this.connection.call("LanguageService.listLanguages", new Object[0]);
	}

}
