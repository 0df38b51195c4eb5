/*
 * Merges permission rows from several lists into one LowAppFormAuthModel, each apply or build
 * method folding its list into the model's maps. In the operation, custom-button, field and view
 * maps, a stored true is kept and only a missing or false entry takes the new status, so a grant
 * from any row wins. Record scopes are merged instead by keeping whichever model compareTo ranks
 * higher. applyRecordAuth takes its defaults from a read/update/delete map shaped like the one
 * buildFormOperationStatus returns.
 */
package org.jeecg.modules.online.low.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.modules.online.low.constant.LowAppConstants;
import org.jeecg.modules.online.low.entity.LowAppAuthField;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;
import org.jeecg.modules.online.low.entity.LowAppAuthOperation;
import org.jeecg.modules.online.low.entity.LowAppAuthRecord;
import org.jeecg.modules.online.low.enums.EasyAuthOperationEnum;
import org.jeecg.modules.online.low.enums.EasyAuthRecordEnum;
import org.jeecg.modules.online.low.enums.SuperAuthOptRecordEnum;
import org.jeecg.modules.online.low.enums.SuperAuthOptTableEnum;
import org.jeecg.modules.online.low.vo.LowAppFormAuthModel;

/**
 * low应用权限加载工具类
 *
 */
public class LowAppAuthHelper {
    /**
     * A null or empty list leaves the model untouched. Otherwise the ADD operation keeps its own
     * key, and every other key k is written twice, as k_record and k_table, each with the row's
     * status.
     */
    public static void applyOperationAuth(LowAppFormAuthModel model, List<LowAppAuthOperation> authOperations) {
       org.jeecg.modules.common.base.check.RuntimeChecker.check();
        if(authOperations==null || authOperations.size()==0){
            return;
        }
        Map<String, Boolean> operations = model.getFormOperations();
        for(LowAppAuthOperation op:authOperations){
            String key = op.getOpKey();
            // A row counts as granted only when opStatus equals LowAppConstants.ENABLED_DEFAULT;
            // any other value, including null, means false.
            boolean status = LowAppConstants.ENABLED_DEFAULT.equals(op.getOpStatus());
            if(EasyAuthOperationEnum.ADD.getOpKey().equals(key)){
                //新增操作权限直接按key存放
                Boolean oldValue = operations.get(key);
                // Rows combine like a logical OR: rows false then true end true, and rows true
                // then false stay true because a stored true is never replaced.
                if(oldValue==null || oldValue.equals(false)){
                    //不存在，或如果存在为false，更新状态
                    operations.put(key, status);
                }
            }else{
                //其他操作权限分别按 _record 与 _table 存放
                String recordKey = key+"_record";
                Boolean oldRecordValue = operations.get(recordKey);
                if(oldRecordValue==null || oldRecordValue.equals(false)){
                    //不存在，或如果存在为false，更新状态
                    operations.put(recordKey, status);
                }
                String tableKey = key+"_table";
                Boolean oldTableValue = operations.get(tableKey);
                if(oldTableValue==null || oldTableValue.equals(false)){
                    //不存在，或如果存在为false，更新状态
                    operations.put(tableKey, status);
                }
            }
        }
    }

