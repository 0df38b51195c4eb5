/*
 * Loads an encoded license record, decodes it to JSON, checks it, and keeps the result in a
 * LicInfo holder that the public getters read. The constructor drives the whole path:
 * readLicContent picks a source by LicType, decodeText reverses the character substitution,
 * verifySignature checks a DSA signature against a classpath keystore, checkSystemTime rejects a
 * stored last-run time that is ahead of the clock, and writeLicContent re-encodes the JSON with a
 * fresh last-run time and saves it. encodeText and decodeText share the static codeTable and must
 * stay exact inverses. getLicenseParam then builds TrueLicense parameters from the verified
 * fields.
 */
package org.jeecg.common.util.codec;

import com.alibaba.fastjson.JSONObject;

import de.schlichtherle.license.DefaultCipherParam;
import de.schlichtherle.license.DefaultKeyStoreParam;
import de.schlichtherle.license.DefaultLicenseParam;
import de.schlichtherle.license.LicenseParam;
import de.schlichtherle.license.NoLicenseInstalledException;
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

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.util.codec.validation.Validator;
import org.jeecg.common.util.codec.exceptions.LicContentLoadException;

/**
 * @Description: lic 证书解析
 */
public class DigestHandler {
    /**
     * Assigned once in the constructor; any failed check throws before assignment, so an existing
     * instance always holds data that passed verifySignature and checkSystemTime.
     */
    private final LicInfo licInfo;
    /**
     * Directory that holds the license source; the file name itself comes from licType. For PROP,
     * an empty value makes the reader try a classpath resource instead.
     */
    private final String filePath;
    private final LicType licType;

    /**
     * Construction does all the work: reading, decoding, verifying and writing back. It throws
     * LicContentLoadException when no content is found, NoLicenseInstalledException when a check
     * fails, and I/O exceptions from reading.
     */
    public DigestHandler(String filePath, LicType licType) throws Exception {
        this.licType = licType;
        this.filePath = filePath;
        this.licInfo = buildLicInfo();
    }

    /**
     * The leading "/" added to publicFileName makes getResourceAsStream resolve the keystore from
     * the classpath root, not from this class's package. Both checks run before the write-back, so
     * a rejected record is never rewritten.
     */
    private LicInfo buildLicInfo() throws Exception {
        String license = readLicContent();
        if(Validator.isEmpty(license)){
            throw new LicContentLoadException("license info cannot be empty");
        }
        license = decodeText(license);
        JSONObject configParam = JSONObject.parseObject(license);

        LicInfo licInfo = new LicInfo();
        licInfo.setSubject(configParam.getString("subject"));
        licInfo.setStorePass(configParam.getString("storePass"));
        licInfo.setPublicAlias(configParam.getString("publicAlias"));
        licInfo.setPublicKeysStorePath("/"+configParam.getString("publicFileName"));
        licInfo.setSubject(configParam.getString("subject"));
        licInfo.setSignature(configParam.getString("signature"));
        licInfo.setLic(configParam.getString("lic"));

        // 核心签名校验
        verifySignature(licInfo);
        // 系统时间校验
        checkSystemTime(configParam);
        // 更新校验系统时间
        configParam.put("lrt", System.currentTimeMillis());
        // Stores the current time as "lrt", so the next run's checkSystemTime fails if the clock
        // has been set back before this moment.
        writeLicContent(configParam.toJSONString());

        return licInfo;
    }

