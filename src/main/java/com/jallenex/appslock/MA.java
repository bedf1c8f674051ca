/*
 * Shows installed-app rows (maps keyed "ico", "title", "dscp", "pkg_name", "isChk") as list items
 * with an icon, two texts and a checkbox, and filters them by title. origData keeps the full list
 * and lstData the rows on screen; the filter swaps lstData, and getView maps each shown row back
 * to its place in origData so the isChk flags stay aligned. Ticking or clearing a box adds or
 * deletes the package name in the D.tableName table. It then sets the "lstUpdt" preference so the
 * lck service reloads its list.
 */
package com.jallenex.appslock;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MA extends SimpleAdapter implements Filterable{
	
	private Context context;
	/**
	 * Rows currently shown: the same list as origData until a filter publishes a narrower list.
	 */
	List<HashMap<String, Object>> lstData = new ArrayList<HashMap<String, Object>>();
	List<HashMap<String, Object>> origData = new ArrayList<HashMap<String, Object>>();
	/**
	 * One flag per item in the list given to the constructor, indexed by position in that full
	 * list, also while a filter shows fewer rows. It keeps checkbox state across recycled rows.
	 */
	List<Boolean> isChk = new ArrayList<Boolean>();
	ViewHolder holder = null;

	
	/**
	 * The given list is stored, not copied, in both fields, and isChk starts with one false per
	 * item; rows whose "isChk" value is true are switched on later, in getView.
	 */
	public MA(Context context, List<HashMap<String, Object>> items) {
		super(context, items, R.layout.li_main, new String[] { "ico", "title",
				"dscp" },
				new int[] { R.id.imageIco, R.id.txtApTitle, R.id.txtApDscp });
		this.context = context;
		for (int i = 0; i < items.size(); i++) {
			isChk.add(false);
		}
		lstData = items;
		origData = items;
	}
	
	@Override
	public int getCount() {
		// Counts only the shown rows, so after filtering the ListView asks for fewer positions.
		return lstData.size();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				// Swapping the reference and notifying makes every later getView read the filtered
				// rows.
				lstData = (List<HashMap<String, Object>>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// A null or empty constraint restores the full list.
				if (constraint == null || constraint.length() == 0) {

					results.values = origData;
					results.count = origData.size();

				} else {
					List<HashMap<String, Object>> filtered = new ArrayList<HashMap<String, Object>>();

					for (final HashMap<String, Object> p : origData) {
						// Case-insensitive substring match: "mail" and "Gmail" both become
						// uppercase, so "MAIL" is found in "GMAIL"; every row needs a non-null
						// "title".
						if (p.get("title").toString().toUpperCase()
								.contains(constraint.toString().toUpperCase()))
							filtered.add(p);
					}
					results.values = filtered;
					results.count = filtered.size();
				}
				return results;
			}
		};
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// Only new views are inflated; recycled views reuse the holder stored in their tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.li_main, parent, false);
			holder = new ViewHolder();
			holder.title = convertView.findViewById(R.id.txtApTitle);
			holder.img = convertView.findViewById(R.id.imageIco);
			holder.dscp = convertView.findViewById(R.id.txtApDscp);
			holder.cBox = convertView.findViewById(R.id.chk);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final HashMap<String, Object> map = lstData.get(position);
		// Filtered rows are the same map objects as in origData, so indexOf finds the full-list
		// position; it compares by contents and returns the first equal map.
		final int index = origData.indexOf(map);
		 
		 final String str = map.get("pkg_name").toString();
		 // Listeners are reattached on every bind because a recycled view still carries the
		 // previous row's listeners; str captures this row's package.
		 holder.cBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				D dbHelper = new D(context);

				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// The box has already toggled when the click listener runs, so isChecked is the
				// new state.
				if (((CheckBox) v).isChecked()) {
					try {
						ContentValues values = new ContentValues();
						values.put("lst", str);
						Cursor c = db
								.rawQuery("SELECT * FROM " + D.tableName
										+ " Where lst=?", new String[] { str });

						// Inserts only when no row exists for the package, so a package is stored
						// at most once.
						if (c != null && !c.moveToFirst()) {
							// if its not in the database add it
							db.insert(D.tableName, null, values);
							Toast.makeText(context, "Locked: " + str,
									Toast.LENGTH_SHORT).show();
							
						}
						c.close();
					} catch (SQLiteException se) {

					}
				} else {
					db.delete( D.tableName, "lst=?", new String[] { str });
					// Clears the row's stored flag so the check on the next bind does not turn the
					// box back on.
					lstData.get(position).put("isChk", false);
					Toast.makeText(context, "Unlocked: " + str, Toast.LENGTH_SHORT)
					.show();
				}
				// Tells lck to reread the table on its next foreground change.
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
				p.edit().putBoolean("lstUpdt", true).commit( );
				db.close();
				
			}
		});
		 // Keeps isChk in step with the box, including the setChecked call below; that call does
		 // not fire the click listener, so binding never touches the database.
		 holder.cBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
				isChk.set(index, buttonView.isChecked());
			}
		});
		
		// A stored true turns the flag on, but a false value never clears it, so user ticks
		// survive rebinding.
		if (Boolean.valueOf(map.get("isChk").toString())){
			isChk.set(index, true);
		}
		holder.cBox.setTag(map.get("pkg_name").toString());
		holder.title.setText(map.get("title").toString());
		holder.dscp.setText(map.get("dscp").toString());
		holder.img.setImageDrawable((Drawable) map.get("ico"));
		holder.cBox.setChecked(isChk.get(index));
		return convertView;
	}
	
	private static class ViewHolder {
		TextView title;
		TextView dscp;
		ImageView img;
		CheckBox cBox;
	   }
	
}
