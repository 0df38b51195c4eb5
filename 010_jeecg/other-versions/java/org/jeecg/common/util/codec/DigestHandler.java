/*
 * Loads, checks and re-saves an encoded license record for use with the TrueLicense library. The
 * constructor reads the record from a text file or a properties source and reverses its
 * table-based encoding back into JSON. It copies the fields into a LicInfo, verifies a DSA
 * signature over them against a classpath key store, and rejects a stored last-run time that lies
 * in the future. It then writes the record back with the current time. After construction the
 * verified values are exposed as a LicenseParam, the license content and the public key part of
 * the signature, while the encode and decode helpers share one static lookup table.
 */
package org.jeecg.common.util.codec;

import com.alibaba.fastjson.JSONObject;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.license.NoLicenseInstalledException;
import de.schlichtherle.license.f;
import de.schlichtherle.util.ObfuscatedString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import lombok.Data;

import org.apache.commons.codec.binary.Base64;
import org.jeecg.common.util.codec.util.EmptyChecker;
import org.jeecg.common.util.codec.exceptions.LicContentLoadException;

/**
 * Each instance holds one record; all checks run in the constructor, so a handler that was
 * constructed carries a LicInfo that passed both the signature and the time check.
 */
public class DigestHandler
{
    private final LicInfo licInfo;
    private final String filePath;
    private final LicType licType;
    /**
     * Base64 of a JSON object mapping characters to code strings; being a constant, it is ready
     * before morseTable at the end of the class is built from it.
     */
    private static final String encodedMorseTable =
            "eyJBIjoiLS4tLS4tLiIsIkIiOiItLi0tLi0tIiwiQyI6Ii4tIiwiRCI6Ii0uLi4iLCJFIjoiLS4tLiIsIkYiOiItLi4iLCJHIjoiLiIsIkgiOiIuLi0uIiwiSSI6Ii0tLiIsIkoiOiIuLi4uIiwiSyI6Ii4uIiwiTCI6Ii4tLS0iLCJNIjoiLS4tIiwiTiI6Ii4tLi4iLCJPIjoiLS0iLCJQIjoiLS4iLCJRIjoiLS0tIiwiUiI6Ii4tLS4iLCJTIjoiLS0uLSIsIlQiOiIuLS4iLCJVIjoiLi4uIiwiViI6Ii0iLCJXIjoiLi4tIiwiWCI6Ii4uLi0iLCJZIjoiLi0tIiwiWiI6Ii0uLi0iLCIoIjoiLS4uLi0iLCIpIjoiLi0uLS4tIiwiLSI6Ii4uLS0uLiIsIi4iOiItLi4tLiIsIi8iOiItLS0tLSIsIjAiOiItLS0uLiIsIjEiOiItLi0tIiwiMiI6Ii0tLi4iLCIzIjoiLi0tLS0iLCI0IjoiLi4tLS0iLCI1IjoiLi4uLS0iLCI2IjoiLi4uLi0iLCI3IjoiLi4uLi4iLCI4IjoiLS4uLi4iLCI5IjoiLS0uLi4iLCJ8IjoiIyIsIj8iOiItLS0tLiJ9";

    /**
     * Both fields must be set before loadLicInfo, since reading and saving depend on them; any
     * read, parse, signature or time failure leaves the constructor as an exception.
     */
    public DigestHandler(String filePath, LicType licType) throws Exception
    {
        this.licType = licType;
        this.filePath = filePath;

        //load license info
        licInfo = loadLicInfo();
    }

    private LicInfo loadLicInfo() throws Exception
    {
        String licInfoContent = readLicContent();

        // A FILE type without a path, or a PROP source with neither a stream nor a bundle entry,
        // yields null here and stops loading.
        if (EmptyChecker.isEmpty(licInfoContent))
        {
            throw new LicContentLoadException("license info cannot be empty");
        }

        //decode
        String infoStr = decodeMorse(licInfoContent);

        JSONObject infoJson = JSONObject.parseObject(infoStr);

        LicInfo info = new LicInfo();
        info.setSubject(infoJson.getString("subject"));
        info.setStorePass(infoJson.getString("storePass"));
        info.setPublicAlias(infoJson.getString("publicAlias"));
        // The leading slash makes the later Class.getResourceAsStream lookup absolute from the
        // classpath root rather than relative to this package.
        info.setPublicKeysStorePath("/" + infoJson.getString("publicFileName"));
        info.setSubject(infoJson.getString("subject"));
        info.setSignature(infoJson.getString("signature"));
        info.setLic(infoJson.getString("lic"));

        //license info signature verification
        verifySignature(info);

        //check system time
        checkSystemTime(infoJson);

        //record licContent
        infoJson.put("lrt", System.currentTimeMillis());
        // The timestamp is added after checkSystemTime, so the check compares against the previous
        // run's value while the rewritten record carries the new one for the next run.
        saveLicContent(infoJson.toJSONString());

        return info;
    }

