/*
 * Holds page setup for the PDF export: page size and margins converted from millimetres to PDF
 * points, the paper name, the orientation, and the pagination and watermark options. The JSON
 * constructor converts the required width and height, picks the orientation from layout, and sets
 * both margins to 0 for backend output. It replaces each optional setting only when its key is
 * present. The no-argument constructor gives an A4 portrait page with 10 mm margins.
 * getPdfPageSize turns the stored width and height into an OpenPDF Rectangle, swapping the sides
 * for landscape.
 */
package org.jeecg.modules.jmreport.desreport.pdf.cell;

import com.alibaba.fastjson.JSONObject;
import com.lowagie.text.Rectangle;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

public class OpenPdfPrintConfig {

	/** 毫米转点系数 */
	private static final float POINTS_PER_MM = 2.8346F;
	
	/**
	 * Page height in points: millimetres times 2.8346, which is 72 points per inch divided by 25.4
	 * mm, rounded to an int. For example, 297 mm gives 841.88, which rounds to 842.
	 */
	private int height;
	
	/**
	 * Page width in points, converted like height; 210 mm gives 595.27, which rounds to 595.
	 */
	private int width;
	
	/**
	 * Horizontal margin in points. It is 0 when backend is true; otherwise it is the JSON marginX
	 * in millimetres converted the same way, so 10 mm becomes 28.35, which rounds to 28.
	 */
	private int marginX;
	
	/**
	 * Vertical margin in points, set by the same rule as marginX but from marginY.
	 */
	private int marginY;
	
	private String paper;
	
	/**
	 * When true, the JSON constructor ignores marginX and marginY and leaves both margins at 0.
	 */
	private boolean backend;
	
	/**
	 * Decides whether getPdfPageSize rotates the page; it is false only when a layout value other
	 * than portrait was given.
	 */
	private boolean portrait;
	
	/** 是否显示分页页眉 */
	private Boolean paginationShow = false;
	
	/** 分页页眉位置 */
	private String paginationLocation = "middle";
	
	/** 分页页眉开始页码 */
	private Integer paginationStart = 1;
	
	/** 是否显示水印 */
	private Boolean watermarkShow = false;
	
	/** 水印文本 */
	private String watermarkText = "积木报表";
	
	/** 水印颜色 */
	private String watermarkColor = "#d5d5d5";
	
	/** 水印字体大小 */
	private Integer fontsize = 28;

	/** 水印旋转角度 */
	private Integer rotationAngle = -45;
	
	/**
	 * Width, height and isBackend are required. fastjson returns null for a missing key, and
	 * unboxing that null, either for the multiplication or into the boolean field, throws
	 * NullPointerException.
	 */
	public OpenPdfPrintConfig(JSONObject json) {
		this.width = Math.round(json.getInteger("width") * POINTS_PER_MM) ;
		this.height = Math.round(json.getInteger("height") * POINTS_PER_MM);
		this.paper = json.getString("paper");
		this.backend = json.getBoolean("isBackend");
		// With no layout key the page is portrait. When the key is present, only the text portrait
		// in any letter case gives portrait; any other value, null included, gives landscape.
		if(!json.containsKey("layout")) {
			this.portrait = true;
		}else {
			this.portrait = "portrait".equalsIgnoreCase(json.getString("layout"));
		}
		
		// Each optional key below replaces the field's initial value only when present; a key
		// present with a null value stores null in the boxed field.
		if(json.containsKey("paginationShow")) {
			this.paginationShow = json.getBoolean("paginationShow");
		}
		
		if(json.containsKey("paginationLocation")) {
			this.paginationLocation = json.getString("paginationLocation");
		}
		// Backend output gets no margins. Otherwise each margin is read in millimetres and
		// converted to points, with 0 given to OkConvertUtils.getInt as the fallback.
		if(backend) {
			this.marginX = 0;
			this.marginY = 0;
		}else {
			this.marginX = Math.round(OkConvertUtils.getInt(json.getInteger("marginX"),0) * POINTS_PER_MM);
			this.marginY = Math.round(OkConvertUtils.getInt(json.getInteger("marginY"),0) * POINTS_PER_MM);
		}
		
		if(json.containsKey("watermarkShow")) {
			this.watermarkShow = json.getBoolean("watermarkShow");
		}
		if(json.containsKey("watermarkText")) {
			this.watermarkText = json.getString("watermarkText");
		}
		if(json.containsKey("watermarkColor")) {
			this.watermarkColor = json.getString("watermarkColor");
		}
		
		if(json.containsKey("fontsize")) {
			this.fontsize = json.getInteger("fontsize");
		}
		
		if(json.containsKey("rotationAngle")) {
			this.rotationAngle = json.getInteger("rotationAngle");
		}
		
		// 分页页眉开始页码
		if (json.containsKey("paginationStart")) {
			this.paginationStart = json.getInteger("paginationStart");
		}
	}
	
