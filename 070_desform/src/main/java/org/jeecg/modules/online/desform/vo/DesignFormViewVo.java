package org.jeecg.modules.online.desform.vo;

import lombok.Data;

/**
 * @Description: 自定义表单视图VO
 */
@Data
public class DesignFormViewVo {

    /** 视图的id */
    private String id;

    /** 视图类型 */
    private String type;

    /** 视图标题 */
    private String title;

    /** 对应表单编号 */
    private String designFormCode;

    /** 图标 */
    private String icon;

    /** the code an online form is known by (the list views of an online form are kept under it) */
    private String compatibleCode;

    public DesignFormViewVo() {
        // 空构造函数
    }

    /**
     * Fills only id, type and title; designFormCode and icon stay null until set.
     */
    public DesignFormViewVo(String id, String type, String title) {
        this.id = id;
        this.type = type;
        this.title = title;
    }
}
