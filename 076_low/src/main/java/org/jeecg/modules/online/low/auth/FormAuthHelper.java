/*
 * Merges database permission rows, typically one call per role, into a shared LowAppFormAuthModel
 * whose maps are mutated in place. Form operations, button operations, field read/update flags,
 * view-level flags and row-level scopes each have their own method. Most boolean merges only raise
 * a flag, so a true granted by one role survives a later false. buildViewAuth returns the
 * form-level super map that applyRecordAuth reads when a role has no record rows. applyFieldAuth
 * reports whether any field rows existed. Row scopes are merged by keeping the larger
 * LowAppFormAuthRecordModel per compareTo.
 */
package org.jeecg.modules.online.low.auth;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.modules.online.low.constant.AppConstants;
import org.jeecg.modules.online.low.entity.LowAppAuthField;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;
import org.jeecg.modules.online.low.entity.LowAppAuthOperation;
import org.jeecg.modules.online.low.entity.LowAppAuthRecord;
import org.jeecg.modules.online.low.enums.EasyAuthOperationEnum;
import org.jeecg.modules.online.low.enums.EasyAuthRecordEnum;
import org.jeecg.modules.online.low.enums.SuperAuthOptRecordEnum;
import org.jeecg.modules.online.low.enums.SuperAuthOptTableEnum;
import org.jeecg.modules.online.low.vo.LowAppFormAuthModel;

public class FormAuthHelper {

    /**
     * 把数据库表单相关操作权限应用到域模型中
     * @param formAuthModel
     * @param authOperationList
     */
    public static void applyFormOperations(LowAppFormAuthModel formAuthModel, List<LowAppAuthOperation> authOperationList){
        // A null or empty list leaves the model unchanged.
        if(authOperationList==null||authOperationList.size()==0){
            return;
        }
        // The model's own map is written, so results accumulate across calls for several roles.
        Map<String, Boolean> formOperations = formAuthModel.getFormOperations();
        for(LowAppAuthOperation authOperation:authOperationList){
            String opKey = authOperation.getOpKey();
            // Only a status equal to ONE_FLAG counts as granted; any other value, null included,
            // is false.
            boolean opStatus = AppConstants.ONE_FLAG.equals(authOperation.getOpStatus())?true:false;
            // The ADD operation is stored under its bare key; every other key fans out into a
            // _record and a _table entry below.
            if(EasyAuthOperationEnum.ADD.getOpKey().equals(opKey)){//addOpKey
                Boolean addOpKey = formOperations.get(opKey);
                // Written only when absent or false, so an earlier true wins: role A true then
                // role B false leaves true.
                if(addOpKey==null||addOpKey.equals(false)){
                    formOperations.put(opKey,opStatus);
                }
                continue;
            }
            // An opKey x produces the keys x_record and x_table, each merged with the same
            // raise-only rule.
            String record = opKey+"_record";
            Boolean recordOp = formOperations.get(record);
            if(recordOp==null||recordOp.equals(false)) {
                formOperations.put(record, opStatus);
            }
            String table = opKey+"_table";
            Boolean tableOp = formOperations.get(table);
            if(tableOp==null||tableOp.equals(false)) {
                formOperations.put(table, opStatus);
            }
        }
    }


    /**
     * 把按钮相关操作点应用到域模型中
     * @param formAuthModel
     * @param authOperationList
     */
    public static void applyButtonOperations(LowAppFormAuthModel formAuthModel, List<LowAppAuthOperation> authOperationList){
        Map<String, Boolean> formOperations = formAuthModel.getFormOperations();
        Map<String, Boolean> customButtonAuth = formAuthModel.getCustomButtonAuth();
        // An empty or null list is treated as unrestricted. Every key of both super enums is set
        // true, the all-buttons flag is raised, and each button key already present becomes true.
        if(authOperationList==null||authOperationList.size()==0){//表示该接口放行
            SuperAuthOptRecordEnum[] values = SuperAuthOptRecordEnum.values();
            for(SuperAuthOptRecordEnum val:values){
                formOperations.put(val.getOpKey(),true);
            }
            SuperAuthOptTableEnum[] values2 = SuperAuthOptTableEnum.values();
            for(SuperAuthOptTableEnum val:values2){
                formOperations.put(val.getOpKey(),true);
            }
            formAuthModel.setAllCustomButtonTrue(true);
            // Only keys already in the map are set here; buttons added by later calls pick up the
            // grant through the flag read below.
            if(customButtonAuth.keySet().size()>0){
                Set<String> customButtonKeySet = customButtonAuth.keySet();
                for(String key:customButtonKeySet){
                    customButtonAuth.put(key,true);
                }
            }
            return;
        }
        //是否所有自定义按钮都授权了
        boolean allCustomButtonTrue = formAuthModel.isAllCustomButtonTrue();

        for(LowAppAuthOperation authOperation:authOperationList){
            String opKey = authOperation.getOpKey();
            boolean opStatus = AppConstants.ONE_FLAG.equals(authOperation.getOpStatus())?true:false;
            //按钮类型的操作
            if("button".equals(authOperation.getOpType())){
                Boolean button = customButtonAuth.get(opKey);
                if(button!=null&&button.equals(true)){//存在true值不覆盖
                    continue;
                }
                /**
                 * 如果存在继承的角色有超级权限，则本权限可以设置为true
                 */
                customButtonAuth.put(opKey,opStatus||allCustomButtonTrue);
            }else{
                Boolean addOpKey = formOperations.get(opKey);
                if(addOpKey!=null&&addOpKey.equals(true)){//存在true值不覆盖
                    continue;
                }
                formOperations.put(opKey,opStatus);
            }
        }
    }


