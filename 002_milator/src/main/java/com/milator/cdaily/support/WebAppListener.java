/*
 * Connects servlet container lifecycle callbacks to the application: context startup and shutdown
 * are handed to WebApp, and an ending session has its editing helper saved under the logged-in
 * user's id.
 */
package com.milator.cdaily.support;

import com.milator.cdaily.business.User;
import com.milator.cdaily.support.misc.AdaptiveEditingHelper;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Listener for web application and session lifecycle events
 *
 */
public class WebAppListener implements ServletContextListener, HttpSessionListener {

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        WebApp.stopWebApp();
    }

    @Override
    public void contextInitialized(ServletContextEvent event) {
        WebApp.initWebApp(event.getServletContext());
    }

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        // we don't record events for this one
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent sessionEvent) {
        HttpSession session = sessionEvent.getSession();

        // The attribute key is the helper's fully qualified class name, so code that stores the
        // helper must use the same key or this lookup returns null.
        AdaptiveEditingHelper aeHelper = (AdaptiveEditingHelper) session
                .getAttribute(AdaptiveEditingHelper.class.getName());
        User oUser = (User) session.getAttribute("oUser");
        // Saving needs both objects: the helper holds the data and the user supplies the id it is
        // stored under.
        if (aeHelper == null || oUser == null) {
            // in this case, there is nothing to cleanup
            return;
        }
        AdaptiveEditingHelper.saveEditingHelper(oUser.user_id, aeHelper);
    }

}