    private String readLicContent() throws Exception
    {
        if (LicType.FILE == licType)
        {
            if (EmptyChecker.isEmpty(filePath))
            {
                return null;
            }

            StringBuilder licInfoContent = new StringBuilder();
            // Lines are joined without separators, so line breaks inside the file are dropped
            // before decoding.
            BufferedReader in = new BufferedReader(new FileReader(filePath + File.separator + LicType.FILE.getFileName()));
            String line;
            do
            {
                line = in.readLine();
                licInfoContent.append(line);
            } while (line != null);
            return licInfoContent.toString();
        } else if (LicType.PROP == licType)
        {
            InputStream jeecgLicFileIn = null;
            try
            {
                // A non-empty path opens the file on disk; if it is missing, the IOException is
                // swallowed and the stream stays null, so the bundle fallback below is tried.
                if (null != filePath && !filePath.isEmpty())
                {
                    jeecgLicFileIn = Files.newInputStream(Paths.get(filePath + File.separator + LicType.PROP.getFileName()));
                } else
                {
                    jeecgLicFileIn = DigestHandler.class.getResourceAsStream(filePath + File.separator + LicType.PROP.getFileName());
                }
            } catch (IOException ignored)
            {

            }
            if (jeecgLicFileIn == null)
            {
                ResourceBundle bundle = null;
                try
                {
                    // The bundle base name and key are Base64-decoded at class load; any lookup
                    // failure, such as a missing bundle, is ignored and leads to the null return.
                    bundle = ResourceBundle.getBundle(bundleName);
                    if (bundle != null && bundle.containsKey(LicType.PROP.getPropName()))
                    {
                        final String licenseLic = bundle.getString(LicType.PROP.getPropName());
                        if (!EmptyChecker.isEmpty(licenseLic))
                        {
                            return licenseLic;
                        }
                    }
                } catch (Exception ignored)
                {
                }
            }
            if (null == jeecgLicFileIn)
            {
                return null;
            }
            final Properties prop = new Properties();
            // Reached only with an open stream; an empty property value is treated the same as an
            // absent one.
            prop.load(jeecgLicFileIn);
            final String licenseLic = prop.getProperty(LicType.PROP.getPropName());
            if (EmptyChecker.isEmpty(licenseLic))
            {
                return null;
            }
            return licenseLic;

        }
        return null;
    }

    /**
     * The store password serves as both the key store password and the cipher password, the key
     * store is the same classpath resource checked in verifySignature, and null is passed for the
     * private key password.
     */
    public LicenseParam getLicenseParam()
    {
        Preferences preferences = Preferences.userNodeForPackage(Digest.class);
        CipherParam cipherParam = new DefaultCipherParam(licInfo.getStorePass());

        f publicStoreParam = new DefaultKeyStoreParam(Digest.class,
                licInfo.getPublicKeysStorePath(),
                licInfo.getPublicAlias(), licInfo.getStorePass(), null
        );

        return new DefaultLicenseParam(
                licInfo.getSubject(),
                preferences,
                publicStoreParam,
                cipherParam);
    }

    public String getLicContent()
    {
        return licInfo.getLic();
    }

    /**
     * Holds the second dot-separated part of the signature, set only once verification succeeds.
     */
    public String getDecPubKey()
    {
        return licInfo.getDecPubKey();
    }

