package com.MilaTor.net.IP;

/**
 * As name implies this class encapsulates an error situation around
 * a malformed IP address or subnet equivalent.
 */
public class MalformedIPAddressException extends Exception{
}
