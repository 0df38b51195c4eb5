package org.jeecg.modules.bpm.service.permission.diagram;

import org.flowable.image.impl.DefaultProcessDiagramGenerator;

/**
 * 流程图生成器：引擎的默认生成器（字体由引擎配置给出）
 */
public class CustomDiagramGenerator extends DefaultProcessDiagramGenerator {
}
