/*
 * Names the product's video tutorials and builds the icon link that opens one. Each Tutorial
 * constant carries a path segment, which also serves as its string form, and a caption key that is
 * looked up in a resource bundle. getTutorialLink takes the link from the bundle when there is a
 * per-tutorial entry, and otherwise builds it from a fixed base.
 */
package com.milator.cdaily.support.misc;

import com.milator.cdaily.support.CSSIcons;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class TutorialHelper {
	
	private static final String TUTORIAL_BASE = "http://www.vendor.example/tutorials/";   

	/**
	 * toString returns the path, so string concatenation of a constant gives its path segment.
	 */
	public enum Tutorial {
		ADDING_CALENDARS("AddCalendars"), ADDING_USERS_GROUPS("AddingUsersAndGroups"), ADD_EDIT_EVENTS(
				"AddEditEvents", "AddNewItem"), CALENDAR_SUBSCRIPTIONS("CalendarSharing"), MOBILE_VIEWER("MobileViewer"), NOTIFICATION_REMINDER(
				"NotificationsAndReminders", "RemindersAndNots"), PERMISSION_SECURITY_PART1("PermissionsAndSecurityPart1"), PERMISSION_SECURITY_PART2(
				"PermissionsAndSecurityPart2"), RECURRENCE_EXCEPTIONS("RecurrenceExceptions"), RESOURCE_MANAGEMENT(
				"ResourceManagement"), SOCIAL_NETWORK_INTEGRATION("SocialNetworkIntegration");

		private String path;
		private String caption;
		/**
		 * Without a separate caption, the path doubles as the caption's resource key.
		 */
		private Tutorial(String path) {
			this.path = path;
			this.caption = path;
		}

		private Tutorial(String path,String caption) {
			this.path = path;
			this.caption = caption;
		}
		
		public String getCaption() {
			return caption;
		}

		@Override
		public String toString() {
			return path;
		}
		
		/**
		 * Matches the path exactly and case-sensitively, so "AddEditEvents" gives ADD_EDIT_EVENTS,
		 * and an unknown name gives null.
		 */
		public static Tutorial getTutorial(final String tutorialName) {
			for (Tutorial t: Tutorial.values())
				if (t.toString().equals(tutorialName))
					return t;
			return null;
		}

	};
	
	/**
	 * Only static members are used, so no instance is created.
	 */
	private TutorialHelper() {
	}
	
		public static CSSIcons.CSSIcon getTutorialLink(Tutorial t,ResourceBundle rb) {
			String link;
			// A bundle key such as "AddCalendarsTutorialURL" overrides the default link, which is
			// the base plus the path and a trailing slash.
			if (rb.containsKey(t.toString()+"TutorialURL"))
				link = rb.getString(t.toString()+"TutorialURL");
			else
				link = TUTORIAL_BASE + t + '/';
			// The caption key is resolved through the bundle and inserted into the
			// "WatchTheBlankTutorial" pattern. If either key is missing, ResourceBundle throws
			// MissingResourceException.
			CSSIcons.CSSIcon icon = CSSIcons.getLinkIcon("open_video",link,MessageFormat.format(rb.getString("WatchTheBlankTutorial"),rb.getString(t.getCaption())));
			// Opens in a new window, with an id such as IDOpenTutorialAddCalendars.
			icon.setAttribute("target", "_blank").setId("IDOpenTutorial"+t);
			return icon;
		}


}
