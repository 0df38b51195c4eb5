/*
 * Exposes HTTP endpoints under /ht/jsadvfile for two kinds of storage: directory and JS-file
 * records handled through the two injected services, and plain files on disk under the configured
 * upload root jsPath. Most disk endpoints take a client-supplied relative path. They resolve it
 * against jsPath, normalize it and reject it if it leaves that root, then read, write, list,
 * delete or unzip. Two fixed files are overwritten whole on each save: the keyword file under
 * jsPath/advjs and the host-replacement file in a conf directory beside syncPath. A separate
 * endpoint runs sync.sh from syncPath and reports success only on exit code 0.
 */
package org.jeecg.modules.htvideo.controller;

import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.modules.htvideo.entity.HtFileDirectory;
import org.jeecg.modules.htvideo.entity.HtJsfileInfo;
import org.jeecg.modules.htvideo.service.IHtFileDirectoryService;
import org.jeecg.modules.htvideo.service.IHtJsfileInfoService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/ht/jsadvfile")
public class HtJsAdvFileController {
    private static final Logger log = LoggerFactory.getLogger(HtJsAdvFileController.class);

    /**
     * Joined to "sync.sh" by plain string concatenation, so it needs a trailing separator, e.g.
     * "/opt/sync/" gives "/opt/sync/sync.sh". It is also the base from which saveReplaceDomainConf
     * finds the parent conf directory.
     */
    @Value("${ht.syncPath}")
    protected String syncPath;

    /**
     * Root for every on-disk endpoint below; client paths are resolved against it and checked
     * against it, and listAllQdFiles returns paths relative to it.
     */
    @Value("${jeecg.path.upload}")
    protected String jsPath;

    /**
     * Resolved inside jsPath/advjs by both searchkey endpoints, which read and write the same
     * file.
     */
    private static final String SEARCH_KEY_FILENAME = "sk.txt"; // 关键字文件名

    /**
     * Written inside the conf directory that sits next to the syncPath directory.
     */
    private static final String REPLACE_DOMAIN_CONF = "replace_host.txt"; // 替换域名配置文件名

    @Autowired
    private IHtFileDirectoryService fileDirectoryService;

    @Autowired
    private IHtJsfileInfoService jsfileInfoService;

    /**
     * 目录创建
     *
     * @param htFileDirectory
     * @return
     */
    @AutoLog(value = "广告js目录创建")
    @ApiOperation(value = "广告js目录创建", notes = "广告js目录创建")
    @PostMapping(value = "/directory/create")
    public Result<HtFileDirectory> createDirectory(@RequestBody HtFileDirectory htFileDirectory) {
        // 保存目录信息
        fileDirectoryService.save(htFileDirectory);
        // The response echoes the request body object after save has been called on it.
        return Result.OK("目录创建成功", htFileDirectory);
    }

    /**
     * 查询目录树
     *
     * @return
     */
    @GetMapping(value = "/directory/tree")
    public Result<List<HtFileDirectory>> getDirectoryTree() {
        List<HtFileDirectory> directoryTree = fileDirectoryService.getDirectoryTree();
        return Result.OK(directoryTree);
    }

    /**
     * 删除目录
     *
     * @param params
     * @return
     */
    @DeleteMapping(value = "/directory/delete")
    public Result<?> deleteDirectory(@RequestBody Map<String, String> params) {
        // The id comes from a JSON body; a missing key yields null, which is passed on to the
        // service as is.
        String directoryId = params.get("id");
        fileDirectoryService.deleteDirectoryWithChildren(directoryId);
        return Result.OK("目录删除成功");
    }