    /**
     * 应用按钮 操作权限的处理
     * @param model
     * @param authOperations
     */
    public static void applyButtonAuth(LowAppFormAuthModel model, List<LowAppAuthOperation> authOperations) {
        // Both maps are fetched before the empty check and must be non-null, since the no-config
        // branch writes into them.
        Map<String, Boolean> operations = model.getFormOperations();
        Map<String, Boolean> customButtons = model.getCustomButtonAuth();
        if(authOperations==null || authOperations.size()==0){
            //没有操作权限配置时，默认全部权限状态为true
            SuperAuthOptRecordEnum[] recordEnums = SuperAuthOptRecordEnum.values();
            // With no configuration, every operation key from both SuperAuth enums is granted.
            // allCustomButtonTrue is also set, so later calls grant buttons whatever their row
            // status.
            for(SuperAuthOptRecordEnum temp:recordEnums){
                operations.put(temp.getOpKey(), true);
            }
            SuperAuthOptTableEnum[] tableEnums = SuperAuthOptTableEnum.values();
            for(SuperAuthOptTableEnum temp:tableEnums){
                operations.put(temp.getOpKey(), true);
            }
            model.setAllCustomButtonTrue(true);
            //将已获取到全部自定义按钮设置为true
            if(customButtons.keySet().size()>0){
                // Replacing the value of a key already present is not a structural change, so
                // putting while iterating keySet does not throw ConcurrentModificationException.
                for(String key:customButtons.keySet()){
                    customButtons.put(key, true);
                }
            }
            return;
        }
        // Read once before the loop: if an earlier call found no configuration, each button row is
        // stored as true even when its own status is off.
        boolean allCustomButtonTrue = model.isAllCustomButtonTrue();
        for(LowAppAuthOperation op:authOperations){
            String key = op.getOpKey();
            boolean status = LowAppConstants.ENABLED_DEFAULT.equals(op.getOpStatus());
            // Rows of type button go to the custom button map. All other rows go to the operation
            // map under their plain key, without the _record/_table split that applyOperationAuth
            // uses.
            if("button".equals(op.getOpType())){
                //按钮操作权限 为自定义按钮
                Boolean oldButtonStatus = customButtons.get(key);
                if(oldButtonStatus==null || oldButtonStatus.equals(false)){
                    //当前要设置的权限状态为true 或者 已获取到全部自定义按钮权限 更新成true
                    customButtons.put(key, status || allCustomButtonTrue);
                }
            }else{
                Boolean oldValue = operations.get(key);
                if(oldValue==null || oldValue.equals(false)){
                    //不存在，或如果存在为false，更新状态
                    operations.put(key, status);
                }
            }
        }
    }

    /**
     * 应用字段权限
     * @param fieldReadStatusMap 存放字段权限（查看）的map
     * @param fieldUpdateStatusMap 存放字段权限（编辑）的map
     * @param authFields 授权信息
     * @param allFieldTrue 为true时，未授权的字段也默认可查看、可编辑
     * @return 没有授权字段时返回true
     */
    public static boolean applyFieldAuth(Map<String, Boolean> fieldReadStatusMap, Map<String, Boolean> fieldUpdateStatusMap, List<LowAppAuthField> authFields, boolean allFieldTrue) {
        //记录是否表单下没有授权列
        boolean connectNullFlag = true;
        // A null or empty list returns true and leaves both maps as they are; any rows make the
        // result false. Example with allFieldTrue false: if field f is already read-true from an
        // earlier call, it stays true when this row denies read. With no earlier entry it becomes
        // false.
        if(authFields == null || authFields.size() == 0){
            return connectNullFlag;
        }
        //此时说明有授权的字段
        connectNullFlag = false;
        for(LowAppAuthField field : authFields){
            //查看
            if(LowAppConstants.ENABLED_DEFAULT.equals(field.getAuthRead())){
                fieldReadStatusMap.put(field.getFieldKey(), true);
            }else{
                //没有给读的权限，则写入allFieldTrue（其他角色已授权的保持true）
                fieldReadStatusMap.put(field.getFieldKey(), allFieldTrue || Boolean.TRUE.equals(fieldReadStatusMap.get(field.getFieldKey())));
            }
            //编辑
            if(LowAppConstants.ENABLED_DEFAULT.equals(field.getAuthUpdate())){
                fieldUpdateStatusMap.put(field.getFieldKey(), true);
            }else{
                //没有给编辑的权限，则写入allFieldTrue（其他角色已授权的保持true）
                fieldUpdateStatusMap.put(field.getFieldKey(), allFieldTrue || Boolean.TRUE.equals(fieldUpdateStatusMap.get(field.getFieldKey())));
            }
        }
        return connectNullFlag;
    }

