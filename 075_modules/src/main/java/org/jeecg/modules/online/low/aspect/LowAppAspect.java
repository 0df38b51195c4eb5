/*
 * Wraps Spring bean methods annotated with @AutoLowApp and keeps the low-code app's LowAppMenu
 * rows in step with the wrapped call. One around-advice dispatches on the annotation's action, and
 * for ADD on its bizType, to helpers that read the X-Low-App-ID header of the current HTTP
 * request, set it on the first argument by reflection, run the target, and then save or delete
 * menus through ILowAppMenuService. The sub-table-to-worksheet path reads the app id from the
 * first argument instead of the header. Failures of the target propagate, while most failures in
 * the menu bookkeeping are printed and swallowed so the target's result still returns.
 */
package org.jeecg.modules.online.low.aspect;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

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
import org.jeecg.modules.online.low.entity.LowAppMenu;
import org.jeecg.modules.online.low.service.ILowAppMenuService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * 自动处理低代码的切面
 */
@Aspect
@Slf4j
@Component("lowAppAspect")
public class LowAppAspect {
    @Autowired
    ILowAppMenuService appMenuService;

    /**
     * 以自定义 @AutoLowApp 注解为切点
     */
    @Pointcut("@annotation(org.jeecg.common.aspect.annotation.AutoLowApp)")
    public void excudeLowAppAspect() {
    }


    /**
     * The annotation instance is bound as a parameter so action() and bizType() can be read; any
     * action other than ADD, DELETE, COPY or DESFORM_SUB2WORK just runs the target unchanged.
     */
    @Around("excudeLowAppAspect() && @annotation(autoLowApp)")
    public Object excudeLowAppAspect(ProceedingJoinPoint pjp, AutoLowApp autoLowApp) throws Throwable {

        Object result = null;
        switch (autoLowApp.action()) {
            case ADD:
                //自动添加处理
                result = autoAddAspect(pjp, autoLowApp);
                break;
            case DELETE:
                //自动删除处理
                result = autoDeleteAspect(pjp, autoLowApp);
                break;
            case COPY:
                //自动复制处理
                result = autoCopyAspect(pjp, autoLowApp);
                break;
            case DESFORM_SUB2WORK:
                //表单设计器子表转工作表
                result = doExcudeDesformSubToWorksheet(pjp);
                break;
            default:
                result = pjp.proceed();
                break;
        }
        return result;
    }

    //自动添加处理
    private Object autoAddAspect(ProceedingJoinPoint pjp, AutoLowApp autoLowApp) throws Throwable {
        Object result = null;
        // bizType "desform" creates a form menu after saving, "drag" creates a page menu, and any
        // other value only injects the app id without adding a menu.
        switch (autoLowApp.bizType()) {
            case "desform":
                //表单设计器 自动创建菜单
                result = doExcudeDesignAdd(pjp);
                break;
            case "drag":
                //普通开发 新建页面
                result = doExcudeDragAdd(pjp);
                break;
            default:
                result = doInjectAppId(pjp);
                break;
        }

        return result;
    }

    //注入当前低代码应用id
    private Object doInjectAppId(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
        // The flag records whether the target has been invoked, so the catch can tell a failure of
        // the target (rethrown) from a failure while reading the header or setting the field
        // (printed, after which the target runs at the end); either way the target runs once.
        boolean proceeded = false;
        try {
            Object[] args = pjp.getArgs();
            String lowAppId = SpringContextUtils.getHttpServletRequest().getHeader("X-Low-App-ID");
            if (oConvertUtils.isNotEmpty(lowAppId)) {
                //通过反射设置低代码应用id
                Object obj = args[0];
                // findField also searches superclasses and returns null when the argument type has
                // no lowAppId field, in which case the call goes ahead without injection.
                Field field = ReflectionUtils.findField(obj.getClass(), "lowAppId");
                if (field != null) {
                    ReflectionUtils.setField(field, obj, lowAppId);
                }

                proceeded = true;
                result = pjp.proceed();
                // A Result reporting failure is returned as is; isSuccess treats every other
                // return value as success.
                if (!isSuccess(result)) {
                    return result;
                }
            }
        } catch (Exception e) {
            if (proceeded) {
                throw e;
            }
            e.printStackTrace();
        }
        if (!proceeded) {
            result = pjp.proceed();
        }
        return result;
    }


