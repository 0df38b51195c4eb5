package org.jeecg.modules.lehuo.files.ocr;

import java.io.File;

/**
 * OCR 引擎接口
 * 定义 OCR 引擎的基本操作
 */
public interface OcrEngine {

    /**
     * 获取引擎名称
     */
    String getName();

    /**
     * 识别图片
     * @param imageFile 图片文件
     * @return 提取的文字，失败返回空字符串
     */
    String recognize(File imageFile);

    /**
     * 检查引擎是否可用
     */
    boolean isAvailable();

    /**
     * 获取引擎描述
     */
    String getDescription();
}