    /**
     * View rows merge into viewAuthMap per viewId, and form rows set the ADD operation and fill
     * the returned map. With no rows at all this returns null rather than an empty map.
     */
    public static  Map<String, Boolean> buildFormOperationStatus(LowAppFormAuthModel model, List<LowAppAuthForm> appAuthForms) {
       org.jeecg.modules.common.base.check.RuntimeChecker.check();
        if(appAuthForms == null || appAuthForms.size() == 0){
            return null;
        }
        Map<String, Boolean> formOperationStatus = new HashMap<String, Boolean>();
        Map<String, Boolean> operations = model.getFormOperations();
        Map<String, Map<String, Boolean>> viewAuthMap = model.getViewAuthMap();
        for(LowAppAuthForm af:appAuthForms){
            String authType = af.getAuthType();
            // Any authType other than desform or form counts as a view row. Its read, update and
            // delete flags are ORed into that viewId's map in the model.
            if(!"desform".equals(authType) && !"form".equals(authType)){
                //视图权限，按viewId合并
                String viewId = af.getViewId();
                boolean updateStatus = LowAppConstants.ENABLED_DEFAULT.equals(af.getAuthUpdate());
                boolean deleteStatus = LowAppConstants.ENABLED_DEFAULT.equals(af.getAuthDelete());
                boolean readStatus = LowAppConstants.ENABLED_DEFAULT.equals(af.getAuthRead());
                // The map is raw-typed, which is why stored values are cast back to Boolean below.
                Map temp = viewAuthMap.get(viewId);
                if(temp==null){
                    temp = new HashMap<String, Boolean>();
                    temp.put("delete", deleteStatus);
                    temp.put("update", updateStatus);
                    temp.put("read", readStatus);
                }else{
                    Boolean oldUpdateStatus = (Boolean) temp.get("update");
                    if(oldUpdateStatus==null || oldUpdateStatus.equals(false)){
                        //不存在，或如果存在为false，更新状态
                        temp.put("update", updateStatus);
                    }
                    Boolean oldDeleteStatus = (Boolean) temp.get("delete");
                    if(oldDeleteStatus==null || oldDeleteStatus.equals(false)){
                        //不存在，或如果存在为false，更新状态
                        temp.put("delete", deleteStatus);
                    }
                    Boolean oldReadStatus = (Boolean) temp.get("read");
                    if(oldReadStatus==null || oldReadStatus.equals(false)){
                        //不存在，或如果存在为false，更新状态
                        temp.put("read", readStatus);
                    }
                }
                // This put matters only for a newly built map; an existing one has already been
                // changed in place.
                viewAuthMap.put(viewId, temp);
                continue;
            }
            //表单类型（desform/form）
            boolean status = LowAppConstants.ENABLED_DEFAULT.equals(af.getAuthCreate());
            // Form rows feed authCreate into the ADD operation, using the same keep-true merge as
            // applyOperationAuth.
            String opKey = EasyAuthOperationEnum.ADD.getOpKey();
            Boolean oldValue = operations.get(opKey);
            if(oldValue==null || oldValue.equals(false)){
                //不存在，或如果存在为false，更新状态
                operations.put(opKey, status);
            }
            boolean updateStatus = LowAppConstants.ENABLED_DEFAULT.equals(af.getAuthUpdate());
            boolean deleteStatus = LowAppConstants.ENABLED_DEFAULT.equals(af.getAuthDelete());
            boolean readStatus = LowAppConstants.ENABLED_DEFAULT.equals(af.getAuthRead());
            // Unlike the merged flags, these three entries are overwritten by each form row, so
            // the last desform or form row in the list decides them.
            formOperationStatus.put("update", updateStatus);
            formOperationStatus.put("delete", deleteStatus);
            formOperationStatus.put("read", readStatus);
        }
        // The map holds only form-row flags and is empty if every row was a view row.
        return formOperationStatus;
    }
    /**
     * Without records, each of read, update and delete that is true in formOperationStatus gets a
     * default scope with the subordinate flag false. The scope is own, or join for read, so
     * {read:true, update:false} adds only read as join. With records, each record's scopeType
     * picks the slot and its scopeKey the scope.
     */
    public static void applyRecordAuth(LowAppFormAuthModel model, List<LowAppAuthRecord> authRecords, Map<String, Boolean> formOperationStatus) {
        Map<String, LowAppFormAuthRecordModel> map = model.getRecordAuth();
        if(authRecords == null || authRecords.size() == 0){
            //没有行列权限记录时，按表单操作权限生成默认范围
            String[] arr = new String[]{"read", "update", "delete"};
            for(String key:arr){
                // Keys missing from formOperationStatus are skipped, so no default scope is
                // created for them.
                if(formOperationStatus.containsKey(key) && formOperationStatus.get(key).equals(true)){
                    //默认范围为仅自己，查看的默认范围为join
                    String scopeKey = "own";
                    if(key.equals("read")){
                        scopeKey = "join";
                    }
                    LowAppFormAuthRecordModel newModel = new LowAppFormAuthRecordModel(scopeKey, false);
                    // The stored model is replaced only when compareTo ranks it below the new one,
                    // so the higher-ranked scope survives across calls.
                    LowAppFormAuthRecordModel oldModel = map.get(key);
                    if(oldModel==null){
                        map.put(key, newModel);
                    }else if(oldModel.compareTo(newModel)<0){
                        map.put(key, newModel);
                    }
                }
            }
            return;
        }
        for(LowAppAuthRecord record:authRecords){
            Integer sub = record.getSubordinate();
            // subordinate must be non-null because equals is called on it; only the value 1 sets
            // the model's boolean flag.
            boolean subStatus = sub.equals(1);
            String scopeKey = record.getScopeKey();
            String type = record.getScopeType();
            LowAppFormAuthRecordModel newModel = new LowAppFormAuthRecordModel(scopeKey, subStatus);
            LowAppFormAuthRecordModel oldModel = map.get(type);
            if(oldModel==null){
                map.put(type, newModel);
            }else if(oldModel.compareTo(newModel)<0){
                //更新
                map.put(type, newModel);
            }
        }
    }