    /**
     * 上传文件
     *
     * @param file
     * @param directoryId
     * @return
     */
    @PostMapping(value = "/jsfile/upload")
    public Result<HtJsfileInfo> uploadJsFile(@RequestParam("file") MultipartFile file,
                                             @RequestParam("directoryId") String directoryId) {
        // 获取目录信息
        HtFileDirectory directory = fileDirectoryService.getById(directoryId);
        // Checked first because the directory's name is handed to saveJsFile; without the check
        // getName would be called on null.
        if (directory == null) {
            return Result.error("Directory does not exist");
        }

        // 保存文件到指定目录
        HtJsfileInfo jsFile = jsfileInfoService.saveJsFile(file, directoryId, directory.getName());
        return Result.OK("File uploaded successfully", jsFile);
    }

    /**
     * 查询文件
     *
     * @param directoryId
     * @return
     */
    @GetMapping(value = "/jsfile/list")
    public Result<List<HtJsfileInfo>> listJsFiles(@RequestParam("directoryId") String directoryId) {
        List<HtJsfileInfo> jsFiles = jsfileInfoService.listByDirectoryId(directoryId);
        return Result.OK(jsFiles);
    }

    /**
     * 删除js文件
     *
     * @param params
     * @return
     */
    @DeleteMapping(value = "/jsfile/delete")
    public Result<?> deleteJsFile(@RequestBody Map<String, String> params) {
        String id = params.get("id");
        // The boolean result of removeById is not checked, so an unknown id still gets the success
        // message.
        jsfileInfoService.removeById(id);
        return Result.OK("文件删除成功");
    }

    /**
     * 修改js文件名称
     *
     * @param params
     * @return
     */
    @PostMapping(value = "/jsfile/modifyName")
    public Result<?> modifyName(@RequestBody Map<String, String> params) {
        String id = params.get("id");
        String newName = params.get("name");
        // Loads the whole record so updateById writes it back with only the name changed.
        HtJsfileInfo jsFile = jsfileInfoService.getById(id);
        if (jsFile == null) {
            return Result.error("文件不存在");
        }
        jsFile.setName(newName);
        jsfileInfoService.updateById(jsFile);
        return Result.OK("文件名修改成功");
    }

