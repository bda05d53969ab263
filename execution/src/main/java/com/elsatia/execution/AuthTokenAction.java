/*
 * Maps the token actions retrieve and refresh to their lowercase wire names and back.
 */
package com.elsatia.execution;

public enum AuthTokenAction {

	RETRIEVE("retrieve"),
	REFRESH("refresh");
	
	private String _name;
	
	private AuthTokenAction(final String name) {
		_name = name;
	}
	
	public String getName() {
		return _name;
	}
	
    /**
     * Matches the lowercase name exactly, so "RETRIEVE" or null throws IllegalArgumentException.
     */
    public static AuthTokenAction fromValue(final String name) {
        for (final AuthTokenAction action : AuthTokenAction.values()) {
            if (action.getName().equals(name)) {
                return action;
            }
        }
        throw new IllegalArgumentException(name);
    }
	
}
