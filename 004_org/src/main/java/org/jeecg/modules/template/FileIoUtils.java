/*
 * Byte-level file helpers used by the template loader: readResource reads through readStream and
 * readFile, and decryptAes encodes its key with toUtf8Bytes. It also groups a directory tree by
 * file extension, lists a tree recursively and computes CRC32 checksums. Most read and write
 * helpers log errors instead of throwing them. readStream also closes the stream it is given.
 */
package org.jeecg.modules.template;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 文件操作相关类
 */
public class FileIoUtils {
    private static final Log log = LogFactory.getLog(FileIoUtils.class);

    public static void writeFile(File file, byte[] fileBytes) {
        OutputStream os = null;
        try {
            // 输入到目标文件，写结束就关闭
            os = Files.newOutputStream(file.toPath());
            os.write(fileBytes, 0, fileBytes.length);
            os.flush();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            closeAll(os);
        }
    }


    /**
     * 读取文件
     *
     * @param file
     * @return byte[] 文件内容
     */
    public static byte[] readFile(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            return readStream(inputStream);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Returns null on any failure, including a missing file, so callers must check for
            // null.
            return null;
        }
    }

    /**
     * Reads 4096-byte chunks until read returns -1. The finally block closes the caller's input
     * stream too, so the stream cannot be reused after this call.
     */
    public static byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n = 0;
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
            }
            return output.toByteArray();
        } finally {
            closeAll(output, input);
        }
    }

    /**
     * 转Utf8字节
     *
     * @param chars
     * @return
     */
    public static byte[] toUtf8Bytes(char[] chars) {
        // Works on a copy, so the caller's array is left as it is when the buffers are zeroed
        // below.
        char[] chars0 = new char[chars.length];
        System.arraycopy(chars, 0, chars0, 0, chars.length);
        CharBuffer charBuffer = CharBuffer.wrap(chars0);
        // Encode the password as bytes using UTF-8
        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);
        // Extract the bytes from the buffer
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), (char) 0); // clear sensitive data
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }

    /**
     * 关闭输出流
     *
     * @param outs
     */
    public static void closeAll(Closeable... outs) {
        // A null array and null elements are skipped. A failing close is logged and does not stop
        // the remaining closes.
        if (outs != null) {
            for (Closeable out : outs) {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * 文件按扩展名分组
     *
     * @param sourceDir 源文件夹
     * @param extFilter 筛选扩展名，
     *                  如果不指定，统一存储在all
     * @param excludes  筛选排除的文件或文件夹
     * @return java.lang.Map  ext=>fileList
     */
    public static Map<String, List<File>> groupFilesByExtension(File sourceDir, List<String> extFilter, String... excludes) {
        // Keys are fixed before any scan: "all" when there is no filter, otherwise one empty list
        // per filter entry. Callers therefore always get a list for each key, even when nothing
        // was found.
        Map<String, List<File>> allFiles = new HashMap<>();
        String allKey = "all";
        boolean isFilter = false;
        if (null == extFilter || extFilter.isEmpty()) {
            allFiles.put(allKey, new ArrayList<>());
        } else {
            isFilter = true;
            extFilter.forEach(ext -> allFiles.put(ext, new ArrayList<>()));
        }

        if (null == sourceDir) {
            return allFiles;
        }

        File[] files = sourceDir.listFiles();

        // listFiles returns null for a non-directory or an unreadable one, and that case returns
        // the empty lists.
        if (files == null) {
            return allFiles;
        }

        List<PathMatcher> excludeMatchers = null;
        if (null != excludes && excludes.length > 0) {
            excludeMatchers = new ArrayList<>();
            for (String exclude : excludes) {
                PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + exclude);
                excludeMatchers.add(matcher);
            }
        }
        //如果是文件夹，递归出文件
        for (File file : files) {
            //是要跳过的文件就跳过
            if (null != excludeMatchers) {
                boolean skipCurrent = false;
                for (PathMatcher pathMatcher : excludeMatchers) {
                    boolean matches = pathMatcher.matches(file.toPath());
                    if (matches) {
                        skipCurrent = true;
                        break;
                    }
                }
                if (skipCurrent) {
                    continue;
                }
            }

            if (file.isDirectory()) {
                Map<String, List<File>> childRes = groupFilesByExtension(file, extFilter, excludes);
                // Each child map is built with the same filter and so has the same keys, which is
                // why these get calls find a list.
                if (!childRes.isEmpty()) {
                    if (isFilter) {
                        extFilter.forEach(ext -> allFiles.get(ext).addAll(childRes.get(ext)));
                    } else {
                        allFiles.get(allKey).addAll(childRes.get(allKey));
                    }
                }
            } else {
                String fileName = file.getName();
                String fileExt = FilenameUtils.getExtension(fileName);
                if (isFilter) {
                    // Only the file's extension is trimmed and lowercased, so filter entries must
                    // already be lowercase. "A.JAVA" matches a filter "java", but a filter "Java"
                    // never matches any file. A file with no extension gives "" and is skipped
                    // unless "" is in the filter.
                    fileExt = fileExt.trim().toLowerCase();
                    if (!extFilter.contains(fileExt)) {
                        continue;
                    }
                    allFiles.get(fileExt).add(file);
                } else {
                    allFiles.get(allKey).add(file);
                }
            }
        }
        return allFiles;
    }

    /**
     * 将指定目录下所有文件放入filess中
     *
     * @param filess 文件需要放到的文件夹list
     * @param dir    要遍历的文件夹
     */
    public static void collectFiles(List<File> filess, File dir) {
        // dir must be a directory. For a plain file, listFiles returns null and the loop throws
        // NullPointerException.
        if (!dir.exists()) {
            throw new IllegalArgumentException("目录[" + dir.getAbsolutePath() + "]不存在");
        }
        File[] files = dir.listFiles();

        for (File f : files) {
            // Directories are added as well, before their own contents, giving a pre-order
            // listing.
            filess.add(f);
            if (f.isDirectory()) {
                collectFiles(filess, f);
            }
        }
    }

    /**
     * CRC32  计算文件CRC
     * @param bytes
     * @return
     */
    public static long crc32(byte[] bytes){
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // The unsigned 32-bit checksum is returned in a long, ranging from 0 to 2^32-1.
        return crc.getValue();
    }

}
