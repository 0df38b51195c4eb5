/*
 * Holds the permissions worked out for one form of a low-code app. These cover form operation
 * flags, custom button flags, fields excluded from reading or updating, record auth models keyed
 * by auth code, view flags and subordinate ids. Lombok's @Data supplies the accessors, and the
 * class is Serializable.
 */
package org.jeecg.modules.online.low.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;

/**
 * 低代码：表单权限模型
 */
@Data
public class LowAppFormAuthModel implements Serializable {
    /**
     * 应用id
     */
    private String appId;
    /**
     * 表单设计器id
     */
    private String designFormCode;
    private String authMode;
    /**
     * 是否是admin 角色如果有
     */
    private boolean hasAdmin;
    /**
     * 表单设计器按钮操作权限 (true:依旧执行原先逻辑，false：押后执行原先流程，默认值为false)
     */
    private Map<String, Boolean> formOperations = new HashMap<>();
    /**
     * 表单自定义按钮权限(false 需要校验 ， true 不用)
     */
    private Map<String, Boolean> customButtonAuth;
    /**
     * 自定义按钮权限，是否全都为true
     */
    private boolean allCustomButtonTrue;

    /**
     * 排除字段list
     */
    private List<String> excludeFields = new ArrayList<>();

    /**
     * 排除更新字段
     */
    private List<String> excludeUpdateFields;

    /**
     * 记录执行权限模式 其中key为authCode
     */
    private Map<String, LowAppFormAuthRecordModel> recordAuth = new HashMap<>();
    /**
     * 视图权限 (true:依旧执行原先逻辑，false：押后执行原先流程，默认值为false)
     * 第一个String为authCode，内部map String为authCode，Boolean为true false
     */
    private Map<String, Map<String, Boolean>> viewAuthMap = new HashMap<>();
    /**
     * A flat map of flags, unlike the nested viewAuthMap, and it starts empty.
     */
    private Map<String, Boolean> easyViewAuthMap = new HashMap<>();

    /**
     * 下属列表
     */
    private List<String> subordinateList;

    /**
     * Starts customButtonAuth as an empty map and allCustomButtonTrue as false.
     * excludeUpdateFields and subordinateList stay null until set, unlike excludeFields, which
     * starts as an empty list.
     */
    public LowAppFormAuthModel() {
        this.customButtonAuth = new HashMap<>();
        this.allCustomButtonTrue = false;
    }

}
