/*
 * Department option tree node whose children list nests more nodes of this type.
 */
package org.jeecg.modules.jmreport.api.vo;

import java.util.List;

import lombok.Data;

@Data
public class DeptOptionsVO {

    String id;
    String departName;
    String parentId;
    int izLeaf;
    List<DeptOptionsVO> children;

}