    /**
     * 把字段相关的权限应用到域模型中
     * @param formFieldRead
     * @param formFieldUpdate
     * @param authFieldList
     */
    public static boolean applyFieldAuth(Map<String, Boolean> formFieldRead, Map<String, Boolean> formFieldUpdate, List<LowAppAuthField> authFieldList,boolean superBooleanType){
        //表示此接口没有字段权限
        if(authFieldList==null||authFieldList.size()==0){
            // True means this role has no field rows, and the maps are untouched. Otherwise the
            // method returns false after merging.
            return true;
        }
        // Read and update are merged independently for each field key, and the same key may repeat
        // across rows or calls.
        for(LowAppAuthField authField:authFieldList){
            //只要有一个为true，则全为true
            if(AppConstants.ONE_FLAG.equals(authField.getAuthRead())){
                formFieldRead.put(authField.getFieldKey(),true);
            }else{
                //如果存在继承的超级权限，则可以为true
                formFieldRead.put(authField.getFieldKey(),superBooleanType||Boolean.TRUE.equals(formFieldRead.get(authField.getFieldKey())));
            }
            if(AppConstants.ONE_FLAG.equals(authField.getAuthUpdate())){
                formFieldUpdate.put(authField.getFieldKey(),true);
            }else{
                //如果存在继承的超级权限，则可以为true
                formFieldUpdate.put(authField.getFieldKey(),superBooleanType||Boolean.TRUE.equals(formFieldUpdate.get(authField.getFieldKey())));
            }
        }
        return false;
    }


    /**
     * 构建视图权限集合
     * @param formAuthModel
     * @param authFormList
     * @return
     */
    public static Map<String, Boolean> buildViewAuth(LowAppFormAuthModel formAuthModel,List<LowAppAuthForm> authFormList){
        if(authFormList==null||authFormList.size()==0){
            // An empty input yields null rather than an empty map.
            return null;
        }
        // Holds update, delete and read from form-type rows. Unlike the model's maps it is
        // overwritten, so the last form row in the list decides.
        Map<String,Boolean> superAuth = new HashMap<>();
        Map<String, Boolean> formOperations = formAuthModel.getFormOperations();

        Map<String, Map<String,Boolean>> viewAuthMap = formAuthModel.getViewAuthMap();

        for(LowAppAuthForm authForm:authFormList){
            String authType = authForm.getAuthType();
            //数据库表单
            if("desform".equals(authType)||"form".equals(authType)){
                boolean addAuth = AppConstants.ONE_FLAG.equals(authForm.getAuthCreate())?true:false;
                String addOpKey = EasyAuthOperationEnum.ADD.getOpKey();
                Boolean add = formOperations.get(addOpKey);
                // The add operation is only raised, never lowered, matching applyFormOperations.
                if(add==null||add.equals(false)) {
                    formOperations.put(addOpKey,addAuth);
                }
                boolean editAuth = AppConstants.ONE_FLAG.equals(authForm.getAuthUpdate())?true:false;
                boolean deleteAuth = AppConstants.ONE_FLAG.equals(authForm.getAuthDelete())?true:false;
                boolean readAuth = AppConstants.ONE_FLAG.equals(authForm.getAuthRead())?true:false;

                //superAuth
                superAuth.put("update",editAuth);
                superAuth.put("delete",deleteAuth);
                superAuth.put("read",readAuth);
            }else{//视图
                String viewId = authForm.getViewId();
                boolean editAuth = AppConstants.ONE_FLAG.equals(authForm.getAuthUpdate())?true:false;
                boolean deleteAuth = AppConstants.ONE_FLAG.equals(authForm.getAuthDelete())?true:false;
                boolean readAuth = AppConstants.ONE_FLAG.equals(authForm.getAuthRead())?true:false;
                Map<String,Boolean> viewAuth = viewAuthMap.get(viewId);
                // The first row for a viewId creates its map with all three flags. Later rows for
                // that view only raise flags that are absent or false.
                if(viewAuth==null){
                    viewAuth = new HashMap<>();
                    viewAuth.put("delete",deleteAuth);
                    viewAuth.put("update",editAuth);
                    viewAuth.put("read",readAuth);
                }else{
                    Boolean viewEdit = viewAuth.get("update");
                    if(viewEdit==null||viewEdit.equals(false)){
                        viewAuth.put("update",editAuth);
                    }
                    Boolean viewDelete = viewAuth.get("delete");
                    if(viewDelete==null||viewDelete.equals(false)){
                        viewAuth.put("delete",deleteAuth);
                    }
                    Boolean viewRead = viewAuth.get("read");
                    if(viewRead==null||viewRead.equals(false)){
                        viewAuth.put("read",readAuth);
                    }
                }
                // Storing back is needed for a newly created map and harmless for an existing one.
                viewAuthMap.put(viewId,viewAuth);
            }
        }

        // Holds no entries when every row was a view row.
        return superAuth;

    }

