/*
 * Collects a new project's name and unit (meter, feet or yard) and creates the project, then
 * returns RESULT_OK to the caller. On the add button, onClick runs checkProjName, then
 * addNewitemToDB, which inserts a PROJECT row and a DROPBOX_PROJ row. It then creates the
 * project's data folder and appends a MyProj to the shared ManageProject.projList. addNewitemToDB
 * must run before MyProj is built, because it sets newUnit and newPid. The global CG.gUnit
 * preselects a radio button and is overwritten with the chosen unit once the project is saved.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;

public class NewProject extends Activity implements OnClickListener {

	Button addBtn;
	EditText newName;
	int newPid;
	/**
	 * newUnit and newPid are written by addNewitemToDB and read afterwards in onClick to build the
	 * MyProj entry.
	 */
	String newUnit; // "M", "F" or "Y"
	RadioButton radioFeet, radioMeter, radioYard;
	RadioGroup unitGroup;
	
	/**
	 * Any of these substrings rejects a name, because the name becomes part of a folder path; for
	 * example "Site A" fails on the space and "v1.2" on the dot.
	 */
	private static String ReservedChars[]= { "|", "\\", "&", " ", "?", "*", "<",
			   ">", "\"", "/", ":", ",", ".", "=", "[", "]"};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (CC.D) Log.d("NewProject", "++onCreate++");
		
		setContentView(R.layout.activity_new_project);
		
		((TextView)findViewById(R.id.title)).setText(R.string.Add_project);
		
		newName = (EditText)findViewById(R.id.new_proj_name);
		
		newName.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { // hide keyboard
                    hideKeyboard(v);
                }
            }
        });
		newName.requestFocus();
		
		unitGroup = (RadioGroup)findViewById(R.id.radioGroup1);
		radioMeter = (RadioButton)findViewById (R.id.radio0);
		radioFeet = (RadioButton)findViewById (R.id.radio1);
		radioYard = (RadioButton)findViewById (R.id.radio2);
		
		// Preselects the unit from the global setting; if CG.gUnit is none of M, F or Y, this code
		// checks no button.
		if (CG.gUnit.equals("M")) 
			radioMeter.setChecked(true);
		else if(CG.gUnit.equals("F"))
			radioFeet.setChecked(true);
		
		// A separate if, but the three unit codes are exclusive, so at most one button is checked
		// here.
		if (CG.gUnit.equals("Y")) 
			radioYard.setChecked(true);
		
		addBtn = (Button)findViewById(R.id.add_proj_btn);
		addBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (CC.D) Log.i("onClick", "add new project");
		if (v.getId() == R.id.add_proj_btn) {			
			// Validation, then the database insert, then the folder; a failed insert stops before
			// any folder or list entry is made.
			if (!checkProjName()) return;
			
			if (!addNewitemToDB()) {
				CU.toastWarning(this, R.string.Failed_to_add_data);
				return;
			}
			
			// create folder for the project's files
			String folderName = CU.getDataDir() +File.separator + CU.beginFolderName + newName.getText().toString();
			File dirPath = new File(folderName);	
			
			// mkdirs also returns false when the folder already exists; either way only a warning
			// is shown, because the database row is already in place.
			if (!dirPath.mkdirs()) { 
				// warn if the folder could not be created
				CU.toastWarning(this, R.string.Failed_to_add_dir);
			}
			
			MyProj newProj = new MyProj(false, newName.getText().toString(), newUnit, newPid);  // add to projList
			ManageProject.projList.add(newProj);
			setResult(RESULT_OK, new Intent(this, ManageProject.class));
			// The unit just stored for the project also becomes the global default; if no button
			// is checked, the globals keep their old values.
			if (radioMeter.isChecked()) {
				CG.gUnit = "M";    // save it as global variable
				CG.gProjUnit = "M";
			}
			else if (radioFeet.isChecked()) {
				CG.gUnit = "F";
				CG.gProjUnit = "F";
			}
			else if (radioYard.isChecked()) {
				CG.gUnit = "Y";
				CG.gProjUnit = "Y";
			}
			finish();
		}
	}
	
	/**
	 * Returns false at the first broken rule, each with its own toast: empty name, longer than
	 * CC.MAX_PROJ_NAME, containing a reserved string, or equal to an existing project name.
	 */
	public Boolean checkProjName() {
		int i, len;

		if (newName.length() == 0) {  // check legality			
			CU.toastWarning(this, R.string.Missing_name);
			return false;
		} else if (newName.length() > CC.MAX_PROJ_NAME) {
			CU.toastWarning(this, R.string.project_name_too_long);
			return false;
		}	
		
		String fname = newName.getText().toString();
		for (CharSequence s : ReservedChars) {
			if (fname.contains(s)) {
				CU.toastWarning(NewProject.this, R.string.project_contains_symbols);
				return false;
			}
		}
		
		len = ManageProject.projList.size();
		// The comparison is exact and case-sensitive, so "Office" is accepted even when "office"
		// already exists.
		for (i=0; i < len; i++) {    // avoid duplicated name
			if (newName.getText().toString().equals(ManageProject.projList.get(i).Name)) {
				CU.toastWarning(this, R.string.Duplicated_name);
				return false;
			}		
		}
		return true;
	}
	
	// Insert the new project row; returns whether it succeeded
	public Boolean addNewitemToDB() {
		ContentValues cv = new ContentValues();
		SQLiteDatabase db = openOrCreateDatabase(CC.DB_DIR + CC.DB_NAME,
				SQLiteDatabase.CREATE_IF_NECESSARY, null);

		cv.put("NAME", newName.getText().toString());
		if (CC.D) Log.i("Add Project", "newName.toString(): " + newName.getText().toString());
		
		// With no button checked, this falls through to "Y".
		if (radioMeter.isChecked()) 
			newUnit = "M";
		else if (radioFeet.isChecked())
			newUnit = "F";
		else
			newUnit = "Y";
		
		cv.put("UNIT", newUnit);
		boolean result = true;
		cv.put("SHOT_NO", 1);
		cv.put("PICK_ID", 1);
		cv.put("SUBPICK_ID", 1);  
		cv.put("IS_UPDATED", 1);
		cv.put("IS_MADEHTML", 0);
		cv.put("IS_UPLOADED_DBOX", 0);
		cv.put("CREATED_DATE", CU.getDateString(java.util.Calendar.getInstance()));
		cv.put("REMOVED", 0);  
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, which decides the result
		// below.
		newPid = (int)db.insert("PROJECT", null, cv); // newPid is unique key in the DB
		if (CC.D) Log.i("Add Project", "Insert result: " + newPid);
		
		if (newPid == -1) result = false;
		else {
			// Dropbox related
			ContentValues dbProjCv = new ContentValues();
			dbProjCv.put("PID", newPid); 
			dbProjCv.put("REV", 0);
				
			// Links the new PID to a revision of 0; only the PROJECT insert decides the return
			// value.
			db.insert("DROPBOX_PROJ", null, dbProjCv);			
		}
		// Closed on both paths before returning.
		db.close();
		return result;
	}

	public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);		
	}
}
