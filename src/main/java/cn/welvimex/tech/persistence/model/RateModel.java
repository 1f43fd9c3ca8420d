package cn.welvimex.tech.persistence.model;

/**
 * A rate offered to the merchant, filled by fastjson from the rate query's "data" list.
 */
public class RateModel {
	/** Id of the rate. */
	private String mark;
	/** Label shown to the user. */
	private String description;

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
