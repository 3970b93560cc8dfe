package com.milator.cdaily.business;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Collects the warnings, errors, exceptions and conflicts produced while saving calitems.
 */
public class ItemSaveResult {

    /**
     * Types of conflicts that can be associated with this item.
     */
    public enum ConflictType {
        ResourceConflict,
        EventConflict
    }

    /**
     * Holds a conflicting item together with its conflict type and an optional resource conflict record.
     */
    public static class ConflictRecord {
        public calitem ciConflict;
        public ConflictType cfType;
        public ResourceConflict rcRecord;

        public ConflictRecord (calitem ci, ConflictType cfType, ResourceConflict rcRecord) {
            this.ciConflict = ci;
            this.cfType = cfType;
            this.rcRecord = rcRecord;
        }
    }

    /**
     * When holding an Array of thrown exceptions, this holds them plus a bit of additional data that was not stored
     * int the exception class.
     */
    public static class exRecord {
        public Exception ex;
        public String addlText;

        public exRecord (Exception e, String AddlText) {
            this.ex = e;
            this.addlText = AddlText;
        }
    }

    private ResourceBundle rb;

    public ItemSaveResult (ResourceBundle rb) {
        this.rb = rb;
    }
    /**
     * Get the resource bundle that was passed in the constructor.
     * @return Resource Bundle information.
     */
    public ResourceBundle getResourceBundle() {
        return rb;
    }

    // the global list
    private List<String> lstWarnings = new ArrayList<String> ();
    private List<exRecord> lstExceptions = new ArrayList<exRecord> ();
    private List<String> lstErrors = new ArrayList<String> ();
    private List<ConflictRecord> lstConflicts= new ArrayList<ConflictRecord> ();

    // add routines

    /**
     * Adds a translated Error from a mnemonic.
     * @param Mnemonic The string to find in the resource bundle
     */
    public void addErrorMnemonic(String Mnemonic) {
        try {
            addError(rb.getString(Mnemonic));
        } catch (MissingResourceException ex) {
            // resorucebundle error. Just add the text variable
            addError(Mnemonic);
        }
    }
    /**
     * Adds a text error.
     * @param strError The error text
     */
    public void addError(String strError) {
        lstErrors.add(strError);
    }

    /**
     * Adds a list of errors to the items.
     * @param list The error texts
     */
    public void addErrors(Iterable<String> list) {
        for (String str: list)
            addError(str);
    }
    /**
     * Adds a collection of errors. Errors are assumed to be mnemoics.
     * @param list The error mnemonics
     */
    public void addErrorMnemonics(Enumeration<String> list) {
        while (list.hasMoreElements()) {
            addErrorMnemonic(list.nextElement());
        }
    }
    /**
     * Adds a collection of errors. Errors are assumed to be mnemoics.
     * @param iterator The error mnemonics
     */
    public void addErrorMnemonics(Iterator<String> iterator) {
        while (iterator.hasNext())
            addErrorMnemonic(iterator.next());
    }

    /**
     * Adds a mnemonic that goes through translation.
     * @param Mnemonic The string to find in the resource bundle
     */
    public void addWarningMnemonic(String Mnemonic) {
        try {
            addWarning(rb.getString(Mnemonic));
        } catch (MissingResourceException ex) {
            // resorucebundle error. Just add the text variable
            addWarning(Mnemonic);
        }
    }
    /**
     * Adds a warning text that is not translated.
     * @param wrnWarning The warning text
     */
    public void addWarning(String wrnWarning) {
        lstWarnings.add(wrnWarning);
    }

    /**
     * Adds a basic exception.
     * @param ex The exception
     */
    public void addException(Exception ex) {
        addException(ex, null);
    }
    /**
     * Adds an exception to the list.
     * @param ex The exception
     * @param addText Optional additional text
     */
    public void addException(Exception ex, String addText) {
        lstExceptions.add(new exRecord(ex, addText));
    }

    /**
     * Adds a conflicting record to the list to return.
     * @param ciRecord object that caused the problem.
     * @param ctType Type of conflict.
     */
    public void addConflict(calitem ciRecord, ConflictType ctType) {
        addConflict(ciRecord, ctType, null);
    }

    /**
     * Adds a conflicting record to the list to return.
     * @param ciRecord object that caused the problem.
     * @param ctType Type of conflict.
     * @param rcConflict Optional resource conflict record.
     */
    public void addConflict(calitem ciRecord, ConflictType ctType, ResourceConflict rcConflict) {
        lstConflicts.add(new ConflictRecord(ciRecord, ctType, rcConflict));
    }

    // get and check routines

    /**
     * Determines if Resource Conflicts have been detected.
     * @return TRUE if there are conflicts, else FALSE if the list is empty.
     */
    public boolean hasConflicts() {
        return !lstConflicts.isEmpty();
    }
    /**
     * Determines if warnings happened.
     * @return TRUE if there are warnings.
     */
    public boolean hasWarnings() {
        return !lstWarnings.isEmpty();
    }
    /**
     * Determines if there are any errors or exceptions in the list.
     */
     public boolean hasErrors() {
         return !lstExceptions.isEmpty() || !lstErrors.isEmpty();
     }

     /**
      * Determines if there were no warnings, conflicts or errors.
      */
     public boolean wasTotallyClean () {
         return !hasWarnings() && !hasConflicts() && !hasErrors();
     }

     // access the data routines.

    /**
     * Gets the list of warnings. List is empty except when there are valid warnings.
     * @return The warnings.
     */
     public List<String> getWarnings() {
         return lstWarnings;
     }
    /**
     * Gets the list of errors. List is empty except when there are errors.
     * @return The errors.
     */
    public List<String> getErrors() {
        return lstErrors;
    }
    /**
     * Gets the list of exceptions. List is empty except when exceptions were added.
     * @return The exceptions.
     */
    public List<exRecord> getExceptions() {
        return lstExceptions;
    }
     /**
      * Gets the list of all the conflicts. Use the hasConflicts call before using this one.
      * @return The conflicts.
      */
     public List<ConflictRecord> getConflicts() {
         return lstConflicts;
     }
}
