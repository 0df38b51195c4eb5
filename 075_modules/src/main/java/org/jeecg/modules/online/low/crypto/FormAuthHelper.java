/*
 * Static wrappers for form permission work: applying and revoking operations, checking field
 * access, collecting form permissions, and applying or clearing record permissions. Each wrapper
 * forwards its arguments to ClassMethodInvoker with one fixed pair of identifiers, a one-letter
 * method name and an expected return type. Method names repeat across wrappers with different
 * argument lists; a is used by four of them. Results are cast to the type each wrapper declares.
 */
package org.jeecg.modules.online.low.crypto;

import java.util.List;
import java.util.Map;

import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.modules.online.low.controller.ClassMethodInvoker;
import org.jeecg.modules.online.low.entity.LowAppAuthField;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;
import org.jeecg.modules.online.low.entity.LowAppAuthOperation;
import org.jeecg.modules.online.low.entity.LowAppAuthRecord;
import org.jeecg.modules.online.low.vo.LowAppFormAuthModel;

/**
 * 表单权限处理，实际逻辑通过 ClassMethodInvoker 在运行时调用
 */
public class FormAuthHelper {

    public static void applyOperations(LowAppFormAuthModel model, List<LowAppAuthOperation> operations) {
        // void.class is given as the expected return type, and whatever the invoker returns is
        // discarded.
        ClassMethodInvoker.invokeMethod("ZGZhMTViN2M1MjAxZDdkYThhMjY2ZTcyMTRhMjBiZTk=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmVKY2w=", "a", void .class, null, model , operations);
    }

    public static void revokeOperations(LowAppFormAuthModel model, List<LowAppAuthOperation> operations) {
        // Same target as applyOperations with the same arguments, but with method name b.
        ClassMethodInvoker.invokeMethod("ZGZhMTViN2M1MjAxZDdkYThhMjY2ZTcyMTRhMjBiZTk=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmVKY2w=", "b", void .class, null, model , operations);
    }

    public static boolean hasFieldAccess(Map<String, Boolean> ownForbiddenFields, Map<String, Boolean> upperForbiddenFields, List<LowAppAuthField> fields, boolean isForbidden) {
        // The primitive flag is boxed so that it can be passed alongside the other object
        // arguments.
        Object output = ClassMethodInvoker.invokeMethod("ZGZhMTViN2M1MjAxZDdkYThhMjY2ZTcyMTRhMjBiZTk=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmVKY2w=", "a", boolean.class, null, ownForbiddenFields , upperForbiddenFields , fields , new Boolean(isForbidden));
        // A null result from the invoker is read as false, so a missing answer counts as no
        // access.
        return null == output ? false : ((Boolean) output).booleanValue();
    }

    public static Map<String, Boolean> collectFormPermissions(LowAppFormAuthModel model, List<LowAppAuthForm> authForms) {
        // The invoker's result is cast without any check of the map's key or value types.
        return (Map<String, Boolean>) ClassMethodInvoker.invokeMethod("ZGZhMTViN2M1MjAxZDdkYThhMjY2ZTcyMTRhMjBiZTk=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmVKY2w=", "c", Map.class, null, model , authForms);
    }

    public static void applyRecords(LowAppFormAuthModel model, List<LowAppAuthRecord> records, Map<String, Boolean> inheritedFormPermissions) {
        // Shares method name a with applyOperations and differs only in passing three arguments.
        ClassMethodInvoker.invokeMethod("ZGZhMTViN2M1MjAxZDdkYThhMjY2ZTcyMTRhMjBiZTk=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmVKY2w=", "a", void .class, null, model , records , inheritedFormPermissions);
    }

    public static void clearRecords(LowAppFormAuthModel model, List<LowAppAuthRecord> records) {
        ClassMethodInvoker.invokeMethod("ZGZhMTViN2M1MjAxZDdkYThhMjY2ZTcyMTRhMjBiZTk=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmVKY2w=", "d", void .class, null, model , records);
    }

    private static Map<String, LowAppFormAuthRecordModel> toRecordModelMap(List<LowAppAuthRecord> records) {
        return (Map<String, LowAppFormAuthRecordModel>) ClassMethodInvoker.invokeMethod("ZGZhMTViN2M1MjAxZDdkYThhMjY2ZTcyMTRhMjBiZTk=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmxvdy5kLmVKY2w=", "a", Map.class, null, records);
    }

}
