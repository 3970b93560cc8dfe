/*
 * Stores and queries security grants, each a row tying a group or user (entity_type plus
 * entity_id) to a token on an object type, either at app level (secured_obj_id of zero or less) or
 * on one instance (secured_obj_id above zero). Rows are read from the vObjectSecurity view, which
 * also supplies sort-order columns, but written to and deleted from the objectsecurity table.
 * Default grants come from candidatetokens, and several methods use vObjectUsers to resolve what a
 * user holds. Repair and cleanup methods run bulk SQL to remove dangling or inconsistent rows or
 * add missing ones.
 */
package com.milator.cdaily.business;

import com.MilaTor.db.BaseDBMetaData;
import com.MilaTor.net.ConnectionPool.MHdbConn;
import com.milator.cdaily.support.WebApp;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class objectsecurity extends WebBizObj {

   /**
    * The first five fields together form the record key listed in aKeys, so two rows differing in
    * any of them are distinct grants.
    */
   public int entity_id;
   public int entity_type;
   public int secured_obj_type;
   public int secured_obj_id;
   public String token;

   /**
    * These three fields are used only in ORDER BY clauses here and are never set by the insert
    * paths, so they matter only on rows read from the view.
    */
   public String type_name;
   public int type_sort_order;
   public int token_sort_order;

   public static final int ENTITY_TYPE_GROUP = 1;
   public static final int ENTITY_TYPE_USER = 2;

   private static final boolean bKeyIsAutoIncrement = false;
   private static final String cRecSource = "vObjectSecurity";
   private static final String cInsertDest = "objectsecurity";
   
   
   /**
    * Removes every grant held by one group or user, on app-level and instance rows alike.
    */
   static void deleteEntityReferences( final int entType, final int entID) throws SQLException {
       deleteForCriteria(objectsecurity.class, cInsertDest, 
               "entity_id=" + entID + " AND Entity_type=" + entType, null);
   }
   
   /**
    * Removes only the grants one entity holds on a single object instance, leaving its other
    * grants in place.
    */
   public static void deleteEntityReferencesForObject( final int entType, final int entID,
           final int objtype, final int objID ) throws SQLException {
       deleteForCriteria(objectsecurity.class, cInsertDest, 
               "entity_id=" + entID + " AND Entity_Type=" + entType + " AND secured_obj_id=" + objID
               + " AND secured_obj_type=" + objtype, null);
   }

   /**
    * Removes all grants on one object instance, whichever group or user holds them.
    */
   static void deleteObjectReferences( final int objType, final int objID) throws SQLException {
       deleteForCriteria(objectsecurity.class, cInsertDest, 
               "secured_obj_id=" + objID + " AND secured_obj_type=" + objType, null);
   }

   /**
    * Each group is visited once. A group counts as a creator when it holds tok_EditConfig for
    * object type 32775; getToken is called with -1, so no secured_obj_id filter is added. Outside
    * minimal security mode, and only when the user is enabled, the group must also contain the
    * user.
    */
   public static void setGroupDefaultPermissions( final int objType, final int objid, final int userID) throws SQLException {
       boolean userEnabled = new User(userID).isEnabled();
       Enumeration e = groups.getItems().elements();
       boolean minimalSecurity = WebApp.getBooleanProperty("MinimalSecurityMode");
       groups grp;
       while (e.hasMoreElements()) {
            grp = (groups) e.nextElement();
            // groups holding the app level config token get the creator defaults
            boolean creator = getToken(grp.group_id, ENTITY_TYPE_GROUP, -1, 32775, "tok_EditConfig") != null;
            // With a disabled user this narrowing is skipped, so every group holding the config
            // token still counts as a creator.
            if (!minimalSecurity && userEnabled) {
                creator &= grp.isUserMember(userID);
            }
            // In minimal security mode every group gets a grant set, creators the creator defaults
            // and the rest the plain defaults. Otherwise only creator groups get anything.
            if (minimalSecurity) {
                setEntityPermissions(ENTITY_TYPE_GROUP, grp.group_id, objType, objid, creator);
                continue;
            }
            if (creator) {
                setEntityPermissions(ENTITY_TYPE_GROUP, grp.group_id, objType, objid, creator);
            }
       }
   }
   
   /**
    * The creator flag picks which candidate tokens apply. Example: a token with is_default=1 and
    * creator_default=0 is inserted when creator is false and skipped when it is true. A token with
    * both flags set is inserted either way.
    */
   public static void setEntityPermissions( final int entType, final int entID, final int objType, final int objid, final boolean creator) throws SQLException {
       Vector perms = candidatetokens.getByObjTypeId(objType);
       candidatetokens perm;
       objectsecurity perm_obj;
       for (int Index = 0; Index < perms.size(); Index++) {
            perm = (candidatetokens)perms.elementAt(Index);
            if ( (perm.is_default == 1 && !creator) ||  (perm.creator_default == 1 && creator)) {
                perm_obj = new objectsecurity();
                perm_obj.entity_id = entID;
                perm_obj.entity_type = entType;
                perm_obj.secured_obj_type = objType;
                perm_obj.secured_obj_id = objid;
                perm_obj.token = perm.token;
                // The new row is written with update(). The record has five key columns and no
                // auto-increment key, so it is keyed entirely by the values set above.
                perm_obj.update();
           }    
       }
  }
  
    /**
     * Unlike setEntityPermissions, this grants creator-default tokens to one user and first checks
     * checkSecurity, so a token the user already holds for that instance is not added a second
     * time.
     */
    public static void setCreatorDefaultPermissions( final int objType, final int objid, final User user_rec) throws SQLException {
       Vector perms = candidatetokens.getByObjTypeId(objType);
       candidatetokens perm;
       for (Enumeration e = perms.elements(); e.hasMoreElements();) {
            perm = (candidatetokens) e.nextElement();
            if (perm.creator_default == 1 && !user_rec.checkSecurity(objType, objid, perm.token) ) {
                user_rec.addInstanceLevelToken(objType, objid, perm.token);
           }    
       }
  }
  
  
  /**
   * Each object type with a table gets a delete of instance rows whose secured_obj_id no longer
   * appears in that table's key field. After the per-type loop, instance rows held by missing
   * groups and missing users are deleted. An SQLException is logged rather than thrown, and any
   * deletes after the failing one are skipped.
   */
  static void cleanupAllReferences() {
      Vector objTypes = objecttypes.getItems();
      objecttypes objType;
      try {
          
          for (int Index = 0; Index < objTypes.size(); Index++) {
              objType = (objecttypes)objTypes.elementAt(Index);
              // Types with no table are skipped because the subquery needs a table name.
              if( objType.table_name == null) continue;
              deleteForCriteria(objectsecurity.class, cInsertDest, 
               "secured_obj_id > 0  AND secured_obj_type=" + objType.object_type_id 
               + " and secured_obj_id not in ( select " 
              + objType.field_name + " from " + objType.table_name.toLowerCase()+ ")" , null);
          }
          // check groups and users
          deleteForCriteria(objectsecurity.class, cInsertDest, 
               "secured_obj_id > 0  AND entity_type=" + objectsecurity.ENTITY_TYPE_GROUP  
               + " and entity_id not in ( select group_id from groups )" , null);
          deleteForCriteria(objectsecurity.class, cInsertDest, 
               "secured_obj_id > 0  AND entity_type=" + objectsecurity.ENTITY_TYPE_USER  
               + " and entity_id not in ( select user_id from users )" , null);
      } catch (SQLException  e) {
          WebApp.log("cleanupAllReferences()", e);
      }
  }
 
   

   /**
    * Looks for the grant through the view. If exactly one row matches, it is returned as is. With
    * none, or with several, a new row is built and written. This makes repeated calls with the
    * same arguments return the existing grant instead of adding another.
    */
   public static  objectsecurity addInstanceToken (int object_type_id, int object_id, int entity_type, int entity_id, String token)  throws SQLException  {
       objectsecurity toReturn = null;
       Vector existingEnties = getForCriteria(objectsecurity.class, cRecSource,
               "entity_type=" + entity_type + " AND entity_id=" + entity_id +
               " AND secured_obj_type=" + object_type_id + " AND secured_obj_id=" + object_id + 
               " AND token=?", null, new Object[] {token});
       if (existingEnties != null && existingEnties.size() == 1) {
           toReturn = (objectsecurity)existingEnties.elementAt(0);
       }  else {
           toReturn = new objectsecurity();
           toReturn.secured_obj_type = object_type_id;
           toReturn.secured_obj_id = object_id;
           toReturn.entity_type = entity_type;
           toReturn.entity_id = entity_id;
           toReturn.token = token;
           toReturn.update();
       }
       return toReturn;
   }

   public void delete() throws SQLException {
       // A zero or negative secured_obj_id marks an app-level grant. In that case the criteria
       // leave secured_obj_id out, so every row for this entity, object type and token is removed,
       // whatever its instance id.
       if (secured_obj_id <= 0)  {
         deleteForCriteria(objectsecurity.class, cInsertDest,
                 "entity_id=" + Integer.toString(entity_id)  + " " +
                 "AND entity_type=" + Integer.toString(entity_type) + " " +
                 "AND secured_obj_type=" + Integer.toString(secured_obj_type)
                 + " AND token=?", new Object[] {token});
       } else {
        deleteForCriteria(objectsecurity.class, cInsertDest,
                 "entity_id=" + Integer.toString(entity_id)  + " " +
                 "AND entity_type=" + Integer.toString(entity_type) + " " +
                 "AND secured_obj_type=" + Integer.toString(secured_obj_type) +
                 " AND secured_obj_id=" + Integer.toString(secured_obj_id) +
                 " AND token=?", new Object[] {token});
       }

         
   }

    /**
     * Results are ordered by entity_type, then entity_id, then token order, so all rows for one
     * group or user come out together.
     */
    public static Vector getAllEntitiesWithAccess(final int secured_obj_type, final int secured_obj_id) {
        final String criteria_string = "secured_obj_type=" + Integer.toString(secured_obj_type) +
         " AND secured_obj_id=" + Integer.toString(secured_obj_id) ;

     return getForCriteria(objectsecurity.class,cRecSource, criteria_string
         , "entity_type,entity_id,token_sort_order", null);
    }


    public static Vector getEntitiesWithToken(final int secured_obj_type, final int secured_obj_id, final String token ) {
        final String criteria_string = "secured_obj_type=" + Integer.toString(secured_obj_type) +
         " AND secured_obj_id=" + Integer.toString(secured_obj_id)  + " AND token=?";

     return getForCriteria(objectsecurity.class,cRecSource, criteria_string
         , "entity_type,entity_id,token_sort_order", new Object[] {token});
    }

    /**
     * Returns every instance-level grant in the view, grouped by object type and then by object
     * id.
     */
    static public Vector getAllInstanceSecurity() {
              return getForCriteria(objectsecurity.class, cRecSource
               , "secured_obj_id > 0", "secured_obj_type, secured_obj_id", null);
    }
   /**
    * The app-level and instance queries below differ only in the entity type, in whether
    * secured_obj_id is compared with <= 0 or > 0, and in the sort order used.
    */
   public static Vector getAppLevelByGroup(int group_id)  {
         return getForCriteria(objectsecurity.class, cRecSource,
                 "entity_id=" + Integer.toString(group_id) +
                " AND entity_type=" + Integer.toString(ENTITY_TYPE_GROUP) +
                 " AND secured_obj_id <= 0",
                 "type_sort_order, token_sort_order", null);
   }


   public static Vector getInstanceByGroup(int group_id)  {
         return getForCriteria(objectsecurity.class, cRecSource,
                "entity_id=" + Integer.toString(group_id) +
                " AND entity_type=" + Integer.toString(ENTITY_TYPE_GROUP) +
                 " AND secured_obj_id > 0",
                 "type_sort_order, token_sort_order", null);
   }

   public static Vector getInstanceByGroupAndType(int group_id, int type_id)  {
         return getForCriteria(objectsecurity.class, cRecSource,
                "entity_id=" + Integer.toString(group_id) +
                " AND entity_type=" + Integer.toString(ENTITY_TYPE_GROUP) +
                " AND secured_obj_type=" + Integer.toString(type_id) +
                 " AND secured_obj_id > 0",
                 "secured_obj_id,token_sort_order", null);
   }

   public static Vector getAppLevelByUser(int indID)  {
         return getForCriteria(objectsecurity.class, cRecSource,
                 "entity_id=" + Integer.toString(indID) +
                 " AND entity_type=" + Integer.toString(ENTITY_TYPE_USER) +
                 " AND secured_obj_id <= 0",
                 "type_sort_order, token_sort_order", null);
   }

   public static Vector getInstanceByUser(int indID)  {
         return getForCriteria(objectsecurity.class, cRecSource,
                 "entity_id=" + Integer.toString(indID) +
                 " AND entity_type=" + Integer.toString(ENTITY_TYPE_USER) +
                 " AND secured_obj_id > 0",
                 "type_sort_order, token_sort_order", null);
   }

   public static Vector getInstanceByEntityTypeAndObjectType(int entity_id, int entity_type, int object_type)  {
         return getForCriteria(objectsecurity.class, cRecSource, "entity_id=" + Integer.toString(entity_id) +
                 " AND entity_type=" + Integer.toString(entity_type) +
                 " AND secured_obj_type=" + Integer.toString(object_type) +
                 " AND secured_obj_id > 0", "secured_obj_id,token_sort_order", null);
   }
   
    /**
     * Unlike the Vector-returning queries, this one returns a List from listForCriteria. It
     * matches one exact secured_obj_id, so app-level rows are found only if object_id is passed as
     * their stored value.
     */
    public static List<objectsecurity> getTokensForEntityAndInstance( final int entity_id, final int entity_type, final int object_type, final int object_id) {
          return listForCriteria(objectsecurity.class, cRecSource, "entity_id=" + Integer.toString(entity_id) +
                  " AND entity_type=" + Integer.toString(entity_type) +
                  " AND secured_obj_type=" + Integer.toString(object_type) +
                  " AND secured_obj_id = " + Integer.toString(object_id), "secured_obj_id,token_sort_order", null);
    }
   
   public static Vector getInstanceByUserAndType(int userID, int object_type)  {
        return getInstanceByEntityTypeAndObjectType( userID, objectsecurity.ENTITY_TYPE_USER, object_type);
   }

    /**
     * Returns the grants that one entity holds on instances of ObjType, limited to instances where
     * userID holds tok_ManageSecurity according to vObjectUsers. The subquery correlates on the
     * view name cRecSource.
     */
    public static Vector getInstancesForObjectManagedByUser( final int userID, final int EntityType, final int EntID,  final int ObjType) {
        return getForCriteria(objectsecurity.class, cRecSource,
             "Entity_ID=" + EntID + " AND ENTITY_TYPE=" + EntityType + " AND secured_obj_id > 0 and secured_obj_type=" 
                 + ObjType + " and exists (select * from vObjectUsers VOU where user_id=" 
                + userID + " AND VOU.secured_obj_id=" + cRecSource  + ".secured_obj_ID " +
               " AND VOU.Secured_Obj_Type=" + cRecSource + ".secured_obj_type " +
                "AND VOU.token=?)", "secured_obj_id,token_sort_order", 
            new Object[]{"tok_ManageSecurity"});
    }

   
    /**
     * Builds unsaved candidate rows, one per object in each type's table that has no
     * tok_ManageSecurity grant at all. Their entity fields stay at 0. The object types listed in
     * the skip test and types with no table are ignored. One connection serves every type and is
     * freed after the loop. A failing type is printed and the loop continues.
     */
    public static Vector getOrphanedObjects() {
       final Vector objtypes = objecttypes.getItems();
       Vector toReturn =  new Vector ();
       objectsecurity cand;
       objecttypes objtype;
       MHdbConn trans = getDBConn();
       for (int Typendx = 0; Typendx < objtypes.size(); Typendx++) {
           objtype = (objecttypes) objtypes.elementAt(Typendx);
           // these object types are not checked for orphans
           if( objtype.table_name == null ||
                   objtype.object_type_id == 32773 ||
                   objtype.object_type_id == 32774 ||
                   objtype.object_type_id == 32780 ||
                   objtype.object_type_id == 32779 ||
                   objtype.object_type_id == 32778)  continue;
           // Example: for a type with field_name id and table_name Foo, this produces SELECT id AS
           // secured_obj_id FROM foo WHERE id NOT IN (...), with the token bound as the only
           // parameter.
           String sql = "SELECT " + objtype.field_name + " AS secured_obj_id" +
                   " FROM " + objtype.table_name.toLowerCase() +
                   " WHERE " + objtype.field_name + " NOT IN (SELECT DISTINCT SECURED_OBJ_ID from objectsecurity WHERE secured_obj_type=" +
                    objtype.object_type_id + " AND TOKEN=?)";
           try {
                PreparedStatement stmt = trans.cn.prepareStatement(sql);
                stmt.setString(1,"tok_ManageSecurity");
                ResultSet rs = stmt.executeQuery();
                while(rs.next()) {
                     cand = new objectsecurity();
                     cand.secured_obj_id =  rs.getInt(1);
                     cand.secured_obj_type = objtype.object_type_id;
                     cand.token = "tok_ManageSecurity";
                     toReturn.add(cand);
                }
                rs.close();
                stmt.close();
           } catch (SQLException sqlE) {
               sqlE.printStackTrace(System.out);
           }

       }
       if (trans != null)
         trans.freeConnection();
       return toReturn;
    }

   /**
    * Passes -1 as the instance id, so getToken adds no secured_obj_id filter.
    */
   public static objectsecurity getAppToken(final int group_id, int ent_type,  final int object_type, final String token)  {
         return getToken(group_id, ent_type, -1, object_type, token);
   }
   
   /**
    * The secured_obj_id clause is added only for ids above zero. The first row in type and token
    * sort order is returned, or null when nothing matches.
    */
   public static objectsecurity getToken(final int entity_id, final int entType, final int secured_object_id, final int object_type, final String token)  {
         final String statement = "entity_id=" + Integer.toString(entity_id) +
                   " AND entity_type=" + Integer.toString(entType) +
                   " AND secured_obj_type=" + Integer.toString(object_type) +
                   (( secured_object_id > 0 )?" AND secured_obj_id=" + Integer.toString(secured_object_id): "") +
                   " AND token=?";
         final Vector items = getForCriteria(objectsecurity.class, cRecSource, statement,
                 "type_sort_order, token_sort_order", new String[] {token});
         if (items.isEmpty())
             return null;
         return (objectsecurity)items.elementAt(0);
   }
   
   /**
    * Rows are collected into a buffer of 64 that doubles each time it fills: after 64 rows it
    * becomes 128, after 128 it becomes 256. The filled part is then copied into an exact-size
    * array and sorted ascending. With no rows, or when the query fails, an empty array is
    * returned, never null.
    */
   public static int[] getIDsUserHasTokenFor( final int user_id, final int obj_type_id, final String token) {
       
       int[] toReturn = new int[0];
       MHdbConn trans = getDBConn();
       final String SQL = "select distinct secured_obj_id from vObjectUsers where user_id="
                   + user_id + " AND secured_obj_type=" + obj_type_id
                   + " AND Token=?";
       try {
            PreparedStatement stmt = trans.cn.prepareStatement(SQL);
            stmt.setString(1,token);
            ResultSet rs = stmt.executeQuery();
            int[] toReturnTemp = new int[64];
            int Index = 0;
            while (rs.next()) {
               toReturnTemp[Index++] = rs.getInt(1);
               // The buffer grows right after the slot that fills it, so the next write always has
               // room.
               if (Index ==  toReturnTemp.length) {
                   int[] neww = new int[toReturnTemp.length * 2];
                   System.arraycopy(toReturnTemp, 0, neww, 0, toReturnTemp.length);
                   toReturnTemp = neww;
               }
            }
            rs.close();
            stmt.close();
            // The exact-size copy and the sort happen only when at least one id was read.
            // Otherwise toReturn stays at length zero.
            if (Index > 0) {
                toReturn = new int[Index];
                System.arraycopy(toReturnTemp, 0, toReturn, 0, Index);
                Arrays.sort(toReturn);
            }
            
       } catch (SQLException sqlE) {
          WebApp.log("Executing query[" + SQL + "]", sqlE);
          // On failure the connection is rolled back and the empty array is returned. The finally
          // block still frees the connection, even though these branches return early.
          try {
             trans.cn.rollback();
             return toReturn;
          } catch (SQLException rollbackE) {
             return toReturn;
          }
       } finally {
        trans.freeConnection();
       }
       return toReturn;
   }

   /**
    * Counts matching rows in vObjectUsers and answers true for a count above zero. A failed query
    * is logged, rolled back and answered false.
    */
   public static boolean doesUserHaveTokenForAnyInstance( final int user_id, final int obj_type_id, final String token) {
       
       boolean toReturn = false;
       MHdbConn trans = getDBConn();
       final String SQL = "select count(*) from vObjectUsers where user_id="
                   + user_id + " AND secured_obj_type=" + obj_type_id
                   + " AND Token=?";
       try {
            PreparedStatement stmt = trans.cn.prepareStatement(SQL);
            stmt.setString(1,token);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
               toReturn = (rs.getInt(1) > 0);
            }
            rs.close();
            stmt.close();
            
       } catch (SQLException sqlE) {
          WebApp.log("Executing query[" + SQL + "]", sqlE);
          try {
             trans.cn.rollback();
             return toReturn;
          } catch (SQLException rollbackE) {
             return toReturn;
          }
       } finally {
        trans.freeConnection();
       }
       return toReturn;
   }
   
   /**
    * Copies tok_View and tok_Use from the calendar's own grants (type 32768, id calendar_id) to
    * type 32772 with id default_type. The NOT EXISTS clause skips any entity that already holds
    * that token there. A calendar with default_type of zero or less returns false without touching
    * the database.
    */
   public static boolean forceItemTypeSecurityForCalendar( final calendar cal )  {
       
       if (cal.default_type <= 0) 
           return false;
       boolean toReturn  = false;
       final String SQL = "insert into objectsecurity (entity_id,entity_type,secured_obj_type,secured_obj_id,token) "
                   + "select os.entity_id,os.entity_type,"
                   + 32772 + "," + cal.default_type + ","
                   + "os.token "
                   + "from objectsecurity os where "
                   + "secured_obj_type=" + 32768 + " and secured_obj_id="
                   + cal.calendar_id + " and token=? and "
                   + "not exists (select * from objectsecurity os2 "
                   + "where secured_obj_type=" + 32772 + " and secured_obj_id=" + cal.default_type
                   + " and token=? and os2.entity_id=os.entity_id and os2.entity_type=os.entity_type)";
       // copy two tokens: view and use
       final String [] tokens = new String[] {"tok_View", "tok_Use"};
       MHdbConn trans = getDBConn();
       PreparedStatement stmt = null;
       try {
           stmt = trans.cn.prepareStatement(SQL);
           // One prepared statement runs once per token. Both parameters take the same token, so
           // the copy and the existence check match.
           for (int Index = 0; Index < tokens.length; Index++) {
               stmt.setString(1,tokens[Index]);
               stmt.setString(2,tokens[Index]);
               stmt.executeUpdate();
           }
           // True is set only after both inserts finish. A failure in the second insert still
           // returns false, after a rollback attempt.
           toReturn = true;
       } catch (SQLException sqlE) {
          WebApp.log("Executing Statment [" + SQL + "]", sqlE);
          try {
            trans.cn.rollback();
          } catch (SQLException rollbackE) {
          }
       } finally {
           if (stmt != null) {
               try { 
                   stmt.close();
               } catch (SQLException e) {
               }
           }
           trans.freeConnection();
       }
       return toReturn;
   }

   public static boolean doesSomeoneHaveToken(final int obj_type, final int secured_obj_id, final String token) {
      return  getForCriteria(objectsecurity.class, cRecSource, "secured_obj_type=" + Integer.toString(obj_type) +
                 " AND secured_obj_id=" + Integer.toString(secured_obj_id) +
               " AND token=?", null, new String[] { token }).size() > 0;

   }

   /**
    * Both -1 values widen the repair to all object types and all instance-level rows.
    */
   public static final int repairApprovalRelatedFlags() {
      return repairApprovalRelatedFlags(-1,-1);
   }
   /**
    * Builds three DELETE statements with the same scope prefix. objectType -1 means any type, and
    * objectID -1 means every secured_obj_id above zero. Example: objectType 5 with objectID -1
    * gives "delete from objectsecurity where  secured_obj_type=5 and secured_obj_id>0 and ...".
    * The count returned is the sum of rows the three statements delete.
    */
   public static final int repairApprovalRelatedFlags(final int objectType, final int objectID) {

        int toReturn = 0;
        String delete_sql = "delete from objectsecurity where ";
        if( objectType != -1) 
           delete_sql += " secured_obj_type=" + objectType + " and ";
        if( objectID == -1)
            delete_sql += "secured_obj_id>0 and ";
        else
            delete_sql += "secured_obj_id=" + objectID + " and ";
      
        // The first statement removes approval-related tokens from objects on which no entity at
        // all holds tok_Approve.
        delete_sql += "token in ('tok_DefaultApproved',"
                + "'tok_OwnApproved','tok_MailOnAdd',"
                + "'tok_MailOnEdit','tok_RevokeOnEdit') "
                + "and not exists (select * from objectsecurity os2 "
                + "where os2.secured_obj_type=objectsecurity.secured_obj_type "
                + "and os2.secured_obj_id=objectsecurity.secured_obj_id "
                + "and token='tok_Approve')";
        String dup_default_sql = delete_sql;
        delete_sql = "delete from objectsecurity where ";
        if( objectType != -1) 
           delete_sql += " secured_obj_type=" + objectType + " and ";
        if( objectID == -1)
            delete_sql += "secured_obj_id>0 and ";
        else
            delete_sql += "secured_obj_id=" + objectID + " and ";
        // this one repairs problems with own approved and no approve token
        delete_sql += "token ='tok_OwnApproved' "
                + "and not exists (select * from objectsecurity os2 "
                + "where os2.secured_obj_type=objectsecurity.secured_obj_type "
                + "and os2.secured_obj_id=objectsecurity.secured_obj_id "
                + "and os2.entity_type=objectsecurity.entity_type "
                + "and os2.entity_id=objectsecurity.entity_id "
                + "and token='tok_Approve')";
        final String dup_approv_sql = delete_sql;
        delete_sql = "delete from objectsecurity where ";
        if( objectType != -1) 
           delete_sql += " secured_obj_type=" + objectType + " and ";
        if( objectID == -1)
            delete_sql += "secured_obj_id>0 and ";
        else
            delete_sql += "secured_obj_id=" + objectID + " and ";
        // revoke on edit with approve token
        delete_sql += "token ='tok_RevokeOnEdit' "
                + "and exists (select * from objectsecurity os2 "
                + "where os2.secured_obj_type=objectsecurity.secured_obj_type "
                + "and os2.secured_obj_id=objectsecurity.secured_obj_id "
                + "and os2.entity_type=objectsecurity.entity_type "
                + "and os2.entity_id=objectsecurity.entity_id "
                + "and token='tok_Approve')";
        final String wrong_revoke_sql = delete_sql;
        MHdbConn conn = null;
        try {
            conn = getDBConn();
            Statement stmt = conn.cn.createStatement();
            // The three updates run in order on one statement. toReturn is assigned only after all
            // three finish, so if a later one fails, rows already deleted are not counted and 0 is
            // returned.
            toReturn = stmt.executeUpdate(dup_default_sql)
                    + stmt.executeUpdate(dup_approv_sql)
                    + stmt.executeUpdate(wrong_revoke_sql);
            stmt.close();

        } catch (SQLException  e) {
            System.out.println(e.toString());
        }  finally {
             if (conn != null) {
                try { conn.freeConnection(); }catch (Exception e) {} 
             }
        }
        return toReturn;
    }

    /**
     * Finds every tok_ManageSecurity row on an object type whose candidatetokens list tok_Edit as
     * an instance token, where the same entity lacks tok_Edit on the same object. It then adds
     * that tok_Edit row. The three parameters bind in the order the ? marks appear. Returns true
     * when at least one row was added.
     */
    public static boolean repairEditFlags()  throws SQLException {

        String criteria = "token=? AND secured_obj_type in (select object_type_id from candidatetokens where instance=1 and token=? ) and not"
               + " exists (SELECT * FROM vObjectSecurity os2 where token=? AND os2.secured_obj_id=" + cRecSource + ".secured_obj_id"
               + " AND os2.secured_obj_type=" + cRecSource + ".secured_obj_type AND "
               + " os2.entity_type=" + cRecSource + ".entity_type AND os2.entity_id=" + cRecSource + ".entity_id)";
        Object[] parms = new Object[] { "tok_ManageSecurity", "tok_Edit", "tok_Edit" };
        objectsecurity cand;
        Vector foundForCriteria = objectsecurity.getForCriteria(objectsecurity.class, cRecSource, criteria, null, parms);
        int saved = 0;
        for (int rNdx = 0; rNdx < foundForCriteria.size(); rNdx++) {
            cand = (objectsecurity)foundForCriteria.elementAt(rNdx);
            objectsecurity nEdit = new objectsecurity();
            nEdit.secured_obj_id = cand.secured_obj_id;
            nEdit.secured_obj_type = cand.secured_obj_type;
            nEdit.token = "tok_Edit";
            nEdit.entity_id = cand.entity_id;
            nEdit.entity_type = cand.entity_type;
            nEdit.update();
            saved++;
        }
        return saved > 0;
    }
   
        
   public static Vector getItems() {


     final String order_bys = "type_sort_order, token_sort_order";
     return getForCriteria(objectsecurity.class, cRecSource, null, order_bys, null);
   }
