package com.milator.cdaily.support.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An exception for all the validation errors in custom fields.
 * (may have a single error as well, in which case it functions like a normal exception).
 */
public class CustomFieldValidationException extends Exception implements Iterable<String>
{
  private final List<String> lst = new ArrayList<String>();
  
  /**
   * @return how many messages have been added.
   */
  public int getItemCount() { return lst.size(); }
  
  /**
   * Add a message which describes the error
   * @param aMsg the description of the error
   */
  public void addMessage(String aMsg) { lst.add(aMsg); }

  /**
   * @return an iterator function for getting the messages
   */
  public Iterator<String> iterator() { return lst.iterator(); }
}
