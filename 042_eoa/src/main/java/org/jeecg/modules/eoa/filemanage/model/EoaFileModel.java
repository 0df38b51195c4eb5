package org.jeecg.modules.eoa.filemanage.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.jeecg.modules.eoa.filemanage.entity.EoaFile;

/**
 * A node of the file manager's tree as the page shows it: id, title (value), type, size, date
 * (seconds since 1970) and the nodes in it (data).
 */
@Data
public class EoaFileModel {
    private String id;
    private String value;
    private String type;
    private Long size;
    private Long date;
    private List<EoaFileModel> data = new ArrayList<>();

    public EoaFileModel(EoaFile file) {
        this.id = file.getId();
        this.value = file.getTitle();
        this.type = file.getDocType();
        this.size = file.getDocSize();
        this.date = file.getCreateTime() == null ? null : file.getCreateTime().getTime() / 1000;
    }
}
