package com.prirovio.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.Region;

public class RegularUtils {

	/**
	 * The groups of the first match, from group 1 on, or null when nothing matches.
	 */
	public static String[] matchs(String regex, String line) {
		Matcher matcher = Pattern.compile(regex).matcher(line);
		if (!matcher.find()) {
			return null;
		}
		String[] groups = new String[matcher.groupCount()];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = matcher.group(i + 1);
		}
		return groups;
	}

	/**
	 * The region of the group in every match; empty when nothing matches.
	 */
	public static IRegion[] matchs(String regex, String line, int group) {
		List<IRegion> regions = new ArrayList<IRegion>();
		Matcher matcher = Pattern.compile(regex).matcher(line);
		while (matcher.find()) {
			if (matcher.start(group) >= 0) {
				regions.add(new Region(matcher.start(group), matcher.end(group) - matcher.start(group)));
			}
		}
		return regions.toArray(new IRegion[0]);
	}

	public static boolean isMatch(String regex, String input) {
		return input != null && Pattern.compile(regex).matcher(input).find();
	}

	/**
	 * Turns a camel-case name into a hyphenated one: webkitTransform gives webkit-transform.
	 */
	public static String matchHumpName(String name) {
		return name.replaceAll("([A-Z])", "-$1").toLowerCase();
	}
}