    /**
     * Expects the signature as sign.pubKey with sign in Base64. For example "abc." passes the
     * first check, but split drops the trailing empty string, leaving length 1, so it fails; parts
     * after the second are ignored.
     */
    private void verifySignature(LicInfo licInfo) throws Exception
    {
        if (null == licInfo.getSignature() || licInfo.getSignature().trim().isEmpty()
                || !licInfo.getSignature().contains("."))
        {
            throw new NoLicenseInstalledException(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls")));
        }

        final String[] split = licInfo.getSignature().split("\\.");
        if (split.length < 2)
        {
            throw new NoLicenseInstalledException(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls")));
        }
        final String sign = split[0];
        final String pubKey = split[1];
        // The signed message is the MD5 hex of store password, license content and public key part
        // joined in that order, so changing any of the three breaks verification.
        final String content = md5Hex(licInfo.getStorePass() + licInfo.getLic() + pubKey);

        final KeyStore keyStore = KeyStore.getInstance("JKS");
        final String pubKeyFileName = licInfo.getPublicKeysStorePath();
        // The key store is read from the classpath path built in loadLicInfo, and
        // try-with-resources closes the stream.
        try (InputStream resourceAsStream = DigestHandler.class.getResourceAsStream(pubKeyFileName))
        {
            if (null == resourceAsStream)
            {
                throw new NoLicenseInstalledException(new ObfuscatedString(new long[]{6370527052515173095L, -7086095607522801974L,
                        8638417742024544871L, -2376620784092017150L, 7442568489925479183L}).toString());
            }
            try
            {
                keyStore.load(resourceAsStream, licInfo.getStorePass().toCharArray());
            } catch (IOException e)
            {
                // Only load failures whose message mentions tampering or an incorrect password
                // become a license exception; other I/O errors, including ones with no message,
                // are rethrown unchanged.
                if (null == e.getMessage() || (!e.getMessage().contains("tampered") && !e.getMessage().contains("incorrect")))
                {
                    throw e;
                }
                throw new NoLicenseInstalledException(new ObfuscatedString(new long[] {7641653102759091365L, 1761315145048715034L,
                        -6798654669568446020L, -7128139001823600410L, -334299065980367876L, -4137245759075351601L}).toString());
            }

            // The certificate under publicAlias supplies the DSA key; content is ASCII hex, so
            // getBytes yields the same bytes under any ASCII-compatible default charset.
            final PublicKey publicKey = keyStore.getCertificate(licInfo.getPublicAlias()).getPublicKey();
            final Signature signature = Signature.getInstance("SHA1withDSA");
            signature.initVerify(publicKey);
            signature.update(content.getBytes());

            if (!signature.verify(Base64.decodeBase64(sign)))
            {
                throw new NoLicenseInstalledException(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls")));
            }
            // Reached only after verify returns true.
            licInfo.setDecPubKey(pubKey);
        }
    }

    /**
     * Re-encodes the JSON and writes it to the on-disk location that reading uses; FILE overwrites
     * the whole file, while PROP keeps other keys, and any I/O error in the PROP branch is
     * swallowed so loading still completes.
     */
    private void saveLicContent(String licContent) throws IOException
    {
        String encryptedContent = encodeMorse(licContent);
        if (LicType.FILE.equals(licType))
        {
            File licenseInfoFilePath = new File(filePath + File.separator + licType.getFileName());
            FileWriter writer = new FileWriter(licenseInfoFilePath);
            writer.write(encryptedContent);
            writer.close();
        } else
        {
            Path propFilePath = Paths.get(filePath + File.separator + LicType.PROP.getFileName());
            try
            {
                // read the existing properties before the file is truncated for writing
                Properties prop = new Properties();
                try (InputStream input = Files.newInputStream(propFilePath))
                {
                    prop.load(input);
                }
                prop.setProperty(LicType.PROP.getPropName(), encryptedContent);
                try (OutputStream output = Files.newOutputStream(propFilePath))
                {
                    prop.store(output, null);
                }
            } catch (IOException ignored)
            {
            }
        }
    }

    private void checkSystemTime(JSONObject infoJson) throws NoLicenseInstalledException
    {
        // lrt is the time stored by the previous save; a value later than now means the clock is
        // behind the last recorded run, and loading fails.
        final Long lrt = infoJson.getLong("lrt");
        if (lrt > System.currentTimeMillis())
        {
            throw new NoLicenseInstalledException(new String(Base64.decodeBase64("U3lzdGVtIHRpbWUgYW5vbWFseQ=="), StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns 32 uppercase hex digits of the MD5 of msg, using the platform default charset for
     * its bytes.
     */
    public String md5Hex(String msg)
    {
        MessageDigest localMessageDigest;
        try
        {
            localMessageDigest = MessageDigest.getInstance("MD5");
            localMessageDigest.update(msg.getBytes(Charset.defaultCharset()));
            byte[] message = localMessageDigest.digest();

            char str[] =
                    {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            char chars[] = new char[32];
            int i = 0;
            for (int j = 0; j < 16; j++)
            {
                // Bytes are widened with sign extension, so 0xFF becomes -1; the 0xf mask still
                // leaves 15 after the shift, giving "FF", while 0x0A gives "0A".
                int k = message[j];
                chars[i++] = str[k >>> 4 & 0xf];
                chars[i++] = str[k & 0xf];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    private String encodeMorse(String msg)
    {
        String end = toUnicodeEscapes(msg);
        end = org.apache.commons.lang3.StringUtils.replace(end, "\\u", "|").toUpperCase();

        //encode morse
        StringBuilder sb = new StringBuilder();
        final char[] chars = end.toCharArray();
        for (char e : chars)
        {
            sb.append(morseTable.get(String.valueOf(e))).append(" ");
        }
        end = sb.toString();
        end = org.apache.commons.lang3.StringUtils.replace(end, ".", "0");
        end = org.apache.commons.lang3.StringUtils.replace(end, "-", "1");
        end = org.apache.commons.lang3.StringUtils.replace(end, "#", "A");
        end = org.apache.commons.lang3.StringUtils.replace(end, " ", "B");
        return end;
    }

    public String toUnicodeEscapes(String str)
    {
        StringBuilder sb = new StringBuilder();
        char[] c = str.toCharArray();
        for (int value : c)
        {
            sb.append("\\u").append(Integer.toHexString(value));
        }
        return sb.toString();
    }

    private String decodeMorse(String msg)
    {
        // The four replacements cannot interfere, because none of the symbols they produce is a
        // target of a later replacement.
        String end = org.apache.commons.lang3.StringUtils.replace(msg, "A", "#");
        end = org.apache.commons.lang3.StringUtils.replace(end, "B", " ");
        end = org.apache.commons.lang3.StringUtils.replace(end, "1", "-");
        end = org.apache.commons.lang3.StringUtils.replace(end, "0", ".");

        StringBuilder sb = new StringBuilder();
        final String[] everChar = end.split(" ");
        for (String c : everChar)
        {
            // Linear scan over the table's values; a code with no match adds nothing, and a code
            // equal to several values would append each of their keys.
            for (Map.Entry<String, String> entry : morseTable.entrySet())
            {
                String value = entry.getValue();
                if (null != c && c.equals(value))
                {
                    sb.append(entry.getKey());
                }
            }
        }
        end = sb.toString();
        end = org.apache.commons.lang3.StringUtils.replace(end, "|", "\\u");
        end = fromUnicodeEscapes(end);
        return end;
    }

    public String fromUnicodeEscapes(String unicode)
    {
        StringBuilder sb = new StringBuilder();
        String[] hex = unicode.split("\\\\u");
        for (int i = 1; i < hex.length; i++)
        {
            int index = Integer.parseInt(hex[i], 16);
            sb.append((char) index);
        }
        return sb.toString();
    }

    @Data
    static class LicInfo
    {
        //license subject
        private String subject;
        //public key alias
        private String publicAlias;
        //store pwd
        private String storePass;
        //signature
        private String signature;
        //path
        private String publicKeysStorePath;
        //lic content
        private String lic;
        //public key content
        private String decPubKey;
    }

    /**
     * Selects where the record is read from and written to; names are Base64-decoded at class
     * load, and FILE uses the one-argument constructor, so its propName stays null, while PROP's
     * property key reuses the same encoded text as FILE's file name.
     */
    public enum LicType
    {
        //file
        FILE(new String(Base64.decodeBase64("bGljZW5zZS5saWM="), StandardCharsets.UTF_8)),
        //properties
        PROP(new String(Base64.decodeBase64("amVlY2dsaWMucHJvcGVydGllcw=="), StandardCharsets.UTF_8), new String(Base64.decodeBase64("bGljZW5zZS5saWM="), StandardCharsets.UTF_8));

        final String fileName;
        String propName;

        /**
         * values() already returns a new array, so the extra clone means callers may modify the
         * result without affecting anything else.
         */
        public static LicType[] copyValues()
        {
            return LicType.values().clone();
        }

        /**
         * Matches the exact constant name such as "PROP"; an unknown name throws
         * IllegalArgumentException and null throws NullPointerException.
         */
        public static LicType fromName(String name)
        {
            return Enum.valueOf(LicType.class, name);
        }

        LicType(String fileName)
        {
            this.fileName = fileName;
        }

        LicType(String fileName, String propName)
        {
            this.fileName = fileName;
            this.propName = propName;
        }

        public String getFileName()
        {
            return fileName;
        }

        public String getPropName()
        {
            return propName;
        }
    }

    /**
     * Static fields are set when the class initializes, before any constructor runs, so placing
     * these at the end does not affect the methods that read them.
     */
    private static final String bundleName = new String(Base64.decodeBase64("amVlY2dsaWM="), StandardCharsets.UTF_8);
    /**
     * Parsed into a raw Map; encodeMorse looks up single characters as keys, and decodeMorse
     * searches its values for each code.
     */
    private static final Map<String, String> morseTable = JSONObject.parseObject(new String(Base64.decodeBase64(encodedMorseTable.getBytes()))
            , Map.class);
}
