package com.milator.cdaily.support.licensing;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum Feature {

    /**
     * Advanced Search Features
     */
    ADVANCED_SEARCH(0),
    /**
     * Standard Feature Set
     */
    BASIC_FEATURESET(100),
    /**
     * Licensed feature to download data anonymously
     */
    ANONYMOUS_DATA_EXPORT(2),
    /**
     * File attachments
     */
    ATTACHMENTS(3),
    CONFIG_GROUPS(5),
    CONFIG_SECURITY(6),
    CONFIG_USERS(7),
    CSV_EXPORT(8),
    PLANNER_VIEW(13),
    TIMEZONE_SUPPORT(21),
    CONFIG_DATABASE(4),
    INTERNAL_HEADER(10),
    /**
     * Allows the management of locations.
     */
    LOCATIONS(11),
    MANAGE_SECURITY(12),
    PUBLIC_ADD(14),
    TICKETING_EXPORT(30),
    TICKETING_IMPORT(31),
    UNLIMITED_EVENTTYPES(27),
    USER_NOTIFICATIONS(23),
    USER_REMINDERS(28),
    MULTIPLE_CALENDARS(25),
    RADIUS_SEARCH(29, "Config_Feature_RADIUS_SEARCH.htm"),
    RESOURCES(400, "292.htm", "ResourceManagement"),
    RESOURCE_UNLIMITED_RESOURCES(300, null, "AdvancedResourceManagement"),
    RESOURCE_ATTRIBUTES(17),
    RESOURCETYPES_RECURSIVE(16),
    SMS_REMINDER(18),
    SYNC_MODULE(19),
    TRANSFER_FILES(22),
    /**
     * Licensing Management
     */
    VIEW_LICENSE(24),

    /**
     * PRO Feature, includes all features tagged Pro only
     */
    PRO_FEATURESET(200),

    /**
     * ***P R O F E A T U R E ******
     */
    ALACARTE_ROLLUP(1, "AlaCarteCalendarInclusion.html"),
    CUSTOM_FIELDS(9, "CustomFields.htm"),
    RECURRING_IMPORTS(15, "PeriodicEventImport.htm"),
    SOCIAL_MEDIA(20, "1140.htm", "SocialNetworkIntegration"),
    VIRTUAL_HOST_MAPPING(26, "VirtualHostMapping.htm");

    // Common help feature help page
    private String helpURL = null;
    private String tutorialURL = null;

    private final int featureID;

    public int getFeatureID() {
        return featureID;
    }

    public String getHelpPage() {
        return helpURL;
    }

    public String getTutorialURL() {
        return tutorialURL;
    }

    Feature(int featureID, String... helpPages) {
        this.featureID = featureID;
        if (helpPages != null && helpPages.length > 0) {
            helpURL = helpPages[0];
            if (helpPages.length > 1)
                tutorialURL = helpPages[1];
        }

    }

    /**
     * For the passed featureID, find the feature by searching all values.
     *
     * @param featureID The featureID, as assigned in the enum
     * @return The feature, if found, otherwise null
     */
    public static Feature getFeatureByID(int featureID) {
        for (Feature c : values()) {
            if (c.getFeatureID() == featureID)
                return c;
        }
        return null;
    }

    public static Set<Feature> getSet(String features) {
        if (features == null)
            return Collections.emptySet();
        Set<Feature> returnValue = EnumSet.noneOf(Feature.class);
        String[] ids = features.split(",");
        for (String id : ids) {
            Feature val = getFeatureByID(Integer.parseInt(id));
            if (val != null) {
                returnValue.add(val);
            }
        }
        return returnValue;
    }

}
