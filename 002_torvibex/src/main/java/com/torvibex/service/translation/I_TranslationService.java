package com.torvibex.service.translation;

import com.torvibex.service.login.model.UserLogin;
import com.torvibex.service.translation.model.Code;
import com.torvibex.service.translation.model.CodeFilter;
import com.torvibex.service.translation.model.Translation;

/**
 * Repeats login, logout and lease so that these run against TranslationService rather than
 * LoginService.
 */
public interface I_TranslationService 
{
	UserLogin login(String username, String password) throws Exception;
	void logout(String id) throws Exception;
	void lease(String id) throws Exception;
	
	/**
	 * Gets the last modification time of the specified language.
	 */
	int getLanguageLastModified(String authenticationToken, String languageIdentifier) throws Exception;
	
	/**
	 * Gets the last modification time of the specified module in the specified language.
	 */
	int getModuleLastModified(String authenticationToken, String languageIdentifier, String module) throws Exception;
	
	/**
	 * Gets the export of the specified language in the given format.
	 */
	public String getLanguageExport(String authenticationToken, String languageIdentifier, String format) throws Exception;
	
	/**
	 * Gets the export of the specified module in the specified language in the given format.
	 */
	public String getModuleExport(String authenticationToken, String languageIdentifier, String module, String format) throws Exception;
	
	/**
	 * Filter and id list are sent exactly as passed, including null.
	 */
	public Code[] findCodes(String authenticationToken, CodeFilter codeFilter, int[] codeIdList) throws Exception;
	
	/**
	 * Sends the code with its translations and returns the Code the server sends back.
	 */
	public Code insertCode(String authenticationToken, int codeId, String code, Translation[] translations) throws Exception;
}