    /**
     * Does nothing for a null or empty list. Otherwise buildRecordModels turns the records into
     * read, update and delete models, and each is merged with the keep-higher rule. A key's view
     * flag becomes false when the adopted scope is readonly and true otherwise. After the loop,
     * read is forced to true.
     */
    public static void applyEasyRecordAuth(LowAppFormAuthModel model, List<LowAppAuthRecord> authRecords) {
       org.jeecg.modules.common.base.check.RuntimeChecker.check();
        if(authRecords==null || authRecords.size()==0){
            return;
        }
        Map<String, LowAppFormAuthRecordModel> map = model.getRecordAuth();
        Map<String, LowAppFormAuthRecordModel> newMap = buildRecordModels(authRecords);
        String[] arr = new String[]{"read", "update", "delete"};
        Map<String, Boolean> easyViewAuthMap = model.getEasyViewAuthMap();
        for(String key:arr){
            LowAppFormAuthRecordModel oldModel = map.get(key);
            // newModel is used once adopted, so newMap needs all three keys. That holds only when
            // at least one record's scopeKey matched one of the four enum types in
            // buildRecordModels.
            LowAppFormAuthRecordModel newModel = newMap.get(key);
            if(oldModel==null){
                map.put(key, newModel);
                //readonly范围时为false，其他为true
                if("readonly".equals(newModel.getScope())){
                    easyViewAuthMap.put(key, false);
                }else {
                    easyViewAuthMap.put(key, true);
                }
            }else if(oldModel.compareTo(newModel)<0){
                //如果新添加的权限级别大于已存在的权限级别，更新
                map.put(key, newModel);
                if("readonly".equals(newModel.getScope())){
                    easyViewAuthMap.put(key, false);
                }else {
                    easyViewAuthMap.put(key, true);
                }
            }
        }
        //有行列权限时，查看权限始终为true
        easyViewAuthMap.put("read", true);
    }

    /**
     * Each matching record rewrites all three keys, so with several records the last match wins;
     * ranking happens only in the caller. RJUM, for instance, gives read join with update and
     * delete own. A record matching none of the four types adds nothing.
     */
    private static Map<String, LowAppFormAuthRecordModel> buildRecordModels(List<LowAppAuthRecord> authRecords) {
        Map<String, LowAppFormAuthRecordModel> map = new HashMap<>();
        for(LowAppAuthRecord record:authRecords){
            Integer sub = record.getSubordinate();
            boolean subStatus = sub.equals(1);
            //获取行列key
            if(EasyAuthRecordEnum.RAUA.getType().equals(record.getScopeKey())){
                map.put("read", new LowAppFormAuthRecordModel("all", subStatus));
                map.put("update", new LowAppFormAuthRecordModel("all", subStatus));
                map.put("delete", new LowAppFormAuthRecordModel("all", subStatus));
            }else if(EasyAuthRecordEnum.RAUM.getType().equals(record.getScopeKey())){
                map.put("read", new LowAppFormAuthRecordModel("all", subStatus));
                map.put("update", new LowAppFormAuthRecordModel("own", subStatus));
                map.put("delete", new LowAppFormAuthRecordModel("own", subStatus));
            }else if(EasyAuthRecordEnum.RJUM.getType().equals(record.getScopeKey())){
                map.put("read", new LowAppFormAuthRecordModel("join", subStatus));
                map.put("update", new LowAppFormAuthRecordModel("own", subStatus));
                map.put("delete", new LowAppFormAuthRecordModel("own", subStatus));
            }else if(EasyAuthRecordEnum.READONLY.getType().equals(record.getScopeKey())){
                //只读权限：查看、编辑、删除范围均为readonly
                map.put("read", new LowAppFormAuthRecordModel("readonly", subStatus));
                map.put("update", new LowAppFormAuthRecordModel("readonly", subStatus));
                map.put("delete", new LowAppFormAuthRecordModel("readonly", subStatus));
            }
        }
        return map;
    }
}
