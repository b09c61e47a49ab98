/*
 * Holds the same list binding settings as ListUniIdParams, but names the columns by string so they
 * can be resolved once a cursor is known. toIdParams does that resolution and hands every other
 * field across unchanged. Constructors with fewer arguments leave callbacks, monades and the
 * background setter empty.
 */
package com.symetix.neoapplib.controls.list;

import com.symetix.neoapplib.controls.cursor.IListCursor;
import com.symetix.neoapplib.controls.viewdata.IBackgroundResourceCallback;
import com.symetix.neoapplib.controls.viewdata.ISetterCallback;
import com.symetix.neoapplib.controls.viewdata.IStringDataMonade;
import com.symetix.neoapplib.db.DataSetType;

public class ListUniParams {
	public int					part_id;
	public String[]				columnName;
	public int[]				id;
	public DataSetType[]		setType;
	public ISetterCallback[]	callbacks;
	public IStringDataMonade[]	monades;
	public IBackgroundResourceCallback backgroundResourceSetter;

	/**
	 * columnName must be non-null, because its length sizes the empty callback and monade arrays.
	 */
	public ListUniParams(
			int part_id, String[] columnName, int[] id,
			DataSetType[] setType)
	{
		this.part_id = part_id;
		this.columnName = columnName;
		this.id = id;
		this.setType = setType;

		this.callbacks = new ISetterCallback[this.columnName.length];
		this.monades = new IStringDataMonade[this.columnName.length];
		for(int i=0; i<this.columnName.length; i++) {
			this.callbacks[i] = null;
			this.monades[i] = null;
		}
		this.backgroundResourceSetter = null;
	}

	/**
	 * callbacks is taken as given, and nothing checks its length against columnName; only monades
	 * is sized here.
	 */
	public ListUniParams(
			int part_id, String[] columnName, int[] id, DataSetType[] setType,
			ISetterCallback[] callbacks) {
		this.part_id = part_id;
		this.columnName = columnName;
		this.id = id;
		this.setType = setType;
		this.callbacks = callbacks;

		this.monades = new IStringDataMonade[this.columnName.length];
		for(int i=0; i<this.columnName.length; i++) {
			this.monades[i] = null;
		}
		this.backgroundResourceSetter = null;
	}

	public ListUniParams(
			int part_id, String[] columnName, int[] id, DataSetType[] setType,
			ISetterCallback[] callbacks,
			IStringDataMonade[] monades)
	{
		this.part_id = part_id;
		this.columnName = columnName;
		this.id = id;
		this.setType = setType;
		this.callbacks = callbacks;
		this.monades = monades;
		this.backgroundResourceSetter = null;
	}

	public ListUniParams(
			int part_id, String[] columnName, int[] id, DataSetType[] setType,
			ISetterCallback[] callbacks, IStringDataMonade[] monades,
			IBackgroundResourceCallback backgroundResourceSetter)
	{
		this.part_id = part_id;
		this.columnName = columnName;
		this.id = id;
		this.setType = setType;
		this.callbacks = callbacks;
		this.monades = monades;
		this.backgroundResourceSetter = backgroundResourceSetter;
	}

	/**
	 * Unlike the ListUniIdParams constructor that takes a cursor, this allows a null columnName,
	 * which yields a null column array, though each individual name must still be non-null.
	 * Example: the names {"title", SEPARATOR_COUNTER_COLUMN_NAME} become {the cursor index of
	 * title, -2}.
	 */
	public ListUniIdParams toIdParams(IListCursor cursor) {
		int[] column = null;
		if(columnName != null) {
			final int len = columnName.length;
			column = new int[len];
			for(int i=0; i<len; i++) {
				final String name = columnName[i];
				if(!name.equals(ListUniAdapter.SEPARATOR_COUNTER_COLUMN_NAME)) {
					column[i] = cursor.getColumnIndex(name);
				} else {
					// marker for the separator counter column
					column[i] = -2;
				}
			}
		}

		// The arrays are passed by reference, so the two parameter objects share them.
		return new ListUniIdParams(
				part_id, column, id, setType,
				callbacks, monades, backgroundResourceSetter
		);
	}
}
