/*
 * Imports browser bookmarks found on the machine running the server into a stored JSON list of
 * quick-action sources. A GET on the import endpoint reads two things from fixed paths under the
 * process user's home directory: the Chrome and Edge JSON bookmark files and the Firefox SQLite
 * database. It drops URLs already present in any source, appends the rest as actions to one
 * fixed-id bookmark source, and writes the whole array back to the config row keyed
 * quick_action_sources. getOrCreateCbaConfig looks that row up, or creates it as "[]" if absent;
 * the import reaches it up to three times: while collecting existing URLs, while loading the
 * sources array, and before saving.
 */
package org.jeecg.modules.lehuo.controller;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.lehuo.entity.CbaConfig;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 书签导入控制器
 *
 * @Description: 从浏览器导入书签到快速操作源
 */
@RestController
@RequestMapping("/lehuo/cba/bookmark")
public class BookmarkController {

    private static final Logger log = LoggerFactory.getLogger(BookmarkController.class);

    /**
     * Reads and writes the config row holding the sources JSON; lookups go through its field
     * column.
     */
    @Autowired
    private ICbaConfigService cbaConfigService;

    /**
     * Fixed id that marks the bookmark source inside the sources array, so each import finds and
     * appends to the same source instead of adding a new one.
     */
    private static final String BOOKMARK_SOURCE_ID = "bookmark_source_001";

