/*
 * Holds the settings for binding cursor columns of a list row into views, with each column given
 * as a cursor index. The shorter constructors leave callbacks, monades and the background setter
 * empty, sizing the empty arrays to the column count. The last constructor resolves the column
 * names of a ListUniParams against a cursor.
 */
package com.symetix.neoapplib.controls.list;

import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.viewdata.IBackgroundResourceCallback;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.db.DataSetType;

public class ListUniIdParams {
	public int					part_id;
	public int[]				column;
	public int[]				id;
	public DataSetType[]		setType;
	public ISetterCallback[]	callbacks;
	public IStringDataMonade[]	monades;
	/**
	 * Null unless it is passed to the seven-argument constructor or copied from a ListUniParams.
	 */
	public IBackgroundResourceCallback backgroundResourceSetter;

	/**
	 * column must be non-null, since its length sizes the empty callback and monade arrays, and
	 * every slot in them starts null.
	 */
	public ListUniIdParams(
			int part_id, int[] column, int[] id,
			DataSetType[] setType)
	{
		this.part_id = part_id;
		// Arrays are stored by reference, so later changes the caller makes to them show through
		// here.
		this.column = column;
		this.id = id;
		this.setType = setType;

		this.callbacks = new ISetterCallback[this.column.length];
		this.monades = new IStringDataMonade[this.column.length];
		for(int i=0; i<this.column.length; i++) {
			this.callbacks[i] = null;
			this.monades[i] = null;
		}
		this.backgroundResourceSetter = null;
	}

	public ListUniIdParams(
			int part_id, int[] column, int[] id, DataSetType[] setType,
			ISetterCallback[] callbacks) {
		this.part_id = part_id;
		this.column = column;
		this.id = id;
		this.setType = setType;
		this.callbacks = callbacks;

		this.monades = new IStringDataMonade[this.column.length];
		for(int i=0; i<this.column.length; i++) {
			this.monades[i] = null;
		}
		this.backgroundResourceSetter = null;
	}

	public ListUniIdParams(
			int part_id, int[] column, int[] id, DataSetType[] setType,
			ISetterCallback[] callbacks,
			IStringDataMonade[] monades)
	{
		this.part_id = part_id;
		this.column = column;
		this.id = id;
		this.setType = setType;
		this.callbacks = callbacks;
		this.monades = monades;
		this.backgroundResourceSetter = null;
	}

	public ListUniIdParams(
			int part_id, int[] column, int[] id, DataSetType[] setType,
			ISetterCallback[] callbacks, IStringDataMonade[] monades,
			IBackgroundResourceCallback backgroundResourceSetter)
	{
		this.part_id = part_id;
		this.column = column;
		this.id = id;
		this.setType = setType;
		this.callbacks = callbacks;
		this.monades = monades;
		this.backgroundResourceSetter = backgroundResourceSetter;
	}

	/**
	 * Each name is looked up in the cursor, except the separator counter name, which gets -2.
	 * columnName and every name in it must be non-null. The other arrays are shared with
	 * stringParams, not copied.
	 */
	public ListUniIdParams(
			ListUniParams stringParams,
			IListCursor cursor)
	{
		int len = stringParams.columnName.length;
		column = new int[len];
		for(int i=0; i<len; i++) {
			final String name = stringParams.columnName[i];
			if(!name.equals(ListUniAdapter.SEPARATOR_COUNTER_COLUMN_NAME)) {
				column[i] = cursor.getColumnIndex(name);
			} else {
				// marker for the separator counter column
				column[i] = -2;
			}
		}

		part_id = stringParams.part_id;
		id = stringParams.id;
		setType = stringParams.setType;
		callbacks = stringParams.callbacks;
		monades = stringParams.monades;
		backgroundResourceSetter = stringParams.backgroundResourceSetter;
	}
}