    /**
     * FILE reads the named file under filePath and returns null when the path is empty. PROP opens
     * the properties file from disk, or from the classpath when the path is empty. If neither
     * opens, it tries a ResourceBundle; otherwise it reads licType's property. Any other type
     * yields null, which buildLicInfo reports as empty content.
     */
    private String readLicContent() throws Exception {
        if(LicType.FILE == licType){
            if(Validator.isEmpty(filePath)){
                return null;
            }
            final String filePath = this.filePath + File.separator + licType.getFileName();
            StringBuilder license = new StringBuilder();

            BufferedReader br = new BufferedReader(new FileReader(filePath));
            String line;
            // Lines are joined with no separator; the encoded text marks token boundaries with
            // 'B', not with line breaks.
            do {
                line = br.readLine();
                license.append(line);
            } while (line != null);

            return license.toString();
        } else if(LicType.PROP == licType){
            InputStream inputStream = null;
            try {
                if(null != filePath && !filePath.isEmpty()){
                    inputStream = Files.newInputStream(Paths.get(this.filePath + File.separator + licType.getFileName()));
                }else{
                    inputStream = DigestHandler.class.getResourceAsStream(this.filePath + File.separator + licType.getFileName());
                }
            } catch (IOException ignore) {
            }

            // The bundle is only consulted when neither the file nor the classpath resource could
            // be opened; a non-blank value from it is returned as-is.
            if(inputStream == null){
                String propValue = null;
                try{
                    ResourceBundle resourceBundle = ResourceBundle.getBundle(bundleName);
                    if(resourceBundle != null && resourceBundle.containsKey(licType.getPropName())){
                        propValue = resourceBundle.getString(licType.getPropName());
                        if(!Validator.isEmpty(propValue)){
                            return propValue;
                        }
                    }
                }catch (Exception ignore){
                }
            }

            // Reached when the bundle was missing, lacked the key, or held a blank value.
            if(null == inputStream){
                return null;
            }
            Properties properties = new Properties();
            properties.load(inputStream);
            String propValue = properties.getProperty(licType.getPropName());
            if(Validator.isEmpty(propValue)){
                return null;
            }
            return propValue;
        }else{
            return null;
        }
    }

    /**
     * Builds the parameters from verified fields only, so it must not be called before
     * construction succeeds. The store password serves as both the keystore password and the
     * cipher password. The keystore is resolved relative to Digest.class, and preferences are kept
     * in the user node for Digest's package.
     */
    public LicenseParam getLicenseParam() {
        Preferences pre = Preferences.userNodeForPackage(Digest.class);
        DefaultCipherParam cipherParam = new DefaultCipherParam(licInfo.getStorePass());

        DefaultKeyStoreParam licenseParam =
                new DefaultKeyStoreParam(
                        Digest.class,
                        licInfo.getPublicKeysStorePath(),
                        licInfo.getPublicAlias(),
                        licInfo.getStorePass(),
                        null
                );
        return new DefaultLicenseParam(licInfo.getSubject(), pre, licenseParam, cipherParam);
    }

    public String getLicContent() {
        return licInfo.getLic();
    }

    /**
     * Returns the second dot-separated part of the signature field; it is set only after the
     * signature verifies.
     */
    public String getDecPubKey() {
        return licInfo.getDecPubKey();
    }

