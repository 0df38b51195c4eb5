/*
 * Small I/O and byte helpers for the crypto code: reading whole files or streams into arrays,
 * writing arrays to files, UTF-8 encoding a char array while zeroing the temporary buffers, CRC32
 * checksums and recursive file listing. Read and write failures are logged and swallowed rather
 * than thrown.
 */
package org.jeecg.modules.jmreport.security;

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

public class FileUtils {
    private static final Log LOG = LogFactory.getLog(FileUtils.class);

    /**
     * Files.newOutputStream with no options creates or truncates the file; a failure is only
     * logged, so the caller gets no sign of it.
     */
    public static void writeFile(File aFile, byte[] bytes) {
        OutputStream outputStream = null;
        try {
            outputStream = Files.newOutputStream(aFile.toPath());
            outputStream.write(bytes, 0, bytes.length);
            outputStream.flush();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        } finally {
            closeQuietly(outputStream);
        }
    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    public static byte[] readFile(File aFile) {
        byte[] bytes = null;
        try (FileInputStream inputStream = new FileInputStream(aFile)) {
            bytes = readStream(inputStream);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
        return bytes;
    }

    /**
     * Reads in 4096-byte chunks until end of stream and closes the given stream in the finally
     * block, so the caller must not use it afterwards.
     */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[4096];
            for (int n; (n = is.read(b)) != -1; ) {
                bo.write(b, 0, n);
            }
            return bo.toByteArray();
        } finally {
            closeQuietly(bo, is);
        }
    }

    public static byte[] encodeUtf8Bytes(char[] aChars) {
        // The chars are copied so that the zeroing below clears only the copy and leaves the
        // caller's array intact.
        char[] str = new char[aChars.length];
        System.arraycopy(aChars, 0, str, 0, aChars.length);
        CharBuffer cb = CharBuffer.wrap(str);
        ByteBuffer encode = StandardCharsets.UTF_8.encode(cb);
        // The encoder's backing array can be longer than the encoded text, so only the bytes from
        // position to limit are copied out.
        byte[] stringBytes = Arrays.copyOfRange(encode.array(), encode.position(), encode.limit());
        // 清空cb中内容
        Arrays.fill(cb.array(), (char) 0);
        // 清空encode中内容
        Arrays.fill(encode.array(), (byte) 0);
        return stringBytes;
    }

    /**
     * A null array and null elements are skipped; a failing close is logged and the remaining ones
     * are still closed.
     */
    public static void closeQuietly(Closeable... aS) {
        if (aS == null) {
            return;
        }
        for (Closeable closeable : aS) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        }
    }

    public static long crc32(byte[] aRawData) {

        CRC32 checksumEngine = new CRC32();
        checksumEngine.update(aRawData);

        return checksumEngine.getValue();
    }

    public static void listFilesRecursive(List<File> aAllFiles, File aPath) {
        // Each entry is added before its contents, giving depth-first order; the starting path
        // itself is not added.
        if (!aPath.exists()) {
            throw new IllegalArgumentException("目录[" + aPath.getAbsolutePath() + "]不存在");
        }
        for (File file : aPath.listFiles()) {
            aAllFiles.add(file);
            if (file.isDirectory()) {
                listFilesRecursive(aAllFiles, file);
            }
        }
    }
}
