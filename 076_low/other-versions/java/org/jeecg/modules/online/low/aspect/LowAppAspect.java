/*
 * Intercepts methods annotated with AutoLowApp and, when the request carries the low-app id
 * header, ties the created, copied, imported or deleted business object to that app, mostly by
 * saving or force-removing LowAppMenu rows through appMenuService. The around advice picks a
 * handler from the annotation's action and, for additions, from its bizType. Each handler reads
 * the header from the current request, runs the target through the join point and acts on menus
 * only once isSuccess accepts the result. Without the header every handler still runs the target;
 * the worksheet handler reads the app id from its first argument instead. In the add handlers,
 * errors raised after the target has returned a non-null result are printed and swallowed, so that
 * result is still returned.
 */
package org.jeecg.modules.online.low.aspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.cgform.entity.OnlCgformHead;
import org.jeecg.modules.online.cgform.enums.OnlCgformTableType;
import org.jeecg.modules.online.cgform.model.OnlCgformModel;
import org.jeecg.modules.online.cgform.service.IOnlCgformHeadService;
import org.jeecg.modules.online.cgreport.entity.OnlCgreportHead;
import org.jeecg.modules.online.cgreport.model.OnlCgreportModel;
import org.jeecg.modules.online.graphreport.vo.OnlGraphreportHeadPage;
import org.jeecg.modules.online.low.constant.AppConstants;
import org.jeecg.modules.online.low.constant.BizTypeConstants;
import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.jeecg.modules.online.low.service.ILowAppMenuService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * 低代码-自动保存应用菜单
 */
@Aspect
@Component("lowAppAspect")
public class LowAppAspect {
    private static final Logger log = LoggerFactory.getLogger(LowAppAspect.class);

    /**
     * Shared by all handlers to insert menus (saveMenu), remove them (forceRemove,
     * forceRemoveByDesformId) and look up the main form's menu.
     */
    @Autowired
    ILowAppMenuService appMenuService;

    /**
     * Used only by the database-import handler, to write lowAppId onto the imported form heads.
     */
    @Autowired
    IOnlCgformHeadService cgformHeadService;

    /**
     * 拦截带有AutoLowApp注解的方法
     */
    @Pointcut("@annotation(org.jeecg.common.aspect.annotation.AutoLowApp)")
    public void excudeLowAppAspect() {
    }

    /**
     * Binding autoLowApp gives the instance on the intercepted method itself, so action() and
     * bizType() are that method's values. Actions without a case run the target unchanged.
     */
    @Around("excudeLowAppAspect()&&@annotation(autoLowApp)")
    public Object excudeLowAppAspect(ProceedingJoinPoint pjp, AutoLowApp autoLowApp) throws Throwable {
        switch (autoLowApp.action()){
            case ADD:
                return autoAddAspect(pjp,autoLowApp);
            case DELETE:
                return autoDeleteAspect(pjp,autoLowApp);
            case CGFORM_DB_IMPORT:
                return doExcudeCgformSaveDbTable2Online(pjp);
            case COPY:
                return autoCopyAspect(pjp,autoLowApp);
            case DESFORM_SUB2WORK:
                return doExcudeDesformSubToWorksheet(pjp);
            default:
                return pjp.proceed();
        }
    }

    /**
     * 自动新增应用
     * @param pjp
     * @param autoLowApp
     * @return
     */
    private Object autoAddAspect(ProceedingJoinPoint pjp, AutoLowApp autoLowApp) throws Throwable {
        // Only these five bizTypes save a menu after adding. Any other bizType goes to
        // doInjectAppId, which sets the lowAppId field and saves no menu.
        switch (autoLowApp.bizType()) {
            case BizTypeConstants.CGFORM_TYPE:
                return doExcudeCgformAdd(pjp);
            case BizTypeConstants.DESFORM_TYPE:
                return doExcudeDesignAdd(pjp);
            case BizTypeConstants.DRAG_TYPE:
                return doExcudeDragAdd(pjp);
            case BizTypeConstants.CGREPORT_TYPE:
                return doExcudeCgreportAdd(pjp);
            case BizTypeConstants.GRAPHREPORT_TYPE:
                return doExcudeGraphreportAdd(pjp);
            default:
                return doInjectAppId(pjp);
        }
    }

