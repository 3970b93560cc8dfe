/*
 * Pricing data held as a JSON object with a "Packs" array, loaded from the bundled pricing
 * resource on first use. A pack is chosen as the first whose LicensedCalendars covers the request,
 * and per-feature costs are zero.
 */
package com.milator.cdaily.support.licensing;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public class FiveOPricingDataImpl extends AbstractPricingData {

    private JSONObject pricingData = null;

    public JSONObject getPricingData() {
        if (pricingData == null) {
            // A null result is not kept, so the next call tries the load again.
            pricingData = loadDataFromResourceFile(null);
        }
        return pricingData;
    }

    protected JSONObject getPricingInformation(int packageNumber) {
        // -1, meaning unlimited, becomes Integer.MAX_VALUE so that no finite pack matches it.
        if (packageNumber == -1)
            packageNumber = Integer.MAX_VALUE;
        JSONArray packs = getPricingData().getJSONArray("Packs");
        // The first match wins, so packs must be listed in ascending order. With packs of 3, 10
        // and 25, a request of 7 gets the 10 pack, and 40 falls through to the last pack.
        for (int index = 0; index < packs.length(); ++index) {
            JSONObject pack = packs.getJSONObject(index);
            if (packageNumber <= pack.getInt("LicensedCalendars"))
                return pack;
        }
        // return the last pack
        return packs.getJSONObject(packs.length() - 1);
    }

    public String getPackageName(int count) {
        JSONObject pack = getPricingInformation(count);
        return pack.getString("Name");
    }


    @Override
    public JSONObject getData(Feature feature) {
        // Returns the whole pricing object whatever feature is given.
        return getPricingData();
    }

    @Override
    public BigDecimal getMaximumCost(Feature feature) {
        return BigDecimal.ZERO;
    }

    @Override
    public BigDecimal getCost(Feature feature) {
        return BigDecimal.ZERO;
    }

    @Override
    public String getPricingOption(String key) {
        return getPricingData().optString(key, null);
    }

    @Override
    public LicenseModels getLicensingModelEnum() {
        return LicenseModels.FiveO;
    }
}
