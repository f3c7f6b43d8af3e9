package com.weldevan.tickalook.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of HeaderListView: rows in sections, each section led by a header row when
 * hasSectionHeaderView says so. List positions count the headers and rows together.
 */
public abstract class SectionAdapter extends BaseAdapter {

	public abstract int numberOfSections();

	public abstract int numberOfRows(int section);

	public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

	public abstract Object getRowItem(int section, int row);

	public boolean hasSectionHeaderView(int section) {
		return false;
	}

	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		return null;
	}

	public int getSectionHeaderViewTypeCount() {
		return 1;
	}

	public int getSectionHeaderItemViewType(int section) {
		return 0;
	}

	/**
	 * Section and row of a list position. The row is -1 for a section header.
	 */
	int[] locate(int position) {
		int rest = position;
		for (int section = 0; section < numberOfSections(); section++) {
			if (hasSectionHeaderView(section)) {
				if (rest == 0) {
					return new int[] { section, -1 };
				}
				rest--;
			}
			if (rest < numberOfRows(section)) {
				return new int[] { section, rest };
			}
			rest -= numberOfRows(section);
		}
		throw new IndexOutOfBoundsException("position " + position);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < numberOfSections(); section++) {
			count += numberOfRows(section) + (hasSectionHeaderView(section) ? 1 : 0);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? null : getRowItem(at[0], at[1]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/** Rows are type 0, headers follow from 1. */
	@Override
	public int getViewTypeCount() {
		return 1 + getSectionHeaderViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		int[] at = locate(position);
		return at[1] < 0 ? 1 + getSectionHeaderItemViewType(at[0]) : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] at = locate(position);
		return at[1] < 0 ? getSectionHeaderView(at[0], convertView, parent) : getRowView(at[0], at[1], convertView, parent);
	}
}
