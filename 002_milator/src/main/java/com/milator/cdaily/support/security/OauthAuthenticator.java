package com.milator.cdaily.support.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An authenticator that uses OAuth.
 */

public interface OauthAuthenticator {
    /**
     * Handles the redirect back from the authorization server.
     * 
     * @param request
     *            the HTTP request.
     * @param response
     *            the HTTP response.
     * @return true if the redirect was accepted
     */
    public boolean acceptRedirect(HttpServletRequest request, HttpServletResponse response);

    /**
     * Starts the authentication with the authorization server.
     * 
     * @param request
     *            the HTTP request.
     * @param response
     *            the HTTP response.
     * @return true if the request is resolved
     * @throws IOException
     *             if the response writing failed
     */
    public boolean initiateAuthentication(HttpServletRequest request, HttpServletResponse response) throws IOException;
}