    /**
     * 应用行级权限到域模型中
     * @param formAuthModel
     * @param authRecordList
     * @param viewAuthMap 视图界面的权限集合
     */
    public static void applyRecordAuth(LowAppFormAuthModel formAuthModel, List<LowAppAuthRecord> authRecordList,Map<String,Boolean> viewAuthMap){
        // Keys are "read", "update" and "delete" on the empty-list path, and each row's scopeType
        // otherwise.
        Map<String, LowAppFormAuthRecordModel> recordAuth = formAuthModel.getRecordAuth();
        //如果为null，可能是视图接口，表单接口，超级角色自由访问
        if(authRecordList==null||authRecordList.size()==0){
            // With no record rows, each action whose super flag is true gets a candidate scope:
            // "own", or "join" for read, with subordinate false. This expects viewAuthMap to hold
            // all three keys.
            String[] keys = new String[]{"read","update","delete"};
            for(String key:keys){
                if(viewAuthMap.get(key).equals(true)){//超级角色才可以设置该行为
                    String scope = "own";
                    if(key.equals("read")){
                        scope  = "join";
                    }
                    LowAppFormAuthRecordModel sourceDateAuthRecord = new LowAppFormAuthRecordModel(scope,false);
                    LowAppFormAuthRecordModel compareDateAuthRecord = recordAuth.get(key);
                    if(compareDateAuthRecord==null){
                        recordAuth.put(key,sourceDateAuthRecord);
                        continue;
                    }
                    // A candidate replaces the stored scope only when the stored one compares
                    // lower, so the broadest scope across roles is kept.
                    int compareTo = compareDateAuthRecord.compareTo(sourceDateAuthRecord);
                    if(compareTo<0){//此行级权限大于对比的
                        recordAuth.put(key,sourceDateAuthRecord);
                    }
                }
            }
            return;
        }
        for(LowAppAuthRecord authRecord:authRecordList){
            //1是下属权限
            boolean subordinateAuth = authRecord.getSubordinate().equals(1);
            String scopeKey = authRecord.getScopeKey();
            String scopeType = authRecord.getScopeType();

            LowAppFormAuthRecordModel sourceDateAuthRecord = new LowAppFormAuthRecordModel(scopeKey,subordinateAuth);
            // The first row for a scopeType is stored directly; later rows replace it only if they
            // compare greater.
            LowAppFormAuthRecordModel compareDateAuthRecord = recordAuth.get(scopeType);
            if(compareDateAuthRecord==null){
                recordAuth.put(scopeType,sourceDateAuthRecord);
                continue;
            }
            int compareTo = compareDateAuthRecord.compareTo(sourceDateAuthRecord);
            if(compareTo<0){//此行级权限大于对比的
                recordAuth.put(scopeType,sourceDateAuthRecord);
            }
        }
    }