    /**
     * 存在外部参数操作，判断绑定应用，存在的话注入到内部
     * @param pjp
     * @return
     * @throws Throwable
     */
    private Object doInjectAppId(ProceedingJoinPoint pjp) throws Throwable {
        // Together, proceeded and result tell the catch block whether the target has already run.
        // An error before proceed is printed and the target runs once below. An error thrown by
        // the target leaves result null and is rethrown, so the target is not run a second time.
        Object result = null;
        boolean proceeded = false;
        try{
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String headLowAppId = request.getHeader(AppConstants.LOW_APP_ID_HEADER);
            if (oConvertUtils.isNotEmpty(headLowAppId)){
                //拿到第一个参数-注入appId
                Object oneArg = pjp.getArgs()[0];
                //通过Spring的反射工具ReflectionUtils设置lowAppId字段
                Field lowAppId = ReflectionUtils.findField(oneArg.getClass(), AppConstants.LOW_APP_ID_KEY);
                // A first argument without a lowAppId field (findField also searches superclasses)
                // reaches the target unchanged. With an empty argument list, getArgs()[0] throws
                // before proceeding; the catch absorbs that and the target still runs once below.
                if(lowAppId!=null){
                    ReflectionUtils.setField(lowAppId, oneArg, headLowAppId);
                }
                proceeded = true;
                result = pjp.proceed();
                //执行失败直接返回结果
                if(!isSuccess(result)){
                    return result;
                }
            }
        }catch (Exception e){
            if(proceeded && result==null){
                throw e;
            }
            e.printStackTrace();
        }

        // Reached with proceeded false when the header is absent or an error happened before the
        // target ran.
        if(!proceeded){
            return pjp.proceed();
        }
        return result;
    }

