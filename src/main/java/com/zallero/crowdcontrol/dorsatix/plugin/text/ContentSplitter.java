/*
 * Breaks text into an ordered list of pieces; SplitPlugin instantiates implementations by class
 * name.
 */
package com.zallero.crowdcontrol.dorsatix.plugin.text;

import java.util.List;

public interface ContentSplitter {

	List<String> split(String content);
	
}
