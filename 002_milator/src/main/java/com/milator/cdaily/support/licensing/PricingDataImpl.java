package com.milator.cdaily.support.licensing;

import com.MilaTor.string.StringUtil;

import java.math.BigDecimal;

import org.json.JSONObject;

/** 
 * Implementation of AbstractPricingData.
 * <p>Object data is retrieved based on the feature requested and returned.</p>
 * <p>If a particular feature is not found on the pricing page then null is returned.</p>
 * <p>All currency values are converted to BigDecimal values for accuracy.</p>
 */
public class PricingDataImpl extends AbstractPricingData {
   
   /** contains JSON data retrieved from pricing resources. */
   private JSONObject objData = null;
   
   
   public PricingDataImpl () {
      loadData(null);
   }
   
   public PricingDataImpl (String strURLorPath) {
      loadData(strURLorPath);
   }
   
   private void loadData (String strURLorPath) {
      if ((StringUtil.isEmpty(strURLorPath)) || (strURLorPath.charAt(0) == '/')) {
         objData = loadDataFromResourceFile(strURLorPath);
      }
      else {
         objData = new JSONObject(strURLorPath);
      }      
   }
   
   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractPricingData#getCost(com.milator.cdaily.support.licensing.Feature)
    */
   @Override
   public BigDecimal getCost(Feature feature) {
      BigDecimal retVal = null;      
      // Note that as objData is loaded using JSONObject all BigDecimal numbers
      // will be stored as String objects.  Need to use new BigDecimal semantics 
      // or you loose precision converting to a double/float.
      if ((objData != null) && (objData.has(feature.toString()))) {
         retVal = new BigDecimal((String) objData.getJSONObject(feature.toString()).get("cost"));
      }
      return retVal;
   }

   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractPricingData#getData(com.milator.cdaily.support.licensing.Feature)
    */
   @Override
   public JSONObject getData(Feature feature) {
      JSONObject retVal = null;
      
      if (objData == null) {
         System.err.println(getClass().getName() + ".getData(" + feature + ") objData==null!");
      }
      else {
         if (objData.has(feature.toString())) {
            retVal = objData.getJSONObject(feature.toString());
         }
         else {
            System.err.println(getClass().getName() + ".getData("+feature+") Feature: " + feature + " is not contained in objData!\n\nobjData=" + objData.toString(4));            
         }
      }
   
      return retVal;
   }

   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractPricingData#getMaximumCost(com.milator.cdaily.support.licensing.Feature)
    */
   @Override
   public BigDecimal getMaximumCost(Feature feature) {
      BigDecimal retVal = null;
      
      JSONObject objData = getData(feature);
      try {
         if (objData.has("maximum_cost")) {
            retVal = new BigDecimal(objData.getString("maximum_cost"));
         }
      }
      catch (Exception e) {
         System.err.println(getClass().getName() + ".getMaximumCost(" + feature.toString() + ") objData=" + objData);
         e.printStackTrace(System.err);
         throw e;
      }
      
      return retVal;
   }

   /* (non-Javadoc)
    * @see com.milator.cdaily.support.licensing.AbstractPricingData#getPricingOption(java.lang.String)
    */
   @Override
   public String getPricingOption(String strOptionName) {
      return objData.optString(strOptionName, null);
   }


   @Override
   public LicenseModels getLicensingModelEnum() {
      return LicenseModels.Standard;
   }

}