    /**
     * Expects the signature field as "<Base64 signature>.<pubKey>". The signed message is the
     * uppercase MD5 hex of storePass + lic + pubKey. It is checked with SHA1withDSA against the
     * certificate stored under publicAlias in a JKS keystore on the classpath. Example: "abc.xyz"
     * gives signature "abc", pubKey "xyz" and signed data md5Hex(storePass + lic + "xyz").
     */
    private void verifySignature(LicInfo licInfo) throws Exception {
        if(null == licInfo.getSignature() ||
                licInfo.getSignature().trim().isEmpty() ||
                !licInfo.getSignature().contains(".")){
            throw new NoLicenseInstalledException(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls")));
        }
        // The dot is escaped because split takes a regex. Parts after the second are ignored.
        String[] keySignData = licInfo.getSignature().split("\\.");
        // split drops trailing empty strings, so "abc." yields only ["abc"] and fails here, while
        // ".xyz" yields ["", "xyz"] and passes this check.
        if(keySignData.length < 2){
            throw new NoLicenseInstalledException(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls")));
        }
        String signature = keySignData[0];
        String pubKey = keySignData[1];
        String signedData = md5Hex(licInfo.getStorePass() + licInfo.getLic() + pubKey);
        KeyStore keyStore = KeyStore.getInstance("JKS");
        String keysPath = licInfo.getPublicKeysStorePath();
        // try-with-resources closes the keystore stream on every exit path, including the throws
        // inside.
        try (InputStream in = DigestHandler.class.getResourceAsStream(keysPath)) {
            if(null == in){
                throw new NoLicenseInstalledException(new ObfuscatedString(new long[]{6370527052515173095L, -7086095607522801974L, 8638417742024544871L, -2376620784092017150L, 7442568489925479183L}).toString());
            }

            try {
                keyStore.load(in, licInfo.getStorePass().toCharArray());
            } catch (IOException loadError) {
                // Load failures whose message mentions tampering or an incorrect value (a wrong
                // password or a failed integrity check) become license errors; every other
                // IOException is rethrown unchanged.
                if (null != loadError.getMessage() && (loadError.getMessage().contains("tampered") || loadError.getMessage().contains("incorrect"))) {
                    throw new NoLicenseInstalledException(new ObfuscatedString(new long[]{7641653102759091365L, 1761315145048715034L, -6798654669568446020L, -7128139001823600410L, -334299065980367876L, -4137245759075351601L}).toString());
                }
                throw loadError;
            }

            java.security.cert.Certificate cert = keyStore.getCertificate(licInfo.getPublicAlias());
            PublicKey publicKey = cert.getPublicKey();
            Signature signature1 = Signature.getInstance("SHA1withDSA");
            signature1.initVerify(publicKey);
            // signedData is ASCII hex, so the platform default charset used by getBytes does not
            // change its bytes.
            signature1.update(signedData.getBytes());
            if(!signature1.verify(Base64.decodeBase64(signature))){
                throw new NoLicenseInstalledException(new String(Base64.decodeBase64("bGljZW5zZSB2ZXJpZmllciBmYWls")));
            }

            // Set only after the signature verifies, so getDecPubKey never exposes an unverified
            // key.
            licInfo.setDecPubKey(pubKey);
        }
    }

    /**
     * Encodes first, then saves. FILE replaces the whole file. Every other type rewrites
     * filePath's properties file under PROP's key. An IOException there is swallowed, so when the
     * record came from the classpath or a bundle, the write-back is silently skipped.
     */
    private void writeLicContent(String content) throws IOException {
        content = encodeText(content);
        if(LicType.FILE.equals(licType)){
            final File file = new File(filePath + File.separator + licType.getFileName());
            //使用FileWriter操作文件
            FileWriter fileWriter =new FileWriter(file);
            //将字符串写入文件
            fileWriter.write(content);
            //关闭文件
            fileWriter.close();
        }else{
            final Path path = Paths.get(this.filePath + File.separator + LicType.PROP.getFileName());
            // The existing properties are loaded before the output stream opens, because opening
            // it truncates the file; other keys are kept this way.
            try (InputStream fis = Files.newInputStream(path)) {
                Properties pro = new Properties();
                pro.load(fis);
                pro.setProperty(LicType.PROP.getPropName(), content);
                // 先读取再打开输出流，避免文件被提前清空
                try (OutputStream fos = Files.newOutputStream(path)) {
                    pro.store(fos, null);
                }
            } catch (IOException ignore) {
            }
        }
    }

    private void checkSystemTime(JSONObject configParam) throws NoLicenseInstalledException {
        // The record must carry "lrt": getLong returns a boxed Long, which is unboxed into a
        // primitive here.
        long lastRunTime = configParam.getLong("lrt");
        // Example: lrt 2000 with a clock of 1500 throws; lrt equal to the clock passes, since only
        // a strictly later time is rejected.
        if(lastRunTime > System.currentTimeMillis()){
            throw new NoLicenseInstalledException(new String(Base64.decodeBase64("U3lzdGVtIHRpbWUgYW5vbWFseQ=="), StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns the 16-byte MD5 as 32 uppercase hex characters. The byte is sign-extended to int
     * before the shift, so the & 15 mask is required. Example: byte 0xAF is -81; (-81 >>> 4) & 15
     * = 10 gives 'A', and -81 & 15 = 15 gives 'F', producing "AF".
     */
    public String md5Hex(String data) {
        try {
            MessageDigest DigestMD5 = MessageDigest.getInstance("MD5");
            DigestMD5.update(data.getBytes(Charset.defaultCharset()));
            byte[] bytes2 = DigestMD5.digest();

            char[] DIGITS = {'0', '1', '2', '3', '4',
                    '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
            char[] result = new char[32];
            int k = 0;
            for (int i = 0; i < 16; ++i) {
                byte byte0 = bytes2[i];
                result[k++] = DIGITS[byte0 >>> 4 & 15];
                result[k++] = DIGITS[byte0 & 15];
            }
            return new String(result);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Base64 text of a JSON object that maps single characters to code strings; it is read only
     * through codeTable.
     */
    private static final String encodedTable = "eyJBIjoiLS4tLS4tLiIsIkIiOiItLi0tLi0tIiwiQyI6Ii4tIiwiRCI6Ii0uLi4iLCJFIjoiLS4tLiIsIkYiOiItLi4iLCJHIjoiLiIsIkgiOiIuLi0uIiwiSSI6Ii0tLiIsIkoiOiIuLi4uIiwiSyI6Ii4uIiwiTCI6Ii4tLS0iLCJNIjoiLS4tIiwiTiI6Ii4tLi4iLCJPIjoiLS0iLCJQIjoiLS4iLCJRIjoiLS0tIiwiUiI6Ii4tLS4iLCJTIjoiLS0uLSIsIlQiOiIuLS4iLCJVIjoiLi4uIiwiViI6Ii0iLCJXIjoiLi4tIiwiWCI6Ii4uLi0iLCJZIjoiLi0tIiwiWiI6Ii0uLi0iLCIoIjoiLS4uLi0iLCIpIjoiLi0uLS4tIiwiLSI6Ii4uLS0uLiIsIi4iOiItLi4tLiIsIi8iOiItLS0tLSIsIjAiOiItLS0uLiIsIjEiOiItLi0tIiwiMiI6Ii0tLi4iLCIzIjoiLi0tLS0iLCI0IjoiLi4tLS0iLCI1IjoiLi4uLS0iLCI2IjoiLi4uLi0iLCI3IjoiLi4uLi4iLCI4IjoiLS4uLi4iLCI5IjoiLS0uLi4iLCJ8IjoiIyIsIj8iOiItLS0tLiJ9";
    /**
     * Parsed once when the class loads and shared by encodeText and decodeText. Its values must be
     * distinct for decoding to be unambiguous.
     */
    private static final Map<String, String> codeTable = JSONObject.parseObject(new String(Base64.decodeBase64(encodedTable.getBytes())), Map.class);
    //加密算法 摩斯密码
    private String encodeText(String text){
        text = StringUtils.replace(toUnicodeEscapes(text), "\\u", "|");
        text = text.toUpperCase();
        StringBuilder encodeStrBuf = new StringBuilder();
        for (char c : text.toCharArray()) {
           String code = codeTable.get(c + "");
           encodeStrBuf.append(code).append(" ");
        }
        // The symbol-to-letter substitutions below must mirror those at the start of decodeText;
        // the space separator becomes 'B'.
        text = encodeStrBuf.toString();
        //特殊处理
        text = StringUtils.replace(text, ".", "0");
        text = StringUtils.replace(text, "-", "1");
        text = StringUtils.replace(text, "#", "A");
        text = StringUtils.replace(text, " ", "B");
        return text;
    }
    public String toUnicodeEscapes(String str) {
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            sb.append("\\u").append(Integer.toHexString(c));
        }
        return sb.toString();
    }

    private String decodeText(String text){
        // 特殊处理
        text = StringUtils.replace(text, "A", "#");
        text = StringUtils.replace(text, "B", " ");
        text = StringUtils.replace(text, "1", "-");
        text = StringUtils.replace(text, "0", ".");

        StringBuilder decodeStrBuf = new StringBuilder();
        String[] morseList = text.split(" ");

        for (String morse : morseList) {
            for (Map.Entry<String, String> encodeEntry : codeTable.entrySet()) {
                String encodeMorse = encodeEntry.getValue();
                if(null != morse && morse.equals(encodeMorse)){
                    decodeStrBuf.append(encodeEntry.getKey());
                }
            }
        }
        text = decodeStrBuf.toString();
        text = StringUtils.replace(text, "|", "\\u");
        text = fromUnicodeEscapes(text);
        return text;
    }
    public String fromUnicodeEscapes(String str) {
        StringBuilder sb = new StringBuilder();
        String[] escapes = str.split("\\\\u");
        for (int i = 1; i < escapes.length; i++) {
            sb.append((char) Integer.parseInt(escapes[i], 16));
        }
        return sb.toString();
    }

    /**
     * Mutable holder for the parsed license fields, filled by buildLicInfo. equals and hashCode
     * cover all seven fields.
     */
    static class LicInfo {
        private String subject;
        private String publicAlias;
        private String storePass;
        private String signature;
        private String publicKeysStorePath;
        private String lic;
        private String decPubKey;

        public String getSubject() {
            return this.subject;
        }

        public String getPublicAlias() {
            return this.publicAlias;
        }

        public String getStorePass() {
            return this.storePass;
        }

        public String getSignature() {
            return this.signature;
        }

        public String getPublicKeysStorePath() {
            return this.publicKeysStorePath;
        }

        public String getLic() {
            return this.lic;
        }

        public String getDecPubKey() {
            return this.decPubKey;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setPublicAlias(String publicAlias) {
            this.publicAlias = publicAlias;
        }

        public void setStorePass(String storePass) {
            this.storePass = storePass;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        public void setPublicKeysStorePath(String publicKeysStorePath) {
            this.publicKeysStorePath = publicKeysStorePath;
        }

        public void setLic(String lic) {
            this.lic = lic;
        }

        public void setDecPubKey(String decPubKey) {
            this.decPubKey = decPubKey;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            } else if (!(o instanceof LicInfo)) {
                return false;
            } else {
                LicInfo other = (LicInfo) o;
                // canEqual lets a subclass refuse equality with this type, which keeps the
                // comparison symmetric.
                if (!other.canEqual(this)) {
                    return false;
                } else {
                    String this$subject = this.getSubject();
                    String other$subject = other.getSubject();
                    if (this$subject == null) {
                        if (other$subject != null) {
                            return false;
                        }
                    } else if (!this$subject.equals(other$subject)) {
                        return false;
                    }

                    String this$publicAlias = this.getPublicAlias();
                    String other$publicAlias = other.getPublicAlias();
                    if (this$publicAlias == null) {
                        if (other$publicAlias != null) {
                            return false;
                        }
                    } else if (!this$publicAlias.equals(other$publicAlias)) {
                        return false;
                    }

                    String this$storePass = this.getStorePass();
                    String other$storePass = other.getStorePass();
                    if (this$storePass == null) {
                        if (other$storePass != null) {
                            return false;
                        }
                    } else if (!this$storePass.equals(other$storePass)) {
                        return false;
                    }

                    String this$signature = this.getSignature();
                    String other$signature = other.getSignature();
                    if (this$signature == null) {
                        if (other$signature != null) {
                            return false;
                        }
                    } else if (!this$signature.equals(other$signature)) {
                        return false;
                    }

                    String this$publicKeysStorePath = this.getPublicKeysStorePath();
                    String other$publicKeysStorePath = other.getPublicKeysStorePath();
                    if (this$publicKeysStorePath == null) {
                        if (other$publicKeysStorePath != null) {
                            return false;
                        }
                    } else if (!this$publicKeysStorePath.equals(other$publicKeysStorePath)) {
                        return false;
                    }

                    String this$lic = this.getLic();
                    String other$lic = other.getLic();
                    if (this$lic == null) {
                        if (other$lic != null) {
                            return false;
                        }
                    } else if (!this$lic.equals(other$lic)) {
                        return false;
                    }

                    String this$decPubKey = this.getDecPubKey();
                    String other$decPubKey = other.getDecPubKey();
                    if (this$decPubKey == null) {
                        if (other$decPubKey != null) {
                            return false;
                        }
                    } else if (!this$decPubKey.equals(other$decPubKey)) {
                        return false;
                    }

                    return true;
                }
            }
        }

        protected boolean canEqual(Object other) {
            return other instanceof LicInfo;
        }

        @Override
        public int hashCode() {
            // Each field folds in as result * 59 plus the field's hash; a null field contributes
            // 43.
            int PRIME = 59;
            int result = 1;
            String $subject = this.getSubject();
            result = result * 59 + ($subject == null ? 43 : $subject.hashCode());
            String $publicAlias = this.getPublicAlias();
            result = result * 59 + ($publicAlias == null ? 43 : $publicAlias.hashCode());
            String $storePass = this.getStorePass();
            result = result * 59 + ($storePass == null ? 43 : $storePass.hashCode());
            String $signature = this.getSignature();
            result = result * 59 + ($signature == null ? 43 : $signature.hashCode());
            String $publicKeysStorePath = this.getPublicKeysStorePath();
            result = result * 59 + ($publicKeysStorePath == null ? 43 : $publicKeysStorePath.hashCode());
            String $lic = this.getLic();
            result = result * 59 + ($lic == null ? 43 : $lic.hashCode());
            String $decPubKey = this.getDecPubKey();
            result = result * 59 + ($decPubKey == null ? 43 : $decPubKey.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "DigestHandler.LicInfo(subject=" + this.getSubject() + ", publicAlias=" + this.getPublicAlias() + ", storePass=" + this.getStorePass() + ", signature=" + this.getSignature() + ", publicKeysStorePath=" + this.getPublicKeysStorePath() + ", lic=" + this.getLic() + ", decPubKey=" + this.getDecPubKey() + ")";
        }

        public LicInfo() {
        }
    }

    /**
     * FILE carries only a file name, so its propName stays null; PROP carries a properties file
     * name and the key under which the encoded record is stored. The names are decoded from Base64
     * when the enum initializes.
     */
    public static enum LicType {
        FILE(new String(Base64.decodeBase64("bGljZW5zZS5saWM="), StandardCharsets.UTF_8)),
        PROP(new String(Base64.decodeBase64("amVlY2dsaWMucHJvcGVydGllcw=="), StandardCharsets.UTF_8), new String(Base64.decodeBase64("bGljZW5zZS5saWM="), StandardCharsets.UTF_8));

        final String fileName;
        String propName;

        /**
         * values() returns a new array on each call, so callers can change the result without
         * affecting the enum.
         */
        public static DigestHandler.LicType[] valuesCopy() {
            return values();
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static DigestHandler.LicType fromName(String name) {
            return Enum.valueOf(LicType.class, name);
        }

        private LicType(String fileName, String propName) {
            this.fileName = fileName;
            this.propName = propName;
        }

        private LicType(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return this.fileName;
        }

        /**
         * Null for FILE, which is built with the one-argument constructor.
         */
        public String getPropName() {
            return this.propName;
        }
    }

    /**
     * Base name passed to ResourceBundle.getBundle in PROP's fallback; it is decoded once at class
     * initialization.
     */
    private static final String bundleName = new String(Base64.decodeBase64("amVlY2dsaWM="), StandardCharsets.UTF_8);
}
