package com.milator.cdaily.servlet;

import com.MilaTor.servlet.ParameterParser;
import com.milator.cdaily.business.User;
import com.milator.cdaily.business.notificationuser;
import com.milator.cdaily.support.WebApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for handling the common aspects of notification user. This
 * includes handling of integral and reminder logins.
 * <p/>
 * NU logins actually have three possible logins: Public (no user), Reminder
 * User or Integral User.
 * <p/>
 * An integral user is one where the login process has a valid <code>n_user_id</code>
 * and a provided <code>hash</code>. When the hash matches the notification user cookie,
 * the notification user's account is used. If the notification user has no user_id,
 * we set the user to be the public user.
 * <p/>
 * When the id or hash is not provided, we try to get the user as if this was a
 * normal page reference. If the user is unable to logon, false is returned.
 * <p/>
 * Non-integral logins are the actual reminder users. These start as the public
 * user and are matched to the notification user by the request parameters or
 * cookies. If this cannot be done, a login page specially for reminder users is
 * presented.
 */
public class NUServlet extends CalServlet
    {

    /** a small class to hold inputs and outputs to the login method. */
    static class NULoginParam {
        public User oUser;
        public notificationuser nu;
        public boolean bPublic;
        public boolean bIntegral;
        public boolean bSuccessful;

        NULoginParam()
            {
            bSuccessful = false;
            bIntegral = false;
            bPublic = true;
            nu = null;
            oUser = null;
            }
        }

    /**
     * @param request  normal servlet parameter
     * @param response normal servlet parameter
     * @param nup   holds the work space for the login process
     * @return true is logged in, false if not
     */
    public boolean loginUser(HttpServletRequest request, HttpServletResponse response, NULoginParam nup) throws IOException
        {

        ParameterParser pp = new ParameterParser(request, "UTF-8");
        nup.bIntegral = "1".equals(pp.getParameter("integral"));
        String hash = pp.getStringParameter("hash", getCookieValue(request, "hash"));
        int n_user_id = pp.getIntParameter("n_user_id", -1);

        // validate incoming request parameters and
        // get the user record separately for integral
        // and reminder users.
        boolean cookieSet=false;
        if (nup.bIntegral)
            if (hash == null || n_user_id <= 0)
                {
                // validation has failed, so lets try
                // the normal deal
                request.setAttribute("NoRedirect", Boolean.TRUE);
                nup.oUser = getUser(request, response);
                request.removeAttribute("NoRedirect");

                if (nup.oUser == null) return false;
                else
                    {
                    // keep the matching notification user for the caller
                    nup.nu = notificationuser.getByUser(nup.oUser.user_id);
                    nup.bSuccessful = true;
                    nup.bPublic = false;
                    }
                }
            else // validation was OK, so process !!!
                {
                nup.nu = new notificationuser(n_user_id);
                if (hash.equals(nup.nu.cookie))
                    {
                    if (nup.nu.user_id == null)
                        {
                        nup.oUser = WebApp.getPublicUser(request);
                        nup.bPublic = true;
                        }
                    else
                        {
                        nup.oUser = new User(nup.nu.user_id.intValue());
                        nup.bPublic = false;
                        }

                    nup.bSuccessful = nup.oUser != null && nup.oUser.user_id > 0;
                    return nup.bSuccessful;
                    }
                }
        else // reminder login....
            {

            // everyone starts with the public user
            nup.bPublic = true;
            nup.oUser = WebApp.getPublicUser(request);

            if (nup.nu == null)
                if (n_user_id > 0)
                    nup.nu = new notificationuser(n_user_id);
                else
                    {
                    String nuCookie = getCookieValue(request, "n_user_id");
                    if (nuCookie != null)
                        {
                        cookieSet = true;
                        nup.nu = new notificationuser(Integer.parseInt(nuCookie));
                        }
                    }

            if (nup.nu != null &&
                    (nup.nu.n_user_id <= 0 || hash == null || !hash.equals(nup.nu.cookie)))
                {
                if (cookieSet)
                    {
                    deleteCookie(request, response, "n_user_id");
                    deleteCookie(request, response, "hash");
                    }
                nup.nu = null;
                }


            if (nup.nu == null)
                {

                request.setAttribute("RequestURI", request.getRequestURI() + getParamString(request));

                try
                    {
                    getServletContext().getRequestDispatcher("/ReminderLogin.html").forward(request, response);
                    }
                catch (ServletException e)
                    {
                    // this would be bad - too late to do much now
                    WebApp.log("Doing forward! from nuservlet!", e);
                    }

                return false;
                }

            nup.bSuccessful = nup.oUser != null && nup.oUser.user_id > 0;
            return nup.bSuccessful;
            }

        return nup.bSuccessful;
        }

    /** gets a param string version of the incoming request so we can
     *  route to it right after setting up the session. Makes a normal
     *  URL of course, so, '?'s and escaping may be required */
    private static String getParamString(HttpServletRequest request)
        {
        StringBuffer ret = new StringBuffer(256);
        for (Enumeration e = request.getParameterNames(); e.hasMoreElements();)
            {
            String val = (String) e.nextElement();
            ret.append(encodeParam(val)).append('=').append(encodeParam(request.getParameter(val))).append('&');
            }

        if (ret.length() > 0)
            ret.setLength(ret.length() - 1);

        return (ret.length() > 0 ? "?" + ret.toString() : "");
        }

    /** URL encodes a single parameter name or value */
    private static String encodeParam(String s)
        {
        try
            {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
            }
        catch (UnsupportedEncodingException e)
            {
            return "";
            }
        }

    }