    /**
     * 应用简洁模型下的多记录权限到对象模型中
     * @param formAuthModel
     * @param authRecordList
     */
    public static void applyEasyRecordAuth(LowAppFormAuthModel formAuthModel, List<LowAppAuthRecord> authRecordList){
        // 这种情况如果应用了视图行级权限之后，后续不在设置视图行级权限信息了
        if(authRecordList==null||authRecordList.size()==0){
            // An empty list leaves both recordAuth and easyViewAuthMap unchanged.
            return ;
        }
        Map<String, LowAppFormAuthRecordModel> recordAuth = formAuthModel.getRecordAuth();
        //格式化数据库记录信息转换成读写改操作记录
        Map<String, LowAppFormAuthRecordModel> dbDate = buildRecordAuthMap(authRecordList);

        String[] keys = new String[]{"read","update","delete"};
        /**
         * 视图界面的读写删控制权限地址
         * true可用，false不可用（比如查看权限下只能有查询操作）
         */
        Map<String, Boolean> easyViewAuthMap = formAuthModel.getEasyViewAuthMap();
        for(String key:keys){
            LowAppFormAuthRecordModel sourceDateAuthRecord = recordAuth.get(key);
            LowAppFormAuthRecordModel compareDateAuthRecord = dbDate.get(key);
            // When the model has no scope for the action, the database one is taken. The view flag
            // becomes false for a "readonly" scope and true otherwise.
            if(sourceDateAuthRecord==null){
                recordAuth.put(key,compareDateAuthRecord);
                if("readonly".equals(compareDateAuthRecord.getScope())){
                    easyViewAuthMap.put(key,false);
                }else{
                    easyViewAuthMap.put(key,true);
                }
                continue;
            }
            // Same raise-only rule as applyRecordAuth: the database scope wins only when the
            // current one compares lower, and the view flag follows the winner.
            int compareTo = sourceDateAuthRecord.compareTo(compareDateAuthRecord);
            if(compareTo<0){//大于目前的
                recordAuth.put(key,compareDateAuthRecord);
                if("readonly".equals(compareDateAuthRecord.getScope())){
                    easyViewAuthMap.put(key,false);
                }else{
                    easyViewAuthMap.put(key,true);
                }
            }
        }
        //只要查询接口就永远为true，然后根据页面情况设置为false或true
        easyViewAuthMap.put("read",true);

    }

    /**
     * 根据角色的读写改查权限转换成LowAppFormAuthRecordModel
     * @param authRecordList
     * @return
     */
    private static Map<String, LowAppFormAuthRecordModel> buildRecordAuthMap(List<LowAppAuthRecord> authRecordList){
        // Each matching row overwrites all three entries, so the last matching row wins. Example:
        // RAUM then READONLY gives readonly for all three. Rows matching no enum type are skipped.
        Map<String, LowAppFormAuthRecordModel> objectObjectHashMap = new HashMap<>();
        for (LowAppAuthRecord record : authRecordList) {
            boolean superAuth = record.getSubordinate().equals(1);
            //全部不限制
            if(EasyAuthRecordEnum.RAUA.getType().equals(record.getScopeKey())){
                objectObjectHashMap.put("read",new LowAppFormAuthRecordModel("all",superAuth));
                objectObjectHashMap.put("update",new LowAppFormAuthRecordModel("all",superAuth));
                objectObjectHashMap.put("delete",new LowAppFormAuthRecordModel("all",superAuth));
            }else if(EasyAuthRecordEnum.RAUM.getType().equals(record.getScopeKey())){
                objectObjectHashMap.put("read",new LowAppFormAuthRecordModel("all",superAuth));
                objectObjectHashMap.put("update",new LowAppFormAuthRecordModel("own",superAuth));
                objectObjectHashMap.put("delete",new LowAppFormAuthRecordModel("own",superAuth));
            }else if(EasyAuthRecordEnum.RJUM.getType().equals(record.getScopeKey())){
                objectObjectHashMap.put("read",new LowAppFormAuthRecordModel("join",superAuth));
                objectObjectHashMap.put("update",new LowAppFormAuthRecordModel("own",superAuth));
                objectObjectHashMap.put("delete",new LowAppFormAuthRecordModel("own",superAuth));

            }else if(EasyAuthRecordEnum.READONLY.getType().equals(record.getScopeKey())){
                objectObjectHashMap.put("read",new LowAppFormAuthRecordModel("readonly",superAuth));
                objectObjectHashMap.put("update",new LowAppFormAuthRecordModel("readonly",superAuth));
                objectObjectHashMap.put("delete",new LowAppFormAuthRecordModel("readonly",superAuth));
            }

        }
        return objectObjectHashMap;
    }
}
