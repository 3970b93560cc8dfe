/*
 * Names the licensing models, maps stored numbers to them, and builds CSS that shows only the
 * elements tagged with one model's name.
 */
package com.milator.cdaily.support.licensing;

public enum LicenseModels {
    Standard, Component, FiveO;

    public static LicenseModels getValue(Object value) {
        int refValue;
        // 0, 1 and 2 follow declaration order, and other numbers give null. A non-numeric string
        // throws NumberFormatException.
        if (value instanceof Integer) {
            refValue = (Integer) value;
        } else {
            refValue = Integer.parseInt(value.toString());
        }
        switch (refValue) {
            case 0:
                return Standard;
            case 1:
                return Component;
            case 2:
                return FiveO;
            default:
                return null;
        }
    }

    public static String getModelCSS(int modelIndex) {
        StringBuilder sb = new StringBuilder(128);

        for (LicenseModels model : LicenseModels.values()) {
            sb.append('.').append(model.toString()).append(" { display: ");
            // Index 2 shows .FiveO and hides the other two. An out-of-range index hides all three.
            if (modelIndex == model.ordinal())
                sb.append(" block;");
            else
                sb.append(" none;");
            sb.append(" } \n");
        }

        return sb.toString();
    }
}
