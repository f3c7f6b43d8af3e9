/*
 * String constants naming kinds of look lists. Being plain Strings, they must be compared with
 * equals, and several values differ from their constant names.
 */
package com.weldevan.tickalook.data;

public class PostDetailListType {

	public final static String SELF_LOOK = "self_look";
	public final static String SEARCH_LOOK = "search_look";
	public final static String SEARCH_BRANDS = "corporate";
	public final static String EDITOR_PICK = "weekly_editor_pick";
	public final static String MOST_VIEWED = "most_tick";
	public final static String MY_TICK = "my_tick";
	public final static String HASH_TAG_LOOK = "hashtag_look";
	public final static String RELATED_LOOK = "related_look";
}
