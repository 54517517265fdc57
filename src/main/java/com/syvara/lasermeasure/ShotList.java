/*
 * Lists the measurements of one project, newest first, in an expandable list and lets the user
 * delete the checked ones. onCreate reads the project id from the launching intent, loads that
 * project's MEASUREMENT rows into the static shotList and hands the list to a
 * BaseExpandableAdapter. Touching the remove button counts the checked shots and, if there are
 * any, asks for confirmation. YES deletes each checked row and its image inside a database
 * transaction, removes it from shotList and rebuilds the adapter.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ShotList extends Activity implements View.OnTouchListener
{
    private static final String TAG = "ShotList";
    
    protected TextView mHdrTitle;
    protected ImageView mDeleteShot;
    
    // Values for expandable list view
    static ArrayList<MyShot> shotList;
    /**
     * Static and shared across instances; onCreate replaces the list each time, and prepareList
     * replaces the adapter.
     */
    static BaseExpandableAdapter myAdapter;
    ExpandableListView mListView;
    
    /**
     * Count of checked shots found by the last touch of the remove button; it chooses between
     * singular and plural dialog text.
     */
    int numberOfChecked;
    /**
     * When true, the next group click is consumed without expanding or collapsing the group, and
     * the flag is cleared.
     */
    static boolean checkOnly;
    boolean didPickShot;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        if (CC.D)
    		Log.i(TAG, "onCreate");
        
        didPickShot = false;
        numberOfChecked = 0;
        setContentView(R.layout.activity_shotlist);
        mHdrTitle = (TextView) findViewById(R.id.title);
        mHdrTitle.setText(CG.gProjName);
        mDeleteShot = (ImageView) findViewById(R.id.remove_shot);
        mDeleteShot.setBackgroundResource(R.drawable.remove_btn);
        mDeleteShot.setOnTouchListener(this);
        
        mListView = (ExpandableListView)findViewById(R.id.shot_list);

        shotList = new ArrayList<MyShot>();

        Intent intent = getIntent();
        // Without a pid extra, the list shows project 1.
        int pid = intent.getIntExtra("pid", 1);
        
        initShotList(pid); // this will make shot_list
        prepareList();
    }

	@Override
    public void onStart()
    {
    	super.onStart(); 
    }
 
	/**
	 * Counts the checked shots on each touch of the remove button. With none, it warns and resets
	 * the count; otherwise it opens the confirmation dialog, which resets the count itself.
	 * Returns false in every case.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
        switch (v.getId()) {
        case R.id.remove_shot: 
		    for (int i = shotList.size()-1; i >= 0; i--) 
		    {
	        	if (shotList.get(i).check) 
	        		numberOfChecked++;
		    }
			if (numberOfChecked == 0) {
				CU.toastWarning(this, R.string.No_shot_is_selected);
				numberOfChecked = 0;
				return false;
			} else {
				deleteButtonCheck();
			}
			break;
        }
        return false;
	}
	
	/**
	 * Builds a fresh adapter over shotList and reattaches the listeners. deleteButtonCheck calls
	 * it again after a deletion so the removed rows disappear.
	 */
	public void prepareList()
	{
		myAdapter = new BaseExpandableAdapter(this, shotList);
		mListView.setAdapter(myAdapter);

		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View clickedView,
					int groupPosition, long id) {
				Log.i("Group", "onGroupClick: " + groupPosition + "check: " + checkOnly);
				
				// Returning true consumes the click so the group does not toggle, and clearing the
				// flag means only one click is swallowed.
				if (checkOnly)
				{
					checkOnly = false; // Reset
					return true;
				}
				return false;
			}
		});
		
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View clickedView,
					int groupPosition, int childPosition, long id) {
				// Returning false leaves child clicks to the list's default handling.
				return false;
			}
		});

		
		mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
		
			@Override
			public void onGroupCollapse(int groupPosition) {
				Log.i("Group", "Collapse: " + groupPosition + "check: " + checkOnly);
				
			}
		});
		
		mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				Log.i("Group", "Expand: " + groupPosition + ", check: " + checkOnly);
				
			}
		});
	}
	
	// Query shots of a project from MEASUREMENT table into shotList
	public int initShotList(int pid)
	{
	    	final SQLiteDatabase myDB;
	    	final Cursor myCursor;
	    	int shot_num = 0;
        
		// The pid is an int, so the concatenated WHERE clause holds only digits.
		String SHOT_WHERE = "PID = " + Integer.toString(pid);
	    	
	    	myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
	    	// All columns are read, so the fixed indexes below follow the MEASUREMENT table's
	    	// column order; ID DESC puts the highest IDs first.
	    	myCursor = myDB.query("MEASUREMENT", null, SHOT_WHERE, null, null, null, 
	    					"ID DESC");
	    	shot_num = myCursor.getCount();
        
	    	if (CC.D) 
	    	{
	    		Log.i("initShotList", "count: " + shot_num);
	    	}
	    	
        	myCursor.moveToFirst();

	        // Logs each column index with its name, which shows how the indexes below line up.
	        for (int i = 0; i < myCursor.getColumnCount(); i++) {
	        	if (CC.D) {
	        		Log.i("initShotList", i + ": " + myCursor.getColumnName(i));
	        	}
	        }

        	for (int i = 0; i < shot_num; i++) 
	        {
            	MyShot shot = new MyShot();
            	shot.id = myCursor.getInt(0);
            	shot.hd = myCursor.getFloat(1);
            	shot.hdUnit = myCursor.getString(7);
            	shot.vd = myCursor.getFloat(2);
            	shot.vdUnit = myCursor.getString(8);
            	shot.inc = myCursor.getFloat(3);
            	shot.incUnit = myCursor.getString(9);
            	shot.sd = myCursor.getFloat(4);
            	shot.sdUnit = myCursor.getString(10);
            	shot.slp = myCursor.getFloat(5);
            	shot.slpUnit = myCursor.getString(11);
            	shot.az = myCursor.getFloat(6);
            	shot.azUnit = myCursor.getString(12);
        	    shot.dateString = myCursor.getString(20);
        	    shot.shotName = myCursor.getString(23);
        	    shot.imagePath = myCursor.getString(27);
        	    shot.cat = myCursor.getString(21);
            shot.subcat = myCursor.getString(22);
            shot.note = myCursor.getString(24);
			
			shotList.add(shot);
			if (CC.D)
				Log.i("ShotList", shot.shotName + "(" + shot.dateString + ")");
			myCursor.moveToNext();
		}

		myCursor.close();
		myDB.close();
		return shot_num;
	}
	
	boolean removeCheckedShots()
	{
		boolean gotRemoved = false;
		
		// Walks from the end so that removing row i shifts only rows already visited. gotRemoved
		// is set for every checked shot whether or not its removal succeeded, so the method
		// returns true whenever any shot was checked.
		for (int i = shotList.size()-1; i >= 0; i--) 
	    {
		if (shotList.get(i).check) {
		    if (removeShotFromDB(shotList.get(i).id, i))
			shotList.remove(i);
		    
		    gotRemoved = true;
		}
	    }

		numberOfChecked = 0;
		
	    if (gotRemoved == false) {
				CU.toastWarning(this, R.string.No_shot_is_selected);
				return false;
			}
	    
	    return true;
	}
	
	boolean removeShotFromDB(int shotId, int rowNum)
	{
	    if (CC.D)
		Log.i("removeShot", shotId + " will be removed from DB");
	    
	    String DB_DELETE_WHERE = "ID=?";
	    String shotStr = Integer.toString(shotId);
	    boolean ret = true;
	    
	    // The delete and the image removal share one transaction. The row delete is committed only
	    // when the image is also removed or the path is "NA"; otherwise endTransaction without
	    // setTransactionSuccessful rolls the delete back and false is returned.
	    final SQLiteDatabase myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null,
		    SQLiteDatabase.OPEN_READWRITE);
	    myDB.beginTransaction();
        int rowsDeleted = myDB.delete("MEASUREMENT", DB_DELETE_WHERE, new String[] { shotStr });
        
        // When no row matched, the transaction ends uncommitted and the caller keeps the shot in
        // its list.
        if (rowsDeleted == 0)
        {
            Log.e(TAG, "Failed to delete a SHOT: " + shotId);
		myDB.endTransaction();
		myDB.close();
            return false;
        }

	    if (shotList.get(rowNum).imagePath.equals("NA"))
	    {
		// do nothing
	    }
	    else
	    {
		ret = CU.removeImage(shotList.get(rowNum).imagePath, shotList.get(rowNum).pid);
	    }
	    
	    if (ret)
	    {
		myDB.setTransactionSuccessful();
	    }
	    myDB.endTransaction();
	    myDB.close();
	    return ret;
	}
	
	public void deleteButtonCheck() 
	{
         AlertDialog.Builder mAlertDlg = new AlertDialog.Builder(this);
         mAlertDlg.setTitle("Delete Measurement?");
         // The count from onTouch chooses the wording, and it is reset right after, before the
         // user answers.
         if (numberOfChecked == 1) 
         {
         	mAlertDlg.setMessage("Are you sure you want to delete this measurement?");
         } 
         else
        	 mAlertDlg.setMessage("Are you sure you want to delete these measurements?");
         
         numberOfChecked = 0;

		mAlertDlg.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				// The adapter is rebuilt only when something was checked, so the list then shows
				// the removals.
				if (removeCheckedShots())
					prepareList();
			}
		});

		mAlertDlg.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.cancel();
			}
		});
		mAlertDlg.show();
	}
    
	
}
