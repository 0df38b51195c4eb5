package org.jeecg.modules.lehuo.files.version.engine;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.lehuo.entity.CbaFile;

/**
 * 版本识别引擎接口
 * 
 * <p>定义版本识别的核心功能接口，支持多种实现方式：</p>
 * <ul>
 *   <li>JavaVersionEngine - Java原生逻辑实现</li>
 *   <li>AIVersionEngine - AI智能识别实现（预留）</li>
 * </ul>
 * 
 * <p>核心功能：</p>
 * <ul>
 *   <li>判断两个文件是否属于同一版本组</li>
 *   <li>计算文件名称相似度</li>
 *   <li>计算文件内容相似度</li>
 *   <li>批量文件版本分组</li>
 * </ul>
 */
public interface VersionEngine {
    
    /**
     * 获取引擎名称
     * 
     * @return 引擎名称（java/ai）
     */
    String getEngineName();
    
    /**
     * 判断两个文件是否属于同一版本组
     * 
     * @param file1 文件1
     * @param file2 文件2
     * @return true-属于同一版本组，false-不属于
     */
    boolean isSameVersionGroup(CbaFile file1, CbaFile file2);
    
    /**
     * 计算文件名称相似度
     * 
     * @param name1 文件名1
     * @param name2 文件名2
     * @return 相似度
     */
    double calculateNameSimilarity(String name1, String name2);
    
    /**
     * 计算文件内容相似度
     * 
     * @param file1 文件1
     * @param file2 文件2
     * @return 相似度
     */
    double calculateContentSimilarity(CbaFile file1, CbaFile file2);
    
    /**
     * 批量版本分组
     * 
     * <p>将文件列表按照版本关系进行分组</p>
     * 
     * @param files 文件列表
     * @return 分组结果，key为组标识，value为该组的文件列表
     */
    Map<String, List<CbaFile>> groupFiles(List<CbaFile> files);
}
