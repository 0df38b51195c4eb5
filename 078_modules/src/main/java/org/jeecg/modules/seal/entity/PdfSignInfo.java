/*
 * Holds a PDF's name and size plus one record per signature found in it. Lombok generates the
 * accessors and both constructors for the outer class only.
 */
package org.jeecg.modules.seal.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PdfSignInfo {

    private String pdfName;
    /**
     * The size is kept as text, so no unit or number format is enforced here.
     */
    private String pdfSize;

    /**
     * The no-args constructor leaves this as an empty list rather than null, but the all-args
     * constructor stores whatever list it is given.
     */
    private List<SignatureDetail> signatureDetails = new ArrayList<>();

    /**
     * This nested class has no Lombok annotations, so callers read and write its public fields
     * directly.
     */
    public static class SignatureDetail {
        public String signName;         //签章名称
        public Date signTime;           //签章日期
        public Date validStartTime;     //证书开始时间
        public Date validEndTime;       //证书失效时间
        public String certName;         //证书名称
        public String serialNumber;     //序列号
        public String publicKey;        //公钥
        public String pubKeyFormat;     //公钥格式
        public String sigAlgName;       //签章算法
        public String userDnName;       //证书主题
        /**
         * As a primitive, this reads false until it is set explicitly.
         */
        public boolean validate;        //证书有效性
        public String imageContent;     //签章域内容
        public String imagePath;        //签章域输入地址
        public String reason;           //原因
        public String location;          //地点
        /**
         * This defaults to 0 when unset.
         */
        public int pageNum;             //页码

        public String sealBase64;       //签章徽章
        public String fileDigest;       //文件摘要
        public float llx;
        public float lly;
        public float urx;
        public float ury;
        public String filePath;
    }
}
