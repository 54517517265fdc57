/*
 * Adds a subcategory under the currently selected category and returns RESULT_OK to Settings.
 * onClick first runs checkSubcatName on length and duplicates, then addNewitemToDB inserts a
 * SUBPICK row whose PARENT_ID is CG.gCatId. Only after a successful insert is the new name made
 * the current subcategory in CG.gSubCat. The result intent carries "idx" set to CC.SETTING_SUBCAT.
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
import android.widget.TextView;

public class NewSubcategory extends Activity implements OnClickListener {

	private static final String TAG = "Subcategory"; 
	
	Button addBtn;
	EditText newName;
	/**
	 * Row id of the last insert, or -1 when it failed.
	 */
	int newId;
	TextView mLabel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (CC.D) Log.d(TAG, "++onCreate++");
		
		setContentView(R.layout.activity_new_category);
		
		((TextView)findViewById(R.id.title)).setText(R.string.Add_subcategory);
		
		newName = (EditText)findViewById(R.id.new_item_name);
		newName.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { // hide keyboard
                    hideKeyboard(v);
                }
            }
        });
		newName.requestFocus();
		
		addBtn = (Button)findViewById(R.id.add_item_btn);
		addBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (CC.D) Log.i("onClick", "add new item");
		if (v.getId() == R.id.add_item_btn) {			
			// The name is checked, then inserted, and only then made current, so CG.gSubCat never
			// names a row that failed to insert.
			if (!checkSubcatName()) return;
			
			if (!addNewitemToDB()) {
				CU.toastWarning(this, R.string.Failed_to_add_data);
				return;
			}
			CG.gSubCat = newName.getText().toString();
			Intent resultIntent = new Intent(this, Settings.class);
			// The caller reads "idx" to know which list to reload after RESULT_OK.
			resultIntent.putExtra("idx", CC.SETTING_SUBCAT);
			
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}
	
	/**
	 * Duplicates are checked only against the in-memory Settings.subCatList with exact,
	 * case-sensitive equality. Unlike project names, no reserved characters are rejected.
	 */
	public Boolean checkSubcatName() {
		if (newName.length() == 0) {  // check legality			
			CU.toastWarning(this, R.string.Missing_name);
			return false;
		} else if (newName.length() > CC.MAX_CAT_NAME) {
			CU.toastWarning(this, R.string.Invalid_name);
 			return false;
		}
		
		int len = Settings.subCatList.size();
		for (int i = 0; i < len; i++) {    // avoid duplicated name
			if (newName.getText().toString().equals(Settings.subCatList.get(i))) {
				CU.toastWarning(this, R.string.Duplicated_name);
				return false;
			}
		}	
		return true;
	}
	
	// Insert the new subcategory row; returns whether it succeeded
	public Boolean addNewitemToDB() {
		ContentValues row = new ContentValues();
		SQLiteDatabase db = openOrCreateDatabase(CC.DB_DIR + CC.DB_NAME,
				SQLiteDatabase.CREATE_IF_NECESSARY, null);
				
		row.put("NAME", newName.getText().toString());
		// Ties the subcategory to whatever category id is currently global, so CG.gCatId must be
		// set before this screen saves.
		row.put("PARENT_ID", CG.gCatId);
		if (CC.D) Log.i(TAG, "newName.toString(): " + newName.getText().toString() + ", PID: " + CG.gCatId);
		
		newId = (int)db.insert("SUBPICK", null, row); // newId is unique key in the DB
		
		// The database is closed before the insert result is checked.
		db.close();
		if (CC.D) Log.i(TAG, "Insert result: " + newId);
		if (newId == -1) return false;
		else return true;
	}

	public void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);		
	}
}
