/*
 * Extends a tag with two bin numbers that both start at zero, copying the name, uuid and frequency
 * from an existing tag.
 */
package com.ibm.openactivities.data;

public class TagFrequency extends Tag {
	private int bin = 0;
	private int visibleBin = 0;
	
	public TagFrequency(Tag tag) {
		super();
		setName(tag.getName());
		setUuid(tag.getUuid());
		setFrequency(tag.getFrequency());
	}
	
	public int getBin() {
		return bin;
	}

	public void setBin(int bin) {
		this.bin = bin;
	}

	public int getVisibleBin() {
		return visibleBin;
	}

	public void setVisibleBin(int visibleBin) {
		this.visibleBin = visibleBin;
	}

}
