package com.milator.cdaily.support.ticketing;

import java.io.IOException;

/**
 * Exception for problems encountered while working with a ticketing API.
 */
public class TicketingAPIException extends IOException {

    public TicketingAPIException() {
        super();
    }

    public TicketingAPIException(String msg) {
        super(msg);
    }
     
}