    /**
     * 从浏览器导入书签
     */
    @GetMapping(value = "/import")
    public Result<?> importBookmarks() {
        try {
            log.info("=== 开始导入浏览器书签 ===");

            // 1. 读取所有浏览器的书签
            List<BookmarkItem> allBookmarks = readAllBrowserBookmarks();

            // An empty list covers both cases where no browser file was found and where every
            // reader failed, since readAllBrowserBookmarks catches per-browser errors.
            if (allBookmarks.isEmpty()) {
                return Result.error("未找到任何浏览器书签，请确保已安装Chrome/Edge/Firefox并添加了书签");
            }

            log.info("共读取到 {} 个书签", allBookmarks.size());

            // 2. 获取所有已存在的 URL（用于排重）
            Set<String> existingUrls = getAllExistingUrls();

            // Filtering is against URLs already stored in any source. The same URL read from two
            // browsers, or twice from one, passes through only once.
            log.info("已存在的URL数量: {}", existingUrls.size());

            // 3. 过滤掉已存在的书签
            List<BookmarkItem> newBookmarks = allBookmarks.stream()
                    .filter(b -> existingUrls.add(b.getUrl()))
                    .collect(Collectors.toList());

            log.info("需要导入的新书签数量: {}", newBookmarks.size());

            // Reached when every read URL is already stored; the sources array is not written back
            // in this case.
            if (newBookmarks.isEmpty()) {
                return Result.error("所有书签已存在，无需导入");
            }

            // 4. 获取或创建"书签"源
            JSONArray sources = getOrCreateBookmarkSource();
            // Linear scan by id; if several entries share the id, the first one receives the new
            // actions.
            JSONObject bookmarkSource = null;
            for (int i = 0; i < sources.size(); i++) {
                JSONObject source = sources.getJSONObject(i);
                if (BOOKMARK_SOURCE_ID.equals(source.getString("id"))) {
                    bookmarkSource = source;
                    break;
                }
            }

            // On the first import the source is built here and appended to the end of the loaded
            // array, so it is saved together with the existing sources at step 6. createdAt and
            // updatedAt use an ISO 8601 pattern with milliseconds and a zone offset such as
            // +08:00.
            if (bookmarkSource == null) {
                bookmarkSource = new JSONObject();
                bookmarkSource.put("id", BOOKMARK_SOURCE_ID);
                bookmarkSource.put("name", "📁 书签");
                bookmarkSource.put("description", "从浏览器导入的书签");
                bookmarkSource.put("category", "书签");
                bookmarkSource.put("actions", new JSONArray());
                bookmarkSource.put("createdAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
                bookmarkSource.put("updatedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));
                sources.add(bookmarkSource);
            }

            // Guards a stored source whose actions key is missing; the new array is put back into
            // the source so the additions reach the serialized output.
            JSONArray actions = bookmarkSource.getJSONArray("actions");
            if (actions == null) {
                actions = new JSONArray();
                bookmarkSource.put("actions", actions);
            }

            // 5. 导入新书签
            int addedCount = 0;
            for (BookmarkItem bookmark : newBookmarks) {
                // Firefox bookmarks without a parent folder title keep a null category; it is
                // stored as an empty string, the same value Chrome and Edge give bookmarks whose
                // folder path is empty.
                String category = bookmark.getCategory() != null ? bookmark.getCategory() : "";

                JSONObject action = new JSONObject();
                // The id joins the current epoch milliseconds with the first 6 hex characters of a
                // random UUID, e.g. action_<millis>_3f2a9c; the sleep below moves the millisecond
                // part forward between items.
                action.put("id", "action_" + System.currentTimeMillis() + "_" + UUID.randomUUID().toString().substring(0, 6));
                action.put("name", bookmark.getName());
                action.put("url", bookmark.getUrl());
                action.put("icon", "📌");
                action.put("category", category);
                action.put("description", "");
                action.put("createdAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));

                actions.add(action);
                addedCount++;

                // 稍微延迟一点，确保ID不会重复
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and continues the loop; the item is already
                    // added, so only the spacing between ids is lost.
                    Thread.currentThread().interrupt();
                }
            }

            // 6. 保存到数据库
            bookmarkSource.put("updatedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(new Date()));

            // Fetched again because getOrCreateBookmarkSource kept only the parsed array; the
            // entity supplies the id that updateById targets.
            CbaConfig config = getOrCreateCbaConfig();
            config.setValue(sources.toJSONString());
            // Replaces the row's whole value with the updated array, including every source other
            // than the bookmark source.
            cbaConfigService.updateById(config);

            log.info("成功导入 {} 个书签", addedCount);
            return Result.OK("成功导入 " + addedCount + " 个书签");

        } catch (Exception e) {
            log.error("导入书签失败", e);
            return Result.error("导入书签失败：" + e.getMessage());
        }
    }

    /**
     * 获取或创建配置
     */
    private CbaConfig getOrCreateCbaConfig() {
        // Selects the row whose field column equals quick_action_sources; if none exists, a row
        // with value "[]" is saved first so callers get an entity they can update.
        QueryWrapper<CbaConfig> queryWrapper = new QueryWrapper<>();
        queryWrapper.eq("field", "quick_action_sources");
        CbaConfig config = cbaConfigService.getOne(queryWrapper);
        if (config == null) {
            config = new CbaConfig();
            config.setField("quick_action_sources");
            config.setValue("[]");
            cbaConfigService.save(config);
        }
        return config;
    }

    /**
     * 获取或创建书签源
     */
    private JSONArray getOrCreateBookmarkSource() {
        // Returns the full sources array, not just the bookmark source; a null or empty stored
        // value is treated as an empty array.
        CbaConfig config = getOrCreateCbaConfig();
        String value = config.getValue();
        if (value == null || value.isEmpty()) {
            value = "[]";
        }
        return JSONArray.parseArray(value);
    }

    /**
     * 从所有浏览器读取书签
     */
    private List<BookmarkItem> readAllBrowserBookmarks() {
        List<BookmarkItem> all = new ArrayList<>();
        // Paths are resolved from the JVM's own os.name and user.home, so bookmarks are read from
        // the account running the server, not from the HTTP client.
        String os = System.getProperty("os.name").toLowerCase();
        String userHome = System.getProperty("user.home");

        log.info("操作系统: {}, 用户目录: {}", os, userHome);

        // 尝试读取 Chrome 书签
        try {
            // Each browser is read inside its own try, so a failure in one is logged and the
            // others still contribute. Results are concatenated in Chrome, Edge, Firefox order,
            // which decides whose name and category survive when the same URL appears twice.
            List<BookmarkItem> chromeBookmarks = readChromeBookmarks(os, userHome);
            all.addAll(chromeBookmarks);
            log.info("Chrome书签: {} 个", chromeBookmarks.size());
        } catch (Exception e) {
            log.warn("读取Chrome书签失败: {}", e.getMessage());
        }

        // 尝试读取 Edge 书签
        try {
            List<BookmarkItem> edgeBookmarks = readEdgeBookmarks(os, userHome);
            all.addAll(edgeBookmarks);
            log.info("Edge书签: {} 个", edgeBookmarks.size());
        } catch (Exception e) {
            log.warn("读取Edge书签失败: {}", e.getMessage());
        }

        // 尝试读取 Firefox 书签
        try {
            List<BookmarkItem> firefoxBookmarks = readFirefoxBookmarks(os, userHome);
            all.addAll(firefoxBookmarks);
            log.info("Firefox书签: {} 个", firefoxBookmarks.size());
        } catch (Exception e) {
            log.warn("读取Firefox书签失败: {}", e.getMessage());
        }

        return all;
    }

    /**
     * 读取 Chrome 书签
     */
    private List<BookmarkItem> readChromeBookmarks(String os, String userHome) throws Exception {
        String bookmarkPath = getChromeBookmarkPath(os, userHome);
        File file = new File(bookmarkPath);

        // A missing file yields an empty list; a file that exists but fails to read or parse
        // throws to readAllBrowserBookmarks.
        if (!file.exists()) {
            log.warn("Chrome书签文件不存在: {}", bookmarkPath);
            return new ArrayList<>();
        }

        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JSONObject root = JSONObject.parseObject(content);
        JSONObject roots = root.getJSONObject("roots");

        List<BookmarkItem> result = new ArrayList<>();

        // 递归读取书签栏
        if (roots.containsKey("bookmark_bar")) {
            // The three roots are walked with an empty folder path, so a root's own name becomes
            // the first path segment unless it is one of the two names collectBookmarks skips.
            collectBookmarks(roots.getJSONObject("bookmark_bar"), "", result);
        }

        // 递归读取其他书签
        if (roots.containsKey("other")) {
            collectBookmarks(roots.getJSONObject("other"), "", result);
        }

        // 同步书签
        if (roots.containsKey("synced")) {
            collectBookmarks(roots.getJSONObject("synced"), "", result);
        }

        return result;
    }

    /**
     * 获取 Chrome 书签文件路径
     */
    private String getChromeBookmarkPath(String os, String userHome) {
        // Matching is by substring of the lowercased os.name: names containing win select the
        // Windows path, mac the macOS path, and anything else the Linux path; only the Default
        // profile is read.
        if (os.contains("win")) {
            return userHome + "\\AppData\\Local\\Google\\Chrome\\User Data\\Default\\Bookmarks";
        } else if (os.contains("mac")) {
            return userHome + "/Library/Application Support/Google/Chrome/Default/Bookmarks";
        } else {
            return userHome + "/.config/google-chrome/Default/Bookmarks";
        }
    }

    /**
     * 读取 Edge 书签
     */
    private List<BookmarkItem> readEdgeBookmarks(String os, String userHome) throws Exception {
        // Same steps as readChromeBookmarks, differing only in the file path.
        String bookmarkPath = getEdgeBookmarkPath(os, userHome);
        File file = new File(bookmarkPath);

        if (!file.exists()) {
            log.warn("Edge书签文件不存在: {}", bookmarkPath);
            return new ArrayList<>();
        }

        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        JSONObject root = JSONObject.parseObject(content);
        JSONObject roots = root.getJSONObject("roots");

        List<BookmarkItem> result = new ArrayList<>();

        // 递归读取书签栏
        if (roots.containsKey("bookmark_bar")) {
            collectBookmarks(roots.getJSONObject("bookmark_bar"), "", result);
        }

        // 递归读取其他书签
        if (roots.containsKey("other")) {
            collectBookmarks(roots.getJSONObject("other"), "", result);
        }

        // 同步书签
        if (roots.containsKey("synced")) {
            collectBookmarks(roots.getJSONObject("synced"), "", result);
        }

        return result;
    }

    /**
     * 获取 Edge 书签文件路径
     */
    private String getEdgeBookmarkPath(String os, String userHome) {
        // Same OS matching as getChromeBookmarkPath, with Edge's directories.
        if (os.contains("win")) {
            return userHome + "\\AppData\\Local\\Microsoft\\Edge\\User Data\\Default\\Bookmarks";
        } else if (os.contains("mac")) {
            return userHome + "/Library/Application Support/Microsoft Edge/Default/Bookmarks";
        } else {
            return userHome + "/.config/microsoft-edge/Default/Bookmarks";
        }
    }

    /**
     * 递归收集书签
     */
    private void collectBookmarks(JSONObject node, String folderPath, List<BookmarkItem> result) {
        // A missing root or child arrives as null and is skipped.
        if (node == null) {
            return;
        }

        String type = node.getString("type");
        String name = node.getString("name");

        // Nodes of any type other than url or folder are ignored together with their subtrees.
        if ("url".equals(type)) {
            String url = node.getString("url");
            if (url != null && !url.isEmpty()) {
                BookmarkItem item = new BookmarkItem();
                item.setName(name != null ? name : "未命名书签");
                item.setUrl(url);
                // Only the first path segment is kept: a bookmark under Work/Tools gets category
                // Work, and one with an empty path gets an empty string.
                String category = folderPath;
                if (category != null && !category.isEmpty()) {
                    String[] parts = category.split("/");
                    category = parts[0]; // 使用第一级文件夹作为分类
                }
                item.setCategory(category);
                result.add(item);
            }
        } else if ("folder".equals(type)) {
            JSONArray children = node.getJSONArray("children");
            if (children != null) {
                String newPath = folderPath;
                // Folders named 书签栏 or 其他书签, or with no name, add no segment, so their contents
                // keep the parent's path; e.g. 书签栏 > Work > Tools gives newPath Work and then
                // Work/Tools.
                if (name != null && !name.isEmpty() && !"书签栏".equals(name) && !"其他书签".equals(name)) {
                    newPath = folderPath.isEmpty() ? name : folderPath + "/" + name;
                }
                for (int i = 0; i < children.size(); i++) {
                    collectBookmarks(children.getJSONObject(i), newPath, result);
                }
            }
        }
    }

    /**
     * 读取 Firefox 书签
     */
    private List<BookmarkItem> readFirefoxBookmarks(String os, String userHome) throws Exception {
        // Firefox 的书签存储在 SQLite 数据库中
        String profileDir = getFirefoxProfileDir(os, userHome);

        if (profileDir == null) {
            log.warn("未找到Firefox配置文件");
            return new ArrayList<>();
        }

        String dbPath = profileDir + File.separator + "places.sqlite";
        File dbFile = new File(dbPath);

        if (!dbFile.exists()) {
            log.warn("Firefox数据库不存在: {}", dbPath);
            return new ArrayList<>();
        }

        List<BookmarkItem> result = new ArrayList<>();
        // The database is opened through a SQLite JDBC URL; if no SQLite driver is registered,
        // DriverManager throws SQLException, which the catch below turns into an empty result.
        String url = "jdbc:sqlite:" + dbPath;

        try (Connection conn = DriverManager.getConnection(url)) {
            // Joins each bookmark row to its URL in moz_places and, through a left join on parent,
            // to the parent row's title; only rows with type 1 are read, and place: and about:
            // URLs are excluded in SQL.
            String sql = "SELECT b.title, p.url, f.title as folder_name " +
                    "FROM moz_bookmarks b " +
                    "JOIN moz_places p ON b.fk = p.id " +
                    "LEFT JOIN moz_bookmarks f ON b.parent = f.id " +
                    "WHERE b.type = 1 AND p.url NOT LIKE 'place:%' AND p.url NOT LIKE 'about:%'";

            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {

                while (rs.next()) {
                    String title = rs.getString("title");
                    String urlStr = rs.getString("url");
                    String folderName = rs.getString("folder_name");

                    if (urlStr != null && !urlStr.isEmpty()) {
                        BookmarkItem item = new BookmarkItem();
                        item.setName(title != null ? title : "未命名书签");
                        item.setUrl(urlStr);
                        // Only the immediate parent's title is available, so the category is the
                        // text before the first slash in that title; with no parent title the
                        // category stays null.
                        if (folderName != null && !folderName.isEmpty()) {
                            String[] parts = folderName.split("/");
                            item.setCategory(parts[0]);
                        }
                        result.add(item);
                    }
                }
            }
        } catch (SQLException e) {
            // SQL errors end the read with whatever rows were collected before the failure,
            // instead of reaching the caller's per-browser catch.
            log.warn("读取Firefox书签失败: {}", e.getMessage());
        }

        return result;
    }

    /**
     * 获取 Firefox 配置文件目录
     */
    private String getFirefoxProfileDir(String os, String userHome) {
        String profilesPath;
        if (os.contains("win")) {
            profilesPath = userHome + "\\AppData\\Roaming\\Mozilla\\Firefox\\Profiles";
        } else if (os.contains("mac")) {
            profilesPath = userHome + "/Library/Application Support/Firefox/Profiles";
        } else {
            profilesPath = userHome + "/.mozilla/firefox";
        }

        File dir = new File(profilesPath);
        if (!dir.exists() || !dir.isDirectory()) {
            return null;
        }

        // 查找配置文件目录（通常以 .default 或 .default-release 结尾）
        File[] profiles = dir.listFiles((d, name) ->
                name.endsWith(".default") || name.endsWith(".default-release") || name.startsWith("default-"));

        // Profiles are matched by a directory name ending in .default or .default-release or
        // starting with default-. listFiles returns null on an I/O error, and with several matches
        // the first entry returned is used, in an order the file system decides.
        if (profiles == null || profiles.length == 0) {
            return null;
        }

        return profiles[0].getAbsolutePath();
    }

    /**
     * 获取所有已存在的 URL（用于排重）
     */
    private Set<String> getAllExistingUrls() {
        // The set is returned to importBookmarks and then grown by its filter, so it must stay
        // mutable.
        Set<String> urls = new HashSet<>();
        try {
            CbaConfig config = getOrCreateCbaConfig();
            // Collects every non-empty url from every action of every source, not only the
            // bookmark source. A parse or structure error is logged and the URLs gathered so far
            // are returned, so the import continues with that partial set.
            if (config != null && config.getValue() != null && !config.getValue().isEmpty()) {
                JSONArray sources = JSONArray.parseArray(config.getValue());
                for (int i = 0; i < sources.size(); i++) {
                    JSONObject source = sources.getJSONObject(i);
                    JSONArray actions = source.getJSONArray("actions");
                    if (actions != null) {
                        for (int j = 0; j < actions.size(); j++) {
                            JSONObject action = actions.getJSONObject(j);
                            String url = action.getString("url");
                            if (url != null && !url.isEmpty()) {
                                urls.add(url);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("获取已存在URL失败: {}", e.getMessage());
        }
        return urls;
    }

    /**
     * 书签项
     */
    private static class BookmarkItem {
        private String name;
        private String url;
        /**
         * First-level folder name; null for Firefox bookmarks without a parent title, empty for
         * Chrome and Edge bookmarks with no folder segment.
         */
        private String category;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }
    }
}
