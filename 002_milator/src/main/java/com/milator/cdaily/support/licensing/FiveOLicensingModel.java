/*
 * Licensing model whose limits, feature availability and prices come from calendar "packs" in the
 * pricing data, each selected by a calendar count. A pricing helper is created on first use and
 * reused for every lookup. Limits come from the pack covering getMaxCalendars, features are gated
 * by calendar thresholds, and costs come from the pack for a requested count, with an optional
 * non-profit discount. findCalendarPackage works the other way, raising a calendar count until it
 * covers the counts and features reported as missing.
 */
package com.milator.cdaily.support.licensing;

import com.milator.cdaily.support.WebApp;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiveOLicensingModel extends StandardLicensingModel {

    private FiveOPricingDataImpl pricingData;

    private FiveOPricingDataImpl getPricingDataI() {
        if (pricingData == null)
            pricingData = new FiveOPricingDataImpl();
        return pricingData;
    }

    @Override
    public boolean isSkinny() {
        return false;
    }

    @Override
    public int getMaxResources() {
        JSONObject pack = getPricingDataI().getPricingInformation(getMaxCalendars());
        int value = pack.optInt("MaxResources", 1);
        // -1 in the pack marks no limit and is mapped to Integer.MAX_VALUE. A pack without
        // MaxResources allows 1.
        if (value == -1)
            return Integer.MAX_VALUE;
        return value;
    }

    @Override
    public int getMaxUsers() {
        JSONObject pack = getPricingDataI().getPricingInformation(getMaxCalendars());
        int value = pack.optInt("MaxUsers", 1);
        if (value == -1)
            return Integer.MAX_VALUE;
        return value;
    }

    @Override
    public boolean isFeatureAvailable(Feature featureID) {
        // Features not listed in the switch stay available. For example, with 10 licensed
        // calendars CONFIG_USERS is available, but CUSTOM_FIELDS needs 25.
        boolean flag = true;
        switch (featureID) {
            case RESOURCE_ATTRIBUTES:
            case RESOURCE_UNLIMITED_RESOURCES:
                // Resource attributes are offered only when the pack gives unlimited resources.
                flag = (getMaxResources() == Integer.MAX_VALUE);
                break;
            case CONFIG_SECURITY:
            case MANAGE_SECURITY:
            case CONFIG_USERS:
            case ADVANCED_SEARCH:
            case CONFIG_GROUPS:
                flag = (getMaxCalendars() >= 10);
                break;
            case ALACARTE_ROLLUP:
            case CUSTOM_FIELDS:
            case RECURRING_IMPORTS:
            case SOCIAL_MEDIA:
            case RADIUS_SEARCH:
                flag = (getMaxCalendars() >= 25);
                break;
            case RESOURCETYPES_RECURSIVE:
                flag = false;
                break;
            case VIRTUAL_HOST_MAPPING:
                flag = isModuleLicensed("VirtualHostMapping");
                break;
            case TRANSFER_FILES:
                // File transfer is offered only when the application is not running from a WAR
                // file.
                flag = !(WebApp.isWarFile());
                break;
        }

        return flag;
    }

    @Override
    public BigDecimal getMonthlyCost(int cals) {
        FiveOPricingDataImpl pricing = getPricingDataI();
        JSONObject pack = pricing.getPricingInformation(cals);
        BigDecimal returnValue = new BigDecimal(pack.getString("MonthlyCost"));
        // Check for non-profit...
        if (getBooleanProperty("nonProfit", false)) {
            if (returnValue.compareTo(new BigDecimal(pricing.getPricingData().optString("NoneProfitThreshold",
                    "0.00"))) <= 0) {
                BigDecimal pct = new BigDecimal(pricing.getPricingData()
                        .optString("NonProfitDiscount", "0.00"));
                pct = returnValue.multiply(pct);
                returnValue = returnValue.subtract(pct);
            }
        }
        return returnValue;
    }

    @Override
    public BigDecimal getMonthlyCostAnnualRate(int cals) {
        FiveOPricingDataImpl pricing = getPricingDataI();
        JSONObject pack = pricing.getPricingInformation(cals);
        BigDecimal returnValue = new BigDecimal(pack.getString("Cost"));
        // The annual Cost is spread over 12 months and rounded up to cents, so 500 gives 41.67.
        // The non-profit check then uses this rounded figure.
        returnValue = returnValue.divide(BigDecimal.valueOf(12), 2, BigDecimal.ROUND_UP);
        // Check for non-profit...
        if (getBooleanProperty("nonProfit", false)) {
            if (returnValue.compareTo(new BigDecimal(pricing.getPricingData().optString("NoneProfitThreshold",
                    "0.00"))) <= 0) {
                BigDecimal pct = new BigDecimal(pricing.getPricingData()
                        .optString("NonProfitDiscount", "0.00"));
                pct = returnValue.multiply(pct);
                returnValue = returnValue.subtract(pct);
            }
        }
        return returnValue;
    }

    @Override
    public LicenseModels getLicensingModelEnum() {
        return LicenseModels.FiveO;
    }

    @Override
    public AbstractPricingData getPricingData() {
        return getPricingDataI();
    }

    @Override
    public SortedMap<String, JSONObject> getPricingMap() {
        // Keys are calendar counts as strings, so the map sorts them as text: "-1", "10", "25",
        // "3". A later pack with the same count replaces an earlier one.
        SortedMap<String, JSONObject> returnValue = new TreeMap<>();
        JSONArray map = getPricingDataI().getPricingData().getJSONArray("Packs");
        for (int index = 0; index < map.length(); ++index) {
            JSONObject obj = map.getJSONObject(index);
            returnValue.put(Integer.toString(obj.getInt("LicensedCalendars")), obj);
        }
        return returnValue;
    }

    /**
     * Find the calendar package that covers the results of a missing check.
     *
     * @param missingResult The results of a missing check
     * @return The licensed calendar count of the package, or -1 for unlimited.
     */
    public int findCalendarPackage(ComponentLicensingModel.MissingCheckResult missingResult) {
        // relevantCounts must hold an entry for 32768, the starting count. If the matching pack is
        // unlimited (-1), all other checks are skipped.
        int calendarReq;
        // Start by selecting the package for the requested calendar count
        JSONObject pack = getPricingDataI()
                .getPricingInformation(missingResult.relevantCounts.get(32768).intValue());

        calendarReq = pack.getInt("LicensedCalendars");
        if (calendarReq != -1) {

            if (missingResult.relevantCounts.containsKey(32771)) {
                int count = missingResult.relevantCounts.get(32771).intValue();
                // Each rule only raises the requirement. A count of 8 here needs at least 3
                // calendars, while 12 needs at least 10.
                if (count <= 10) calendarReq = Math.max(calendarReq, 3);
                else calendarReq = Math.max(calendarReq, 10);
            }
            if (missingResult.relevantCounts.containsKey(32773)) {
                int count = missingResult.relevantCounts.get(32773).intValue();
                // For example, a start of 3 with a count of 4 here becomes 10, and any count above
                // 25 requires the unlimited package.
                if (count == 1)
                    calendarReq = Math.max(calendarReq, 3);
                else if (count <= 5)
                    calendarReq = Math.max(calendarReq, 10);
                else if (count <= 25)
                    calendarReq = Math.max(calendarReq, 25);
                else
                    calendarReq = Integer.MAX_VALUE;
            }
            /*
             * Any missing pro feature requires at least the 25 calendar package.
             */
            Set<Feature> projects = new HashSet<>(missingResult.featureMap.keySet());
            projects.retainAll(getProFeatures());
            if (!projects.isEmpty())
                calendarReq = Math.max(calendarReq, 25);
            // Unlimited is reported as -1.
            if (calendarReq == Integer.MAX_VALUE)
                calendarReq = -1;
        } // If calendarReq!=-1
        // The returned count is not looked up again in the packs, so it may differ from every
        // pack's LicensedCalendars value.
        return calendarReq;
    }

    @Override
    public String getPackageName(int calendars) {
        return getPricingDataI().getPackageName(calendars);
    }

    @Override
    public LicenseModels getLicenseModelEnum() {
        return (LicenseModels.FiveO);
    }

    public static Set<Feature> getProFeatures() {
        // A new set is built on each call, so callers may change it.
        return EnumSet.of(Feature.ALACARTE_ROLLUP,
                Feature.CUSTOM_FIELDS, Feature.RADIUS_SEARCH,Feature.PRO_FEATURESET,
                Feature.RECURRING_IMPORTS, Feature.SOCIAL_MEDIA,
                Feature.TICKETING_IMPORT, Feature.TICKETING_EXPORT, Feature.VIRTUAL_HOST_MAPPING);
    }

}
