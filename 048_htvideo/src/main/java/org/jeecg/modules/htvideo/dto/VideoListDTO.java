/*
 * Carries the filter fields of a video-list query and extends QueryBaseDTO, with Swagger
 * annotations describing each field for the generated API docs. Values come in through the setters
 * and go out through the getters. The class does no checking or defaulting of its own, so any
 * field may be null. equals, canEqual and hashCode form one contract over the eight fields
 * declared here, and toString prints those fields for logs.
 */
package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("查询视频列表")
public class VideoListDTO extends QueryBaseDTO {

    @ApiModelProperty("分类id，不填标识没有选择分类过滤")
    private Long typeId;

    @ApiModelProperty("视频类型，不填标识没有选择视频类型")
    private Integer unlockType;

    @ApiModelProperty("排序类型，不填默认按历史播放量排序")
    private Integer sortType;

    @ApiModelProperty("视频ID")
    private Long videoId;

    @ApiModelProperty("视频标题")
    private String title;

    @ApiModelProperty("视频类型，0-长视频，1-短视频")
    private Integer longOrShort;

    /**
     * No range is enforced here, so a number outside the described values is stored and compared
     * like any other.
     */
    @ApiModelProperty("状态，是否上架，0-上架，1-下架")
    private Integer delFlag;

    @ApiModelProperty("精选标识，0-非精选，1-精选")
    private Integer recommend;

    public Long getTypeId() {
        return typeId;
    }

    public Integer getUnlockType() {
        return unlockType;
    }

    public Integer getSortType() {
        return sortType;
    }

    public Long getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }

    public Integer getLongOrShort() {
        return longOrShort;
    }

    public Integer getDelFlag() {
        return delFlag;
    }

    public Integer getRecommend() {
        return recommend;
    }

    public void setTypeId(final Long typeId) {
        this.typeId = typeId;
    }

    public void setUnlockType(final Integer unlockType) {
        this.unlockType = unlockType;
    }

    public void setSortType(final Integer sortType) {
        this.sortType = sortType;
    }

    public void setVideoId(final Long videoId) {
        this.videoId = videoId;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setLongOrShort(final Integer longOrShort) {
        this.longOrShort = longOrShort;
    }

    public void setDelFlag(final Integer delFlag) {
        this.delFlag = delFlag;
    }

    public void setRecommend(final Integer recommend) {
        this.recommend = recommend;
    }

    /**
     * Two instances are equal only when each of the eight declared fields matches, with null equal
     * only to null. State inherited from QueryBaseDTO, if any, takes no part. Title is compared
     * last although it is declared before longOrShort, which does not change the result.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof VideoListDTO)) return false;
        final VideoListDTO other = (VideoListDTO) o;
        // Asking the other object's canEqual keeps equality symmetric. If a subclass overrides
        // canEqual to refuse plain VideoListDTO instances, both a.equals(b) and b.equals(a) come
        // out false.
        if (!other.canEqual(this)) return false;
        final Object this$typeId = this.getTypeId();
        final Object other$typeId = other.getTypeId();
        if (this$typeId == null ? other$typeId != null : !this$typeId.equals(other$typeId)) return false;
        final Object this$unlockType = this.getUnlockType();
        final Object other$unlockType = other.getUnlockType();
        if (this$unlockType == null ? other$unlockType != null : !this$unlockType.equals(other$unlockType)) return false;
        final Object this$sortType = this.getSortType();
        final Object other$sortType = other.getSortType();
        if (this$sortType == null ? other$sortType != null : !this$sortType.equals(other$sortType)) return false;
        final Object this$videoId = this.getVideoId();
        final Object other$videoId = other.getVideoId();
        if (this$videoId == null ? other$videoId != null : !this$videoId.equals(other$videoId)) return false;
        final Object this$longOrShort = this.getLongOrShort();
        final Object other$longOrShort = other.getLongOrShort();
        if (this$longOrShort == null ? other$longOrShort != null : !this$longOrShort.equals(other$longOrShort)) return false;
        final Object this$delFlag = this.getDelFlag();
        final Object other$delFlag = other.getDelFlag();
        if (this$delFlag == null ? other$delFlag != null : !this$delFlag.equals(other$delFlag)) return false;
        final Object this$recommend = this.getRecommend();
        final Object other$recommend = other.getRecommend();
        if (this$recommend == null ? other$recommend != null : !this$recommend.equals(other$recommend)) return false;
        final Object this$title = this.getTitle();
        final Object other$title = other.getTitle();
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false;
        return true;
    }

    /**
     * A subclass that adds its own fields to equals should override this to accept only its own
     * type. Otherwise a base instance could compare equal to it.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof VideoListDTO;
    }

    /**
     * Folds the fields in the same set as equals, so equal objects get equal hashes. Each step is
     * result*59 plus the field's hash, or 43 when the field is null. With every field null, 1
     * becomes 102, then 6061, then 357642. After the sixth field the value passes
     * Integer.MAX_VALUE and wraps under Java int rules, which does no harm to hashing.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $typeId = this.getTypeId();
        result = result * PRIME + ($typeId == null ? 43 : $typeId.hashCode());
        final Object $unlockType = this.getUnlockType();
        result = result * PRIME + ($unlockType == null ? 43 : $unlockType.hashCode());
        final Object $sortType = this.getSortType();
        result = result * PRIME + ($sortType == null ? 43 : $sortType.hashCode());
        final Object $videoId = this.getVideoId();
        result = result * PRIME + ($videoId == null ? 43 : $videoId.hashCode());
        final Object $longOrShort = this.getLongOrShort();
        result = result * PRIME + ($longOrShort == null ? 43 : $longOrShort.hashCode());
        final Object $delFlag = this.getDelFlag();
        result = result * PRIME + ($delFlag == null ? 43 : $delFlag.hashCode());
        final Object $recommend = this.getRecommend();
        result = result * PRIME + ($recommend == null ? 43 : $recommend.hashCode());
        final Object $title = this.getTitle();
        result = result * PRIME + ($title == null ? 43 : $title.hashCode());
        return result;
    }

    /**
     * Null fields print as the text null, and the title is inserted as-is without quoting.
     */
    @Override
    public String toString() {
        return "VideoListDTO(typeId=" + this.getTypeId() + ", unlockType=" + this.getUnlockType() + ", sortType=" + this.getSortType() + ", videoId=" + this.getVideoId() + ", title=" + this.getTitle() + ", longOrShort=" + this.getLongOrShort() + ", delFlag=" + this.getDelFlag() + ", recommend=" + this.getRecommend() + ")";
    }
}
