/*
 * Base for pricing data: subclasses report per-feature costs and options. They can load their own
 * section of a JSON pricing file whose top level is keyed by implementing class names.
 */
package com.milator.cdaily.support.licensing;

import com.MilaTor.io.StreamUtils;
import com.MilaTor.string.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

import org.json.JSONObject;

public abstract class AbstractPricingData {

    private static final String PRICING_FILE = "/resources/FeaturePricing.json";

    public abstract BigDecimal getCost(Feature feature);

    public JSONObject getData(Feature editGroup) {
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    public BigDecimal getMaximumCost(Feature editGroup) {
        return getCost(editGroup);
    }

    public abstract LicenseModels getLicensingModelEnum();


    public abstract String getPricingOption(String option);

    protected JSONObject loadDataFromResourceFile(String fileName) {
        JSONObject data = null;

        InputStream is = null;
        // A null or empty name reads the bundled pricing resource, and a name starting with '/' is
        // opened as a file path. Any other name leaves the stream null, which is logged and
        // returns null.
        if (StringUtil.isEmpty(fileName))
            is = getClass().getResourceAsStream(PRICING_FILE);
        else {
            if (fileName.charAt(0) == '/') {
                try {
                    is = new FileInputStream(fileName);
                } catch (FileNotFoundException e) {
                    System.err.println("AbstractPricingDataImpl.loadData(\"" + fileName + "\") - " + e);
                }
            }
        }

        if (is == null) {
            System.err.println("AbstractPricingDataImpl.loadDataFromResourceFile(" + fileName
                    + ") is=null - Load of Data Failed!");
            return null;
        }

        try {
            String fConf = StreamUtils.streamToString(is, "UTF-8");

            data = new JSONObject(fConf);
        } catch (IOException e) {
            System.err
                    .println("AbstractPricingDataImpl.loadDataFromResourceFile(" + fileName + ") - " + e.toString());
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        // data is a JSONOBject, based on the name of this implementing class, determine the
        // inner JSONObject and return it.
        return data.getJSONObject(this.getClass().getName());
    }


}
