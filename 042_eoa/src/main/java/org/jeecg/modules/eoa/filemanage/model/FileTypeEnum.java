package org.jeecg.modules.eoa.filemanage.model;

/**
 * Kinds of documents of the file manager by their extension (with the dot, e.g. ".pdf").
 */
public enum FileTypeEnum {
    xls(".xls", "excel"), xlsx(".xlsx", "excel"), doc(".doc", "doc"), docx(".docx", "doc"), ppt(".ppt", "pp"),
    pptx(".pptx", "pp"), pdf(".pdf", "pdf"), txt(".txt", "text"), zip(".zip", "zip"), rar(".rar", "zip"),
    jpg(".jpg", "image"), jpeg(".jpeg", "image"), png(".png", "image"), gif(".gif", "image"), bmp(".bmp", "image"),
    mp4(".mp4", "video"), avi(".avi", "video"), mp3(".mp3", "audio"), wav(".wav", "audio");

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

    /** The kind of an extension, case ignored; null for an unknown one. */
    public static FileTypeEnum getByType(String type) {
        for (FileTypeEnum e : values()) {
            if (e.type.equalsIgnoreCase(type)) {
                return e;
            }
        }
        return null;
    }
}
