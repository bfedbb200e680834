/*
 * Answers any authentication challenge from the platform HTTP stack with the single username and
 * password given at construction; HxRequest installs it as the process-wide default.
 */
package com.pririria.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class RequestAuthenticator extends Authenticator {
	private final String username;
	private final String password;
	final HxRequest request;

	RequestAuthenticator(HxRequest request, String username, String password) {
		this.request = request;
		this.username = username;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(username, password.toCharArray());
	}
}
