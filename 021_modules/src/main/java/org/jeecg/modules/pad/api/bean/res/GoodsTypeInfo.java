/*
 * Wraps a list of goods type strings; Lombok @Data generates its accessors.
 */
package org.jeecg.modules.pad.api.bean.res;

import java.util.List;

import lombok.Data;

@Data
public class GoodsTypeInfo {
    List<String> goodsTypeList;
}
