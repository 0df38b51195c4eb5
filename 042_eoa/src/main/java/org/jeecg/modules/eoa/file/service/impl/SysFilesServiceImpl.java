/*
 * Keeps files and folders as SysFiles rows in which parentId links each row to its folder, and
 * walks that tree with one parentId query per node (withDescendants, copy, zip). Deleting only
 * sets delFlag to "1" over a whole subtree, editSysFile sets it back, and removeCompletely drops
 * the rows, their operate records and their local content. Stored content is either an http
 * address or a path under uploadPath, which local resolves and keeps inside that folder. Upload,
 * delete, rename and restore write a JSON entry through addSysDataLog, and every method takes the
 * current user from the Shiro subject.
 */
package org.jeecg.modules.eoa.file.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.dto.DataLogDTO;
import org.jeecg.common.constant.enums.FileTypeEnum;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.eoa.file.entity.SysFiles;
import org.jeecg.modules.eoa.file.entity.SysFilesAuth;
import org.jeecg.modules.eoa.file.entity.SysFilesOperate;
import org.jeecg.modules.eoa.file.mapper.SysFilesAuthMapper;
import org.jeecg.modules.eoa.file.mapper.SysFilesMapper;
import org.jeecg.modules.eoa.file.mapper.SysFilesOperateMapper;
import org.jeecg.modules.eoa.file.service.ISysFilesService;
import org.jeecg.modules.eoa.file.vo.SysFilesVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * Files and folders of the knowledge base: upload, copy, move, recycle bin, download (a zip for
 * several files or folders) and the change log of each file.
 */
@Service
public class SysFilesServiceImpl extends ServiceImpl<SysFilesMapper, SysFiles> implements ISysFilesService {

    /**
     * KEPT and DELETED are values of delFlag, while FOLDER is the izFolder value of a folder; they
     * share the text "1" but belong to different columns.
     */
    private static final String KEPT = "0";
    private static final String DELETED = "1";
    private static final String FOLDER = "1";

    @Autowired
    private SysFilesAuthMapper authMapper;
    @Autowired
    private SysFilesOperateMapper operateMapper;
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    /**
     * Base folder that local resolves every stored relative path against.
     */
    @Value("${jeecg.path.upload}")
    private String uploadPath;
    /**
     * Passed to CommonUtils.upload to choose where uploaded content is stored.
     */
    @Value("${jeecg.uploadType}")
    private String uploadType;

    /** The file of the request's part "file", stored and put into the folder of the parameter parentId. */
    @Override
    public SysFiles addSysFile(HttpServletRequest request) {
        // The cast requires a multipart request; a plain request ends in a ClassCastException.
        MultipartFile file = ((MultipartHttpServletRequest) request).getFile("file");
        // A missing or empty part returns null with nothing stored or logged.
        if (file == null || file.isEmpty()) {
            return null;
        }
        String parentId = request.getParameter("parentId");
        // An empty parentId leaves the file outside any folder; a given one must name an existing
        // row.
        if (oConvertUtils.isNotEmpty(parentId) && getById(parentId) == null) {
            throw new JeecgBootException("文件夹不存在");
        }
        // The content is stored first, and the url that CommonUtils.upload returns becomes the
        // row's url.
        SysFiles sysFiles = newFile(file.getOriginalFilename(), CommonUtils.upload(file, "eoa/files", uploadType), file.getSize());
        sysFiles.setParentId(parentId);
        // Save comes before the log because the log's dataId is the id the row has after it is
        // inserted.
        save(sysFiles);
        JSONObject log = new JSONObject();
        log.put("type", "upload");
        log.put("fileName", sysFiles.getFileName());
        addSysDataLog(sysFiles.getId(), log.toJSONString());
        return sysFiles;
    }

