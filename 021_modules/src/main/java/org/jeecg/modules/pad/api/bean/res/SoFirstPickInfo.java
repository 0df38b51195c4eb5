/*
 * Response bean wrapping a list of box codes held as strings.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

/** 料箱下架列表 */
@Data
public class SoFirstPickInfo {
    private List<String> boxCodeList;
}
