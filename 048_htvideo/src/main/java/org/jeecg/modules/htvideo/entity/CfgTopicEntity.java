/*
 * Holds one topic record as a mutable, serializable bean: identity and display fields, a group of
 * descriptive profile strings, live statistics, a parallel group of base statistics, and one
 * free-form extension string. All state sits in private fields reached only through plain getters
 * and setters, with no validation, defaulting or derivation between fields. Since no constructor
 * is declared, instances come from the implicit no-argument constructor and are filled by setters
 * in any order. equals, hashCode and toString each read every field through its getter, so a
 * change to any field changes equality, the hash and the printed form.
 */
package org.jeecg.modules.htvideo.entity;

import java.io.Serializable;

/**
 * 
 * 议题实体类
 * 
 */
public class CfgTopicEntity implements Serializable {
    /**
     * 主键
     */
    private Integer topicId;

    /**
     * 名称
     */
    private String topicName;

    /**
     * 状态
     */
    private Integer topicStatus;

    /**
     * 排序
     */
    private Integer topicSort;

    /**
     * 封面
     */
    private String topicPicHeader;
    /**
     * 海报
     */
    private String topicPic;
    /**
     * 描述
     */
    private String topicDes;
    /**
     * 标签
     */
    private String topicTags;
    /**
     * 关联的视频 id
     */
    private String topicRelVod;
    /**
     * 分类
     */
    private Integer topicType;
    /**
     * 性别
     */
    private String sex;
    /**
     * 国籍
     */
    private String nation;
    /**
     * 三围 - 胸
     */
    private String bust;
    /**
     * 三围 - 腰
     */
    private String waist;
    /**
     * 身高
     */
    private String height;
    /**
     * 体重
     */
    private String weight;
    /**
     * 生日
     */
    private String birth;
    /**
     * 出道
     */
    private String debut;

    // 统计
    /**
     * 点赞数
     */
    private int likeQty;
    /**
     * 踩数
     */
    private int unLikeQty;
    /**
     * 收藏数
     */
    private int collectQty;
    /**
     * 观看数
     */
    private int viewQty;
    /**
     * 观看数 - 近 1 天
     */
    private int viewQtyDay1;
    /**
     * 观看数 - 近 7 天
     */
    private int viewQtyDay7;
    /**
     * 观看数 - 近 30 天
     */
    private int viewQtyDay30;
    /**
     * 均分
     */
    private float avgScore;
    /**
     * 总分
     */
    private float totalScore;
    /**
     * 打分次数
     */
    private int scoreTimes;

    // 基础统计
    /**
     * 基础 - 点赞数
     */
    private int baseLikeQty;
    /**
     * 基础 - 踩数
     */
    private int baseUnLikeQty;
    /**
     * 基础 - 收藏数
     */
    private int baseCollectQty;
    /**
     * 基础 - 观看数
     */
    private int baseViewQty;
    /**
     * 基础 - 观看数 - 近 1 天
     */
    private int baseViewQtyDay1;
    /**
     * 基础 - 观看数 - 近 7 天
     */
    private int baseViewQtyDay7;
    /**
     * 基础 - 观看数 - 近 30 天
     */
    private int baseViewQtyDay30;
    /**
     * 基础 - 均分
     */
    private float baseAvgScore;
    /**
     * 基础 - 总分
     */
    private float baseTotalScore;
    /**
     * 基础 - 打分次数
     */
    private int baseScoreTimes;
    /**
     * 拓展数据
     */
    private String topicExtend;

    /**
     * Every getter returns its field as stored, with no copy or default; equals, hashCode and
     * toString call these getters rather than the fields, so a subclass that overrides a getter
     * also changes how instances compare, hash and print.
     */
    public Integer getTopicId() {
        return this.topicId;
    }

    /**
     * Reference-typed getters such as this one return null until the matching setter has been
     * called with a non-null value.
     */
    public String getTopicName() {
        return this.topicName;
    }

    /**
     * topicStatus, topicSort and topicType are Integer wrappers, so unlike the int counters
     * further down they can be null, and equals and hashCode handle that null case separately.
     */
    public Integer getTopicStatus() {
        return this.topicStatus;
    }