    /**
     * Builds an unsaved file row with its counters at zero, not a folder, not deleted and created
     * by the current user.
     */
    private SysFiles newFile(String fileName, String url, long size) {
        SysFiles sysFiles = new SysFiles();
        sysFiles.setFileName(fileName);
        sysFiles.setUrl(url);
        // The extension keeps its dot and is taken from the last dot, e.g. "report.final.PDF"
        // gives ".PDF"; a null name or a name without a dot passes an empty extension.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        sysFiles.setFileType(kindOf(dot < 0 ? "" : fileName.substring(dot)));
        // Bytes become kilobytes rounded to two decimals: 1536 gives 1.5, and 1000 gives 0.9765… ×
        // 100 = 97.66, rounded to 98, so 0.98.
        sysFiles.setFileSize(Math.round(size / 1024.0 * 100) / 100.0);
        sysFiles.setIzFolder("0");
        sysFiles.setIzRootFolder("0");
        sysFiles.setDelFlag(KEPT);
        sysFiles.setDownCount(0);
        sysFiles.setReadCount(0);
        sysFiles.setCreateBy(currentUsername());
        sysFiles.setCreateTime(new Date());
        return sysFiles;
    }

    /**
     * Returns the value of the first constant whose type matches the extension with case ignored,
     * and "other" when none matches.
     */
    private static String kindOf(String extension) {
        for (FileTypeEnum type : FileTypeEnum.values()) {
            if (type.getType().equalsIgnoreCase(extension)) {
                return type.getValue();
            }
        }
        return "other";
    }

    /** The user's root folder (my files), made with the owner's right the first time. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public SysFiles generateMyFile(SysFiles sysFiles) {
        // The creator comes from the given row, else the logged-in user.
        String createBy = oConvertUtils.getString(sysFiles.getCreateBy(), currentUsername());
        // The match needs creator, root flag, no parent and the name (default name if none is
        // given); the false argument makes getOne return one match instead of throwing when
        // several rows match.
        SysFiles mine = getOne(new LambdaQueryWrapper<SysFiles>().eq(SysFiles::getCreateBy, createBy)
                .eq(SysFiles::getIzRootFolder, "1").isNull(SysFiles::getParentId).eq(SysFiles::getFileName, oConvertUtils.getString(sysFiles.getFileName(), "我的文件")), false);
        if (mine != null) {
            return mine;
        }
        // The id is set here so the auth row and the reload below can refer to it.
        sysFiles.setId(IdWorker.getIdStr());
        sysFiles.setFileName(oConvertUtils.getString(sysFiles.getFileName(), "我的文件"));
        sysFiles.setCreateBy(createBy);
        sysFiles.setCreateTime(new Date());
        baseMapper.generateMyFile(sysFiles);
        // The owner right is written only when the user name resolves to a user; otherwise the
        // folder has no auth row.
        LoginUser owner = sysBaseAPI.getUserByName(createBy);
        if (owner != null) {
            SysFilesAuth auth = new SysFilesAuth();
            auth.setFileId(sysFiles.getId());
            auth.setUserId(owner.getId());
            auth.setAuthority("owner");
            auth.setCreateTime(new Date());
            authMapper.insert(auth);
        }
        // Reloaded so the caller gets the row as the mapper stored it.
        return getById(sysFiles.getId());
    }

    /** Called as (file, root folder): the file and all it holds go to the recycle bin. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateDelFlag(String fileId, String flag) {
        // An unknown id returns quietly, with no log and no operate record.
        SysFiles file = getById(fileId);
        if (file == null) {
            return;
        }
        // One update per id in the subtree; rows that are already deleted are written again.
        for (String id : withDescendants(Arrays.asList(fileId))) {
            update(new LambdaUpdateWrapper<SysFiles>().eq(SysFiles::getId, id).set(SysFiles::getDelFlag, DELETED).set(SysFiles::getUpdateTime, new Date()));
        }
        // The operate record is written only for a logged-in user and covers only the top id, not
        // its descendants.
        LoginUser user = currentUser();
        if (user != null) {
            SysFilesOperate deleted = new SysFilesOperate();
            deleted.setFileId(fileId);
            deleted.setUserId(user.getId());
            deleted.setOperateType("delete");
            deleted.setCreateTime(new Date());
            operateMapper.insert(deleted);
        }
        JSONObject log = new JSONObject();
        log.put("type", "delete");
        log.put("fileName", file.getFileName());
        log.put("izFolder", file.getIzFolder());
        // The log's dataId is flag when one is given, else the file itself; deleteShareFolder
        // passes the same id for both.
        addSysDataLog(oConvertUtils.getString(flag, fileId), log.toJSONString());
    }

    /** The ids and, for folders, the ids of everything inside, at any depth. */
    private List<String> withDescendants(List<String> ids) {
        // The list grows while it is read, so the children of appended ids are queried as well
        // (breadth first): for [A] where A holds B and C and B holds D, the result is [A, B, C,
        // D]. The contains check keeps ids unique and ends the walk if parentIds loop. Deleted
        // rows are included.
        List<String> all = new ArrayList<>(ids);
        for (int i = 0; i < all.size(); i++) {
            for (SysFiles child : list(new LambdaQueryWrapper<SysFiles>().select(SysFiles::getId).eq(SysFiles::getParentId, all.get(i)))) {
                if (!all.contains(child.getId())) {
                    all.add(child.getId());
                }
            }
        }
        return all;
    }

