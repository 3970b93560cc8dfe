package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.numeric.IntegerKeyObject;
import com.milator.cdaily.support.Logger;
import com.milator.cdaily.support.WebApp;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.json.JSONObject;

/**
 *  This is the class that represents ticketing accounts in cDaily.
 *  is intended to be used by ticketing integration functionality
 */
public class TicketingAccount extends WebBizObj implements IntegerKeyObject {

    public int account_id;   //  internal surrogate ID
    public int account_type = 4;  // the account type for TicketingAccount objects
    public String account_name;
    public boolean authenticated; // are the account credentials (in auth_data) current (represent account holder's permission for this site)
    public String auth_data;  // the account's authentication data
    public java.sql.Timestamp last_update; // time this record was last updated

    public static final String TUTORIAL = "http://www.vendor.example/tutorials/TicketingIntegration/";

    
    //start of methods dealing with auth_data and other metadata

    private JSONObject authData = null;  // working copy of the Auth Data stored in auth_data

    public JSONObject getAuthData() {
        if(authData == null){
            if(auth_data == null)
                authData = new JSONObject();  // the auth data is empty - allays make sure there is always an object here
            else
                authData = new JSONObject(auth_data); // we have auth_data, so use that in our working auth_data
        }
        return authData;
    }


    public TicketingAccount setType(String TA_Type){
        if(Character.isDigit(TA_Type.charAt(0)))   // makes code less error prone.
            throw new IllegalStateException();
        getAuthData(); // this is needed so that we do not have to worry about other data we are storing (adding to workingAuth data if it contains a different 'type'
        if(authData.has("_Type") && !authData.getString("_Type").equals(TA_Type)) {
            // ooops - a different type than the metadata claims to be - in other words switching account types (Eventbrite to BPT for example) - we need to make sure none of the old values are there!
            authenticated = false;
            authData = new JSONObject(); // different type of account - nothing we have is any good - clean it out authenticated false to make sure no data is leaked out that we think we are not
        }
        authData.put("_Type", TA_Type);
        return this;
    }

    public String getType(){
         return getAuthData().optString("_Type");  // should never be Null
    }

    /**
     *
     * @return null when the status cannot be determined
     */
    public Boolean isAuthenticated(){
         JSONObject auth = getAuthData();
         Boolean aBoolean = null; // represents the expected authenticated settings needed to be true if we have the expected data points
         if("BrownPaperTicket".equals(getType())){ // BPT does not use authentication the standard way.  It simply keeps track of the account name, and that is it. - but if we have it, it must be authenticated - BPT does not let the user over ride this.
             if(auth.has("account"))
                 aBoolean = authenticated;
         }
         else if(authenticated && auth.has("token"))  // we expect a token
            aBoolean = true;
        return aBoolean;
    }

    public String getToken(){
        return getAuthData().optString("token",null);
    }

    
    //   end of methods dealing with auth_data and other metadata
    
    /**
     *  updatePostStatus
     *  Queries 3rd-party API for the status of a post.  The status of the post object is then
     *  updated and the changes committed to the database
     *
     *  The actual implementation, is different for each type of ticketing account.
     *
     *
     * @param tap The TicketingAccountPost being queried
     */
    public void updatePostStatus(TicketingAccountPost tap){
        throw new IllegalStateException("UpdatePostStatus called for unknown account type=" +account_type);
    }

    public void deletePost(TicketingAccountPost tap, Logger log, ResourceBundle oRes) throws Exception{
        // each ticketing site will survivably have a unique API for delete a ticketing post.
        // this definition will allow TicketingAccount objects to survive,even if they
        // do not implement a workable deletePost method.
        System.out.println("Call to unimplemented deletePost!!!!!!!!");
    }

    /**
     * update
     * updates the database with the current state of the object.
     * Includes WebBizObj.update essencially overriding the default implementation
     * because Ticketing accounts store auth_data which must be updated just before
     * calling supper.update
     *
     * Note: if auth_data has not been read it will not change.
     *
     * @return true
     * @throws SQLException
     */
    public boolean update()throws SQLException {
        if(authData != null){
            auth_data = authData.toString(); // only sets auth data if the working copy has been loaded.
            authData = null;
        }
        last_update = new Timestamp(System.currentTimeMillis());
        super.update();
        return true;
    }