    public Integer getTopicSort() {
        return this.topicSort;
    }

    public String getTopicPicHeader() {
        return this.topicPicHeader;
    }

    public String getTopicPic() {
        return this.topicPic;
    }

    public String getTopicDes() {
        return this.topicDes;
    }

    public String getTopicTags() {
        return this.topicTags;
    }

    /**
     * The related-video value is kept as one opaque String; nothing in this class splits it into
     * separate ids or checks its format.
     */
    public String getTopicRelVod() {
        return this.topicRelVod;
    }

    public Integer getTopicType() {
        return this.topicType;
    }

    /**
     * The profile values from sex through debut, including height, weight and birth, are all plain
     * Strings, so nothing here parses them or enforces a unit or date format.
     */
    public String getSex() {
        return this.sex;
    }

    public String getNation() {
        return this.nation;
    }

    public String getBust() {
        return this.bust;
    }

    public String getWaist() {
        return this.waist;
    }

    public String getHeight() {
        return this.height;
    }

    public String getWeight() {
        return this.weight;
    }

    public String getBirth() {
        return this.birth;
    }

    public String getDebut() {
        return this.debut;
    }

    /**
     * The statistic counters are primitive ints, so a fresh instance reports 0 for each of them
     * rather than null, and a caller cannot tell 0 apart from never set.
     */
    public int getLikeQty() {
        return this.likeQty;
    }

    public int getUnLikeQty() {
        return this.unLikeQty;
    }

    public int getCollectQty() {
        return this.collectQty;
    }

    public int getViewQty() {
        return this.viewQty;
    }

    public int getViewQtyDay1() {
        return this.viewQtyDay1;
    }

    public int getViewQtyDay7() {
        return this.viewQtyDay7;
    }

    public int getViewQtyDay30() {
        return this.viewQtyDay30;
    }

    /**
     * avgScore, totalScore and scoreTimes are stored independently; nothing here derives the
     * average from the total and the count, so keeping them consistent is the caller's job.
     */
    public float getAvgScore() {
        return this.avgScore;
    }

    public float getTotalScore() {
        return this.totalScore;
    }

    public int getScoreTimes() {
        return this.scoreTimes;
    }

    /**
     * The base counters mirror the live counters one for one, but no code in this class adds a
     * base value to its live value or compares the two.
     */
    public int getBaseLikeQty() {
        return this.baseLikeQty;
    }

    public int getBaseUnLikeQty() {
        return this.baseUnLikeQty;
    }

    public int getBaseCollectQty() {
        return this.baseCollectQty;
    }

    public int getBaseViewQty() {
        return this.baseViewQty;
    }

    public int getBaseViewQtyDay1() {
        return this.baseViewQtyDay1;
    }

    public int getBaseViewQtyDay7() {
        return this.baseViewQtyDay7;
    }

    public int getBaseViewQtyDay30() {
        return this.baseViewQtyDay30;
    }

    public float getBaseAvgScore() {
        return this.baseAvgScore;
    }

    public float getBaseTotalScore() {
        return this.baseTotalScore;
    }

    public int getBaseScoreTimes() {
        return this.baseScoreTimes;
    }

    /**
     * The extension value is an opaque String returned as set; any structure inside it is left to
     * the callers that write and read it.
     */
    public String getTopicExtend() {
        return this.topicExtend;
    }

    /**
     * Setters assign the argument directly, without validation or copying, so null, empty strings
     * and negative ids are all accepted here.
     */
    public void setTopicId(final Integer topicId) {
        this.topicId = topicId;
    }

    public void setTopicName(final String topicName) {
        this.topicName = topicName;
    }

    public void setTopicStatus(final Integer topicStatus) {
        this.topicStatus = topicStatus;
    }

    public void setTopicSort(final Integer topicSort) {
        this.topicSort = topicSort;
    }

    public void setTopicPicHeader(final String topicPicHeader) {
        this.topicPicHeader = topicPicHeader;
    }