    /**
     * Empty input throws; split keeps inner blanks ("a,,b" gives "a", "", "b") and drops trailing
     * ones.
     */
    private static List<String> ids(String commaSeparated) {
        if (oConvertUtils.isEmpty(commaSeparated)) {
            throw new JeecgBootException("请选择文件");
        }
        return Arrays.asList(commaSeparated.split(","));
    }

    /** Copies the files (folders with what they hold) into the folder parentId. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void copyFiles(SysFilesVo sysFilesVo) {
        // An unknown id gives null from getById, and copy then skips it.
        for (String id : ids(sysFilesVo.getFileId())) {
            copy(getById(id), sysFilesVo.getParentId());
        }
    }

    private void copy(SysFiles source, String parentId) {
        // A deleted row is skipped with everything below it, including deleted children of a
        // folder that is kept.
        if (source == null || DELETED.equals(source.getDelFlag())) {
            return;
        }
        SysFiles copy = new SysFiles();
        // Every property is copied, url included, so the copy points at the same stored content
        // and nothing is duplicated.
        org.springframework.beans.BeanUtils.copyProperties(source, copy);
        // A null id makes save insert a new row, and its new id becomes the parent of the copied
        // children.
        copy.setId(null);
        copy.setParentId(parentId);
        copy.setIzRootFolder("0");
        copy.setDownCount(0);
        copy.setReadCount(0);
        copy.setSharePerms(null);
        copy.setCreateBy(currentUsername());
        copy.setCreateTime(new Date());
        copy.setUpdateTime(null);
        save(copy);
        if (FOLDER.equals(source.getIzFolder())) {
            for (SysFiles child : list(new LambdaQueryWrapper<SysFiles>().eq(SysFiles::getParentId, source.getId()))) {
                copy(child, copy.getId());
            }
        }
    }

    /** Moves the files into the folder parentId; a folder cannot go into itself or a folder it holds. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void moveFiles(SysFilesVo sysFilesVo) {
        List<String> moved = ids(sysFilesVo.getFileId());
        // The target may be neither a moved id nor below one: moving A into D, where A holds B and
        // B holds D, throws because D is in A's subtree. A null target moves the files to the top
        // level.
        if (withDescendants(moved).contains(sysFilesVo.getParentId())) {
            throw new JeecgBootException("不能将文件夹移动到自身或其子文件夹中");
        }
        for (String id : moved) {
            update(new LambdaUpdateWrapper<SysFiles>().eq(SysFiles::getId, id)
                    .set(SysFiles::getParentId, sysFilesVo.getParentId()).set(SysFiles::getUpdateTime, new Date()));
        }
    }

    /** A shared folder goes to the recycle bin and nobody keeps a right on it. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteShareFolder(SysFilesVo sysFilesVo) {
        // Each folder goes to the recycle bin logged under its own id, and then every auth row of
        // that id is removed; rows below it keep theirs.
        for (String id : ids(sysFilesVo.getFileId())) {
            updateDelFlag(id, id);
            authMapper.delete(new LambdaQueryWrapper<SysFilesAuth>().eq(SysFilesAuth::getFileId, id));
        }
    }

    /**
     * Removes files of the recycle bin for good, with their stored content; a folder that still
     * holds files that are not deleted is kept.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void removeCompletely(SysFilesVo sysFilesVo) {
        for (String id : ids(sysFilesVo.getFileId())) {
            // Ids for which getNoDeleteFolder returns rows are skipped without an error.
            if (!operateMapper.getNoDeleteFolder(id).isEmpty()) {
                continue;
            }
            // The subtree includes both deleted and kept rows.
            List<String> all = withDescendants(Arrays.asList(id));
            for (SysFiles file : listByIds(all)) {
                // Local content is deleted only for files whose url is set and not http. If local
                // rejects a path or the delete fails, a warning is logged and the rows are removed
                // anyway.
                if (!FOLDER.equals(file.getIzFolder()) && oConvertUtils.isNotEmpty(file.getUrl()) && !file.getUrl().startsWith("http")) {
                    try {
                        Files.deleteIfExists(local(file.getUrl()).toPath());
                    } catch (IOException e) {
                        log.warn("stored file not removed: " + file.getUrl() + ": " + e.getMessage());
                    }
                }
            }
            // Rows are removed first, then the operate records of every id in the subtree.
            removeByIds(all);
            operateMapper.delete(new LambdaQueryWrapper<SysFilesOperate>().in(SysFilesOperate::getFileId, all));
        }
    }

    /** Renames a file (fileName) and/or takes it, with what it holds, back from the recycle bin (delFlag 0). */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void editSysFile(SysFilesVo sysFilesVo) {
        // fileId holds a single id here.
        SysFiles file = getById(sysFilesVo.getFileId());
        if (file == null) {
            throw new JeecgBootException("未找到该文件信息");
        }
        JSONObject log = new JSONObject();
        // A rename happens only when a non-empty name differs from the current one.
        if (oConvertUtils.isNotEmpty(sysFilesVo.getFileName()) && !sysFilesVo.getFileName().equals(file.getFileName())) {
            log.put("type", "rename");
            log.put("oldName", file.getFileName());
            file.setFileName(sysFilesVo.getFileName());
        }
        // A deleted row is restored whenever the request's delFlag is anything but "1", null
        // included, so a rename of a deleted file with no delFlag also restores it. When both
        // happen, "reduction" replaces "rename" as the type, while oldName stays in the log.
        if (DELETED.equals(file.getDelFlag()) && !DELETED.equals(sysFilesVo.getDelFlag())) {
            log.put("type", "reduction");
            for (String id : withDescendants(Arrays.asList(file.getId()))) {
                // The whole subtree is restored, including children that were deleted on their own
                // before.
                update(new LambdaUpdateWrapper<SysFiles>().eq(SysFiles::getId, id).set(SysFiles::getDelFlag, KEPT));
            }
            // Also set on the loaded row, since updateById below writes that row and would
            // otherwise put "1" back.
            file.setDelFlag(KEPT);
        }
        file.setUpdateBy(currentUsername());
        file.setUpdateTime(new Date());
        updateById(file);
        // The log is written only when a rename or a restore took place.
        if (!log.isEmpty()) {
            log.put("fileName", file.getFileName());
            log.put("izFolder", file.getIzFolder());
            addSysDataLog(file.getId(), log.toJSONString());
        }
    }

