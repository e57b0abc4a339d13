/*
 * Carries one page of NodeSummary results, a total count, and the tags for that page. It also
 * computes the max, min and average tag frequency on first use and caches each one; setTags clears
 * those caches.
 */
package com.ibm.openactivities.data;

import java.io.Serializable;

public class NodeCollection implements Serializable, Cloneable  {
	
	private static final long serialVersionUID = 1L;

	private NodeSummary[] _nodes;
	private int _total;                                 // used for paging
	private Tag[] _tags;
	
	/**
	 * -1 means "not computed yet"; each getter fills in its own value on first call.
	 */
	private float _tagFrequencyAverage = -1;
	private int _tagFrequencyMax = -1;
	private int _tagFrequencyMin = -1;
	
	public NodeCollection() {
		
	}
	
	public NodeSummary[] getNodes() {
		return _nodes;
	}
	public void setNodes(NodeSummary[] nodes) {
		_nodes = nodes;
	}
	
	public int getTotal() {
		return _total;
	}
	public void setTotal(int total) {
		_total = total;
	}
	
	public Tag[] getTags() {
		return _tags;
	}
	public void setTags(Tag[] tags) {
		// Clears all three cached statistics so they are recomputed from the new array.
		_tagFrequencyAverage = -1;
		_tagFrequencyMax = -1;
		_tagFrequencyMin = -1;
		_tags = tags;
	}
	
	public int getTagFrequencyMax() {
		if (_tagFrequencyMax == -1) {
			int max = 0;
			if (_tags != null && _tags.length > 0) {
				for (int i=0; i < _tags.length; i++) {
					if (_tags[i].getFrequency() > max)
						max = _tags[i].getFrequency();
				}
			}
			_tagFrequencyMax = max;
		}
		return _tagFrequencyMax;
	}
	
	public int getTagFrequencyMin() {
		if (_tagFrequencyMin == -1) {
			int min = Integer.MAX_VALUE;
			if (_tags != null && _tags.length > 0) {
				for (int i=0; i < _tags.length; i++) {
					if (_tags[i].getFrequency() < min)
						min = _tags[i].getFrequency();
				}
			} else {
				// With no tags, the minimum is 0 rather than Integer.MAX_VALUE.
				min = 0;
			}
			_tagFrequencyMin = min;
		}
		return _tagFrequencyMin;
	}
	
	public float getTagFrequencyAverage() {
		if (_tagFrequencyAverage == -1) {
			float freqAve = 0;
			if (_tags != null && _tags.length > 0) {
				for (int i=0; i < _tags.length; i++) {
					freqAve = freqAve + _tags[i].getFrequency();
				}
				// Example: frequencies 2, 3 and 7 sum to 12, and 12/3 gives 4.0. With no tags, the
				// average is 0.
				freqAve = freqAve / _tags.length;
			}
			_tagFrequencyAverage = freqAve;
		}
		return _tagFrequencyAverage;
	}
	
}