    public TicketingAccount(){
    }

    public TicketingAccount(ResultSet rs) {
        super(rs);
    }

    public TicketingAccount(int nKey) {
        super(cRecSource, aKeys[0] + "=" + nKey);
    }

    public int getKey() {
        return this.account_id;
    }

    public String toString(){
        return account_name;
    }

    private static ResultSetMetaData rsmd = null;
    private static final String[] aKeys = {"account_id"};
    private static final boolean bKeyIsAutoIncrement = true;
    private static final String cRecSource = "mediaacct";


    public static List<TicketingAccount> getItems(int... exclude ){
        if(exclude.length == 0){
            return listForCriteria(TicketingAccount.class, cRecSource, "account_type=4", null, null);
        }else if (exclude.length == 1){
            return listForCriteria(TicketingAccount.class, cRecSource, "account_type<>" + exclude[0], null, null);
        }else{
            StringBuilder sb = new StringBuilder(128);
            sb.append("account_type NOT IN (");
            for(int ex : exclude){
                sb.append(ex).append(',');
            }
            sb.setLength(sb.length() - 1);
            sb.append(')');
            return listForCriteria(TicketingAccount.class, cRecSource, sb.toString(), "account_name", null);
        }
    }
    

    public static List<TicketingAccount > getTicketingAccounts(boolean... includeUnauthorize ){
        if(includeUnauthorize.length == 0){
            return listForCriteria(TicketingAccount.class, cRecSource,  null, "account_name", null);
        }else{
            return listForCriteria(TicketingAccount.class, cRecSource,  "authenticated="+WebApp.getDBObject().getBooleanLiteral(includeUnauthorize[0]), "account_name", null);
        }

    }
    

    public static int getAuthenticatedTicketingAccountsCount(){
        int account_count =0;
        boolean authenticated ;
        for(TicketingAccount ta : TicketingAccount.getItems()){
            authenticated =ta.authenticated;
            if (authenticated)
                account_count++;
        }
        return account_count;
    }


    /**
     * This method was added to provide a summary for displaying a 'my ticketing accounts' option for user who can manage them
     * @param nUserId The user to get the accounts for
     * @return the authenticated ticketing accounts the user may use
     */
    public static List<TicketingAccount>  getAuthenticatedAccountsUserCanUse(int nUserId){
        return listForCriteria(TicketingAccount.class, cRecSource,
                "account_type=4 AND authenticated="+WebApp.getDBObject().getBooleanLiteral(true) +" AND account_id in (select secured_obj_id from vObjectUsers where user_id="+ nUserId + " AND secured_obj_type="+32783+" AND Token=?)",
                "account_name", new Object[]{"tok_Use"});
    }


    public static Vector<TicketingAccount> getAccountsUserHasTokenFor(int nUserId, String cTokenName){
        return getForCriteria(TicketingAccount.class, cRecSource,
                "account_type=4 AND account_id IN (SELECT secured_obj_id FROM vObjectUsers WHERE user_id = "+nUserId+" AND secured_obj_type="+32783+" AND Token=?)",
                "account_name", new Object[]{cTokenName});
    }

    public static int delete(int key) throws SQLException{
        return deleteForCriteria(TicketingAccount.class, cRecSource, aKeys[0] + " = " + key, null);

    }

    public String getRecSource() {
        return cRecSource;
    }

    public ResultSetMetaData getMetaData() {
        return rsmd;
    }

    public String[] getKeys() {
        return aKeys;
    }

    public boolean isKeyAutoIncrement() {
            return bKeyIsAutoIncrement;
    }

     static {
        rsmd = readMetaData(TicketingAccount.class, cRecSource);
        ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
    }

    public boolean updateOnInsDestination(){
        return true;
    }

}
