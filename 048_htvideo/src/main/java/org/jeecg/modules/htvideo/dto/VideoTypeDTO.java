/*
 * Carries a video category for create and update requests, with Bean Validation constraints that a
 * caller checks before using the data. typeId is checked only when the UpdateGroup group is
 * requested. The remaining constraints sit in the default group, so a request validated only with
 * the default group may omit the id. The class is Serializable with a fixed serialVersionUID, and
 * equals, canEqual and hashCode share one contract over all seven fields.
 */
package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.jeecg.modules.htvideo.groups.UpdateGroup;

@ApiModel("视频分类信息")
public class VideoTypeDTO implements Serializable {

    /**
     * Fixed so that serialized instances stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    @ApiModelProperty("分类id")
    @NotNull(message = "分类id不能为空", groups = UpdateGroup.class)
    @Min(value = 1, message = "分类id必须大于0", groups = UpdateGroup.class)
    private Integer typeId;

    @ApiModelProperty("分类级别，1--一级分类，2--二级分类")
    @NotNull(message = "分类级别不能为空")
    private Integer typeLevel;

    @ApiModelProperty("上级分类id，0标识无上级分类")
    @NotNull(message = "上级分类id不能为空")
    private Integer typePid;

    @ApiModelProperty("排序")
    @NotNull(message = "排序不能为空")
    private Integer typeSort;

    @ApiModelProperty("状态，0-无效，1-有效")
    @NotNull(message = "状态不能为空")
    private Integer typeStatus;

    @ApiModelProperty("分类名称")
    @NotBlank(message = "分类名称不能为空")
    private String typeName;

    /**
     * No constraint applies here. The value is kept as one string, and nothing in this class
     * splits it or checks it against typeLevel.
     */
    @ApiModelProperty("标签，一级分类需要，多个用逗号分隔")
    private String tags;

    public Integer getTypeId() {
        return typeId;
    }

    public Integer getTypeLevel() {
        return typeLevel;
    }

    public Integer getTypePid() {
        return typePid;
    }

    public Integer getTypeSort() {
        return typeSort;
    }

    public Integer getTypeStatus() {
        return typeStatus;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getTags() {
        return tags;
    }

    public void setTypeId(final Integer typeId) {
        this.typeId = typeId;
    }

    public void setTypeLevel(final Integer typeLevel) {
        this.typeLevel = typeLevel;
    }

    public void setTypePid(final Integer typePid) {
        this.typePid = typePid;
    }

    public void setTypeSort(final Integer typeSort) {
        this.typeSort = typeSort;
    }

    public void setTypeStatus(final Integer typeStatus) {
        this.typeStatus = typeStatus;
    }

    public void setTypeName(final String typeName) {
        this.typeName = typeName;
    }

    public void setTags(final String tags) {
        this.tags = tags;
    }

    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof VideoTypeDTO)) return false;
        final VideoTypeDTO other = (VideoTypeDTO) o;
        if (!other.canEqual(this)) return false;
        final Object this$typeId = this.getTypeId();
        final Object other$typeId = other.getTypeId();
        if (this$typeId == null ? other$typeId != null : !this$typeId.equals(other$typeId)) return false;
        final Object this$typeLevel = this.getTypeLevel();
        final Object other$typeLevel = other.getTypeLevel();
        if (this$typeLevel == null ? other$typeLevel != null : !this$typeLevel.equals(other$typeLevel)) return false;
        final Object this$typePid = this.getTypePid();
        final Object other$typePid = other.getTypePid();
        if (this$typePid == null ? other$typePid != null : !this$typePid.equals(other$typePid)) return false;
        final Object this$typeSort = this.getTypeSort();
        final Object other$typeSort = other.getTypeSort();
        if (this$typeSort == null ? other$typeSort != null : !this$typeSort.equals(other$typeSort)) return false;
        final Object this$typeStatus = this.getTypeStatus();
        final Object other$typeStatus = other.getTypeStatus();
        if (this$typeStatus == null ? other$typeStatus != null : !this$typeStatus.equals(other$typeStatus)) return false;
        final Object this$typeName = this.getTypeName();
        final Object other$typeName = other.getTypeName();
        if (this$typeName == null ? other$typeName != null : !this$typeName.equals(other$typeName)) return false;
        final Object this$tags = this.getTags();
        final Object other$tags = other.getTags();
        if (this$tags == null ? other$tags != null : !this$tags.equals(other$tags)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof VideoTypeDTO;
    }

    /**
     * Folds the fields in the same set as equals, as result*59 plus each field's hash, or 43 for
     * null. With all seven fields null the result runs 1, 102, 6061, 357642 and so on, wrapping
     * silently once it leaves int range.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $typeId = this.getTypeId();
        result = result * PRIME + ($typeId == null ? 43 : $typeId.hashCode());
        final Object $typeLevel = this.getTypeLevel();
        result = result * PRIME + ($typeLevel == null ? 43 : $typeLevel.hashCode());
        final Object $typePid = this.getTypePid();
        result = result * PRIME + ($typePid == null ? 43 : $typePid.hashCode());
        final Object $typeSort = this.getTypeSort();
        result = result * PRIME + ($typeSort == null ? 43 : $typeSort.hashCode());
        final Object $typeStatus = this.getTypeStatus();
        result = result * PRIME + ($typeStatus == null ? 43 : $typeStatus.hashCode());
        final Object $typeName = this.getTypeName();
        result = result * PRIME + ($typeName == null ? 43 : $typeName.hashCode());
        final Object $tags = this.getTags();
        result = result * PRIME + ($tags == null ? 43 : $tags.hashCode());
        return result;
    }

    /**
     * Lists every field, including tags, and prints null fields as null.
     */
    public String toString() {
        return "VideoTypeDTO(typeId=" + this.getTypeId() + ", typeLevel=" + this.getTypeLevel() + ", typePid=" + this.getTypePid() + ", typeSort=" + this.getTypeSort() + ", typeStatus=" + this.getTypeStatus() + ", typeName=" + this.getTypeName() + ", tags=" + this.getTags() + ")";
    }
}
