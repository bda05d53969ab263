/*
 * Holds a script's text with the directory, process id and flags used to run it, and derives a
 * ScriptKey from the language and a digest of the text. The seven-argument constructor does all
 * the setup; the four-argument one uses hash-code digesting with test mode and caching off. The
 * same text, language and digesting method always yield equal keys.
 */
package com.elsatia.execution.scripting;

import com.elsatia.container.config.ScriptDigestingMethod;
import com.elsatia.util.StringUtil;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Class holding a script and building a reader for it.
 *
 */
public class ExecutableScript {
	
	/**
	 * Shared instance built from empty strings for every argument.
	 */
	public static final ExecutableScript INVALID_SCRIPT = new ExecutableScript("", "", "", "");
	
	private final String _languageName;
	private final String _script;
	private final ScriptKey _scriptKey;
	private final String _scriptDir;
	private final String _processId;
	private final boolean _isTestMode;
	private final boolean _useCache;

	// Defaults to hash code digesting, not in test mode and without caching
	public ExecutableScript(String scriptDir, String scriptLanguage, String script, String processId) {
		this(scriptDir, scriptLanguage, script, processId, ScriptDigestingMethod.HASH_CODE, false, false);
	}
	
	public ExecutableScript(String scriptDir, String scriptLanguage, String script, String processId, ScriptDigestingMethod digestingMethod, boolean testMode, boolean useCache) {
		_languageName = scriptLanguage;
		_script = script;
		// The key is computed once here; a null script throws NullPointerException because the
		// token calls script.length().
		_scriptKey = new ScriptKey(scriptLanguage, buildScriptKeyToken(script, digestingMethod));
		// Scripts are grouped per language, e.g. dir "scripts" with language "js" gives
		// "scripts/js" where the separator is "/".
		_scriptDir = scriptDir + File.separator + scriptLanguage;
		_processId = processId;
		_isTestMode = testMode;
		_useCache = useCache;
	}
	
	public Reader buildScriptAsReader() {
		return new StringReader(_script);
	}

	public String getLanguageName() {
		return _languageName;
	}

	public ScriptKey getScriptKey() {
		return _scriptKey;
	}

	private String buildScriptKeyToken(String script, ScriptDigestingMethod digestingMethod) {
		String digestedScript;
		switch ( digestingMethod ) {
			case SHA256:
				digestedScript = DigestUtils.sha256Hex(script);
				break;
			case SHA512:
				digestedScript = DigestUtils.sha512Hex(script);
				break;
			default:
				// Covers HASH_CODE and any other method besides SHA256 and SHA512.
				digestedScript = Integer.toHexString(script.hashCode());
		}

		// Appends the text length, e.g. digest "1a2b" for a 10-character script gives "1a2b_10",
		// so equal tokens need both equal digest and equal length.
		return digestedScript	+ '_' + script.length();
	}

	/**
	 * @return true if the script is blank or null
	 */
	public boolean isBlank() {
		return StringUtil.isBlank(_script);
	}

	public String getScript() {
		return _script;
	}

	public String getScriptDir() {
		return _scriptDir;
	}

	public String getProcessId() {
		return _processId;
	}

	public boolean isTestMode() {
		return _isTestMode;
	}

	public boolean isUseCache() {
		return _useCache;
	}
}
