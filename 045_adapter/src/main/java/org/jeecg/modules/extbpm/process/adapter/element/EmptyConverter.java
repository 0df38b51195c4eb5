package org.jeecg.modules.extbpm.process.adapter.element;

/**
 * 空节点（不做任何转换）
 *
 */
public class EmptyConverter {

}
