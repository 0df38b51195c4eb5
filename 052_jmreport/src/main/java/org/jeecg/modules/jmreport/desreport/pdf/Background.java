/*
 * Holds one background image setting for the PDF export: an image path or base64 content, its
 * width and height, a repeat mode and a backend flag. The JSON constructors fill every field
 * except imageBase64, which only its setter fills. The two-argument form runs the one-argument
 * form first and then replaces the backend flag. Equality, hashing and toString cover all six
 * fields.
 */
package org.jeecg.modules.jmreport.desreport.pdf;

import com.alibaba.fastjson.JSONObject;

public class Background {
	/** 背景图路径 */
	private String path;
	
	/** 图片base64 */
	private String imageBase64;

	/** 图片宽 */
	private Integer width;

	/** 图片高 */
	private Integer height;

	/** 是否后台背景 */
	private boolean backend;

	/** 背景重复 */
	private String repeat;
	
	public Background() {}
	
	/**
	 * Reads path, width, height and repeat from the JSON object; fastjson returns null for an
	 * absent key, so a missing entry leaves that field null. backend is always false after this
	 * constructor.
	 */
	public Background(JSONObject json) {
		this.path = json.getString("path");
		this.width = json.getInteger("width");
		this.height = json.getInteger("height");
		this.repeat = json.getString("repeat");
		this.backend = false;
	}
	
	public Background(JSONObject json,boolean isBackend) {
		// Delegating first matters: the one-argument constructor forces backend to false, so the
		// flag must be assigned after it returns or the argument would be lost.
		this(json);
		this.backend = isBackend;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getImageBase64() {
		return imageBase64;
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}

	public boolean isBackend() {
		return backend;
	}

	public String getRepeat() {
		return repeat;
	}

	public void setPath(final String path) {
		this.path = path;
	}

	public void setImageBase64(final String imageBase64) {
		this.imageBase64 = imageBase64;
	}

	public void setWidth(final Integer width) {
		this.width = width;
	}

	public void setHeight(final Integer height) {
		this.height = height;
	}

	public void setBackend(final boolean isBackend) {
		this.backend = isBackend;
	}

	public void setRepeat(final String repeat) {
		this.repeat = repeat;
	}

	@Override
    public boolean equals(final Object o) {
        // Compares the backend flag first, then each nullable field by value, with two nulls
        // counting as equal.
        if (o == this) return true;
        if (!(o instanceof Background)) return false;
        final Background other = (Background) o;
        // canEqual is asked of the other object, so a subclass that overrides it can refuse
        // equality in both directions and keep equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.isBackend() != other.isBackend()) return false;
        final Object this$width = this.getWidth();
        final Object other$width = other.getWidth();
        if (this$width == null ? other$width != null : !this$width.equals(other$width)) return false;
        final Object this$height = this.getHeight();
        final Object other$height = other.getHeight();
        if (this$height == null ? other$height != null : !this$height.equals(other$height)) return false;
        final Object this$path = this.getPath();
        final Object other$path = other.getPath();
        if (this$path == null ? other$path != null : !this$path.equals(other$path)) return false;
        final Object this$imageBase64 = this.getImageBase64();
        final Object other$imageBase64 = other.getImageBase64();
        if (this$imageBase64 == null ? other$imageBase64 != null : !this$imageBase64.equals(other$imageBase64))
            return false;
        final Object this$repeat = this.getRepeat();
        final Object other$repeat = other.getRepeat();
        if (this$repeat == null ? other$repeat != null : !this$repeat.equals(other$repeat)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Background;
    }

    @Override
    public int hashCode() {
        // Folds each field in with multiplier 59; true and false add 79 and 97 and a null field
        // adds 43, so objects equal under equals always get the same hash.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.isBackend() ? 79 : 97);
        final Object $width = this.getWidth();
        result = result * PRIME + ($width == null ? 43 : $width.hashCode());
        final Object $height = this.getHeight();
        result = result * PRIME + ($height == null ? 43 : $height.hashCode());
        final Object $path = this.getPath();
        result = result * PRIME + ($path == null ? 43 : $path.hashCode());
        final Object $imageBase64 = this.getImageBase64();
        result = result * PRIME + ($imageBase64 == null ? 43 : $imageBase64.hashCode());
        final Object $repeat = this.getRepeat();
        result = result * PRIME + ($repeat == null ? 43 : $repeat.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The output embeds the whole base64 string when one is set, so it can be very long.
        return "Background(path=" + this.getPath() + ", imageBase64=" + this.getImageBase64() + ", width=" + this.getWidth() + ", height=" + this.getHeight() + ", isBackend=" + this.isBackend() + ", repeat=" + this.getRepeat() + ")";
    }
}