/**
 * Column metadata is read from the view once, at class load, and its names are forced to lower
 * case. The cast requires that readMetaData return a BaseDBMetaData, or class loading fails with
 * ClassCastException.
 */
private static ResultSetMetaData rsmd = null;
 static {
    rsmd = readMetaData(objectsecurity.class, cRecSource);
    ((BaseDBMetaData) rsmd).forceColumnNamesLowerCase();
 }


    public String getRecSource() {
        return cRecSource;
    }

    public ResultSetMetaData getMetaData() {
        return rsmd;
    }

     /**
      * The key spans all five identifying columns, since a grant has no surrogate id.
      */
     private final static String[] aKeys = new String[] {
       "entity_id",
       "entity_type",
       "secured_obj_type",
       "secured_obj_id",
       "token"  };

    public String[] getKeys() {
        return aKeys;
    }
    public boolean isKeyAutoIncrement() {
        return bKeyIsAutoIncrement;
    }

    public objectsecurity() {
        super();
    }

    public objectsecurity(ResultSet rs) {
        super(rs);
    }


    /**
     * Writes go to the objectsecurity table, while getRecSource points reads at the
     * vObjectSecurity view.
     */
    public String getInsertDestination() {
        return cInsertDest;
    }

   public boolean updateOnInsDestination() {
        return true;
    }



}
