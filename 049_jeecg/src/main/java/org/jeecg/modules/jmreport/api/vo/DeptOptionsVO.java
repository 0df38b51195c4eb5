/*
 * Department tree node holding id, name and parent link, with children nested as lists of the same
 * type.
 */
package org.jeecg.modules.jmreport.api.vo;

import java.util.List;

import lombok.Data;

/**
 * izLeaf is a primitive int, so it reads 0 until set.
 */
@Data
public class DeptOptionsVO {

    /**
     * key
     */
    String id;

    /**
     * 部门名称
     */
    String departName;

    /**
     * 父级节点
     */
    String parentId;

    /**
     * 是否叶子节点
     */
    int izLeaf;

    /**
     * 子级节点
     */
    List<DeptOptionsVO> children;

}
