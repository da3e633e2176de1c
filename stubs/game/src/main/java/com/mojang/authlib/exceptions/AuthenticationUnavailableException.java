/*
 * Stand-in for the game's account library (authlib): the session server could not be reached.
 */
package com.mojang.authlib.exceptions;

public class AuthenticationUnavailableException extends AuthenticationException {
    public AuthenticationUnavailableException(String message) { super(message); }

    public AuthenticationUnavailableException(String message, Throwable cause) { super(message, cause); }
}
