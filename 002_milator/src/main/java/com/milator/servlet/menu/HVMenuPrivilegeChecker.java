package com.MilaTor.servlet.menu;

/**
 * Interface for checking if the user is allowed to see a Site Banner Menu Item.
 * For constraints to the menu item, add an element in the properties file: <code>menu_<i>x</i>.SecurityConstraint</code>
 */
public interface HVMenuPrivilegeChecker
{
    public static final String CONSTRAINT_TAG = "SecurityConstraint";

/**
 * Called from HVMenuItem9.createMenuFromProperties() to allow checking access to the menu item.
 * @param constraint String  Test the specified constraint 
 * @return true if this item should be included in the menu as visible to the user.
 */
public boolean checkConstraint(String constraint);
}   //HVMenuPrivilegeChecker interface
