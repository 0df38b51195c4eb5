/*
 * Stores uploaded JS files under the upload root's advjs folder, with one subfolder per directory
 * name, and records each file's path relative to advjs. Reading and rewriting look the record up
 * by id and rebuild the absolute path from that relative path. Every path goes through
 * resolveInside, so it must stay inside advjs.
 */
package org.jeecg.modules.htvideo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.jeecg.modules.htvideo.entity.HtJsfileInfo;
import org.jeecg.modules.htvideo.mapper.HtJsfileInfoMapper;
import org.jeecg.modules.htvideo.service.IHtJsfileInfoService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 文件信息
 */
@Service
public class HtJsfileInfoServiceImpl extends ServiceImpl<HtJsfileInfoMapper, HtJsfileInfo> implements IHtJsfileInfoService {

    @Value("${jeecg.path.upload}")
    private String uploadPath;

    @Override
    public HtJsfileInfo saveJsFile(MultipartFile file, String directoryId, String directoryName) {
        try {
            // 生成文件ID
            String id = UUID.randomUUID().toString().replace("-", "");

            // 获取文件名
            String fileName = file.getOriginalFilename();

            // 目录名称必须提供
            if (directoryName == null) {
                throw new RuntimeException("Directory name is required");
            }

            // 确保目录存在
            File baseDir = new File(uploadPath + "/advjs");
            // A directory name that leaves advjs, such as "../x", fails here with an IOException,
            // which is wrapped below.
            File dir = resolveInside(baseDir, directoryName);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // 保存文件
            File destFile = resolveInside(baseDir, directoryName + "/" + fileName);
            // The file is written before the row is saved, so if the database save fails, the file
            // stays on disk.
            file.transferTo(destFile);

            // 设置文件URL - 只保存相对路径
            String fileUrl = directoryName + "/" + fileName;

            // 创建实体
            HtJsfileInfo info = new HtJsfileInfo();
            info.setId(id);
            info.setName(fileName);
            info.setDirectoryId(directoryId);
            // Only the path relative to advjs is stored, for example "ads/a.js", so read and save
            // rebuild the file from the configured upload root.
            info.setFileUrl(fileUrl);
            info.setSize(file.getSize());
            info.setCreateTime(new Date());

            // 保存到数据库
            this.save(info);

            return info;
        } catch (Exception e) {
            // Every failure, including a missing directory name or a rejected path, is rethrown as
            // a RuntimeException carrying the original message.
            log.error("Failed to save JS file", e);
            throw new RuntimeException("Failed to save JS file: " + e.getMessage());
        }
    }

    @Override
    public List<HtJsfileInfo> listByDirectoryId(String directoryId) {
        // Matches directoryId exactly, so an unknown id gives an empty list.
        return this.lambdaQuery()
                .eq(HtJsfileInfo::getDirectoryId, directoryId)
                .list();
    }

    @Override
    public String readJsFileContent(String id) {
        HtJsfileInfo jsfileInfo = this.getById(id);
        if (jsfileInfo == null) {
            throw new RuntimeException("文件不存在");
        }
        try {
            File target = resolveInside(new File(uploadPath + "/advjs"), jsfileInfo.getFileUrl());
            // Decodes the bytes as UTF-8, the same encoding that saveJsFileContent writes.
            return new String(Files.readAllBytes(Paths.get(target.getPath())), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("读取JS文件内容失败", e);
            throw new RuntimeException("读取文件内容失败: " + e.getMessage());
        }
    }

    @Override
    public void saveJsFileContent(String id, String content) {
        HtJsfileInfo jsfileInfo = this.getById(id);
        if (jsfileInfo == null) {
            throw new RuntimeException("文件不存在");
        }
        try {
            File target = resolveInside(new File(uploadPath + "/advjs"), jsfileInfo.getFileUrl());
            // Overwrites the whole file with the content's UTF-8 bytes and leaves the database row
            // unchanged.
            Files.write(Paths.get(target.getPath()), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("保存JS文件内容失败", e);
            throw new RuntimeException("保存文件内容失败: " + e.getMessage());
        }
    }

    /**
     * Returns the canonical form of base/relative, or throws IOException if it lies outside base.
     * Path.startsWith compares whole name elements, so /up/advjs2 does not count as inside
     * /up/advjs. Unlike the directory delete check, base itself is accepted.
     */
    private static File resolveInside(File base, String relative) throws IOException {
        File baseDir = base.getCanonicalFile();
        File target = new File(baseDir, relative).getCanonicalFile();
        if (!target.toPath().startsWith(baseDir.toPath())) {
            throw new IOException("Invalid path: " + relative);
        }
        return target;
    }
}