    public void setTopicPic(final String topicPic) {
        this.topicPic = topicPic;
    }

    public void setTopicDes(final String topicDes) {
        this.topicDes = topicDes;
    }

    public void setTopicTags(final String topicTags) {
        this.topicTags = topicTags;
    }

    public void setTopicRelVod(final String topicRelVod) {
        this.topicRelVod = topicRelVod;
    }

    public void setTopicType(final Integer topicType) {
        this.topicType = topicType;
    }

    public void setSex(final String sex) {
        this.sex = sex;
    }

    public void setNation(final String nation) {
        this.nation = nation;
    }

    public void setBust(final String bust) {
        this.bust = bust;
    }

    public void setWaist(final String waist) {
        this.waist = waist;
    }

    public void setHeight(final String height) {
        this.height = height;
    }

    public void setWeight(final String weight) {
        this.weight = weight;
    }

    public void setBirth(final String birth) {
        this.birth = birth;
    }

    public void setDebut(final String debut) {
        this.debut = debut;
    }

    /**
     * Counter setters accept any int, including negative values and values near Integer.MAX_VALUE;
     * any incrementing done by callers is ordinary int arithmetic that wraps on overflow, since
     * this class performs none.
     */
    public void setLikeQty(final int likeQty) {
        this.likeQty = likeQty;
    }

    public void setUnLikeQty(final int unLikeQty) {
        this.unLikeQty = unLikeQty;
    }

    public void setCollectQty(final int collectQty) {
        this.collectQty = collectQty;
    }

    public void setViewQty(final int viewQty) {
        this.viewQty = viewQty;
    }

    public void setViewQtyDay1(final int viewQtyDay1) {
        this.viewQtyDay1 = viewQtyDay1;
    }

    public void setViewQtyDay7(final int viewQtyDay7) {
        this.viewQtyDay7 = viewQtyDay7;
    }

    public void setViewQtyDay30(final int viewQtyDay30) {
        this.viewQtyDay30 = viewQtyDay30;
    }

    /**
     * Float setters accept NaN and negative zero as given; equals and hashCode treat those values
     * by bit pattern, so a score of 0.0f and one of -0.0f make two instances unequal.
     */
    public void setAvgScore(final float avgScore) {
        this.avgScore = avgScore;
    }

    public void setTotalScore(final float totalScore) {
        this.totalScore = totalScore;
    }

    public void setScoreTimes(final int scoreTimes) {
        this.scoreTimes = scoreTimes;
    }

    public void setBaseLikeQty(final int baseLikeQty) {
        this.baseLikeQty = baseLikeQty;
    }

    public void setBaseUnLikeQty(final int baseUnLikeQty) {
        this.baseUnLikeQty = baseUnLikeQty;
    }

    public void setBaseCollectQty(final int baseCollectQty) {
        this.baseCollectQty = baseCollectQty;
    }

    public void setBaseViewQty(final int baseViewQty) {
        this.baseViewQty = baseViewQty;
    }

    public void setBaseViewQtyDay1(final int baseViewQtyDay1) {
        this.baseViewQtyDay1 = baseViewQtyDay1;
    }

    public void setBaseViewQtyDay7(final int baseViewQtyDay7) {
        this.baseViewQtyDay7 = baseViewQtyDay7;
    }

    public void setBaseViewQtyDay30(final int baseViewQtyDay30) {
        this.baseViewQtyDay30 = baseViewQtyDay30;
    }

    public void setBaseAvgScore(final float baseAvgScore) {
        this.baseAvgScore = baseAvgScore;
    }

    public void setBaseTotalScore(final float baseTotalScore) {
        this.baseTotalScore = baseTotalScore;
    }

    public void setBaseScoreTimes(final int baseScoreTimes) {
        this.baseScoreTimes = baseScoreTimes;
    }

    public void setTopicExtend(final String topicExtend) {
        this.topicExtend = topicExtend;
    }