    /** One file as it is; several files or a folder as the zip zipName.zip, folders as its folders. */
    @Override
    public void downLoadFiles(String fileId, String fileName, HttpServletRequest request, HttpServletResponse response) {
        // Unknown ids are absent from the list; the download fails only when none of the ids is
        // found.
        List<SysFiles> files = listByIds(ids(fileId));
        if (files.isEmpty()) {
            throw new JeecgBootException("文件不存在");
        }
        try {
            // A single non-folder is streamed under its own name, and anything else becomes a zip.
            if (files.size() == 1 && !FOLDER.equals(files.get(0).getIzFolder())) {
                SysFiles file = files.get(0);
                attachment(response, file.getFileName());
                try (InputStream in = open(file.getUrl()); OutputStream out = response.getOutputStream()) {
                    in.transferTo(out);
                }
                return;
            }
            // The headers are set before the output stream is opened; the zip name defaults to
            // "files".
            attachment(response, oConvertUtils.getString(fileName, "files") + ".zip");
            // Entry names are written in UTF-8, and closing the zip closes the response stream.
            try (ZipOutputStream zip = new ZipOutputStream(response.getOutputStream(), StandardCharsets.UTF_8)) {
                // Shared across the whole zip so that duplicate entry paths can be detected.
                Set<String> names = new HashSet<>();
                for (SysFiles file : files) {
                    zip(zip, file, "", names);
                }
            }
        } catch (IOException e) {
            // The response may already be partly written when this is thrown.
            throw new JeecgBootException("文件下载失败：" + e.getMessage(), e);
        }
    }

