package org.jeecg.modules.seal.entity.PublicSeal;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 公章印后创建 dto
 */
@Data
@Accessors(chain = true)
public class PublicSealDTO {
    /**
     * 单位名称
     */
    private String companyName;
    /**
     * 颜色
     */
    private Integer color;
    /**
     * 字体
     */
    private Integer font;

    /**
     * 编号
     */
    private String no;

    /**
     * 单位名称
     */
    private String title;
    /**
     * 编码
     */
    private String number;

    /**
     * 公章颜色透明度 0-100之间
     */
    private Integer colorOpacity;

    /**
     * 公章颜色标签
     */
    private Integer colorTag;

    /**
     * 公章字体标识 开源字体名称
     */
    private String fontFamily;

    /**
     * 字体类型 1-默认 2-开源 3-自定义
     */
    private Integer fontType;

    /**
     * 印章角标
     */
    private Integer star;

    /**
     * 初始化默认字段
     *
     * @param unitSealDTO
     * @return
     */
    public static PublicSealDTO initDefault(PublicSealDTO unitSealDTO) {
        // Changes and returns the same instance, and a null argument throws NullPointerException.
        // Only colorTag, color and font get defaults; a value already set, even 0, is kept, and
        // other null fields stay null.
        unitSealDTO.setColorTag(unitSealDTO.getColorTag() == null ? 1 : unitSealDTO.getColorTag()); // 设置颜色标签默认值 1
        unitSealDTO.setColor(unitSealDTO.getColor() == null ? 0 : unitSealDTO.getColor()); // 设置颜色默认值 0
        unitSealDTO.setFont(unitSealDTO.getFont() == null ? 0 : unitSealDTO.getFont()); // 设置默认值 0，即默认字体
        return unitSealDTO;
    }

}