    /**
     * Compares all fields in a fixed order: the primitive counters and scores first, then the
     * Integer fields, then the Strings, returning false at the first mismatch, so the cheap
     * primitive checks can end the comparison early.
     */
    @Override
    public boolean equals(final Object o) {
        // Identity shortcut: an instance always equals itself, without reading any field.
        if (o == this) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false here without a
        // NullPointerException.
        if (!(o instanceof org.jeecg.modules.htvideo.entity.CfgTopicEntity)) {
            return false;
        }
        final org.jeecg.modules.htvideo.entity.CfgTopicEntity other = (org.jeecg.modules.htvideo.entity.CfgTopicEntity) o;
        // Asking the other object whether it accepts this one keeps equals symmetric: a subclass
        // that overrides canEqual to accept only its own type makes a plain instance and that
        // subclass instance compare unequal in both directions.
        if (!other.canEqual(this)) {
            return false;
        }
        if (this.getLikeQty() != other.getLikeQty()) {
            return false;
        }
        if (this.getUnLikeQty() != other.getUnLikeQty()) {
            return false;
        }
        if (this.getCollectQty() != other.getCollectQty()) {
            return false;
        }
        if (this.getViewQty() != other.getViewQty()) {
            return false;
        }
        if (this.getViewQtyDay1() != other.getViewQtyDay1()) {
            return false;
        }
        if (this.getViewQtyDay7() != other.getViewQtyDay7()) {
            return false;
        }
        if (this.getViewQtyDay30() != other.getViewQtyDay30()) {
            return false;
        }
        // Float.compare is used instead of != so that NaN equals NaN and 0.0f differs from -0.0f,
        // which matches the floatToIntBits values used by hashCode; with plain != two NaN scores
        // would make an instance unequal to an identical copy.
        if (Float.compare(this.getAvgScore(), other.getAvgScore()) != 0) {
            return false;
        }
        if (Float.compare(this.getTotalScore(), other.getTotalScore()) != 0) {
            return false;
        }
        if (this.getScoreTimes() != other.getScoreTimes()) {
            return false;
        }
        if (this.getBaseLikeQty() != other.getBaseLikeQty()) {
            return false;
        }
        if (this.getBaseUnLikeQty() != other.getBaseUnLikeQty()) {
            return false;
        }
        if (this.getBaseCollectQty() != other.getBaseCollectQty()) {
            return false;
        }
        if (this.getBaseViewQty() != other.getBaseViewQty()) {
            return false;
        }
        if (this.getBaseViewQtyDay1() != other.getBaseViewQtyDay1()) {
            return false;
        }
        if (this.getBaseViewQtyDay7() != other.getBaseViewQtyDay7()) {
            return false;
        }
        if (this.getBaseViewQtyDay30() != other.getBaseViewQtyDay30()) {
            return false;
        }
        // The base scores get the same Float.compare treatment as the live scores, so both score
        // groups follow the same NaN and signed-zero rules.
        if (Float.compare(this.getBaseAvgScore(), other.getBaseAvgScore()) != 0) {
            return false;
        }
        if (Float.compare(this.getBaseTotalScore(), other.getBaseTotalScore()) != 0) {
            return false;
        }
        if (this.getBaseScoreTimes() != other.getBaseScoreTimes()) {
            return false;
        }
        // Null-safe comparison pattern, repeated for each reference field: both null counts as a
        // match, exactly one null is a mismatch, otherwise the value's own equals decides; for
        // example, a null topicId and an id of 5 are unequal.
        final java.lang.Object this$topicId = this.getTopicId();
        final java.lang.Object other$topicId = other.getTopicId();
        if (this$topicId == null ? other$topicId != null : !this$topicId.equals(other$topicId)) {
            return false;
        }
        // Integer fields are compared with equals rather than ==, so two separately boxed values
        // of 1000 still match even when they are distinct objects.
        final java.lang.Object this$topicStatus = this.getTopicStatus();
        final java.lang.Object other$topicStatus = other.getTopicStatus();
        if (this$topicStatus == null ? other$topicStatus != null : !this$topicStatus.equals(other$topicStatus)) {
            return false;
        }
        final java.lang.Object this$topicSort = this.getTopicSort();
        final java.lang.Object other$topicSort = other.getTopicSort();
        if (this$topicSort == null ? other$topicSort != null : !this$topicSort.equals(other$topicSort)) {
            return false;
        }
        final java.lang.Object this$topicType = this.getTopicType();
        final java.lang.Object other$topicType = other.getTopicType();
        if (this$topicType == null ? other$topicType != null : !this$topicType.equals(other$topicType)) {
            return false;
        }
        // Strings compare by content and case, so a name of "A" and one of "a" are unequal, and an
        // empty string does not equal null.
        final java.lang.Object this$topicName = this.getTopicName();
        final java.lang.Object other$topicName = other.getTopicName();
        if (this$topicName == null ? other$topicName != null : !this$topicName.equals(other$topicName)) {
            return false;
        }
        final java.lang.Object this$topicPicHeader = this.getTopicPicHeader();
        final java.lang.Object other$topicPicHeader = other.getTopicPicHeader();
        if (this$topicPicHeader == null ? other$topicPicHeader != null
                : !this$topicPicHeader.equals(other$topicPicHeader)) {
            return false;
        }
        final java.lang.Object this$topicPic = this.getTopicPic();
        final java.lang.Object other$topicPic = other.getTopicPic();
        if (this$topicPic == null ? other$topicPic != null : !this$topicPic.equals(other$topicPic)) {
            return false;
        }
        final java.lang.Object this$topicDes = this.getTopicDes();
        final java.lang.Object other$topicDes = other.getTopicDes();
        if (this$topicDes == null ? other$topicDes != null : !this$topicDes.equals(other$topicDes)) {
            return false;
        }
        final java.lang.Object this$topicTags = this.getTopicTags();
        final java.lang.Object other$topicTags = other.getTopicTags();
        if (this$topicTags == null ? other$topicTags != null : !this$topicTags.equals(other$topicTags)) {
            return false;
        }
        final java.lang.Object this$topicRelVod = this.getTopicRelVod();
        final java.lang.Object other$topicRelVod = other.getTopicRelVod();
        if (this$topicRelVod == null ? other$topicRelVod != null : !this$topicRelVod.equals(other$topicRelVod)) {
            return false;
        }
        final java.lang.Object this$sex = this.getSex();
        final java.lang.Object other$sex = other.getSex();
        if (this$sex == null ? other$sex != null : !this$sex.equals(other$sex)) {
            return false;
        }
        final java.lang.Object this$nation = this.getNation();
        final java.lang.Object other$nation = other.getNation();
        if (this$nation == null ? other$nation != null : !this$nation.equals(other$nation)) {
            return false;
        }
        final java.lang.Object this$bust = this.getBust();
        final java.lang.Object other$bust = other.getBust();
        if (this$bust == null ? other$bust != null : !this$bust.equals(other$bust)) {
            return false;
        }
        final java.lang.Object this$waist = this.getWaist();
        final java.lang.Object other$waist = other.getWaist();
        if (this$waist == null ? other$waist != null : !this$waist.equals(other$waist)) {
            return false;
        }
        final java.lang.Object this$height = this.getHeight();
        final java.lang.Object other$height = other.getHeight();
        if (this$height == null ? other$height != null : !this$height.equals(other$height)) {
            return false;
        }
        final java.lang.Object this$weight = this.getWeight();
        final java.lang.Object other$weight = other.getWeight();
        if (this$weight == null ? other$weight != null : !this$weight.equals(other$weight)) {
            return false;
        }
        final java.lang.Object this$birth = this.getBirth();
        final java.lang.Object other$birth = other.getBirth();
        if (this$birth == null ? other$birth != null : !this$birth.equals(other$birth)) {
            return false;
        }
        final java.lang.Object this$debut = this.getDebut();
        final java.lang.Object other$debut = other.getDebut();
        if (this$debut == null ? other$debut != null : !this$debut.equals(other$debut)) {
            return false;
        }
        // topicExtend is compared as a whole String, so two extension values holding the same data
        // in a different text layout are unequal.
        final java.lang.Object this$topicExtend = this.getTopicExtend();
        final java.lang.Object other$topicExtend = other.getTopicExtend();
        if (this$topicExtend == null ? other$topicExtend != null : !this$topicExtend.equals(other$topicExtend)) {
            return false;
        }
        // Reached only when every field has matched.
        return true;
    }

