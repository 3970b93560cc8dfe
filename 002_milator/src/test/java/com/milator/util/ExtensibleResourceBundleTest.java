/*
 * Checks that ExtensibleResourceBundle wraps a bundle and that setString adds or replaces keys on
 * the wrapper alone, while every other key is answered by the wrapped bundle. The chained
 * setString calls show that each call returns a bundle that takes further calls.
 */
package com.MilaTor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.Test;

/**
 * A list page's tour text filled in with the kind of thing listed (ListUsers, ListCals, ...).
 */
public class ExtensibleResourceBundleTest {

    @Test
    public void setStringOverridesAKeyAndLeavesTheRestToTheWrappedBundle() {
        ResourceBundle labels = new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] { { "ListTypeName", "Item" }, { "Next", "Next" },
                        { "ListIntro", "Click a {0} to edit it." }, { "User", "User" } };
            }
        };
        ResourceBundle rb = new ExtensibleResourceBundle(labels)
                .setString("ListTypeName", labels.getString("User"))
                .setString("ListTypeNamePlural", "Users");

        // ListIntro comes from the wrapped bundle, but its {0} is filled with the overridden
        // ListTypeName, so it reads User rather than Item.
        assertEquals("Click a User to edit it.",
                MessageFormat.format(rb.getString("ListIntro"), rb.getString("ListTypeName")));
        assertEquals("Users", rb.getString("ListTypeNamePlural"));
        assertEquals("Next", rb.getString("Next"));
        // The wrapped bundle still holds Item, so the override lives only in the wrapper.
        assertEquals("Item", labels.getString("ListTypeName"));
        // getKeys merges both sources: ListTypeNamePlural exists only on the wrapper.
        assertTrue(Collections.list(rb.getKeys()).containsAll(
                java.util.Arrays.asList("ListTypeName", "ListTypeNamePlural", "Next", "ListIntro")));
    }
}
