/*
 * Describes a rectangular block of grid cells by its start and end row indices and its start and
 * end column indices. The constructor stores the four values as given, without reordering or
 * checking them, so a start greater than its end is kept as is. Equality and hashing depend on all
 * four values. For example, two objects built as new Range(1, 3, 0, 2) are equal and hash alike.
 */
package org.jeecg.modules.jmreport.desreport.pdf;

public class Range {
	
	/** 起始行索引 */
	private int sri;
	
	/** 结束行索引 */
	private int eri;
	
	/** 起始列索引 */
	private int sci;
	
	/** 结束列索引 */
	private int eci;
	
	public Range(int sri, int eri, int sci, int eci) {
		this.sri = sri;
		this.eri = eri;
		this.sci = sci;
		this.eci = eci;
	}

	public int getSri() {
		return sri;
	}

	public int getEri() {
		return eri;
	}

	public int getSci() {
		return sci;
	}

	public int getEci() {
		return eci;
	}
	
	public void setSri(final int sri) {
		this.sri = sri;
	}

	public void setEri(final int eri) {
		this.eri = eri;
	}

	public void setSci(final int sci) {
		this.sci = sci;
	}

	public void setEci(final int eci) {
		this.eci = eci;
	}
	
	@Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Range)) return false;
        final Range other = (Range) o;
        if (!other.canEqual(this)) return false;
        if (this.getSri() != other.getSri()) return false;
        if (this.getEri() != other.getEri()) return false;
        if (this.getSci() != other.getSci()) return false;
        if (this.getEci() != other.getEci()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Range;
    }

    @Override
    public int hashCode() {
        // Multiplies by 59 before adding each index, in sri, eri, sci, eci order, so swapping a
        // row bound with a column bound usually changes the hash.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getSri();
        result = result * PRIME + this.getEri();
        result = result * PRIME + this.getSci();
        result = result * PRIME + this.getEci();
        return result;
    }

    @Override
    public String toString() {
        return "Range(sri=" + this.getSri() + ", eri=" + this.getEri() + ", sci=" + this.getSci() + ", eci=" + this.getEci() + ")";
    }

}
