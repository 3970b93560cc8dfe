/*
 * Answers every license, limit and availability question permissively. Every limit is
 * Integer.MAX_VALUE and every cost is zero. Only a few feature switches depend on application
 * properties, read through WebApp rather than from license data.
 */
package com.milator.cdaily.support.licensing;

import com.milator.cdaily.business.User;
import com.milator.cdaily.support.WebApp;

import java.math.BigDecimal;

/**
 * Licensing model with no limits; some features are switched by application properties.
 */

public class NullLicensingModel extends AbstractLicensingModel {


    @Override
    public boolean areAnyFeaturesLicensed() {
        return true;
    }

    @Override
    public boolean isFeatureAvailable(Feature feature) {
        return true;
    }

    @Override
    public boolean isFeatureEnabled(Feature feature, User... loggedInUser) {
        // Features not named below stay enabled. Attachments, locations, time zones and à-la-carte
        // rollup are off unless their property is true, while anonymous data export stays on
        // unless EnableICalExport is false.
        boolean returnValue = true;

        switch (feature) {
            case ATTACHMENTS:
                returnValue = WebApp.getBooleanProperty("EnableAttachments", false);
                break;
            case ANONYMOUS_DATA_EXPORT:
                returnValue = WebApp.getBooleanProperty("EnableICalExport", true);
                break;
            case ALACARTE_ROLLUP:
                returnValue = WebApp.getBooleanProperty("EnableAlaCarteRollup", false);
                break;
            case LOCATIONS:
                returnValue = WebApp.getBooleanProperty("EnableLocations", false);
                break;
            case TIMEZONE_SUPPORT:
                returnValue = WebApp.getBooleanProperty("EnableTZSupport", false);
                break;
            case SMS_REMINDER:
                // SMS reminders count as enabled whenever the transport setting is present,
                // whatever its value.
                returnValue = WebApp.getProperty("SMSTransportProperties") != null;
                break;
            case RESOURCES:
            case RESOURCE_ATTRIBUTES:
            case RESOURCETYPES_RECURSIVE:
                // The three resource features share one switch and are on unless DisableResources
                // is true.
                returnValue = WebApp.getBooleanProperty("DisableResources", false) == false;
                break;
            default:
                break;
        }

        return returnValue;
    }

    @Override
    public boolean isFeatureLicenseValid() {
        return true;
    }

    @Override
    public boolean isLicensed() {
        return true;
    }

    @Override
    public int getMaxCalendars() {
        // Integer.MAX_VALUE stands for no limit, which is the same value FiveOLicensingModel maps
        // -1 to.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMaxEventTypes() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMaxResources() {
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isAnyFeatureLicensed() {
        return true;
    }

    @Override
    public BigDecimal getMonthlyCost(int cals) {
        return BigDecimal.ZERO;
    }

    @Override
    public int getMaxUsers() {
        return Integer.MAX_VALUE;
    }

    @Override
    public String getPackageName(int count) {
        return "Not Applicable";
    }

    @Override
    public LicenseModels getLicenseModelEnum() {
        return LicenseModels.Standard;
    }


}