    /**
     * 执行同步脚本
     *
     * @return
     */
    @PostMapping(value = "/sync")
    @ApiOperation(value = "执行同步脚本", notes = "物理机目录下的sync.sh脚本")
    @AutoLog(value = "执行同步脚本")
    public Result<?> executeSync() {
        // Runs the script through /bin/bash, so the script needs no execute bit of its own.
        try {
            // 构造 ProcessBuilder，指定使用 bash 来执行脚本
            ProcessBuilder processBuilder = new ProcessBuilder("/bin/bash", syncPath + "sync.sh");

            // 将错误输出合并到标准输出
            processBuilder.redirectErrorStream(true);
            // stderr is merged into stdout first, and the merged stream is then discarded. The
            // child can never block on a full output pipe while waitFor is waiting, and its output
            // is not kept anywhere.
            processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);

            // 启动进程
            Process process = processBuilder.start();

            // 等待进程执行完毕，并获取退出码
            int exitCode = process.waitFor();

            // waitFor holds the request thread until the script ends; any non-zero exit code is
            // logged and turned into an error result.
            if (exitCode == 0) {
                // 脚本执行成功
                return Result.OK("同步脚本执行结束");
            } else {
                // 脚本执行失败
                log.error("同步脚本执行失败，退出码: {}", exitCode);
                return Result.error("同步脚本执行失败");
            }

        } catch (Exception e) {
            // 捕获所有异常，如文件未找到、无执行权限等
            log.error("执行同步脚本时发生错误: {}", e.getMessage());
            // Reached, for example, when bash cannot be started (IOException from start) or the
            // wait is interrupted (InterruptedException). Only the exception message is logged,
            // without the stack trace.
            return Result.error("执行同步脚本时发生错误");
        }
    }

    /**
     * 读取JS文件内容
     *
     * @param id
     * @return
     */
    @GetMapping(value = "/jsfile/content")
    @ApiOperation(value = "读取JS文件内容", notes = "根据文件ID读取JS文件内容")
    @AutoLog(value = "读取JS文件内容")
    public Result<String> getJsFileContent(@RequestParam("id") String id) {
        // Existence is checked through the record before the service is asked to read the content,
        // so an unknown id gives a clear error.
        HtJsfileInfo jsFile = jsfileInfoService.getById(id);
        if (jsFile == null) {
            return Result.error("文件不存在");
        }
        String content = jsfileInfoService.readJsFileContent(id);
        // 返回时，数据是核心字段，消息可以为默认值或空
        return Result.OK("", content);
    }

    /**
     * 保存JS文件内容
     *
     * @param params
     * @return
     */
    @PostMapping(value = "/jsfile/content")
    @ApiOperation(value = "保存JS文件内容", notes = "保存JS文件的编辑内容")
    @AutoLog(value = "保存JS文件内容")
    public Result<?> saveJsFileContent(@RequestBody Map<String, String> params) {
        String id = params.get("id");
        String content = params.get("content");
        // Only null is rejected; an empty content string passes and is handed to the service.
        if (id == null || content == null) {
            return Result.error("参数错误");
        }

        HtJsfileInfo jsFile = jsfileInfoService.getById(id);
        if (jsFile == null) {
            return Result.error("文件不存在");
        }

        // Reached only after both the parameter check and the record lookup succeed.
        jsfileInfoService.saveJsFileContent(id, content);
        return Result.OK("文件内容保存成功");
    }

    /**
     * 查询全部指定 qdad 目录下的目录及文件
     *
     * @return
     */
    @PostMapping(value = "/listAllQdFiles")
    @ApiOperation(value = "查询全部指定目录下的目录及文件", notes = "查询全部指定目录下的目录及文件")
    @AutoLog(value = "查询全部指定目录下的目录及文件")
    public Result<?> listAllQdFiles() {
        // 根目录为 jsPath，固定查询其下的 qdad 目录
        Path rootPath = Paths.get(jsPath);

        // The listing is fixed to jsPath/qdad; the request takes no path, so nothing outside that
        // subtree can be listed.
        Path target = rootPath.resolve("qdad").normalize(); // qdad 是固定目录

        // A missing qdad, or a regular file named qdad, both give the same error.
        if (!Files.exists(target) || !Files.isDirectory(target)) {
            return Result.error("路径无效");
        }

        // Files.walk holds open directory handles while it is consumed, so the stream is closed by
        // try-with-resources.
        try (Stream<Path> stream = Files.walk(target)) {
            // The walk is recursive and includes target itself first; the filter drops it, so an
            // empty qdad yields an empty list.
            List<Map<String, Object>> result = stream
                    .filter(p -> !p.equals(target))
                    .map(p -> {
                        Map<String, Object> map = new HashMap<>();
                        map.put("name", p.getFileName().toString());
                        map.put("isDirectory", Files.isDirectory(p));
                        // Relative to jsPath, not to qdad. jsPath/qdad/a/b.js becomes
                        // "qdad/a/b.js", the same form the path-taking endpoints resolve against
                        // jsPath. Backslashes are turned into slashes so Windows paths match.
                        map.put("path", rootPath.relativize(p).toString().replace("\\", "/")); // 返回相对路径，适合前端展示
                        return map;
                    })
                    .collect(Collectors.toList());

            // Entries come in walk order, each parent directory before its contents, as flat maps
            // rather than a nested tree.
            return Result.ok(result);

        } catch (IOException e) {
            return Result.error("读取目录失败");
        }
    }

    /**
     * 删除指定目录下的全部内容
     *
     * @return
     */
    @PostMapping(value = "/deleteAdDirectory")
    @ApiOperation(value = "删除指定目录的全部内容", notes = "删除指定目录的全部内容")
    @AutoLog(value = "删除指定目录的全部内容")
    public Result<?> deleteAdDirectory(@RequestBody Map<String, String> params) {
        // @RequestBody 用来接收 JSON 格式的请求体
        // Map<String, String> 表示接收的 JSON 可以映射成键值对
        String path = params.get("path");

        // Both null and an empty string are rejected before any path is built.
        if (path == null || path.isEmpty()) {
            return Result.error("参数错误：缺少 path");
        }

        // Normalizing removes ".." before the bounds check. With jsPath "/data/upload", a path of
        // "../x" becomes "/data/x" and is rejected. A path of "." becomes jsPath itself and
        // passes, because startsWith accepts an equal path.
        Path dirToDelete = Paths.get(jsPath).resolve(path).normalize();
        if (!isUnderJsPath(dirToDelete)) {
            return Result.error("非法的目标目录路径");
        }

        try {
            // A path to a regular file is rejected here; deleteAdFile handles single files.
            if (!Files.exists(dirToDelete) || !Files.isDirectory(dirToDelete)) {
                return Result.error("目录不存在");
            }

            // Reverse path order puts each child before its parent ("a/b/c" before "a/b"), so
            // directories are already empty when their turn comes.
            Files.walk(dirToDelete)
                    .sorted(Comparator.reverseOrder()) // 先删除子项再删除父目录
                    .forEach(p -> {
                        try {
                            // A failed delete is ignored and the loop goes on; a parent that still
                            // holds that entry fails too, and success is returned anyway.
                            Files.delete(p);
                        } catch (IOException ignored) {
                        }
                    });

            return Result.ok("目录删除成功");
        } catch (IOException e) {
            return Result.error("删除失败: " + e.getMessage());
        }
    }

    /**
     * 删除文件
     *
     * @return
     */
    @PostMapping(value = "/deleteAdFile")
    @ApiOperation(value = "删除文件", notes = "删除文件")
    @AutoLog(value = "删除文件")
    public Result<?> deleteAdFile(@RequestBody Map<String, String> params) {
        String path = params.get("path");

        if (path == null || path.isEmpty()) {
            return Result.error("参数错误：缺少 path");
        }

        // Same resolve, normalize and bound check as the directory delete, so "../" segments
        // cannot reach outside jsPath.
        Path filePath = Paths.get(jsPath).resolve(path).normalize();
        if (!isUnderJsPath(filePath)) {
            return Result.error("非法的文件路径");
        }

        try {
            // Directories are refused so this endpoint only ever removes one regular file.
            if (!Files.exists(filePath) || Files.isDirectory(filePath)) {
                return Result.error("指定的文件不存在或是目录");
            }

            Files.delete(filePath);
            return Result.ok("删除成功");
        } catch (IOException e) {
            return Result.error("删除失败: " + e.getMessage());
        }
    }

    /**
     * 获取文件内容
     *
     * @return
     */
    @PostMapping(value = "/getAdFileContent")
    @ApiOperation(value = "获取文件内容", notes = "获取文件内容")
    @AutoLog(value = "获取文件内容")
    public Result<?> getAdFileContent(@RequestBody Map<String, String> params) {
        String path = params.get("path");

        if (path == null || path.isEmpty()) {
            return Result.error("参数错误：缺少 path");
        }

        Path filePath = Paths.get(jsPath).resolve(path).normalize();
        if (!isUnderJsPath(filePath)) {
            return Result.error("非法的文件路径");
        }

        // Done outside the try because Files.exists and isDirectory report problems by returning
        // false, not by throwing.
        if (!Files.exists(filePath) || Files.isDirectory(filePath)) {
            return Result.error("文件不存在或是目录");
        }

        try {
            // Reads the whole file into memory and decodes it as UTF-8; bytes that are not valid
            // UTF-8 become replacement characters instead of an error.
            String content = new String(Files.readAllBytes(filePath), StandardCharsets.UTF_8);
            return Result.ok(content);
        } catch (IOException e) {
            return Result.error("读取文件失败: " + e.getMessage());
        }
    }

    /**
     * 保存文件内容
     *
     * @return
     */
    @PostMapping(value = "/editAdFile")
    @ApiOperation(value = "保存文件内容", notes = "保存文件内容")
    @AutoLog(value = "保存文件内容")
    public Result<?> editAdFile(@RequestBody Map<String, String> params) {
        String path = params.get("path");
        String content = params.get("content");

        if (path == null || path.isEmpty()) {
            return Result.error("参数错误：缺少 path");
        }

        // The bound check runs before anything is created, so rejected paths never get their
        // directories made.
        Path filePath = Paths.get(jsPath).resolve(path).normalize();
        if (!isUnderJsPath(filePath)) {
            return Result.error("非法的文件路径");
        }

        try {
            // 如果文件或父目录不存在，创建它们
            if (!Files.exists(filePath)) {
                // Missing parent directories are created first, because Files.write creates a
                // missing file but not its parents.
                Files.createDirectories(filePath.getParent());
                Files.createFile(filePath);
            }

            // Files.write with no options creates or truncates, so the new content fully replaces
            // the old.
            Files.write(filePath, content.getBytes(StandardCharsets.UTF_8));
            return Result.ok("保存成功");
        } catch (IOException e) {
            return Result.error("保存失败: " + e.getMessage());
        }
    }

    /**
     * 创建目录
     *
     * @return
     */
    @PostMapping(value = "/createAdDirectory")
    @ApiOperation(value = "保存文件内容", notes = "保存文件内容")
    @AutoLog(value = "保存文件内容")
    public Result<?> createAdDirectory(@RequestBody Map<String, String> params) {
        String pathParam = params.get("path");
        if (pathParam == null || pathParam.isEmpty()) {
            return Result.error("参数错误：缺少 path");
        }
        // Built by string joining rather than resolve; isUnderJsPath still normalizes it, so
        // "a/../../b" is caught.
        String targetPath = jsPath + "/" + pathParam; // 目前是在 upload 目录下创建目录信息，如果有需求可以做成位置参数。
        File dir = new File(targetPath);
        if (!isUnderJsPath(dir.toPath())) {
            return Result.error("非法的目标目录路径");
        }
        // Any existing entry counts, even a regular file with that name, and is reported as
        // success.
        if (dir.exists()) {
            return Result.ok("目录已存在");
        }
        // mkdirs also returns false if the directory appears between the exists check and this
        // call.
        boolean created = dir.mkdirs(); // 可以创建多级目录
        if (created) {
            return Result.ok("目录创建成功");
        } else {
            return Result.error("目录创建失败：可能没有权限或路径无效");
        }
    }

    /**
     * 上传文件到指定的广告JS目录。
     *
     * @param file      需要上传的文件
     * @param pathParam 目标目录的相对路径
     * @return 操作结果
     */
    @PostMapping("/uploadAdFile")
    public Result<?> uploadAdFile(@RequestParam("file") MultipartFile file, @RequestParam(value = "path", required = false) String pathParam) {

        // 1. 前置校验：文件是否为空
        if (file.isEmpty()) {
            return Result.error("上传文件为空");
        }

        // 2. 前置校验：路径参数是否有效
        if (pathParam == null || pathParam.isEmpty()) {
            // The parameter is declared optional but is required here; a missing value and an
            // empty one give the same error.
            return Result.error("未选择上传的目录");
        }

        // 3. 组合并规范化目标路径
        Path basePath = Paths.get(jsPath);
        // Resolved and normalized, then bound-checked the same way as the other path endpoints.
        Path targetDir = basePath.resolve(pathParam).normalize();
        if (!isUnderJsPath(targetDir)) {
            return Result.error("非法的目标目录路径");
        }

        // 4. 检查目标目录是否存在
        if (!Files.exists(targetDir)) {
            // Only an existing directory is accepted; unlike editAdFile, nothing is created here.
            return Result.error("目标目录不存在");
        }

        try {
            // 5. 构造目标文件的完整路径
            // 建议直接使用原始文件名，但如果需要避免同名文件覆盖，可以考虑重命名机制
            Path targetFile = targetDir.resolve(file.getOriginalFilename()).normalize();
            // The client-supplied file name can contain separators. With targetDir
            // "/data/upload/qdad", a name of "../x.js" normalizes to "/data/upload/x.js", which
            // does not start with targetDir and is refused.
            if (!targetFile.startsWith(targetDir)) {
                return Result.error("非法的文件名");
            }

            // 6. 使用 Files.copy 将文件写入磁盘
            // StandardCopyOption.REPLACE_EXISTING 表示如果目标文件已存在，则覆盖它
            Files.copy(file.getInputStream(), targetFile, StandardCopyOption.REPLACE_EXISTING);

            // Same-named files are overwritten silently because of REPLACE_EXISTING.
            return Result.ok("上传成功");

        } catch (IOException e) {
            // 7. 异常处理：记录详细错误日志并返回用户友好的错误信息
            log.error("上传文件失败", e);
            // The full exception goes to the log; the client only sees its message.
            return Result.error("上传失败：" + e.getMessage());
        }
    }

    /**
     * 解析ZIP条目名称并构建规范化的目标文件路径，调用方需再校验结果是否仍在目标目录内。
     *
     * @param targetDir 目标解压目录
     * @param entryName 从ZIP文件条目中获取的原始文件名
     * @return 规范化后的路径
     */
    private Path resolveZipEntry(Path targetDir, String entryName) {
        // 对拼接后的路径进行规范化处理，消解 ".." 等特殊路径符
        return targetDir.resolve(entryName).normalize();
    }

    /**
     * 判断路径是否位于 jsPath 根目录之内。
     *
     * @param path 待判断的路径
     * @return 位于根目录内返回 true
     */
    private boolean isUnderJsPath(Path path) {
        // Both sides are made absolute and normalized, so a relative jsPath (taken from the
        // working directory) and ".." segments compare the same way.
        Path base = Paths.get(jsPath).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/data/upload2" is not inside
        // "/data/upload" even though the strings share a prefix.
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * 解压ZIP格式的压缩包，并将其内容存至指定的广告JS目录。
     *
     * @param file      需要解压的压缩包文件
     * @param pathParam 目标目录的相对路径
     * @return 操作结果
     */
    @PostMapping("/uploadAdZip")
    public Result<?> uploadAdZip(@RequestParam("file") MultipartFile file, @RequestParam("path") String pathParam) {
        // 1. 前置校验：文件是否为空
        if (file.isEmpty()) {
            return Result.error("上传文件为空");
        }

        // 2. 前置校验：路径参数是否存在且有效
        if (pathParam == null || pathParam.trim().isEmpty()) {
            return Result.error("未指定上传的目标目录");
        }

        // 3. 文件类型校验：确保上传的是ZIP文件
        String contentType = file.getContentType();
        // Only the Content-Type the client declared is checked, not the bytes, and only these two
        // values pass; for example application/octet-stream is refused.
        if (!"application/zip".equalsIgnoreCase(contentType) && !"application/x-zip-compressed".equalsIgnoreCase(contentType)) {
            return Result.error("文件类型错误，请上传ZIP格式的压缩包");
        }

        // 4. 组合并规范化目标路径
        // jsPath 为配置的上传根目录
        Path basePath = Paths.get(jsPath);
        // Unlike the other endpoints, the bound check below compares basePath and targetDir
        // directly, without making them absolute first.
        Path targetDir = basePath.resolve(pathParam).normalize();

        // 5. 路径安全校验：确保最终的目标目录位于允许的基础路径内，防止用户传入 "../" 跳出
        if (!targetDir.startsWith(basePath)) {
            return Result.error("非法的目标目录路径");
        }

        try {
            // 6. path存在性校验：目标目录必须存在
            if (!Files.exists(targetDir)) {
                return Result.error("目标目录不存在");
            }

            // 7. 解压文件
            try (ZipInputStream zis = new ZipInputStream(file.getInputStream())) {
                ZipEntry zipEntry;

                // getNextEntry moves the stream to the next entry's data; entries are handled one
                // at a time in archive order.
                while ((zipEntry = zis.getNextEntry()) != null) {
                    // 解析每个ZIP条目的名称
                    // 一个恶意的ZIP包可能将条目名称设置为 "../../../some/other/place.txt"
                    Path newPath = resolveZipEntry(targetDir, zipEntry.getName());

                    // 防 "Zip Slip" 安全漏洞：确保解压后的文件路径仍然在目标目录内
                    if (!newPath.startsWith(targetDir)) {
                        // Throwing ends the whole extraction; entries written before the bad one
                        // stay on disk.
                        throw new IOException("ZIP文件中包含无效的路径 (Zip Slip): " + zipEntry.getName());
                    }

                    // An archive may list files without listing their directories first, so the
                    // file branch below creates missing parents itself.
                    if (zipEntry.isDirectory()) {
                        // 如果条目是目录，则创建它
                        Files.createDirectories(newPath);
                    } else {
                        // 确保文件的父目录存在
                        Path parent = newPath.getParent();
                        if (parent != null && !Files.exists(parent)) {
                            Files.createDirectories(parent);
                        }
                        // 复制文件内容。REPLACE_EXISTING 表示覆盖已存在的同名文件
                        Files.copy(zis, newPath, StandardCopyOption.REPLACE_EXISTING);
                    }
                    // 关闭当前文件条目，准备处理下一个
                    zis.closeEntry();
                }
            }
            // Success is returned only if every entry was checked and written.
            return Result.ok("上传并解压成功");
        } catch (IOException e) {
            // 8. 异常处理：记录详细错误日志并返回用户友好的错误信息
            log.error("上传或解压文件失败", e);
            return Result.error("操作失败：" + e.getMessage());
        }
    }

    /**
     * 读取搜索关键字文件内容
     *
     * @return 文件内容
     */
    @GetMapping(value = "/searchkey/content")
    @ApiOperation(value = "读取搜索关键字文件内容", notes = "根据文件ID读取搜索关键字文件内容")
    @AutoLog(value = "读取搜索关键字文件内容")
    public Result<String> getSearchkeyContent() {

        // 1. 定义基础路径
        Path basePath = Paths.get(jsPath);
        // 2. 解析出最终的目标目录路径
        Path targetDir = basePath.resolve("advjs").normalize();

        // 3. 校验目标目录是否在基础路径内
        if (!targetDir.startsWith(basePath)) {
            return Result.error("非法的目标目录路径");
        }

        // 拼接关键字文件的完整路径
        Path filePath = targetDir.resolve(SEARCH_KEY_FILENAME);

        // The resolved path is logged so a wrong jsPath shows up in the logs.
        log.info("尝试读取文件: {}", filePath);

        try {
            // 文件不存在时返回空内容
            if (!Files.exists(filePath)) {
                log.info("文件 {} 不存在，返回空内容", filePath);
                // A missing file is treated as empty content and an OK result, not as an error.
                return Result.OK("文件不存在，返回空内容", "");
            }

            // 读取内容
            String content = Files.readString(filePath, StandardCharsets.UTF_8);
            // Files.readString throws MalformedInputException, an IOException, on invalid UTF-8,
            // which lands in the catch below.
            return Result.OK("文件内容读取成功", content);

        } catch (IOException e) {
            // 记录详细错误日志
            log.error("读取文件失败: {}", filePath, e);
            // 向前端返回一个通用的、不含敏感信息的错误消息
            return Result.error("服务器内部错误：文件读取失败");
        }
    }

    /**
     * 保存搜索关键字文件内容
     *
     * @param params 包含文件内容的请求体
     * @return 操作结果
     */
    @PostMapping(value = "/searchkey/content")
    @ApiOperation(value = "保存搜索关键字文件内容", notes = "保存搜索关键字文件的编辑内容")
    @AutoLog(value = "保存搜索关键字文件内容")
    public Result<?> saveSearchkeyContent(@RequestBody Map<String, String> params) {
        String content = params.get("content");
        // Only null is rejected; an empty string is written as is and clears the keyword file.
        if (content == null) {
            return Result.error("参数错误");
        }

        // 1. 定义基础路径
        Path basePath = Paths.get(jsPath);
        // 2. 解析出最终的目标目录路径
        Path targetDir = basePath.resolve("advjs").normalize();

        // 3. 校验目标目录是否在基础路径内
        if (!targetDir.startsWith(basePath)) {
            return Result.error("非法的目标目录路径");
        }

        // 拼接关键字文件的完整路径
        Path filePath = targetDir.resolve(SEARCH_KEY_FILENAME);


        // The advjs directory is created on first save. The write uses CREATE and
        // TRUNCATE_EXISTING, so a longer old file leaves no trailing bytes.
        try {
            // 在尝试写入文件之前，先确保它的父目录存在。
            if (!Files.exists(targetDir)) {
                // createDirectories 会创建所有不存在的父目录。
                Files.createDirectories(targetDir);
                log.info("目录 {} 不存在，已创建。", targetDir);
            }

            // 使用 Files.writeString (Java 11+) 以 UTF-8 写入，覆盖原有内容
            Files.writeString(filePath, content, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);

            return Result.OK("文件内容保存成功");

        } catch (IOException e) {
            // 记录详细错误日志
            log.error("保存文件失败: {}", filePath, e);
            return Result.error("服务器内部错误：文件保存失败");
        }
    }

    /**
     * 保存替换域名配置文件内容（如 "oldhost newhost"）
     *
     * @param params 包含原始域名和替换域名的请求体，格式为 { "oldhost": "xxx", "newhost": "yyy" }
     * @return 操作结果
     * @apiNote 该接口将用户提交的域名替换规则持久化保存至配置文件中。
     */
    @PostMapping(value = "/domainreplace/save")
    @ApiOperation(value = "保存域名替换配置", notes = "保存域名替换配置")
    @AutoLog(value = "保存域名替换配置")
    public Result<?> saveReplaceDomainConf(@RequestBody Map<String, String> params) {
        String oldhost = params.get("oldhost");
        String newhost = params.get("newhost");
        // Both hosts must be present and non-empty, since the file always stores exactly two
        // values.
        if (oldhost == null || oldhost.isEmpty() || newhost == null || newhost.isEmpty()) {
            return Result.error("参数错误");
        }

        // 1. 以 syncPath 的上级目录为基础路径
        Path basePath = Paths.get(syncPath);
        // Paths.get drops a trailing separator, so syncPath "/opt/sync/" gives "/opt/sync", its
        // parent "/opt" and a target directory of "/opt/conf".
        Path parentDir = basePath.getParent();
        // 2. 解析出最终的目标目录路径
        Path targetDir = parentDir.resolve("conf");

        // 3. 校验目标目录是否在基础路径内
        if (!targetDir.startsWith(parentDir)) {
            return Result.error("非法的目标目录路径");
        }

        // 拼接配置文件的完整路径
        Path filePath = targetDir.resolve(REPLACE_DOMAIN_CONF);

        // The file holds one line with no newline: the old host, one space, then the new host. For
        // example, "a.com" and "b.com" give "a.com b.com", and each save replaces any earlier
        // rule.
        try {
            // 在尝试写入文件之前，先确保它的父目录存在。
            if (!Files.exists(targetDir)) {
                // createDirectories 会创建所有不存在的父目录。
                Files.createDirectories(targetDir);
                log.info("目录 {} 不存在，已创建。", targetDir);
            }

            // 使用 Files.writeString (Java 11+) 以 UTF-8 写入，覆盖原有内容
            Files.writeString(filePath, oldhost + " " + newhost, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE);

            return Result.OK("文件内容保存成功");

        } catch (IOException e) {
            // 记录详细错误日志
            log.error("保存文件失败: {}", filePath, e);
            // The client gets a fixed message; the path and stack trace go only to the log.
            return Result.error("服务器内部错误：文件保存失败");
        }
    }
}
