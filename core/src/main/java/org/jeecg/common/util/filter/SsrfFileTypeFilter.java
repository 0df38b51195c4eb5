package org.jeecg.common.util.filter;

import org.springframework.web.multipart.MultipartFile;

import java.net.InetAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.jeecg.common.exception.JeecgBootException;

/**
 * Refuses to hand out files whose type can run on a server or reveal its set-up (scripts,
 * programs, configuration).
 */
public final class SsrfFileTypeFilter {

    private static final List<String> FORBIDDEN = Arrays.asList("jsp", "jspx", "php", "asp", "aspx", "exe", "sh", "bat", "cmd",
            "class", "jar", "war", "py", "yml", "yaml", "properties", "conf", "key", "pem");

    private SsrfFileTypeFilter() {
    }

    /** E.g. "a/b.txt" passes, "../conf/app.yml" is refused. */
    public static void checkDownloadFileType(String filePath) {
        String name = filePath == null ? "" : filePath.substring(filePath.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
        if (FORBIDDEN.contains(type)) {
            throw new JeecgBootException("下载文件类型不允许: " + type);
        }
    }

    /** The same check on an uploaded file's name. */
    public static void checkUploadFileType(MultipartFile file) {
        checkDownloadFileType(file == null ? null : file.getOriginalFilename());
    }

    /**
     * Refuses a web address that is not http(s) or whose host is this machine or an address of a
     * private network (loopback, site-local, link-local, any-local), so that a download cannot
     * reach internal services.
     */
    public static void checkSsrfHttpUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
            if (!scheme.equals("http") && !scheme.equals("https") || uri.getHost() == null) {
                throw new JeecgBootException("不允许的地址: " + url);
            }
            for (InetAddress address : InetAddress.getAllByName(uri.getHost())) {
                if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                        || address.isAnyLocalAddress()) {
                    throw new JeecgBootException("不允许访问内部地址: " + url);
                }
            }
        } catch (JeecgBootException e) {
            throw e;
        } catch (Exception e) {
            throw new JeecgBootException("不允许的地址: " + url);
        }
    }
}
