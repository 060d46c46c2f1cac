/*
 * Declares the one remote operation that returns the available languages.
 */
package com.torvibex.service.language;

import com.torvibex.service.language.model.Language;

import java.util.List;

public interface I_LanguageService
{	
	List<Language> listLanguages() throws Exception;
}
