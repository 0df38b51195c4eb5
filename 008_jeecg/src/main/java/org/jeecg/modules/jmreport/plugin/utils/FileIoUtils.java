package org.jeecg.modules.jmreport.plugin.utils;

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
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileIoUtils {
    private static final Log log = LogFactory.getLog(FileIoUtils.class);

    /**
     * 写文件
     *
     * @param targetFile 目标文件
     * @param data 写入的内容
     */
    public static void writeFile(File targetFile, byte[] data) {

        OutputStream out = null;
        try {
            out = Files.newOutputStream(targetFile.toPath());
            out.write(data, 0, data.length);
            out.flush();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            closeAll(out);
        }
    }

    /**
     * 读文件
     *
     * @param  file 文件
     */
    public static byte[] readFile(File file) {
        byte[] bytes = null;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            bytes = readStream(inputStream);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return bytes;
    }

    /**
     * 读流
     *
     * @param  inputStream 流
     */
    public static byte[] readStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n = 0;
            while (-1 != (n = inputStream.read(buffer))) {
                byteArrayOutputStream.write(buffer, 0, n);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            closeAll(byteArrayOutputStream, inputStream);
        }
    }

    public static byte[] encodeChars(char[] key) {
        //拷贝出一份，编码后清空副本
        char[] arr = new char[key.length];
        System.arraycopy(key, 0, arr, 0, key.length);

        CharBuffer charBuffer = CharBuffer.wrap(arr);

        ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }

    public static void closeAll(Closeable... closeables) {
        if (closeables != null) {
            for (Closeable c : closeables) {
                if (c != null) {
                    try {
                        c.close();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        }

    }

    public static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /**
     * 递归目录文件列表
     *
     * @param list 当前目录文件列表
     * @param dir  将要扫描的目录
     */
    public static void listFilesRecursive(List<File> list, File dir) {
        if (!dir.exists()) {
            throw new IllegalArgumentException("目录[" + dir.getAbsolutePath() + "]不存在");
        }
        for (File file : dir.listFiles()) {
            list.add(file);
            if (file.isDirectory()) {
                listFilesRecursive(list, file);
            }
        }
    }

}
