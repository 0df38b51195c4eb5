/*
 * Reads license.info from the given store directory. Its text is a JSON object written by
 * morseEncode, and it is decoded with morseDecode. The code checks that the system clock is not
 * behind the stored last-load time "lrt", stamps a new lrt, and builds a LicInfo with the paths of
 * license.lic and the public key store. It then writes the updated JSON back in encoded form. Each
 * successful loadLicense therefore rewrites the info file, and the decode and encode pair must
 * stay exact inverses, or the next load fails.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.desreport.express.jtl.util.Validator;

public class LicenseLoader {
    private static final String licenseFileName = "license.lic";
    private static final String infoFileName = "license.info";

    static LicInfo loadLicense(String licenseStorePath) throws IOException {

        // The exception here is an Error, not an IOException, so a caller that catches only
        // IOException does not catch it.
        if (Validator.isAllBlank(licenseStorePath)) {
            throw new ExceptionInInitializerError("license store path cannot be empty");
        }

        StringBuilder res = new StringBuilder("");
        // A missing info file makes FileReader throw FileNotFoundException, which is an
        // IOException and reaches the caller.
        BufferedReader br = new BufferedReader(new FileReader(licenseStorePath + File.separator + infoFileName));

        String tmp;
        // Lines are joined with no separator. The loop also appends the final null, which
        // StringBuilder writes as the text "null". That text becomes a separate token in
        // morseDecode and matches no code.
        do {
            tmp = br.readLine();
            res.append(tmp);
        } while (tmp != null);

        if (Validator.isAllBlank(res.toString())) {
            throw new ExceptionInInitializerError("license info cannot be empty");
        }

        // The info text must decode to a JSON object holding lrt, subject, storePass, publicAlias
        // and publicFileName, since each of these is read below.
        JSONObject infoObj = JSONObject.parseObject(morseDecode(res.toString()));

        // This must run before lrt is overwritten, because it compares against the time stored by
        // the previous load.
        checkSystemTime(infoObj);

        // record the time of this load, written back to the info file below
        infoObj.put("lrt", System.currentTimeMillis());

        LicInfo info = new LicInfo();
        info.setSubject(infoObj.getString("subject"));
        info.setStorePass(infoObj.getString("storePass"));
        info.setPublicAlias(infoObj.getString("publicAlias"));
        // The public key store file name comes from the info JSON. The license file name is fixed,
        // and both sit in the same store directory.
        info.setPublicKeysStorePath(licenseStorePath + File.separator + infoObj.getString("publicFileName"));
        info.setLicensePath(licenseStorePath + File.separator + licenseFileName);
        info.setSubject(infoObj.getString("subject"));

        // The write happens after LicInfo is built. If it throws, the IOException propagates and
        // no LicInfo is returned.
        saveInfo(licenseStorePath, infoObj.toJSONString());


        return info;
    }

    private static void saveInfo(String licenseStorePath, String infoJsonStr) throws IOException {
        // FileWriter truncates the existing info file. The encoded text uses only the characters
        // 0, 1, A and B, so the platform default charset does not change the bytes written.
        File infoFile = new File(licenseStorePath + File.separator + infoFileName);
        FileWriter fileWriter = new FileWriter(infoFile);

        fileWriter.write(LicenseLoader.morseEncode(infoJsonStr));
        fileWriter.close();

    }

    // rejects a system clock that is earlier than the last recorded load time
    private static void checkSystemTime(JSONObject infoObj) {
        // Example: a stored lrt of 1000 against a clock reading 900 throws. Equal times pass.
        long licTime = infoObj.getLong("lrt");
        long sysTime = System.currentTimeMillis();

        if (licTime > sysTime) {
            throw new ExceptionInInitializerError("System time anomaly");
        }
    }

    /**
     * Value holder for the five settings that LicenseVerify copies into its own fields.
     */
    static class LicInfo {
        private String subject;
        private String publicAlias;
        private String storePass;
        private String licensePath;
        private String publicKeysStorePath;

        public LicInfo() {
        }

        public String getSubject() {
            return this.subject;
        }

        public String getPublicAlias() {
            return this.publicAlias;
        }

        public String getStorePass() {
            return this.storePass;
        }

        public String getLicensePath() {
            return this.licensePath;
        }

        public String getPublicKeysStorePath() {
            return this.publicKeysStorePath;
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

        public void setLicensePath(String licensePath) {
            this.licensePath = licensePath;
        }

        public void setPublicKeysStorePath(String publicKeysStorePath) {
            this.publicKeysStorePath = publicKeysStorePath;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof LicInfo)) return false;
            LicInfo other = (LicInfo) o;
            // The canEqual check keeps equals symmetric if a subclass overrides canEqual to
            // restrict equality.
            if (!other.canEqual(this)) return false;
            Object this$subject = this.getSubject();
            Object other$subject = other.getSubject();
            if (this$subject == null ? other$subject != null : !this$subject.equals(other$subject)) return false;
            Object this$publicAlias = this.getPublicAlias();
            Object other$publicAlias = other.getPublicAlias();
            if (this$publicAlias == null ? other$publicAlias != null : !this$publicAlias.equals(other$publicAlias))
                return false;
            Object this$storePass = this.getStorePass();
            Object other$storePass = other.getStorePass();
            if (this$storePass == null ? other$storePass != null : !this$storePass.equals(other$storePass))
                return false;
            Object this$licensePath = this.getLicensePath();
            Object other$licensePath = other.getLicensePath();
            if (this$licensePath == null ? other$licensePath != null : !this$licensePath.equals(other$licensePath))
                return false;
            Object this$publicKeysStorePath = this.getPublicKeysStorePath();
            Object other$publicKeysStorePath = other.getPublicKeysStorePath();
            if (this$publicKeysStorePath == null ? other$publicKeysStorePath != null : !this$publicKeysStorePath.equals(other$publicKeysStorePath))
                return false;
            return true;
        }

        protected boolean canEqual(Object other) {
            return other instanceof LicInfo;
        }

        @Override
        public int hashCode() {
            // Uses the same five fields as equals, so equal objects hash alike. A null field
            // contributes 43 in place of a hash code.
            int PRIME = 59;
            int result = 1;
            Object $subject = this.getSubject();
            result = result * PRIME + ($subject == null ? 43 : $subject.hashCode());
            Object $publicAlias = this.getPublicAlias();
            result = result * PRIME + ($publicAlias == null ? 43 : $publicAlias.hashCode());
            Object $storePass = this.getStorePass();
            result = result * PRIME + ($storePass == null ? 43 : $storePass.hashCode());
            Object $licensePath = this.getLicensePath();
            result = result * PRIME + ($licensePath == null ? 43 : $licensePath.hashCode());
            Object $publicKeysStorePath = this.getPublicKeysStorePath();
            result = result * PRIME + ($publicKeysStorePath == null ? 43 : $publicKeysStorePath.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "LoadLicenseHandler.LicInfo(subject=" + this.getSubject() + ", publicAlias=" + this.getPublicAlias() + ", storePass=" + this.getStorePass() + ", licensePath=" + this.getLicensePath() + ", publicKeysStorePath=" + this.getPublicKeysStorePath() + ")";
        }
    }

    /* ---sub method--- */
    private static final Map<Character, String> morseCode = new HashMap<Character, String>() {
        // The map is an anonymous HashMap subclass, which is Serializable, hence the explicit
        // serialVersionUID.
        private static final long serialVersionUID = -317745455604111284L;

        {
            // The table is used both ways. morseEncode looks up a code by character, and
            // morseDecode appends every key whose code equals a token. Each code must therefore
            // belong to a single key for a round trip to give back the same text.
            put('A', "-.--.-.");
            put('B', "-.--.--");
            put('C', ".-");
            put('D', "-...");
            put('E', "-.-.");
            put('F', "-..");
            put('G', ".");
            put('H', "..-.");
            put('I', "--.");
            put('J', "....");
            put('K', "..");
            put('L', ".---");
            put('M', "-.-");
            put('N', ".-..");
            put('O', "--");
            put('P', "-.");
            put('Q', "---");
            put('R', ".--.");
            put('S', "--.-");
            put('T', ".-.");
            put('U', "...");
            put('V', "-");
            put('W', "..-");
            put('X', "...-");
            put('Y', ".--");
            put('Z', "-..-");
            put('1', "-.--");
            put('2', "--..");
            put('3', ".----");
            put('4', "..---");
            put('5', "...--");
            put('6', "....-");
            put('7', ".....");
            put('8', "-....");
            put('9', "--...");
            put('0', "---..");
            put('?', "----.");
            put('/', "-----");
            put('-', "..--..");
            put('.', "-..-.");
            put('(', "-...-");
            put(')', ".-.-.-");
            put('|', "#");
        }
    };


    // unicode-escapes the text, maps each char to its code and writes dots/dashes/separators as 0/1/A/B
    private static String morseEncode(String string) {
        // After escaping and upper-casing, the string holds only '|', digits and the hex letters
        // A–F. Every one of these is a key in morseCode.
        string = StringUtils.replace(unicodeEscape(string), "\\u", "|");
        string = string.toUpperCase();

        StringBuilder sb = new StringBuilder();
        for (char tmp : string.toCharArray()) {
            // Each code is followed by a space, which later becomes B and acts as the token
            // separator. For example, '|' maps to "#" and ends up as "AB".
            sb.append(morseCode.get(tmp)).append(" ");
        }

        string = sb.toString();

        string = StringUtils.replace(string, ".", "0");
        string = StringUtils.replace(string, "-", "1");
        string = StringUtils.replace(string, "#", "A");
        string = StringUtils.replace(string, " ", "B");

        return string;
    }

    public static String unicodeEscape(String string) {
        StringBuilder sb = new StringBuilder();
        char[] chars = string.toCharArray();
        for (char cha : chars) {
            sb.append("\\u").append(Integer.toHexString(cha));
        }

        return sb.toString();
    }

    // reverses morseEncode
    private static String morseDecode(String string) {

        // The input holds only the characters 0, 1, A and B, so these four replacements cannot
        // interfere with each other whatever their order.
        string = StringUtils.replace(string, "A", "#");
        string = StringUtils.replace(string, "B", " ");
        string = StringUtils.replace(string, "1", "-");
        string = StringUtils.replace(string, "0", ".");

        StringBuilder sb = new StringBuilder();

        // String.split drops the empty string after the final separator. Tokens that match no
        // code, such as the trailing "null" from reading, add nothing.
        String[] tmps = string.split(" ");
        for (String tmp : tmps) {
            // Every map entry is scanned for each token, and only an exact code match appends its
            // character.
            morseCode.forEach((k, v) -> {
                if (tmp.equals(v)) {
                    sb.append(k);
                }
            });
        }

        string = sb.toString();
        string = StringUtils.replace(string, "|", "\\u");
        string = unicodeUnescape(string);

        return string;
    }

    public static String unicodeUnescape(String asciiCharacters) {
        StringBuilder sb = new StringBuilder();
        String[] strings = asciiCharacters.split("\\\\u");
        for (int i = 1; i < strings.length; i++) {
            sb.append((char) Integer.parseInt(strings[i], 16));
        }

        return sb.toString();
    }
}