	/**
	 * Defaults are A4 at 595 by 842 points, 28-point margins on both axes, portrait, and not
	 * backend. The pagination and watermark fields keep their initial values: pagination hidden,
	 * at middle, starting at 1, and the watermark hidden.
	 */
	public OpenPdfPrintConfig(){
		width  = Math.round(210 * POINTS_PER_MM);
		height = Math.round(297 * POINTS_PER_MM);
		marginX = Math.round(10 * POINTS_PER_MM);
		marginY = Math.round(10 * POINTS_PER_MM);
		paper = "A4";
		backend = false;
		portrait = true;
	}
	
	/**
	 * Builds the rectangle from the stored width and height. For landscape, rotate returns a new
	 * rectangle with the two sides swapped, so the default 595 by 842 becomes 842 by 595. The
	 * width and height fields themselves stay unchanged.
	 */
	public Rectangle getPdfPageSize() {
		Rectangle ps = new Rectangle(width, height);
		if(!portrait) {
			ps = ps.rotate();
		}
		return ps;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public int getMarginX() {
		return marginX;
	}

	public int getMarginY() {
		return marginY;
	}

	public String getPaper() {
		return paper;
	}

	public boolean isBackend() {
		return backend;
	}

	public boolean isPortrait() {
		return portrait;
	}

	public Boolean getPaginationShow() {
		return paginationShow;
	}

	public String getPaginationLocation() {
		return paginationLocation;
	}

	public Integer getPaginationStart() {
		return paginationStart;
	}

	public Boolean getWatermarkShow() {
		return watermarkShow;
	}

	public String getWatermarkText() {
		return watermarkText;
	}

	public String getWatermarkColor() {
		return watermarkColor;
	}

	public Integer getFontsize() {
		return fontsize;
	}

	public Integer getRotationAngle() {
		return rotationAngle;
	}

	public void setHeight(final int height) {
		this.height = height;
	}

	public void setWidth(final int width) {
		this.width = width;
	}

	public void setMarginX(final int marginX) {
		this.marginX = marginX;
	}

	public void setMarginY(final int marginY) {
		this.marginY = marginY;
	}

	public void setPaper(final String paper) {
		this.paper = paper;
	}

	public void setBackend(final boolean isBackend) {
		this.backend = isBackend;
	}

	public void setPortrait(final boolean isPortrait) {
		this.portrait = isPortrait;
	}

	public void setPaginationShow(final Boolean paginationShow) {
		this.paginationShow = paginationShow;
	}

	public void setPaginationLocation(final String paginationLocation) {
		this.paginationLocation = paginationLocation;
	}

	public void setPaginationStart(final Integer paginationStart) {
		this.paginationStart = paginationStart;
	}

	public void setWatermarkShow(final Boolean watermarkShow) {
		this.watermarkShow = watermarkShow;
	}

	public void setWatermarkText(final String watermarkText) {
		this.watermarkText = watermarkText;
	}

	public void setWatermarkColor(final String watermarkColor) {
		this.watermarkColor = watermarkColor;
	}

	public void setFontsize(final Integer fontsize) {
		this.fontsize = fontsize;
	}

	public void setRotationAngle(final Integer rotationAngle) {
		this.rotationAngle = rotationAngle;
	}

	@Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof OpenPdfPrintConfig)) return false;
        final OpenPdfPrintConfig other = (OpenPdfPrintConfig) o;
        // Asks the other object's canEqual so that a subclass can decline equality in both
        // directions; after that, primitives are compared directly and boxed or string fields by
        // value, with null matching only null.
        if (!other.canEqual(this)) return false;
        if (this.getHeight() != other.getHeight()) return false;
        if (this.getWidth() != other.getWidth()) return false;
        if (this.getMarginX() != other.getMarginX()) return false;
        if (this.getMarginY() != other.getMarginY()) return false;
        if (this.isBackend() != other.isBackend()) return false;
        if (this.isPortrait() != other.isPortrait()) return false;
        final Object this$paginationShow = this.getPaginationShow();
        final Object other$paginationShow = other.getPaginationShow();
        if (this$paginationShow == null ? other$paginationShow != null : !this$paginationShow.equals(other$paginationShow))
            return false;
        final Object this$paginationStart = this.getPaginationStart();
        final Object other$paginationStart = other.getPaginationStart();
        if (this$paginationStart == null ? other$paginationStart != null : !this$paginationStart.equals(other$paginationStart))
            return false;
        final Object this$watermarkShow = this.getWatermarkShow();
        final Object other$watermarkShow = other.getWatermarkShow();
        if (this$watermarkShow == null ? other$watermarkShow != null : !this$watermarkShow.equals(other$watermarkShow))
            return false;
        final Object this$fontsize = this.getFontsize();
        final Object other$fontsize = other.getFontsize();
        if (this$fontsize == null ? other$fontsize != null : !this$fontsize.equals(other$fontsize)) return false;
        final Object this$rotationAngle = this.getRotationAngle();
        final Object other$rotationAngle = other.getRotationAngle();
        if (this$rotationAngle == null ? other$rotationAngle != null : !this$rotationAngle.equals(other$rotationAngle))
            return false;
        final Object this$paper = this.getPaper();
        final Object other$paper = other.getPaper();
        if (this$paper == null ? other$paper != null : !this$paper.equals(other$paper)) return false;
        final Object this$paginationLocation = this.getPaginationLocation();
        final Object other$paginationLocation = other.getPaginationLocation();
        if (this$paginationLocation == null ? other$paginationLocation != null : !this$paginationLocation.equals(other$paginationLocation))
            return false;
        final Object this$watermarkText = this.getWatermarkText();
        final Object other$watermarkText = other.getWatermarkText();
        if (this$watermarkText == null ? other$watermarkText != null : !this$watermarkText.equals(other$watermarkText))
            return false;
        final Object this$watermarkColor = this.getWatermarkColor();
        final Object other$watermarkColor = other.getWatermarkColor();
        if (this$watermarkColor == null ? other$watermarkColor != null : !this$watermarkColor.equals(other$watermarkColor))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof OpenPdfPrintConfig;
    }

    @Override
    public int hashCode() {
        // Combines all fifteen fields with multiplier 59; booleans add 79 for true and 97 for
        // false, and any null boxed or string field adds 43.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getHeight();
        result = result * PRIME + this.getWidth();
        result = result * PRIME + this.getMarginX();
        result = result * PRIME + this.getMarginY();
        result = result * PRIME + (this.isBackend() ? 79 : 97);
        result = result * PRIME + (this.isPortrait() ? 79 : 97);
        final Object $paginationShow = this.getPaginationShow();
        result = result * PRIME + ($paginationShow == null ? 43 : $paginationShow.hashCode());
        final Object $paginationStart = this.getPaginationStart();
        result = result * PRIME + ($paginationStart == null ? 43 : $paginationStart.hashCode());
        final Object $watermarkShow = this.getWatermarkShow();
        result = result * PRIME + ($watermarkShow == null ? 43 : $watermarkShow.hashCode());
        final Object $fontsize = this.getFontsize();
        result = result * PRIME + ($fontsize == null ? 43 : $fontsize.hashCode());
        final Object $rotationAngle = this.getRotationAngle();
        result = result * PRIME + ($rotationAngle == null ? 43 : $rotationAngle.hashCode());
        final Object $paper = this.getPaper();
        result = result * PRIME + ($paper == null ? 43 : $paper.hashCode());
        final Object $paginationLocation = this.getPaginationLocation();
        result = result * PRIME + ($paginationLocation == null ? 43 : $paginationLocation.hashCode());
        final Object $watermarkText = this.getWatermarkText();
        result = result * PRIME + ($watermarkText == null ? 43 : $watermarkText.hashCode());
        final Object $watermarkColor = this.getWatermarkColor();
        result = result * PRIME + ($watermarkColor == null ? 43 : $watermarkColor.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "OpenPdfPrintConfig(height=" + this.getHeight() + ", width=" + this.getWidth() + ", marginX=" + this.getMarginX() + ", marginY=" + this.getMarginY() + ", paper=" + this.getPaper() + ", isBackend=" + this.isBackend() + ", isPortrait=" + this.isPortrait() + ", paginationShow=" + this.getPaginationShow() + ", paginationLocation=" + this.getPaginationLocation() + ", paginationStart=" + this.getPaginationStart() + ", watermarkShow=" + this.getWatermarkShow() + ", watermarkText=" + this.getWatermarkText() + ", watermarkColor=" + this.getWatermarkColor() + ", fontsize=" + this.getFontsize() + ", rotationAngle=" + this.getRotationAngle() + ")";
    }
}