    /**
     * 自动删除应用
     * @param pjp
     * @param autoLowApp
     * @return
     */
    private Object autoDeleteAspect(ProceedingJoinPoint pjp, AutoLowApp autoLowApp) throws Throwable {
        // When the header is absent, autoDeleteMenu returns null without running the target, so
        // the target is run here with no menu removal.
        Object result = null;
        try {
            result = autoDeleteMenu(pjp, autoLowApp.bizType());
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        if(result==null){
            return pjp.proceed();
        }
        return result;
    }

    /**
     * 自动复制应用
     * @param pjp
     * @param autoLowApp
     * @return
     */
    private Object autoCopyAspect(ProceedingJoinPoint pjp, AutoLowApp autoLowApp) throws Throwable {
        //在这里判断复制功能如果有应用id说明在应用中进行操作，因此需要进行保存应用菜单
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        // A copy records a menu only when it is made inside an app. Only cgform copies have a
        // handler; other bizTypes just proceed. Errors are printed and rethrown.
        String headLowAppId = request.getHeader(AppConstants.LOW_APP_ID_HEADER);
        if (oConvertUtils.isNotEmpty(headLowAppId)){
            Object result;
            try {
                switch (autoLowApp.bizType()) {
                    case BizTypeConstants.CGFORM_TYPE:
                        return doExcudeCgformCopy(pjp, headLowAppId);
                    default:
                        result = pjp.proceed();
                        break;
                }
                return result;
            }catch (Exception e){
                e.printStackTrace();;
                throw e;
            }
        }
        return pjp.proceed();
    }

    /*---------------------------------------------------分割线，具体实现---------------------------------------------------*/

    private Object doExcudeDesignAdd(ProceedingJoinPoint pjp) throws Throwable {
        // The target runs first, so its own exception leaves the method directly, and no isSuccess
        // check follows. The name, id and group are read from the first argument after the call. A
        // null from any getter makes toString throw; that is printed, and the result is still
        // returned without a menu.
        Object result = pjp.proceed();
        try {
            Object[] args = pjp.getArgs();
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String headLowAppId = request.getHeader(AppConstants.LOW_APP_ID_HEADER);
            if (oConvertUtils.isNotEmpty(headLowAppId)){
                Object oneArg = args[0];
                Class<?> clazz = oneArg.getClass();
                //set 反射调用
                Method lowAppIdMethod = clazz.getMethod("setLowAppId", String.class);
                lowAppIdMethod.invoke(oneArg, headLowAppId);
                //get 反射调用
                Method getDesformNameMethod = clazz.getMethod("getDesformName");
                String name = getDesformNameMethod.invoke(oneArg).toString();
                Method idMethod = clazz.getMethod("getId");
                String id = idMethod.invoke(oneArg).toString();
                String parentId = null;
                Method appMenuGroupIdMethod = clazz.getMethod("getAppMenuGroupId");
                Object obj = appMenuGroupIdMethod.invoke(oneArg);
                if(obj!=null){
                    parentId = obj.toString();
                }

                // Designer forms are saved as FORM_TYPE menus, placed under the group menu when
                // getAppMenuGroupId gives a non-empty value.
                saveLowAppMenu2(headLowAppId, name, id, BizTypeConstants.FORM_TYPE,parentId);
            }
        }catch (Exception e){
            e.printStackTrace();;
        }
        return result;
    }

    /**
     * lowAppId is set through setLowAppId before the call, because the page id exists only after
     * the save. Name, id and group are then read back from the same argument object. Example: with
     * header "app1", a page saved with id "p9" in group "g2" yields a DRAG_TYPE menu with appId
     * "app1", menuUrl "p9" and parentId "g2".
     */
    private Object doExcudeDragAdd(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
        boolean proceeded = false;
        try {
            Object[] args = pjp.getArgs();
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String headLowAppId = request.getHeader(AppConstants.LOW_APP_ID_HEADER);
            if (oConvertUtils.isNotEmpty(headLowAppId)){
                Object page = args[0];
                Class<?> clazz = page.getClass();
                //set 反射调用
                Method lowAppIdMethod = clazz.getMethod("setLowAppId", String.class);
                lowAppIdMethod.invoke(page, headLowAppId);
                //成功后才能拿到ID
                proceeded = true;
                result = pjp.proceed();
                if(!isSuccess(result)){
                    return result;
                }
                //get 反射调用
                Method nameMethod = clazz.getMethod("getName");
                String name = nameMethod.invoke(page).toString();
                //get 反射调用
                Method idMethod = clazz.getMethod("getId");
                String id = idMethod.invoke(page).toString();

                String parentId = null;
                Method appMenuGroupIdMethod = clazz.getMethod("getAppMenuGroupId");
                Object obj = appMenuGroupIdMethod.invoke(page);
                if(obj!=null){
                    parentId = obj.toString();
                }

                saveLowAppMenu2(headLowAppId, name, id, BizTypeConstants.DRAG_TYPE, parentId);
            }
        }catch (Exception e){
            if(proceeded && result==null){
                throw e;
            }
            e.printStackTrace();;
        }
        if(!proceeded){
            return pjp.proceed();
        }
        return result;
    }

    /**
     * The app id goes onto the model's head before the call. After success, the head's id, filled
     * by the save, becomes the menuUrl. No parent group is set.
     */
    private Object doExcudeCgreportAdd(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
        boolean proceeded = false;
        try {
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String headLowAppId = request.getHeader(AppConstants.LOW_APP_ID_HEADER);
            if (oConvertUtils.isNotEmpty(headLowAppId)){
                OnlCgreportModel reportModel = (OnlCgreportModel)pjp.getArgs()[0];
                OnlCgreportHead onlCgreportHead = reportModel.getHead();
                onlCgreportHead.setLowAppId(headLowAppId);
                //成功后才能拿到ID
                proceeded = true;
                result = pjp.proceed();
                if(!isSuccess(result)){
                    return result;
                }

                saveLowAppMenu(headLowAppId, onlCgreportHead.getName(), onlCgreportHead.getId(), BizTypeConstants.CGREPORT_TYPE);
            }
        }catch (Exception e){
            if(proceeded && result==null){
                throw e;
            }
            e.printStackTrace();;
        }
        if(!proceeded){
            return pjp.proceed();
        }
        return result;
    }

    /**
     * Same flow as the report handler: the page object gets lowAppId before the call, and its id
     * is read after success.
     */
    private Object doExcudeGraphreportAdd(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
        boolean proceeded = false;
        try {
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String headLowAppId = request.getHeader(AppConstants.LOW_APP_ID_HEADER);
            if (oConvertUtils.isNotEmpty(headLowAppId)){
                OnlGraphreportHeadPage onlGraphreportHead = (OnlGraphreportHeadPage)pjp.getArgs()[0];
                onlGraphreportHead.setLowAppId(headLowAppId);
                //成功后才能拿到ID
                proceeded = true;
                result = pjp.proceed();
                if(!isSuccess(result)){
                    return result;
                }

                saveLowAppMenu(headLowAppId, onlGraphreportHead.getName(), onlGraphreportHead.getId(), BizTypeConstants.GRAPHREPORT_TYPE);
            }
        }catch (Exception e){
            if(proceeded && result==null){
                throw e;
            }
            e.printStackTrace();;
        }
        if(!proceeded){
            return pjp.proceed();
        }
        return result;
    }

    private Object doExcudeCgformAdd(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
        boolean proceeded = false;
        try {
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String headLowAppId = request.getHeader(AppConstants.LOW_APP_ID_HEADER);
            if (oConvertUtils.isNotEmpty(headLowAppId)){
                OnlCgformModel cgformModel = (OnlCgformModel)pjp.getArgs()[0];
                OnlCgformHead onlCgformHead = cgformModel.getHead();
                onlCgformHead.setLowAppId(headLowAppId);
                //成功后才能拿到ID
                proceeded = true;
                // The head already carries lowAppId at this point, so the saved form is bound to
                // the app even when no menu is created below.
                result = pjp.proceed();
                if(!isSuccess(result)){
                    return result;
                }
                //子表不建立业务的应用菜单
                if(!OnlCgformTableType.SUB_TABLE.equals(onlCgformHead.getTableType())){
                    // Reached only for heads whose tableType is not SUB_TABLE. Sub tables are
                    // saved and bound but get no menu of their own.
                    saveLowAppMenu(headLowAppId, onlCgformHead.getTableTxt(), onlCgformHead.getId(), BizTypeConstants.CGFORM_TYPE);
                }
            }
        }catch (Exception e){
            if(proceeded && result==null){
                throw e;
            }
            e.printStackTrace();;
        }
        if(!proceeded){
            return pjp.proceed();
        }
        return result;
    }

    /**
     * 低代码-保存应用菜单
     * @param lowAppId
     * @param menuName
     * @param menuUrl
     * @param type
     */
    private void saveLowAppMenu(String lowAppId, String menuName, String menuUrl, String type) {
        // menuUrl holds the business object's id and delFlag is DEL_FLAG_0. No parentId is set, so
        // the menu has no group.
        LowAppMenu lowMenu = new LowAppMenu();
        lowMenu.setAppId(lowAppId);
        lowMenu.setType(type);
        lowMenu.setMenuName(menuName);
        lowMenu.setMenuUrl(menuUrl);
        lowMenu.setDelFlag(CommonConstant.DEL_FLAG_0);
        appMenuService.saveMenu(lowMenu);
    }

    /**
     * 处理存在分组菜单场景
     * @param lowAppId
     * @param menuName
     * @param menuUrl
     * @param type
     * @param parentId
     */
    private void saveLowAppMenu2(String lowAppId, String menuName, String menuUrl, String type,String parentId) {
        // parentId is set only when non-empty, so a null or empty group id leaves the menu without
        // a parent, as in saveLowAppMenu.
        LowAppMenu lowMenu = new LowAppMenu();
        lowMenu.setAppId(lowAppId);
        lowMenu.setType(type);
        lowMenu.setMenuName(menuName);
        lowMenu.setMenuUrl(menuUrl);
        lowMenu.setDelFlag(CommonConstant.DEL_FLAG_0);
        //存在分组时设置父级菜单
        if(oConvertUtils.isNotEmpty(parentId)){
            lowMenu.setParentId(parentId);
        }
        appMenuService.saveMenu(lowMenu);
    }

    /**
     * 根据类型和菜单地址删除
     * @param menuUrls
     * @param type
     * @return
     */
    private boolean removeByMenuUrl(String[] menuUrls, String type) {
        //表单设计器单独处理
        if(BizTypeConstants.DESFORM_TYPE.equals(type)){
            // Designer menus are removed through forceRemoveByDesformId with the deleted ids. The
            // wrapper below does not serve them.
            return appMenuService.forceRemoveByDesformId(Arrays.asList(menuUrls));
        }else{
            // Other types match rows by type and by menuUrl among the deleted ids. For example,
            // ids ["a","b"] with type CGFORM_TYPE remove both CGFORM_TYPE menus.
            LambdaQueryWrapper<LowAppMenu> appMenuWrapper = new LambdaQueryWrapper<>();
            appMenuWrapper.eq(LowAppMenu::getType, type);
            appMenuWrapper.in(LowAppMenu::getMenuUrl,Arrays.asList(menuUrls));
            return appMenuService.forceRemove(appMenuWrapper);
        }
    }

    /**
     * 删除应用菜单
     * @param pjp
     * @param type
     * @return
     * @throws Throwable
     */
    private Object autoDeleteMenu(ProceedingJoinPoint pjp, String type) throws Throwable {
        // The menu ids are taken before the call, then the target runs. Menus are removed only
        // when it succeeds; removal errors are printed and the target's result is still returned.
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        String headLowAppId = request.getHeader(AppConstants.LOW_APP_ID_HEADER);
        if (oConvertUtils.isNotEmpty(headLowAppId)){
            MethodSignature methodSignature = (MethodSignature)pjp.getSignature();
            Method method = methodSignature .getMethod();
            // The first argument must be a String of ids. For a method named deleteBatch, "a,b"
            // splits into ["a","b"]; any other method treats the whole string as one id.
            String menuIds =  (String)pjp.getArgs()[0];
            String[] menuArry = null;
            if("deleteBatch".equals(method.getName())){
                menuArry = menuIds.split(",");
            }else{
                menuArry = new String[]{menuIds};
            }
            Object result = pjp.proceed();
            if(isSuccess(result)){
                try {
                    removeByMenuUrl(menuArry,type);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return result;
        }
        return null;
    }

    /**
     * 判断结果是否成功
     * @param ret
     * @return
     */
    private boolean isSuccess(Object ret){
        // A Result answers with its own flag. Any other return value, null included, counts as
        // success.
        if(ret instanceof Result){
            return ((Result) ret).isSuccess();
        }
        return true;
    }

    /**
     * 数据库表导入在线表单后绑定应用ID
     * @param pjp
     * @return
     * @throws Throwable
     */
    private Object doExcudeCgformSaveDbTable2Online(ProceedingJoinPoint pjp) throws Throwable {
        // The target runs first. Every OnlCgformHead whose tableName equals the first argument
        // then gets the header's lowAppId. The update entity has only lowAppId set, so under
        // MyBatis-Plus's default null-skipping strategy no other column is written. No menu is
        // created, and update errors propagate.
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        Object result = pjp.proceed();

        String headLowAppId = request.getHeader(AppConstants.LOW_APP_ID_HEADER);
        if (oConvertUtils.isNotEmpty(headLowAppId)){
            Object tableName = pjp.getArgs()[0];
            OnlCgformHead head = new OnlCgformHead();
            head.setLowAppId(headLowAppId);
            LambdaQueryWrapper<OnlCgformHead> dbWrapper = new LambdaQueryWrapper<>();
            dbWrapper.eq(OnlCgformHead::getTableName, tableName);
            cgformHeadService.update(head, dbWrapper);
        }
        return result;
    }

    /**
     * 低代码（在线表单）应用中复制表单进行保存应用菜单
     * @param pjp
     * @param headLowAppId
     * @return
     * @throws Throwable
     */
    private Object doExcudeCgformCopy(ProceedingJoinPoint pjp, String headLowAppId) throws Throwable {
        //成功后才能拿到ID
        Object result = pjp.proceed();
        // Success is judged by the return value itself: only an OnlCgformHead with a non-empty id
        // saves a menu. Any other return type saves nothing. The menu name appends "_复制" to
        // tableTxt, e.g. "订单" becomes "订单_复制".
        if(result instanceof OnlCgformHead){
            OnlCgformHead cgform = (OnlCgformHead)result;
            //根据id是否存在判断是否成功新增
            if(oConvertUtils.isNotEmpty(cgform.getId())
                    //子表不建立业务的应用菜单
                    && !OnlCgformTableType.SUB_TABLE.equals(cgform.getTableType())){
                //这里直接使用原来的名称+"复制"保存
                saveLowAppMenu(headLowAppId, cgform.getTableTxt()+"_复制", cgform.getId(), BizTypeConstants.CGFORM_TYPE);
            }
        }
        return result;
    }

    /**
     * 低代码-处理表单设计器子表转工作表，沿用主表菜单的父级目录
     * @param pjp
     * @return
     * @throws Throwable
     */
    private Object doExcudeDesformSubToWorksheet(ProceedingJoinPoint pjp) throws Throwable {
        HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
        //成功后才能拿到ID
        Object result = pjp.proceed();
        // The target runs first. The arguments are turned into JSON through fastjson so their
        // fields can be read whatever their classes are. The app id comes from the first
        // argument's lowAppId key, not from the header.
        JSONObject workFrom = JSON.parseObject(JSON.toJSONString(pjp.getArgs()[0]));
        String headLowAppId = workFrom.getString(AppConstants.LOW_APP_ID_KEY);
        if (oConvertUtils.isNotEmpty(headLowAppId)){
            LambdaQueryWrapper<LowAppMenu> wrapper = new LambdaQueryWrapper<>();
            wrapper.eq(LowAppMenu::getAppId,headLowAppId);

            //查询主表
            JSONObject mainDesform = JSON.parseObject(JSON.toJSONString(pjp.getArgs()[2]));
            String mainDesformId = mainDesform.getString("id");
            String mainDesformCode = mainDesform.getString("desformCode");

            // Each and() wraps its OR in parentheses, so the id/code and type alternatives narrow
            // the app filter instead of widening it. The main form's menu may hold either its id
            // or its desformCode.
            wrapper.and((w)->w.eq(LowAppMenu::getMenuUrl,mainDesformId).or().eq(LowAppMenu::getMenuUrl,mainDesformCode));
            wrapper.and((w)->w.eq(LowAppMenu::getType,"form").or().eq(LowAppMenu::getType,BizTypeConstants.DESFORM_TYPE));
            // getOne expects at most one match. With no match, the JeecgBootException below is
            // thrown after the target has already run.
            LowAppMenu mainMenu = appMenuService.getOne(wrapper);
            if(mainMenu == null){
                throw new JeecgBootException("表单设计器子表转工作表时主表应用菜单丢失");
            }
            String parentId = mainMenu.getParentId();

            String id =  workFrom.getString("id");
            String desformName = workFrom.getString("desformName");
            // The new worksheet menu takes the main menu's parent, so it lands in the same group;
            // a null parent leaves it ungrouped.
            saveLowAppMenu2(headLowAppId, desformName, id, BizTypeConstants.FORM_TYPE,parentId);
        }
        return result;
    }

}
