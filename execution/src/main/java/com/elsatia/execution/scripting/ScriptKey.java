/*
 * Identifies a script by language name plus digest token, and both equals and hashCode use exactly
 * these two fields, so equal keys hash alike. The package-private constructor lets
 * ExecutableScript in this package create keys.
 */
package com.elsatia.execution.scripting;

import com.elsatia.util.HashCodeBuilder;
import com.elsatia.util.ObjectUtil;

/**
 * Complex key to identify a script by its language and token.
 *
 */
public final class ScriptKey {
	private final String _languageName;
	private final String _scriptToken;
	
	ScriptKey(String languageName, String scriptToken) {
		_languageName = languageName;
		_scriptToken = scriptToken;
	}

	public String getScriptToken() {
		return _scriptToken;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(_languageName).append(_scriptToken).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality needs the exact same runtime class, not a subclass.
		return this == obj || (obj != null && getClass() == obj.getClass() && ObjectUtil.equals(_languageName, ((ScriptKey) obj)._languageName) && ObjectUtil.equals(_scriptToken, ((ScriptKey) obj)._scriptToken));
	}
}
