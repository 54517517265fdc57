/*
 * Binds a list of MyShot to an expandable list, where each position is a group and its single
 * child reads the same shot again. A group row shows the name, the date and a check image that
 * flips the shot's check flag in place and redraws. A child row joins six measured values, the
 * category, subcategory and note into one text, and loads the shot's image from the current
 * project's folder.
 */
package com.syvara.lasermeasure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * ShotList's adapter: one group per shot (check image, name, date) with one child holding its
 * values, category, note and image.
 */
class BaseExpandableAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "BaseExpandableAdapter";

	Context mContext;
	LayoutInflater mInflater;
	/**
	 * The list reference passed to the constructor, not a copy; the group count follows its size,
	 * so the caller's changes appear after notifyDataSetChanged.
	 */
	ArrayList<MyShot> mSrc;

	public BaseExpandableAdapter(Context ctx, ArrayList<MyShot> src) {
		mContext = ctx;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSrc = src;
	}

	public int getGroupCount() {
		return mSrc.size();
	}

	/**
	 * Every group has exactly one child, and getChild returns the same shot as getGroup.
	 */
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	public Object getGroup(int groupPosition) {
		return mSrc.get(groupPosition);
	}

	public Object getChild(int groupPosition, int childPosition) {
		return mSrc.get(groupPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The check image toggles on touch down and returns false, so the same tap still reaches the
	 * list as a group click, which ShotList consumes through checkOnly.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row gets a new touch listener on each bind, so its check image always toggles
		// the shot the row now shows.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.shot_group, parent, false);

		final MyShot shot = mSrc.get(groupPosition);

		ImageView checkImg = (ImageView) convertView.findViewById(R.id.shot_check);
		checkImg.setImageResource(shot.check ? R.drawable.select_v : R.drawable.unselect_v);
		checkImg.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the press toggles; the move and release events of the same tap return false
				// without toggling, so one tap flips the flag once.
				if (event.getActionMasked() != MotionEvent.ACTION_DOWN)
					return false;
				shot.check = !shot.check;
				if (CC.D) Log.i(TAG, "check " + shot.shotName + ": " + shot.check);
				ShotList.checkOnly = true;
				// Rebinds all rows, which swaps the check image between select_v and unselect_v.
				notifyDataSetChanged();
				return false;
			}
		});

		((TextView) convertView.findViewById(R.id.shot_name)).setText(shot.shotName);
		((TextView) convertView.findViewById(R.id.shot_date)).setText(shot.dateString);
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.shot_child, parent, false);

		MyShot shot = mSrc.get(groupPosition);

		// Each value line comes from CU.dataToDisplay, e.g. hd 3.5 with unit M gives "HD: 3.50 M",
		// and an NA unit gives "HD: NA" whatever the value.
		String values = CU.dataToDisplay("HD", shot.hd, shot.hdUnit, 0) + "\n"
				+ CU.dataToDisplay("VD", shot.vd, shot.vdUnit, 0) + "\n"
				+ CU.dataToDisplay("SD", shot.sd, shot.sdUnit, 0) + "\n"
				+ CU.dataToDisplay("INC", shot.inc, shot.incUnit, 0) + "\n"
				+ CU.dataToDisplay("SLP", shot.slp, shot.slpUnit, 0) + "\n"
				+ CU.dataToDisplay("AZ", shot.az, shot.azUnit, 0) + "\n"
				+ mContext.getString(R.string.Category) + ": " + shot.cat + "\n"
				+ mContext.getString(R.string.Subcategory) + ": " + shot.subcat + "\n"
				+ mContext.getString(R.string.Note) + ": " + shot.note;
		((TextView) convertView.findViewById(R.id.shot_values)).setText(values);

		// "NA" means the shot has no image.
		ImageView img = (ImageView) convertView.findViewById(R.id.shot_image);
		Bitmap bm = null;
		if (!"NA".equals(shot.imagePath)) {
			// The folder comes from the global current project (CG.gProjID, CG.gProjName), not
			// from the shot: the folder named by id if it exists, else the one named by project
			// name.
			File f = new File(CU.getDestDir(CG.gProjID, CG.gProjName) + File.separator + shot.imagePath);
			// If decodeFile cannot decode the file, bm stays null and the default preview is
			// shown.
			if (f.exists())
				bm = BitmapFactory.decodeFile(f.getAbsolutePath());
		}
		if (bm != null)
			img.setImageBitmap(bm);
		else
			img.setImageResource(R.drawable.default_preview);
		return convertView;
	}
}
