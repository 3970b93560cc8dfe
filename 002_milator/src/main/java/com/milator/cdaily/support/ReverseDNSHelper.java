package com.milator.cdaily.support;

import com.milator.cdaily.business.User;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * Class to resolve DNS entries for the last browser and IP addresses in the background.
 */
public class ReverseDNSHelper implements Runnable {
    private String IPAddress,HostName;
    private final User user;
    private final String browser;
    
    /**
     * Creates an object but does nothing until the run method is called.
     * @param u The user to update.
     * @param browser The browser string to store.
     * @param IPAddress The IP address to resolve.
     */
    public ReverseDNSHelper(User u, String browser, String IPAddress) {
        this.user=u;
        this.browser=browser;
        this.setIPAddress(IPAddress);
    }
    
    /**
     * Called by the thread.
     */
    @Override
    public void run()  {
        try {
            InetAddress inetAddress = InetAddress.getByName(this.IPAddress);
            HostName = inetAddress.getHostName();
        } catch (UnknownHostException ex) {
            // keep the IP address as the host name
        }
        try {
            user.setLastBrowserAndIP(this.browser, this.HostName);
        } catch (SQLException ex) {
            System.out.println(ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * Call this before calling run()
     * @param IPAddress The IP address.
     */
    public final void setIPAddress(String IPAddress) {
        this.HostName=IPAddress; // if fetching the lookup fails.
        this.IPAddress=IPAddress;
    }
    
    /**
     * Returns the host name, which is the IP address given to setIPAddress until run() resolves it.
     * @return The host name.
     */
    public String getHostName() {
        // when the run() completes, this will be a better value.
        return HostName;
    }
}