    //自动删除处理
    private Object autoDeleteAspect(ProceedingJoinPoint pjp, AutoLowApp autoLowApp) throws Throwable {
        // The target runs first and its result decides the rest: menus are removed only after a
        // successful delete, and an error during that cleanup is printed without changing the
        // returned result.
        Object result = pjp.proceed();
        //删除成功后再删除菜单
        if (isSuccess(result)) {
            try {
                autoDeleteMenu(pjp, autoLowApp.bizType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //自动复制处理
    private Object autoCopyAspect(ProceedingJoinPoint pjp, AutoLowApp autoLowApp) throws Throwable {
        // The switch holds only a default branch, so with or without the header the target simply
        // runs; with the header set, an exception from it is printed before being rethrown.
        String lowAppId = SpringContextUtils.getHttpServletRequest().getHeader("X-Low-App-ID");
        if (oConvertUtils.isNotEmpty(lowAppId)) {
            try {
                switch (autoLowApp.bizType()) {
                    default:
                        return pjp.proceed();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        return pjp.proceed();
    }

    //自动创建菜单
    private Object doExcudeDesignAdd(ProceedingJoinPoint pjp) throws Throwable {
        // The target runs before the reflection below, so getId and the other getters are read
        // after the call; the form name becomes the menu name and its id the menu URL, saved with
        // type "form".
        Object result = pjp.proceed();
        try {
            Object[] args = pjp.getArgs();
            String lowAppId = SpringContextUtils.getHttpServletRequest().getHeader("X-Low-App-ID");
            if (oConvertUtils.isNotEmpty(lowAppId)) {
                //通过反射设置低代码应用id
                Object obj = args[0];
                Class<?> clazz = obj.getClass();
                clazz.getMethod("setLowAppId", String.class).invoke(obj, lowAppId);

                // getDesformName and getId must return non-null; a null here throws
                // NullPointerException, which the catch prints, so no menu is saved but the result
                // is still returned.
                String menuName = clazz.getMethod("getDesformName").invoke(obj).toString();
                String menuUrl = clazz.getMethod("getId").invoke(obj).toString();
                // A null menu group leaves parentId unset on the saved menu.
                Object groupId = clazz.getMethod("getAppMenuGroupId").invoke(obj);
                String menuGroupId = null;
                if (groupId != null) {
                    menuGroupId = groupId.toString();
                }
                saveLowAppMenuUnderParent(lowAppId, menuName, menuUrl, "form", menuGroupId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //普通开发 新建页面
    private Object doExcudeDragAdd(ProceedingJoinPoint pjp) throws Throwable {
        Object result = null;
        boolean proceeded = false;
        // proceeded is set just before the target runs and proceedDone just after it returns, so
        // the catch rethrows only exceptions thrown by the target itself; errors before it
        // (header, setLowAppId) or after it (menu creation) are printed, and when the target never
        // ran it is invoked at the end.
        boolean proceedDone = false;
        try {
            Object[] args = pjp.getArgs();
            String lowAppId = SpringContextUtils.getHttpServletRequest().getHeader("X-Low-App-ID");
            if (oConvertUtils.isNotEmpty(lowAppId)) {
                //通过反射设置低代码应用id
                Object obj = args[0];
                Class<?> clazz = obj.getClass();
                clazz.getMethod("setLowAppId", String.class).invoke(obj, lowAppId);

                proceeded = true;
                result = pjp.proceed();
                proceedDone = true;
                // A failed Result skips menu creation entirely.
                if (!isSuccess(result)) {
                    return result;
                }

                // The page name becomes the menu name and its id the menu URL, stored with type
                // "drag".
                String menuName = clazz.getMethod("getName").invoke(obj).toString();
                String menuUrl = clazz.getMethod("getId").invoke(obj).toString();
                Object groupId = clazz.getMethod("getAppMenuGroupId").invoke(obj);
                String menuGroupId = null;
                if (groupId != null) {
                    menuGroupId = groupId.toString();
                }
                saveLowAppMenuUnderParent(lowAppId, menuName, menuUrl, "drag", menuGroupId);
            }
        } catch (Exception e) {
            if (proceeded && !proceedDone) {
                throw e;
            }
            e.printStackTrace();
        }
        if (!proceeded) {
            result = pjp.proceed();
        }
        return result;
    }


    //保存低代码应用对应的菜单
    private void saveLowAppMenu(String lowAppId, String menuName, String menuUrl, String type) {
        LowAppMenu lowAppMenu = new LowAppMenu();
        lowAppMenu.setAppId(lowAppId);
        lowAppMenu.setType(type);
        lowAppMenu.setMenuName(menuName);
        lowAppMenu.setMenuUrl(menuUrl);
        lowAppMenu.setDelFlag(CommonConstant.DEL_FLAG_0);
        appMenuService.saveMenu(lowAppMenu);
    }

    //保存低代码应用对应的菜单
    private void saveLowAppMenuUnderParent(String lowAppId, String menuName, String menuUrl, String type, String parentId) {
        LowAppMenu lowAppMenu = new LowAppMenu();
        lowAppMenu.setAppId(lowAppId);
        lowAppMenu.setType(type);
        lowAppMenu.setMenuName(menuName);
        lowAppMenu.setMenuUrl(menuUrl);
        lowAppMenu.setDelFlag(CommonConstant.DEL_FLAG_0);
        if (oConvertUtils.isNotEmpty(parentId)) {
            lowAppMenu.setParentId(parentId);
        }
        appMenuService.saveMenu(lowAppMenu);
    }

    //物理删除菜单
    private boolean removeByMenuUrl(String[] menuUrls, String type) {
        // Form-designer menus are removed through the service's desform-id method; every other
        // type is removed by matching both type and menu URL, so ids of one type don't remove
        // menus of another.
        if ("desform".equals(type)) {
            return appMenuService.forceRemoveByDesformId(Arrays.asList(menuUrls));
        }
        LambdaQueryWrapper<LowAppMenu> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(LowAppMenu::getType, type);
        queryWrapper.in(LowAppMenu::getMenuUrl, Arrays.asList(menuUrls));
        return appMenuService.forceRemove(queryWrapper);
    }


    //自动删除菜单
    private void autoDeleteMenu(ProceedingJoinPoint pjp, String type) throws Throwable {
        String lowAppId = SpringContextUtils.getHttpServletRequest().getHeader("X-Low-App-ID");
        if (oConvertUtils.isNotEmpty(lowAppId)) {
            MethodSignature signature = (MethodSignature) pjp.getSignature();
            Method method = signature.getMethod();
            // The first argument must be a String of ids; for a method named deleteBatch it is
            // split on commas, so "a1,b2" gives {"a1","b2"}, otherwise the whole string is a
            // single id.
            String ids = (String) pjp.getArgs()[0];
            String[] menuUrls;
            if ("deleteBatch".equals(method.getName())) {
                menuUrls = ids.split(",");
            } else {
                menuUrls = new String[]{ids};
            }
            removeByMenuUrl(menuUrls, type);
        }
    }

    /**
     * Only a Result can signal failure; null or any other return type counts as success.
     */
    private boolean isSuccess(Object ret) {
        if (ret instanceof Result) {
            Result r = (Result) ret;
            return r.isSuccess();
        }
        return true;

    }

    //表单设计器子表转工作表
    private Object doExcudeDesformSubToWorksheet(ProceedingJoinPoint pjp) throws Throwable {
        SpringContextUtils.getHttpServletRequest();

        // The target runs first; its first argument, the new sub-form, is then turned into JSON so
        // lowAppId, id and desformName can be read without knowing its class.
        Object result = pjp.proceed();
        Object obj = pjp.getArgs()[0];
        JSONObject json = JSON.parseObject(JSON.toJSONString(obj));
        String appId = json.getString("lowAppId");

        //普通模式不处理
        if (!oConvertUtils.isNotEmpty(appId)) {
            return result;
        }

        //查询主表对应的应用菜单
        LambdaQueryWrapper<LowAppMenu> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(LowAppMenu::getAppId, appId);

        // The third argument is the main form; its menu is matched by app id, by a menu URL equal
        // to either its id or its desformCode, and by type "form" or "desform". Each and()
        // brackets its or() pair, giving (url=id OR url=code) AND (type=form OR type=desform).
        Object mainForm = pjp.getArgs()[2];
        JSONObject mainFormJson = JSON.parseObject(JSON.toJSONString(mainForm));
        String id = mainFormJson.getString("id");
        String desCode = mainFormJson.getString("desformCode");

        queryWrapper.and(llr -> llr.eq(LowAppMenu::getMenuUrl, id).or().eq(LowAppMenu::getMenuUrl, desCode));
        queryWrapper.and(llr -> llr.eq(LowAppMenu::getType, "form").or().eq(LowAppMenu::getType, "desform"));

        LowAppMenu mainFormMenu = appMenuService.getOne(queryWrapper);
        // When no main menu is found the exception is thrown after the target has already run.
        if (mainFormMenu == null) {
            throw new JeecgBootException("表单设计器子表转工作表时主表应用菜单丢失");
        }
        String menuId = json.getString("id");
        String name = json.getString("desformName");
        // The new worksheet menu takes the sub-form id as its URL and is placed under the same
        // parent as the main form's menu, making the two siblings.
        saveLowAppMenuUnderParent(appId, name, menuId, "form", mainFormMenu.getParentId());
        return result;
    }
}
