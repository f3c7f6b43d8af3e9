package com.weldevan.tickalook.data;

import java.io.Serializable;

/**
 * One tag choice of a look item group. The font string is the glyph drawn with the icon font.
 */
public class TagType implements Serializable {

	private static final long serialVersionUID = -4418930542871266027L;

	private int id;
	private String name;
	private String font;
	/**
	 * Ticked state read by SectionedTags; nothing sets it, so it stays null (not ticked).
	 */
	private Boolean tag;

	public TagType(int id, String name, String font) {
		super();
		this.id = id;
		this.name = name;
		this.font = font;
	}

	public TagType(TagType source) {
		this(source.id, source.name, source.font);
		this.tag = source.tag;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getFont() {
		return font;
	}

	public Boolean getTag() {
		return tag;
	}
}
