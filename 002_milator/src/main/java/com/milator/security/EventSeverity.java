/*
 * Levels a security report can carry; each name also keys a configuration section.
 */
package com.milator.security;

public enum EventSeverity {
	NOTICE, WARN, EMERGENCY

}
