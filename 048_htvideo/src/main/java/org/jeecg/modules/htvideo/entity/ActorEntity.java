/*
 * Holds one actor row as a MyBatis-Plus entity, with profile text, category ids, status flags,
 * timestamps, hit counters and rating figures. Lombok @Data supplies getters, equals, hashCode and
 * toString over the instance fields. Each hand-written setter assigns one field and returns this,
 * so a record can be built in one chained expression. Lombok does not generate a setter where a
 * method of that name already exists, so these explicit ones are the setters in use. No setter
 * validates, converts or cross-checks its argument, and null is stored as given.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 演员
 */
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class ActorEntity implements Serializable {
    /**
     * Pinned to 1L so that Java serialization keeps treating instances as compatible after fields
     * are added or removed; changing it makes previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** 演员id */
    @TableId(type = IdType.AUTO)
    private Integer actorId;

    /** 主分类 */
    private Integer typeId;
    /** 副分类 */
    private Integer typeId1;
    /** 演员名 */
    private String actorName;
    /** 演员英文名 */
    private String actorEn;
    /** 演员别名 */
    private String actorAlias;
    /** 状态 */
    private Integer actorStatus;
    /** 是否锁定 */
    private Integer actorLock;
    /** 首字母 */
    private String actorLetter;
    /** 性别 */
    private String actorSex;
    /** 颜色 */
    private String actorColor;
    /** 图片地址 */
    private String actorPic;
    /** 简介 */
    private String actorBlurb;
    /** 备注 */
    private String actorRemarks;
    /** 地区 */
    private String actorArea;
    /** 身高 */
    private String actorHeight;
    /** 体重 */
    private String actorWeight;
    /** 三围 */
    private String actorBwh;
    /** 罩杯 */
    private String actorBust;
    /** 生日 */
    private String actorBirthday;
    /** 出生地 */
    private String actorBirtharea;
    /** 出道时间 */
    private String actorDebut;
    /** 血型 */
    private String actorBlood;
    /** 星座 */
    private String actorStarsign;
    /** 毕业院校 */
    private String actorSchool;
    /** 代表作品 */
    private String actorWorks;
    /** 标签 */
    private String actorTag;
    /** 分类 */
    private String actorClass;
    /** 等级 */
    private Integer actorLevel;
    /** 更新时间 */
    private Long actorTime;
    /** 添加时间 */
    private Long actorTimeAdd;
    /** 点击时间 */
    private Long actorTimeHits;
    /** 制作时间 */
    private Long actorTimeMake;
    /** 点击量 */
    private Long actorHits;
    /** 日点击 */
    private Long actorHitsDay;
    /** 周点击 */
    private Long actorHitsWeek;
    /** 月点击 */
    private Long actorHitsMonth;
    /** 评分 */
    private Double actorScore;
    /** 总评分 */
    private Integer actorScoreAll;
    /** 评分次数 */
    private Integer actorScoreNum;
    /** 顶 */
    private Integer actorUp;
    /** 踩 */
    private Integer actorDown;
    /** 模板 */
    private String actorTpl;
    /** 跳转地址 */
    private String actorJumpurl;
    /** 内容 */
    private String actorContent;

    public ActorEntity setActorId(Integer actorId) {
        this.actorId = actorId;
        return this;
    }

    /**
     * Because equals and hashCode cover all fields, calling any setter on an instance already
     * stored in a HashSet, or used as a HashMap key, changes its hash and leaves it unreachable
     * under lookup.
     */
    public ActorEntity setTypeId(Integer typeId) {
        this.typeId = typeId;
        return this;
    }

    public ActorEntity setTypeId1(Integer typeId1) {
        this.typeId1 = typeId1;
        return this;
    }

    /**
     * Chaining example: new ActorEntity().setActorName(n).setActorStatus(1) runs both assignments
     * on the same object and yields that object, not a copy.
     */
    public ActorEntity setActorName(String actorName) {
        this.actorName = actorName;
        return this;
    }

    public ActorEntity setActorEn(String actorEn) {
        this.actorEn = actorEn;
        return this;
    }

    public ActorEntity setActorAlias(String actorAlias) {
        this.actorAlias = actorAlias;
        return this;
    }

    /**
     * Status, and lock just below, are plain Integer codes. This class defines no allowed values,
     * so any integer, including null, is accepted.
     */
    public ActorEntity setActorStatus(Integer actorStatus) {
        this.actorStatus = actorStatus;
        return this;
    }

    public ActorEntity setActorLock(Integer actorLock) {
        this.actorLock = actorLock;
        return this;
    }

    /**
     * The initial letter is stored independently and is not derived from actorName here, so
     * renaming an actor leaves it unchanged unless it is set too.
     */
    public ActorEntity setActorLetter(String actorLetter) {
        this.actorLetter = actorLetter;
        return this;
    }

    public ActorEntity setActorSex(String actorSex) {
        this.actorSex = actorSex;
        return this;
    }

    public ActorEntity setActorColor(String actorColor) {
        this.actorColor = actorColor;
        return this;
    }

    public ActorEntity setActorPic(String actorPic) {
        this.actorPic = actorPic;
        return this;
    }

    public ActorEntity setActorBlurb(String actorBlurb) {
        this.actorBlurb = actorBlurb;
        return this;
    }

    public ActorEntity setActorRemarks(String actorRemarks) {
        this.actorRemarks = actorRemarks;
        return this;
    }

    public ActorEntity setActorArea(String actorArea) {
        this.actorArea = actorArea;
        return this;
    }

    public ActorEntity setActorHeight(String actorHeight) {
        this.actorHeight = actorHeight;
        return this;
    }

    public ActorEntity setActorWeight(String actorWeight) {
        this.actorWeight = actorWeight;
        return this;
    }

    public ActorEntity setActorBwh(String actorBwh) {
        this.actorBwh = actorBwh;
        return this;
    }

    public ActorEntity setActorBust(String actorBust) {
        this.actorBust = actorBust;
        return this;
    }

    public ActorEntity setActorBirthday(String actorBirthday) {
        this.actorBirthday = actorBirthday;
        return this;
    }

    public ActorEntity setActorBirtharea(String actorBirtharea) {
        this.actorBirtharea = actorBirtharea;
        return this;
    }

    public ActorEntity setActorDebut(String actorDebut) {
        this.actorDebut = actorDebut;
        return this;
    }

    public ActorEntity setActorBlood(String actorBlood) {
        this.actorBlood = actorBlood;
        return this;
    }

    public ActorEntity setActorStarsign(String actorStarsign) {
        this.actorStarsign = actorStarsign;
        return this;
    }

    public ActorEntity setActorSchool(String actorSchool) {
        this.actorSchool = actorSchool;
        return this;
    }

    public ActorEntity setActorWorks(String actorWorks) {
        this.actorWorks = actorWorks;
        return this;
    }

    public ActorEntity setActorTag(String actorTag) {
        this.actorTag = actorTag;
        return this;
    }

    public ActorEntity setActorClass(String actorClass) {
        this.actorClass = actorClass;
        return this;
    }

    public ActorEntity setActorLevel(Integer actorLevel) {
        this.actorLevel = actorLevel;
        return this;
    }

    /**
     * The four time fields are Long values written as given; their unit is not fixed by this
     * class.
     */
    public ActorEntity setActorTime(Long actorTime) {
        this.actorTime = actorTime;
        return this;
    }

    public ActorEntity setActorTimeAdd(Long actorTimeAdd) {
        this.actorTimeAdd = actorTimeAdd;
        return this;
    }

    public ActorEntity setActorTimeHits(Long actorTimeHits) {
        this.actorTimeHits = actorTimeHits;
        return this;
    }

    public ActorEntity setActorTimeMake(Long actorTimeMake) {
        this.actorTimeMake = actorTimeMake;
        return this;
    }

    /**
     * Hit counters are overwritten, not incremented. To add a click, a caller reads the current
     * value with the getter, adds to it and sets the sum; for example, 41 read plus 1 gives
     * setActorHits(42).
     */
    public ActorEntity setActorHits(Long actorHits) {
        this.actorHits = actorHits;
        return this;
    }

    public ActorEntity setActorHitsDay(Long actorHitsDay) {
        this.actorHitsDay = actorHitsDay;
        return this;
    }

    public ActorEntity setActorHitsWeek(Long actorHitsWeek) {
        this.actorHitsWeek = actorHitsWeek;
        return this;
    }

    public ActorEntity setActorHitsMonth(Long actorHitsMonth) {
        this.actorHitsMonth = actorHitsMonth;
        return this;
    }

    /**
     * The average score is not recomputed from actorScoreAll and actorScoreNum here, so the three
     * rating fields only agree if callers set them together.
     */
    public ActorEntity setActorScore(Double actorScore) {
        this.actorScore = actorScore;
        return this;
    }

    public ActorEntity setActorScoreAll(Integer actorScoreAll) {
        this.actorScoreAll = actorScoreAll;
        return this;
    }

    public ActorEntity setActorScoreNum(Integer actorScoreNum) {
        this.actorScoreNum = actorScoreNum;
        return this;
    }

    /**
     * Up and down votes are separate counts, likewise stored without checks on sign or range.
     */
    public ActorEntity setActorUp(Integer actorUp) {
        this.actorUp = actorUp;
        return this;
    }

    public ActorEntity setActorDown(Integer actorDown) {
        this.actorDown = actorDown;
        return this;
    }

    public ActorEntity setActorTpl(String actorTpl) {
        this.actorTpl = actorTpl;
        return this;
    }

    public ActorEntity setActorJumpurl(String actorJumpurl) {
        this.actorJumpurl = actorJumpurl;
        return this;
    }

    /**
     * Content is the last chained setter. Since it returns the same instance, it can end a chain
     * and hand the whole entity straight to an insert or update call.
     */
    public ActorEntity setActorContent(String actorContent) {
        this.actorContent = actorContent;
        return this;
    }
}