    private void zip(ZipOutputStream zip, SysFiles file, String folder, Set<String> names) throws IOException {
        // Deleted rows are left out, including deleted children of a folder that is kept.
        if (DELETED.equals(file.getDelFlag())) {
            return;
        }
        // Folders only add a path prefix, so an empty folder adds no entry.
        String name = folder + file.getFileName();
        if (FOLDER.equals(file.getIzFolder())) {
            for (SysFiles child : list(new LambdaQueryWrapper<SysFiles>().eq(SysFiles::getParentId, file.getId()))) {
                zip(zip, child, name + "/", names);
            }
            return;
        }
        // The first "docs/a.txt" keeps its name; a second one becomes "docs/<id>_a.txt", and that
        // new name is not added to the set.
        if (!names.add(name)) {
            name = folder + file.getId() + "_" + file.getFileName();
        }
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = open(file.getUrl())) {
            in.transferTo(zip);
        }
        zip.closeEntry();
    }

    /**
     * URLEncoder writes spaces as "+", so "a b.txt" is sent as "a+b.txt".
     */
    private static void attachment(HttpServletResponse response, String name) {
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
    }

    private InputStream open(String url) throws IOException {
        // An empty url fails here, and downLoadFiles wraps the failure.
        if (oConvertUtils.isEmpty(url)) {
            throw new IOException("no stored content");
        }
        return url.startsWith("http") ? new URL(url).openStream() : Files.newInputStream(local(url).toPath());
    }

    private File local(String path) throws IOException {
        // Both paths are canonical, and Path.startsWith compares whole components, so "/data/up"
        // does not contain "/data/upload2". A path such as "../x" that resolves outside the base
        // throws.
        File base = new File(uploadPath).getCanonicalFile();
        File file = new File(base, path).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath())) {
            throw new IOException("invalid path: " + path);
        }
        return file;
    }

    /** The folders from the root down to parentId (the path shown above a folder's list). */
    @Override
    public void getPNameByPId(String parentId, List<SysFilesVo> res) {
        // Walks up through the parents and inserts each one at the front, so for C in B in A the
        // list gets A, B, C. seen ends the walk on a loop, a missing row ends it too, and entries
        // already in res stay behind the new ones.
        Set<String> seen = new HashSet<>();
        String id = parentId;
        while (oConvertUtils.isNotEmpty(id) && seen.add(id)) {
            SysFiles folder = getById(id);
            if (folder == null) {
                break;
            }
            SysFilesVo vo = new SysFilesVo();
            vo.setFileId(folder.getId());
            vo.setFileName(folder.getFileName());
            vo.setParentId(folder.getParentId());
            vo.setIzFolder(folder.getIzFolder());
            res.add(0, vo);
            id = folder.getParentId();
        }
    }

    /**
     * Every entry goes to table "sys_files" with type "files"; the creator and name are filled
     * only for a logged-in user.
     */
    @Override
    public void addSysDataLog(String dataId, String dataContent) {
        DataLogDTO dataLog = new DataLogDTO();
        dataLog.setDataId(dataId);
        dataLog.setTableName("sys_files");
        dataLog.setType("files");
        dataLog.setContent(dataContent);
        LoginUser user = currentUser();
        if (user != null) {
            dataLog.setCreateBy(user.getUsername());
            dataLog.setCreateName(user.getRealname());
        }
        sysBaseAPI.saveDataLog(dataLog);
    }

    /**
     * Empty and http urls are returned unchanged; a stored path gets the request's base url and
     * the static prefix.
     */
    @Override
    public String getFileUrl(SysFiles sysFiles, HttpServletRequest request) {
        String url = sysFiles.getUrl();
        if (oConvertUtils.isEmpty(url) || url.startsWith("http")) {
            return url;
        }
        return CommonUtils.getBaseUrl(request) + "/sys/common/static/" + url;
    }

    /** Copies the files into the folder parentId, else into the user's root folder (my files). */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addMyFiles(SysFilesVo sysFilesVo) {
        // Without a target, the root folder of the given userId, else of the current user, is
        // found or made first.
        String target = sysFilesVo.getParentId();
        if (oConvertUtils.isEmpty(target)) {
            SysFiles root = new SysFiles();
            LoginUser user = oConvertUtils.isNotEmpty(sysFilesVo.getUserId()) ? sysBaseAPI.getUserById(sysFilesVo.getUserId()) : currentUser();
            // A null creator makes generateMyFile fall back to the current user name.
            root.setCreateBy(user == null ? null : user.getUsername());
            target = generateMyFile(root).getId();
        }
        sysFilesVo.setParentId(target);
        // A call on this object, not through the proxy, so copyFiles runs inside this method's
        // transaction.
        copyFiles(sysFilesVo);
    }

    /** A shared file: kept (not deleted) and its share not withdrawn. */
    @Override
    public boolean validateShareFile(String id) {
        SysFiles file = getById(id);
        // A file is valid only when it exists, is kept, and sharePerms is set and not "1".
        return file != null && KEPT.equals(file.getDelFlag()) && oConvertUtils.isNotEmpty(file.getSharePerms()) && !"1".equals(file.getSharePerms());
    }

    /** Size of the user's stored files, e.g. "1.50MB" (kilobytes below 1 MB). */
    @Override
    public String getUserFileSize(String username) {
        Double kb = authMapper.getUserFileSize(username);
        double size = kb == null ? 0 : kb;
        // Kilobytes from the mapper: null gives "0.00KB", 512 gives "512.00KB", and 1536 gives
        // 1536 / 1024 = "1.50MB".
        return size < 1024 ? String.format("%.2fKB", size) : String.format("%.2fMB", size / 1024);
    }

    @Override
    public void addSysCommonFile(String fileName, FileTypeEnum fileType, String filePath, Long size) {
        // A null size counts as 0 bytes; a given fileType replaces the kind taken from the
        // extension. No parent and no log entry are set.
        SysFiles file = newFile(fileName, filePath, size == null ? 0 : size);
        if (fileType != null) {
            file.setFileType(fileType.getValue());
        }
        save(file);
    }

    @Override
    public void updateReadCount(String fileId) {
        // The increment runs in SQL, so concurrent reads do not overwrite each other, and COALESCE
        // counts a null as 0.
        update(new LambdaUpdateWrapper<SysFiles>().eq(SysFiles::getId, fileId).setSql("read_count = COALESCE(read_count, 0) + 1"));
    }

    private static LoginUser currentUser() {
        // null when no one is logged in, which currentUsername and the log methods allow for.
        return (LoginUser) SecurityUtils.getSubject().getPrincipal();
    }

    private static String currentUsername() {
        LoginUser user = currentUser();
        return user == null ? null : user.getUsername();
    }
}