    /**
     * Hook for the symmetry check in equals; it accepts any instance of this class or a subclass,
     * and a subclass that adds fields to its equality has to override it to require its own type.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof org.jeecg.modules.htvideo.entity.CfgTopicEntity;
    }

    /**
     * Builds the hash by folding each field in the same order as equals: result starts at 1 and
     * each step multiplies by 59 and adds the field's hash; for example, with likeQty 3 and
     * unLikeQty 2 the first two steps give 1*59+3 = 62, then 62*59+2 = 3660. Products wrap
     * silently on int overflow, which is harmless for a hash.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        // The int counters add their own value as their hash, so counters differing only by sign
        // or order still tend to produce different results thanks to the running multiplication.
        result = result * PRIME + this.getLikeQty();
        result = result * PRIME + this.getUnLikeQty();
        result = result * PRIME + this.getCollectQty();
        result = result * PRIME + this.getViewQty();
        result = result * PRIME + this.getViewQtyDay1();
        result = result * PRIME + this.getViewQtyDay7();
        result = result * PRIME + this.getViewQtyDay30();
        // floatToIntBits maps each float to one int, collapsing every NaN to a single canonical
        // value and giving 0.0f and -0.0f different values, so equal instances under Float.compare
        // always get equal hashes; for example, 1.0f contributes 1065353216.
        result = result * PRIME + Float.floatToIntBits(this.getAvgScore());
        result = result * PRIME + Float.floatToIntBits(this.getTotalScore());
        result = result * PRIME + this.getScoreTimes();
        result = result * PRIME + this.getBaseLikeQty();
        result = result * PRIME + this.getBaseUnLikeQty();
        result = result * PRIME + this.getBaseCollectQty();
        result = result * PRIME + this.getBaseViewQty();
        result = result * PRIME + this.getBaseViewQtyDay1();
        result = result * PRIME + this.getBaseViewQtyDay7();
        result = result * PRIME + this.getBaseViewQtyDay30();
        result = result * PRIME + Float.floatToIntBits(this.getBaseAvgScore());
        result = result * PRIME + Float.floatToIntBits(this.getBaseTotalScore());
        result = result * PRIME + this.getBaseScoreTimes();
        final java.lang.Object $topicId = this.getTopicId();
        // A null reference field contributes the fixed value 43, so two instances whose topicId is
        // null hash alike, matching equals treating both-null as a match.
        result = result * PRIME + ($topicId == null ? 43 : $topicId.hashCode());
        final java.lang.Object $topicStatus = this.getTopicStatus();
        result = result * PRIME + ($topicStatus == null ? 43 : $topicStatus.hashCode());
        final java.lang.Object $topicSort = this.getTopicSort();
        result = result * PRIME + ($topicSort == null ? 43 : $topicSort.hashCode());
        final java.lang.Object $topicType = this.getTopicType();
        result = result * PRIME + ($topicType == null ? 43 : $topicType.hashCode());
        final java.lang.Object $topicName = this.getTopicName();
        // String and Integer hashes depend only on content, so equal names and ids produce equal
        // contributions regardless of which objects hold them.
        result = result * PRIME + ($topicName == null ? 43 : $topicName.hashCode());
        final java.lang.Object $topicPicHeader = this.getTopicPicHeader();
        result = result * PRIME + ($topicPicHeader == null ? 43 : $topicPicHeader.hashCode());
        final java.lang.Object $topicPic = this.getTopicPic();
        result = result * PRIME + ($topicPic == null ? 43 : $topicPic.hashCode());
        final java.lang.Object $topicDes = this.getTopicDes();
        result = result * PRIME + ($topicDes == null ? 43 : $topicDes.hashCode());
        final java.lang.Object $topicTags = this.getTopicTags();
        result = result * PRIME + ($topicTags == null ? 43 : $topicTags.hashCode());
        final java.lang.Object $topicRelVod = this.getTopicRelVod();
        result = result * PRIME + ($topicRelVod == null ? 43 : $topicRelVod.hashCode());
        final java.lang.Object $sex = this.getSex();
        result = result * PRIME + ($sex == null ? 43 : $sex.hashCode());
        final java.lang.Object $nation = this.getNation();
        result = result * PRIME + ($nation == null ? 43 : $nation.hashCode());
        final java.lang.Object $bust = this.getBust();
        result = result * PRIME + ($bust == null ? 43 : $bust.hashCode());
        final java.lang.Object $waist = this.getWaist();
        result = result * PRIME + ($waist == null ? 43 : $waist.hashCode());
        final java.lang.Object $height = this.getHeight();
        result = result * PRIME + ($height == null ? 43 : $height.hashCode());
        final java.lang.Object $weight = this.getWeight();
        result = result * PRIME + ($weight == null ? 43 : $weight.hashCode());
        final java.lang.Object $birth = this.getBirth();
        result = result * PRIME + ($birth == null ? 43 : $birth.hashCode());
        final java.lang.Object $debut = this.getDebut();
        result = result * PRIME + ($debut == null ? 43 : $debut.hashCode());
        final java.lang.Object $topicExtend = this.getTopicExtend();
        // topicExtend is folded in last; adding a new field means adding it here and in equals,
        // since equal instances must keep equal hashes.
        result = result * PRIME + ($topicExtend == null ? 43 : $topicExtend.hashCode());
        // Because every field is mutable and hashed, changing any field while the instance is a
        // HashMap key or HashSet member leaves it stored under its old hash, where lookups no
        // longer find it.
        return result;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order rather than the order equals uses, with null
        // fields shown as the text null, and statistic values printed even when they are 0; the
        // extension text is printed as is, so a long value makes the output long.
        return "CfgTopicEntity(topicId=" + this.getTopicId() + ", topicName=" + this.getTopicName() + ", topicStatus="
                + this.getTopicStatus() + ", topicSort=" + this.getTopicSort() + ", topicPicHeader="
                + this.getTopicPicHeader() + ", topicPic=" + this.getTopicPic() + ", topicDes=" + this.getTopicDes()
                + ", topicTags=" + this.getTopicTags() + ", topicRelVod=" + this.getTopicRelVod() + ", topicType="
                + this.getTopicType() + ", sex=" + this.getSex() + ", nation=" + this.getNation() + ", bust="
                + this.getBust() + ", waist=" + this.getWaist() + ", height=" + this.getHeight() + ", weight="
                + this.getWeight() + ", birth=" + this.getBirth() + ", debut=" + this.getDebut() + ", likeQty="
                + this.getLikeQty() + ", unLikeQty=" + this.getUnLikeQty() + ", collectQty=" + this.getCollectQty()
                + ", viewQty=" + this.getViewQty() + ", viewQtyDay1=" + this.getViewQtyDay1() + ", viewQtyDay7="
                + this.getViewQtyDay7() + ", viewQtyDay30=" + this.getViewQtyDay30() + ", avgScore="
                + this.getAvgScore() + ", totalScore=" + this.getTotalScore() + ", scoreTimes=" + this.getScoreTimes()
                + ", baseLikeQty=" + this.getBaseLikeQty() + ", baseUnLikeQty=" + this.getBaseUnLikeQty()
                + ", baseCollectQty=" + this.getBaseCollectQty() + ", baseViewQty=" + this.getBaseViewQty()
                + ", baseViewQtyDay1=" + this.getBaseViewQtyDay1() + ", baseViewQtyDay7=" + this.getBaseViewQtyDay7()
                + ", baseViewQtyDay30=" + this.getBaseViewQtyDay30() + ", baseAvgScore=" + this.getBaseAvgScore()
                + ", baseTotalScore=" + this.getBaseTotalScore() + ", baseScoreTimes=" + this.getBaseScoreTimes()
                + ", topicExtend=" + this.getTopicExtend() + ")";
    }
}
