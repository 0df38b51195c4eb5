/*
 * Holds one dictionary entry as a value and its display text, with Lombok generating accessors and
 * both constructors.
 */
package org.jeecg.modules.drag.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 字典项：值与显示文本（外部扩展接口 IOnlDragExternalService 返回的字典数据）
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DragDictModel {

    private String value;

    private String text;
}
