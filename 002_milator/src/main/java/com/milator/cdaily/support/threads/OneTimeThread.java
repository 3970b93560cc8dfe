package com.milator.cdaily.support.threads;

/**
 * The following tag indicates that this object's purpose is to do
 * something once and then be done.
 */

public interface OneTimeThread
{

}
