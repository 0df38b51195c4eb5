package org.jeecg.modules.extbpm.process.adapter.model;

import java.util.List;

import lombok.Data;

/**
 * 树形选择返回实体类
 *
 */
@Data
public class TreeSelectModel {

    /**
     * 节点ID
     */
    private String id;

    /**
     * 父节点ID
     */
    private String parentId;

    /**
     * 名字
     */
    private String name;

    /**
     * 是否包含子节点
     */
    private Boolean hasChildren;

    /**
     * 类别
     */
    private String type;

    /**
     * 节点图标
     */
    private String icon;

    /**
     * 孩子节点
     */
    private List<TreeSelectModel> children;

}
