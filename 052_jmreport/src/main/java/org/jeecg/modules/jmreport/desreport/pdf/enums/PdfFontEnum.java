/*
 * Lists the fonts available for PDF output, each with a display name, a value and a font file path
 * under "jmreport/font/". Lookups go by constant name, and the two .ttc entries are the only ones
 * whose path carries a ",0" suffix.
 */
package org.jeecg.modules.jmreport.desreport.pdf.enums;

public enum PdfFontEnum {

    /**
     * 微软雅黑
     */
    MICROSOFT_YA_HEI("微软雅黑", "Microsoft YaHei", "jmreport/font/MSYH.ttc,0"),

    /**
     * 宋体
     */
    SONG_TI("宋体", "宋体", "jmreport/font/SIMSUN.TTC,0"),

    /**
     * 黑体
     */
    HEI_TI("黑体", "黑体", "jmreport/font/SIMHEI.ttf"),

    /**
     * 楷体
     */
    KAI_TI("楷体", "楷体", "jmreport/font/SIMKAI.ttf"),

    /**
     * 仿宋
     */
    FANG_SONG("仿宋", "仿宋", "jmreport/font/SIMFANG.ttf"),

    /**
     * 隶书
     */
    LI_SHU("隶书", "隶书", "jmreport/font/SIMLI.ttf"),

    /**
     * 华文中宋
     */
    HUA_WEN_ZHONG_SONG("华文中宋", "华文中宋", "jmreport/font/STZHONGS.ttf"),

    /**
     * 华文行楷
     */
    HUA_WEN_XING_KAI("华文行楷", "华文行楷", "jmreport/font/STXINGKAI.ttf"),

    /**
     * 英文字体
     */
    ARIAL("arial", "arial", "jmreport/font/ARIAL.ttf"),

    HELVETICA("Helvetica", "Helvetica", "jmreport/font/HELVETICA.ttf"),

    SOURCE_SANS_PRO("Source Sans Pro", "Source Sans Pro", "jmreport/font/SourceSansPro.ttf"),

    COMIC_SANS_MS("Comic Sans MS", "Comic Sans MS", "jmreport/font/ComicSansMS.ttf"),

    COURIER_NEW("Courier New", "Courier New", "jmreport/font/CourierNew.ttf"),

    VERDANA("Verdana", "Verdana", "jmreport/font/VERDANA.ttf"),

    LATO("Lato", "Lato", "jmreport/font/LATO.ttf");



    /**
     * The array is cloned, so callers get their own copy and changing its slots cannot affect
     * other callers.
     */
    public static PdfFontEnum[] copyValues() {
        return values().clone();
    }

    /**
     * Looks up by constant name such as "SONG_TI", not by the display name field; an unknown name
     * throws IllegalArgumentException, and null throws NullPointerException.
     */
    public static PdfFontEnum fromName(String name) {
        return Enum.valueOf(PdfFontEnum.class, name);
    }

    PdfFontEnum(String name, String value, String path) {
        this.name = name;
        this.value = value;
        this.path = path;
    }

    private String name;

    private String value;

    private String path;

    public String getName() {
        return name;
    }

    /**
     * The setters change the shared enum constant, so a new name, value or path is seen by every
     * user of that constant in the JVM.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
