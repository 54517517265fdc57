/*
 * Lists the projects in the PROJECT table whose REMOVED flag is 0 and lets the user pick the
 * current project, add one, delete the checked ones, or email the current project as a zip.
 * Picking a project writes it into the CG globals, and `onStop` saves those to SharedPreferences.
 * `onStart` rebuilds the list from the database every time, and `onItemClick` calls it directly to
 * refresh. Deletion runs `onTouch` → `deleteButtonCheck` (confirm dialog) → `removeCheckedProj` →
 * `removeProjFromDB` once per checked project.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * ManageProject Class
 * 
 * 1. Show the project list
 * 2. Handle Project creation and deletion
 *
 */

public class ManageProject extends Activity implements 
		View.OnTouchListener, AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Static and shared with `myAdapter`, which is built on this same list, so changing it and
	 * calling `notifyDataSetChanged` updates the ListView.
	 */
	static ArrayList<MyProj> projList;

	static int viewPos;

	/**
	 * Opened and closed inside each database method rather than held open between calls.
	 */
	SQLiteDatabase myDB;
	Cursor myCursor;
	private static final String TAG = "ManageProject";
	private View prevProjView;
	protected ImageView addProjectImage;
	protected ImageView deleteProjectImage;
	protected Button sendProject;
	protected TextView title;
	protected TextView curProj;
	protected TextView curUnit;
	boolean initialList;
	static MyProjAdapter myAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (CC.D) {
			Log.d(TAG, "++onCreate++");
		}

		setContentView(R.layout.activity_projects);
		initialList = true;
		
		/**
		 * Screen creation
		 */
		
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.Projects);
		
		addProjectImage = (ImageView) findViewById(R.id.add_proj);
		addProjectImage.setImageResource(R.drawable.add_btn);
		addProjectImage.setOnTouchListener(this);

		deleteProjectImage = (ImageView) findViewById(R.id.remove_proj);
		deleteProjectImage.setImageResource(R.drawable.remove_btn);
		deleteProjectImage.setOnTouchListener(this);
		
		sendProject = (Button) findViewById(R.id.sendEmailBtn);
		sendProject.setOnClickListener(this);
		
		curProj = (TextView) findViewById(R.id.cur_proj_TV);
		curProj.setText(this.getResources().getString(R.string.Project) + ": " + CG.gProjName);
		
		curUnit = (TextView) findViewById(R.id.cur_proj_UNIT);
		
		// "M" shows as Meters, "F" as Feet, and any other value, "Y" included, as Yards.
		// `onItemClick` and `removeCheckedProj` repeat the same mapping.
		if(CG.gProjUnit.equals("M")) {
			curUnit.setText(this.getResources().getString(R.string.Unit) + ": Meters");
		} else if (CG.gProjUnit.equals("F")) {
			curUnit.setText(this.getResources().getString(R.string.Unit) + ": Feet");
		} else {
			curUnit.setText(this.getResources().getString(R.string.Unit) + ": Yards");
		}

		prevProjView = null;
		
	}


	@Override
	public void onStart() {
		
		super.onStart();
		
		if (CC.D) {
			Log.d(TAG, "++onStart++");
		}


		//get project list from DB
		projList = new ArrayList<MyProj>();
		initProjList();
		myAdapter = new MyProjAdapter(this, R.layout.proj_list, projList );
		
		ListView lv = (ListView)findViewById(R.id.project_list);
		lv.setAdapter(myAdapter);
		lv.setOnItemClickListener(this);
		
		// The comparison uses names, not IDs, so every project whose name equals `gProjName` gets
		// checked. `Check` is also the selection that the remove button deletes, so the current
		// project starts out selected for deletion.
		for(int i = 0; i < projList.size(); i++) {
			if (projList.get(i).Name.equals(CG.gProjName)) {
				lv.smoothScrollToPosition(i);
				projList.get(i).Check = true;
			}
		}
	}
	
	
	@Override
	public void  	onStop() {
		super.onStop();
		if(CC.D) Log.i(TAG, "onStop");
		
		// Saves the current project so it survives a restart. `commit` writes synchronously. The
		// unit is stored under both `PROJ_UNIT` and `UNIT`.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor=prefs.edit();
		editor.putString(CC.PROJ_NAME, CG.gProjName);
		editor.putString(CC.PROJ_UNIT, CG.gProjUnit);
		editor.putInt(CC.PROJ_ID, CG.gProjID);
		editor.putString(CC.UNIT, CG.gProjUnit);
		editor.commit();
		

	}
	
	@Override
	public void  	onClick(View v) {
		if(v.getId() == R.id.sendEmailBtn) {
			CU.toastWarning(this, R.string.Please_Wait);
			sendProject();
		}
	}
	

	@Override
	public boolean onTouch(View v, MotionEvent m) {
		// Returning false leaves the touch event unconsumed.
		switch (v.getId()) {

		case R.id.add_proj:
			// No result handling is needed for this request. The list refreshes in `onStart` when
			// this activity becomes visible again.
			Intent newProjIntent = new Intent(this, NewProject.class);
			startActivityForResult(newProjIntent, CC.REQUEST_ATVT_NEWPROJ);
			break;
			
		case R.id.remove_proj:
	        // At least one project must always remain, so deletion is refused outright when only
	        // one is listed.
	        int numProjects = projList.size();
	        if(numProjects == 1) {
				CU.toastWarning(this, R.string.one_project_required);
	        	break;
	        }

	        boolean clicked = false;
			// This pass only detects whether anything is checked. Nothing is removed until the
			// user confirms in `deleteButtonCheck`.
			for(int i= numProjects-1; i>=0; i--) {
				if(projList.get(i).Check == true) {
					clicked = true;
				}				
			}
			if(clicked == false) {
				CU.toastWarning(this, R.string.No_shot_is_selected);
	        	break;			
			}
			
			deleteButtonCheck();
			break;
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(CC.D) Log.i("onItemClick", "position = " + position + ", id = " + id);
		
		if (prevProjView != view) {
			prevProjView = view;
		}
		
		// `position` indexes `projList` directly, which is valid because the adapter was built on
		// that same list.
		CG.gProjID = projList.get(position).Id;
		CG.gProjName = projList.get(position).Name;
		CG.gProjUnit = projList.get(position).Unit;
		
		Log.i("gProjUnit", CG.gProjUnit);
		
		curProj.setText(this.getResources().getString(R.string.Project) + ": " + CG.gProjName);
		
		if(CG.gProjUnit.equals("M")) {
			curUnit.setText(this.getResources().getString(R.string.Unit) + ": Meters");
		} else if (CG.gProjUnit.equals("F")) {
			curUnit.setText(this.getResources().getString(R.string.Unit) + ": Feet");
		} else {
			curUnit.setText(this.getResources().getString(R.string.Unit) + ": Yards");
		}
		
		CG.gProjCount = 1;
		// Rebuilds the list and adapter from the database and re-applies the checkmark by the new
		// `gProjName`, which clears any earlier checks.
		this.onStart();		//update project list
	}	
	




	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(CC.D) Log.i(TAG, "result = " + resultCode);
		switch(requestCode) {
		case CC.REQUEST_ATVT_NEWPROJ:
			break;
			
		case CC.REQUEST_SEND_PROJECT:
	        if(resultCode == Activity.RESULT_OK) {
	        	
	        	if(CC.D) Log.i("onActivityResult", "Send Project OK");
	        	
		    } else {
		    	
		    	if(CC.D) Log.i("onActivityResult", "Cancel to Send Project");
		    	
		    }
			break;
			
		default:
			break;
		}		

	}

	/**
	 * Reads the PROJECT rows with REMOVED = 0, sorted by NAME, appends one `MyProj` per row to
	 * `projList`, and returns the row count. Columns are read by position (0, 1, 2, 6, 7), so the
	 * table's column order must not change.
	 */
	public int initProjList() {
		int count = 0;
		myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null,
				SQLiteDatabase.OPEN_READONLY);

		myCursor = myDB.query("PROJECT", null, "REMOVED = 0", null, null, null, "NAME");
		
		count = myCursor.getCount();

		/*
		 * Collect Project list from DB, excluding removed projects.
		 */

		myCursor.moveToFirst();
		
		for(int i=0; i<count; i++) {
			MyProj tmpProj = new MyProj(false, myCursor.getString(1), myCursor.getString(2), myCursor.getInt(0), myCursor.getInt(6), myCursor.getInt(7));
			projList.add(tmpProj);
			if(CC.D) Log.i("Manage Project", tmpProj.Name + "(" + tmpProj.Id + "), " + tmpProj.madeHtml + ", " + tmpProj.updated + ", Unit: " + tmpProj.Unit);
			myCursor.moveToNext();
		}

		myCursor.close();
		myDB.close();
		
		return count;

	}

	
	
	/**
	 * Walks the list backwards so that `remove(i)` never shifts an index still to be visited. Once
	 * `numProjects` drops to 1 the loop stops, so index 0 always survives. For example, with 3
	 * projects all checked, i=2 and i=1 are removed and i=0 hits the guard. That guarantees
	 * `projList.get(0)` below is valid.
	 */
	public void removeCheckedProj() {
		
		//Remove Project
		int numProjects = projList.size();
		Boolean singleDeleted = false;
		
		Boolean curProjRemoved = false;
		
		for(int i = numProjects-1; i>=0; i--) {
			if(numProjects == 1) {
				CU.toastWarning(this, R.string.remaining_project);
				break;
			}
			
			if(projList.get(i).Check == true) {
				if(!singleDeleted) {
					CU.toastWarning(this, R.string.project_deleted);
					singleDeleted = true;
				}
				
				//Check if deleted proj is current proj
				if(projList.get(i).Id == CG.gProjID) {
					curProjRemoved = true;
				}
				
				removeProjFromDB(projList.get(i).Id, projList.get(i).Name);
				projList.remove(i);
				numProjects--;
			}
		}
		
		if(singleDeleted == false) {
			CU.toastWarning(this, R.string.project_not_selected);
		} else {	
			myAdapter.notifyDataSetChanged();
			
			// When the current project was deleted, the first remaining project becomes current
			// and is checked.
			if(curProjRemoved) {
				//Reset current project
				CG.gProjID = projList.get(0).Id;
				CG.gProjName = projList.get(0).Name;
				CG.gProjUnit = projList.get(0).Unit;
				Log.i("gProjUnit", CG.gProjUnit);
				
				curProj.setText(this.getResources().getString(R.string.Project) + ": " + CG.gProjName);
				if(CG.gProjUnit.equals("M")) {
					curUnit.setText(this.getResources().getString(R.string.Unit) + ": Meters");
				} else if (CG.gProjUnit.equals("F")) {
					curUnit.setText(this.getResources().getString(R.string.Unit) + ": Feet");
				} else {
					curUnit.setText(this.getResources().getString(R.string.Unit) + ": Yards");
				}
				
				projList.get(0).Check = true;
				// Called directly so the new current project is written to SharedPreferences
				// straight away.
				onStop();
				
				if(CC.D) Log.i(TAG, "Defult Proj: " + CG.gProjName + "[" + CG.gProjID + "]");
			}
		}
	}

	/**
	 * Soft-deletes the project by setting REMOVED = 1, which `initProjList`'s filter then hides.
	 * With `CC.DELETE_FOREVER` it also deletes the project's MEASUREMENT rows and the files in its
	 * folder. Its DROPBOX_PROJ rows are deleted in every case. Each failure is only logged. A
	 * project that simply had no measurement or DROPBOX_PROJ rows is also logged as a failure,
	 * because 0 rows are deleted.
	 */
	public void removeProjFromDB(int projId, String projName) {
		String projIdString = Integer.toString(projId);

		myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null,
				SQLiteDatabase.OPEN_READWRITE);
		
		// Selects the project's row by ID.
		String whereClause = "ID" + "=" + projIdString;
		
		/*
		 * Update PROJ table
		 */
		ContentValues values = new ContentValues();
		values.put("REMOVED", 1);
		int rows = myDB.update("PROJECT", values, whereClause, null);
		if (rows != 1) {
			Log.e(TAG, "Failed to delete PROJECT");
		}
		
	    if(CC.DELETE_FOREVER) {
			/*
			 * Delete Measurement table
			 */
			rows = myDB.delete("MEASUREMENT", "PID=?", new String[]{projIdString});
			if (rows == 0) {
				Log.e(TAG, "Failed to delete MEASUREMENT");
			}

			/*
			 * remove external image
			 */
			String tmpDirPath = CU.getProjDir(projId, projName);
			File dir = new File(tmpDirPath);
			// `listFiles` returns null when the path is not an existing directory, and the
			// per-file deletion is then skipped.
			File[] subFiles = dir.listFiles();
			
			if (subFiles != null) {
				for(File s: subFiles)
				{
					Log.i("remove", "image: " + s.getAbsolutePath());
					s.delete();
				}
			}
			
			dir.delete();
	    }
		
	    /*
	     * Delete PROJ_DROPBOX one shot data
	     */
		rows = myDB.delete("DROPBOX_PROJ", "PID=?", new String[]{projIdString});
		if (rows == 0) {
			Log.e(TAG, "Failed to delete DROPBOX_PROJ");
		}
		
		myDB.close();
	}
	
	/**
	 * Builds the HTML for the current project and zips every file in its destination folder except
	 * names ending in "large.jpg". The zip goes to the tmp folder as `<project name>.zip` and is
	 * offered through a share chooser. A `gProjID` of -1 sends nothing.
	 */
	void sendProject() {
		if(CG.gProjID == -1) {
			return;
		}
		
		CU.createHTML(CG.gProjID, CG.gProjName, CC.SINGLE_PROJ);
		
		// The trailing separator lets the bare names returned by `list` be prefixed into full
		// paths below.
		String dirPath = CU.getDestDir(CG.gProjID, CG.gProjName) + File.separator;
		String zipPath = CU.getTmpDir() + File.separator + CG.gProjName + ".zip";
		
		MyFilter filter = new MyFilter();
		
		File f = new File(dirPath);
		String[] children = f.list(filter);
		
		for (int i = 0; i < children.length; i++) {
			children[i] = dirPath +  children[i];
			
	        if (CC.D) Log.i("send Email", children[i]);
		}// for loop
		 
	    Compress c = new Compress(children, zipPath);
	    // If zipping fails, a warning is shown and no share intent is sent.
	    if (!c.zip()) {
	    	CU.toastWarning(this, R.string.Failed_to_make_zip);
	    	return;
	    }
	    
	    String path = "file://" + zipPath;
	    Log.i("sendProject", "path: " + path);
	    
	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	    
		if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
			Uri myUri = Uri.parse(path);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + CC.APP_NAME + "] " + CG.gProjName);
			emailIntent.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.Project) + ": " + CG.gProjName);
			emailIntent.putExtra(Intent.EXTRA_STREAM,myUri);
			emailIntent.setType("application/zip");
		} else {
			File media = new File(zipPath);
			Uri uri = FileProvider.getUriForFile(this, "com.syvara.lasermeasure.provider", media);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[" + CC.APP_NAME + "] " + CG.gProjName);
			emailIntent.putExtra(Intent.EXTRA_TEXT, this.getResources().getString(R.string.Project) + ": " + CG.gProjName);
			emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
			emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			emailIntent.setType("application/zip");

		}
		
	    try {
		    // The result comes back to `onActivityResult` under `REQUEST_SEND_PROJECT`, which only
		    // logs it.
		    startActivityForResult(Intent.createChooser(emailIntent, getResources().getString(R.string.choose_an_app)), CC.REQUEST_SEND_PROJECT);
	    }catch (ActivityNotFoundException e) {
			CU.toastWarning(this, getResources().getString(R.string.no_apps_installed_to_send));
	    }
	}

	/**
	 * `show` returns immediately, so `onTouch` finishes before the user answers.
	 * `removeCheckedProj` runs only on YES.
	 */
	public void deleteButtonCheck() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
        builder.setTitle("Delete Project?");                 //타이틀
        builder.setMessage("Are you sure you want to delete this project?");    //내용
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { //클릭시 처리할 콜백 
            	removeCheckedProj();	//YES
            }
        });
      builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.cancel();	//No 
            }
        });
        	builder.show();
	}
	
	public class MyFilter implements FilenameFilter {
	    @Override
	    public boolean accept(File dir, String name) {
	    	// Keeps "p1.jpg" but drops "p1_large.jpg". `Compress` separately skips htm files other
	    	// than Default.htm.
	    	return !(name.endsWith("large.jpg"));
	    }
	}
	

}
