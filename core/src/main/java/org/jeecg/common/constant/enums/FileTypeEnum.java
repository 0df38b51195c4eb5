package org.jeecg.common.constant.enums;

/**
 * Kinds of stored files by their extension: the extension (type) and the kind shown (value).
 */
public enum FileTypeEnum {
    xls(".xls", "excel"), xlsx(".xlsx", "excel"), doc(".doc", "doc"), docx(".docx", "doc"), ppt(".ppt", "pp"),
    pptx(".pptx", "pp"), pdf(".pdf", "pdf"), txt(".txt", "text"), zip(".zip", "zip"), jpg(".jpg", "image"),
    jpeg(".jpeg", "image"), png(".png", "image"), gif(".gif", "image"), mp4(".mp4", "video"), mp3(".mp3", "audio");

    private final String type;
    private final String value;

    FileTypeEnum(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
