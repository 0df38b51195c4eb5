package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.entity.CbaFileCaption;

/**
 * <p>
 * 标注文件表 服务类
 * </p>
 *
 */
public interface ICbaFileService extends IService<CbaFile> {

    /**
     * checkExist
     * @param path
     * @return
     */
    Boolean checkExist(String path);

    /**
     * 编辑文件
     *
     * @param cbaFile 文件信息
     */
    public void edit(CbaFile cbaFile);

    /**
     * 添加或修改文件
     *
     * @param cbaFile 文件信息
     */
    public void putFile(CbaFile cbaFile);

    /**
     * 根据路径获取文件信息
     *
     * @param path 文件路径
     * @return 文件信息
     */
    public CbaFile getByPath(String path);

    /**
     * 列出作者名下的文件
     *
     * @param authorId 作者id
     * @return 文件列表
     */
    public List<CbaFile> listByAuthor(String authorId);

    /**
     * 视频截图
     *
     * @param fileCaption 文件标注信息
     */
    public void videoScreenshot(CbaFileCaption fileCaption);

    /**
     * 生成视频截图
     *
     * @param fileId 文件ID
     * @return 生成的截图数量
     * @throws Exception 异常
     */
    int generateScreenshots(String fileId) throws Exception;

    /**
     * 生成视频缩略图
     *
     * @param fileId 文件ID
     * @param videoDuration 视频时长（秒），如果为null则自动获取
     * @return 缩略图路径
     * @throws IOException 异常
     * @throws InterruptedException 异常
     * @throws TimeoutException 异常
     */
    String generateThumbnail(String fileId, Integer videoDuration)
            throws IOException, InterruptedException, TimeoutException;

    /**
     * 检查文件是否已生成截图
     *
     * @param fileId 文件ID
     * @return true-已生成，false-未生成
     */
    boolean hasScreenshots(String fileId);

    /**
     * 获取视频时长
     *
     * @param videoPath 视频路径
     * @return 视频时长（秒）
     * @throws IOException 异常
     * @throws InterruptedException 异常
     * @throws TimeoutException 异常
     */
    double getVideoDuration(String videoPath) throws IOException, InterruptedException, TimeoutException;

    /**
     * 清理文件截图
     *
     * @param fileId 文件ID
     * @return 清理的截图数量
     */
    int clearScreenshotsByFileId(String fileId);

    /**
     * 批量清理文件截图
     *
     * @param fileIds 文件ID列表
     * @return 清理的截图数量
     */
    int clearScreenshotsByFileIds(List<String> fileIds);

    /**
     * 逻辑删除文件截图
     *
     * @param exceptFileId 除了指定文件ID之外，删除其他截图
     * @return 删除的截图数量
     */
    int logicalDeleteScreenshots(String exceptFileId);

    /**
     * 物理删除文件截图
     *
     * @param exceptFileId 除了指定文件ID之外，删除其他截图
     * @return 删除的截图数量
     */
    int physicalDeleteScreenshots(String exceptFileId);

    /**
     * 根据pHash查找相似文件
     *
     * @param pHash 文件pHash
     * @param excludeFileId 排除的文件ID
     * @param limit 返回数量限制
     * @return 相似文件列表
     */
    List<CbaFile> findSimilarByPhash(Long pHash, String excludeFileId, int limit);

    /**
     * 根据SimHash查找相似文件
     *
     * @param simHash 文件SimHash
     * @param excludeFileId 排除的文件ID
     * @param limit 返回数量限制
     * @return 相似文件列表
     */
    List<CbaFile> findSimilarBySimhash(Long simHash, String excludeFileId, int limit);

    /**
     * 根据标签和文件名相似度查找相关文件
     *
     * @param cbaFile 当前文件
     * @param excludeFileId 排除的文件ID
     * @param limit 返回数量限制
     * @return 相关文件列表
     */
    List<CbaFile> findSimilarByTagsAndName(CbaFile cbaFile, String excludeFileId, int limit);

    /**
     * 根据dHash查找相似文件（视觉相似）
     *
     * @param dHash 文件dHash
     * @param excludeFileId 排除的文件ID
     * @param limit 返回数量限制
     * @return 相似文件列表
     */
    List<CbaFile> findSimilarByDHash(Long dHash, String excludeFileId, int limit);

    /**
     * 查找目录下的所有文件（包括子目录）
     *
     * @param directoryPath 目录路径
     * @param includeSubdirs 是否包含子目录
     * @return 文件列表
     */
    List<CbaFile> findFilesInDirectory(String directoryPath, boolean includeSubdirs);

    /**
     * 生成文件AI摘要
     *
     * @param fileId 文件ID
     * @return AI摘要文本
     */
    String generateSummary(String fileId);
}
