/*
 * Draws project rows from mSrc for ManageProject's list. Touching a row's check image flips that
 * project's Check and redraws the list. Touching the info icon copies the project's id, name and
 * unit into CG and opens ShotList with "pid". Rows also rely on the static ManageProject.viewPos,
 * projList and myAdapter.
 */
package com.syvara.lasermeasure;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// MyProjAdapter class shows the project list rows
class MyProjAdapter extends BaseAdapter {
	Context mContext;
    LayoutInflater mInflater;
    ArrayList<MyProj> mSrc;
    int mLayout;
    
    public MyProjAdapter(Context ctx, int layout, ArrayList<MyProj> src){
        mContext = ctx;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSrc = src;
        mLayout = layout;
    }

    public int getCount() {
    	return mSrc.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

    	// Set to this row first, so the name lookup further down reads this row's project.
    	ManageProject.viewPos = position;

    	// Recycled row views are reused; the listeners are attached again each time, so they use
    	// the current position.
    	if (convertView == null) {
    		convertView = mInflater.inflate(mLayout, parent, false);
    	}
    	
    	ImageView checkboxImg = (ImageView) convertView.findViewById(R.id.check_img);
	   	if(mSrc.get(position).Check)
		   checkboxImg.setImageResource(R.drawable.select_v);
	   	else
		   checkboxImg.setImageResource(R.drawable.unselect_v);
	   
	   	checkboxImg.setOnTouchListener(new View.OnTouchListener()
	   	{
		   	 public boolean onTouch(View v, MotionEvent event)
		   	 {
			   	if(ManageProject.projList.size()<0){
			   		return false;
			   	}
				
			   	v.setBackgroundResource(R.drawable.unselect_v);

			   	MyProj newprj = mSrc.get(position);

			   	// Flips Check on the same object and stores it back; returning false leaves the
			   	// touch event unconsumed.
			   	if(mSrc.get(position).Check)
			   	{
					if(CC.D)Log.d("getView/Checkbox", "was true on position #" + position);
					v.setBackgroundResource(R.drawable.unselect_v);
					newprj.Check = false;
					mSrc.set(position, newprj);
			   	}
			   	else
			   	{
					if(CC.D)Log.d("getView/Checkbox", "was false on position #" + position);
					v.setBackgroundResource(R.drawable.select_v);
					newprj.Check = true;
					mSrc.set(position, newprj);
			   	}
	
			   	// Redraws through ManageProject's adapter, which shows the new check image on the
			   	// next getView.
			   	ManageProject.myAdapter.notifyDataSetChanged();
			   	return false;
		   	 }
	   	});
	   
	   	TextView projName = (TextView) convertView.findViewById(R.id.proj_name);
	   	projName.setText(mSrc.get(ManageProject.viewPos).Name);

	   	ImageView infoImg = (ImageView) convertView.findViewById(R.id.more_info_img);

	   	infoImg.setImageResource(R.drawable.more_list);
	   	infoImg.setOnTouchListener(new View.OnTouchListener()
	   	{
		   public boolean onTouch(View v, MotionEvent event) {
			   if(CC.D) Log.i("getView/onTouch", "position = " + position);
			   if(CC.D) Log.i("AdapterView", "Display shot list ...");
			   // Reads ManageProject.projList, not mSrc, so the two lists must be in the same
			   // order for the tapped row's project to be opened.
			   CG.gProjID = ManageProject.projList.get(position).Id;
			   CG.gProjName = ManageProject.projList.get(position).Name;
			   CG.gProjUnit = ManageProject.projList.get(position).Unit;
			   Log.i("gProjUnit", CG.gProjUnit);
	   		   Intent intent = new Intent(mContext, ShotList.class);
	   		   intent.putExtra("pid", ManageProject.projList.get(position).Id);
	   		   mContext.startActivity(intent);
			   return false;
		   }
	   	});
	   	
        return convertView;
    }
}
