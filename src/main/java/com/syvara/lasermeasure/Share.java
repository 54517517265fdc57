/*
 * Lets the user link a Dropbox account and upload measurement projects and their images to it. On
 * creation it reads the non-removed projects and the DROPBOX_PROJ rows from the SQLite database.
 * PrepareHTML then builds, on a worker thread, an HTML page for each project marked updated that
 * has no page yet. The upload button counts what is pending and starts UploadToDropboxThread,
 * which sends each pending project page and its new images in turn and records each success in the
 * database. Both threads report back through MyHandler messages, which update the views; failed
 * uploads end in a dialog that offers another pass.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;

public class Share extends Activity implements View.OnClickListener
{
    private static final String TAG = "Share";
    /**
     * Switches the lifecycle logging in this activity on or off.
     */
    final static Boolean D = true;
    /**
     * Codes the worker threads send to MyHandler; each one selects a case in handleMessage.
     */
    private static final int MSG_WORK_END = 1;
    private static final int MSG_WORK_HTMLERROR = 2;
    private static final int MSG_UPLOAD_END = 3;
    private static final int MSG_PROGRESS_UPDATE = 4;
    
    protected TextView title;
    protected Button dropboxButton;
    protected Button uploadButton;
    protected ProgressBar waitBar;
    protected TextView shortDesc;
    protected ProgressBar progBar;
    protected TextView detailDesc;

    /**
     * One row of the PROJECT table as getProjList reads it. updated and made_html are tested
     * against 1 and uploaded against 0, and uploaded is set to 1 in memory after a successful
     * upload.
     */
    public class PROJ
    {
	int pid;
	int updated;
	int made_html;
	int uploaded;
	String date;
	String name;
	
	PROJ(int id, String projName, int isUpdated, int isMadeHtml, int isUploaded, String createdDate)
	{
	    pid = id;
	    name = projName;
	    updated = isUpdated;
	    made_html = isMadeHtml;
	    uploaded = isUploaded;
	    date = createdDate;
	}
    }
    
    /**
     * One row of the DROPBOX_PROJ table: its first two columns, kept as a project id and a
     * revision number.
     */
    public class DROPBOX
    {
	int pid;
	int rev;
	
	DROPBOX(int id, int r)
	{
	    pid = id;
	    rev = r;
	}
    }
    
    /**
     * One MEASUREMENT row whose image has not been sent yet. shot_id is the row's ID, used later
     * to mark it uploaded, and pid ties it to a PROJ.
     */
    public class NEWIMAGE
    {
	int shot_id;
	int pid;
	String image_path;
	
	NEWIMAGE(int id, String path, int projId)
	{
	    shot_id = id;
	    image_path = path;
	    pid = projId;
	}
    }
    
    /**
     * Sizes of prjList and dropboxList as last read. The loops in PrepareHTML and countUploadProj
     * run up to prjCount, so it must match prjList.
     */
    int prjCount = 0;
    int dropboxCount = 0;
    /**
     * Static, so the worker threads and this activity share them; onCreate replaces them and
     * onDestroy drops them.
     */
    static ArrayList<PROJ> prjList;
    static ArrayList<DROPBOX> dropboxList;
    static ArrayList<NEWIMAGE> imageList;
    /**
     * Reused by each read method, which opens the database read-only, reads, and closes both
     * before returning.
     */
    SQLiteDatabase myDB;
    Cursor myCursor;
    /**
     * updateProjCount and updateImgCount hold the pending uploads. They set the progress bar's
     * maximum and drop by one for each success, so a retry pass counts only what is left.
     * successCount and failCount are written by the upload thread and shown by MyHandler.
     */
    int updateProjCount;
    int failCount;
    int successCount;
    int startIndex;
    int totalUpdateCount;
    int remainImgCount;
    int updateImgCount;
    /**
     * Name of the project whose page was sent last; set by uploadProjToDropbox.
     */
    String currentProjName = "";
    
    DialogInterface.OnClickListener mClick = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which)
        {
    	// OK in the retry dialog starts a new upload pass; Cancel only resets the bar.
    	if (which == DialogInterface.BUTTON_POSITIVE)
    	    uploadToDropbox();
    	else
    	    progBar.setProgress(0);
        }
    };
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        if (D)
        	Log.i(TAG, "onCreate");
        
        setContentView(R.layout.activity_share);

        // Initialize Views
        title = (TextView)findViewById(R.id.title);
        title.setText(R.string.Share);
	dropboxButton = (Button)findViewById(R.id.dropbox_btn);
	dropboxButton.setOnClickListener(this);
	uploadButton = (Button)findViewById(R.id.upload_btn);
	uploadButton.setOnClickListener(this);
	waitBar = (ProgressBar)findViewById(R.id.waitingBar);	
	shortDesc = (TextView)findViewById(R.id.shortDesc);
	progBar = (ProgressBar)findViewById(R.id.uploadBar);
	detailDesc = (TextView)findViewById(R.id.detailDesc);
	
	// Initialize variables
        updateProjCount = 0;
        failCount = 0;
        successCount = 0;
        startIndex = 0;
        totalUpdateCount = 0;
        remainImgCount = 0;
        updateImgCount = 0;

	// The spinner is shown before the database reads and stays up until PrepareHTML posts
	// MSG_WORK_END or MSG_WORK_HTMLERROR, or the upload finishes.
	startWorking();
        
	prjList = new ArrayList<PROJ>();
	// getProjList fills prjList before PrepareHTML starts, because the thread reads it. The image
	// list stays empty until the upload button calls countNewImage.
	prjCount = getProjList();
	
	dropboxList = new ArrayList<DROPBOX>();
	dropboxCount = getDropboxList();
	
	imageList = new ArrayList<NEWIMAGE>();

	// Prepare
        new PrepareHTML(this).start();
    }

	@Override
    public void onStart()
    {
    	super.onStart();
        if (D)
        	Log.i(TAG, "onStart");
    }
    
    @Override
    public void onResume() {
	super.onResume();
	
        // The token is looked up in private preferences first. When it is absent or empty,
        // Auth.getOAuth2Token() supplies the token from an OAuth flow started by the Dropbox
        // button, if there was one, and the token is saved so later visits skip that step.
        SharedPreferences prefs = getSharedPreferences("dropbox-token", MODE_PRIVATE);
        String accessToken = prefs.getString("access-token", null);
        if (accessToken == null || accessToken.equals("")) 
        {
            accessToken = Auth.getOAuth2Token();
            if (accessToken != null) 
            {
                prefs.edit().putString("access-token", accessToken).apply();
                initAndLoadData(accessToken);
            }
        } 
        else
        {
            initAndLoadData(accessToken);
        }

        // The Dropbox user id is saved only when it is known and differs from the stored one.
        String uid = Auth.getUid();
        String storedUid = prefs.getString("user-id", null);
        if (uid != null && !uid.equals(storedUid)) 
        {
            prefs.edit().putString("user-id", uid).apply();
        }
        
        CG.gActivity = CC.ATVT_MAIN;
        
	// An empty stored string counts as no token, as above, so the Dropbox button shows instead.
	if (hasToken()) {
	    findViewById(R.id.upload_btn).setVisibility(View.VISIBLE);
	    findViewById(R.id.dropbox_btn).setVisibility(View.GONE);
	} 
	else 
	{
	    findViewById(R.id.dropbox_btn).setVisibility(View.VISIBLE);
	    findViewById(R.id.upload_btn).setVisibility(View.GONE);
	}
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
        if (D)
        	Log.i(TAG, "onPause");
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
        if (D)
        	Log.i(TAG, "onStop");
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	if (D)
    	    Log.i(TAG, "onDestroy");
    	
    	prjList = null;
    	dropboxList = null;
    	imageList = null;
    }
    
    void startWorking()
    {
	waitBar.setVisibility(View.VISIBLE);
    }
    
    void stopWorking()
    {
	waitBar.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Builds the missing HTML pages off the UI thread, then posts exactly one message:
     * MSG_WORK_END, or MSG_WORK_HTMLERROR if any page failed.
     */
    private class PrepareHTML extends Thread
    {
	Context mContext;
	MyHandler handler = new MyHandler(); 
	/**
	 * Counts the pages made in this pass.
	 */
	private int htmlCreated = 0;
	// The list this pass walks, kept so that onDestroy, or the next screen, does not change it
	// under the thread
	ArrayList<PROJ> prjList = Share.prjList;
	
	PrepareHTML(Context context)
	{
	    mContext = context;
	}
	
	public void run()
	{
	    int threadMsg = MSG_WORK_END;
	    
	    // A failed page does not stop the loop; later projects still get their pages, and only the
	    // final message shows the failure. Example: three updated projects without pages, where
	    // the second fails, give two pages and MSG_WORK_HTMLERROR.
	    for (int i = 0; i < prjCount; i++)
	    {
		if (isChanged(i))
		{
		    // The count built here is replaced when the upload button calls countUploadProj.
		    updateProjCount++;
		    if (!hasNewHTML(i))
		    {
			// Make html file
			if (CU.createHTML(prjList.get(i).pid, prjList.get(i).name, CC.ALL_PROJ))
			    htmlCreated += 1;
			else
			    threadMsg = MSG_WORK_HTMLERROR;
		    }
		}
	    }
	    
	    Message msg = handler.obtainMessage(threadMsg);
            handler.sendMessage(msg);
	}

	boolean isChanged(int i)
	{
	    if (prjList.get(i).updated == 1)
		return true;
	    else
		return false;
	}
	
	boolean hasNewHTML(int i)
	{
	    if (prjList.get(i).made_html == 1)
		return true;
	    else
		return false;
	}
    }
    
    /**
     * The Dropbox button starts the OAuth flow, and onResume picks up its token when this activity
     * returns to the front. The upload button refreshes the pending counts first, then starts a
     * pass.
     */
    @Override
    public void onClick(View v)
    {
	switch (v.getId()) 
	{
	case R.id.dropbox_btn :
	    Auth.startOAuth2Authentication(Share.this, getString(R.string.app_key));
	    break;

	case R.id.upload_btn:
	    if (loadUpdateData() == 0)
	    {
		shortDesc.setText(R.string.No_new_data_to_upload);
	    }
	    else
	    {
		shortDesc.setText(R.string.Uploading_to_Dropbox);
		String updates = getResources().getString(R.string.Success) + ":0, " + 
			getResources().getString(R.string.Fail) + ":0";
		detailDesc.setText(updates);
	    }
	    uploadToDropbox();
	    break;
	}
    }
    
    /**
     * Sets up the shared Dropbox client with the token; uploadFile later gets that client from
     * DropboxClientFactory.getClient().
     */
    private void initAndLoadData(String accessToken) 
    {
	DropboxClientFactory.init(accessToken);
	DropboxClientFactory.getClient();
    }
    
    /**
     * Returns {@code true} if OAuth2 access token is stored.
     */
    protected boolean hasToken() 
    {
	SharedPreferences prefs = getSharedPreferences("dropbox-token", MODE_PRIVATE);
	String accessToken = prefs.getString("access-token", null);
	return accessToken != null && !accessToken.equals("");
    }

    int getDropboxList()
    {
	// All columns are read, so columns 0 and 1 follow the table's own column order.
	myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
	
	myCursor = myDB.query("DROPBOX_PROJ", null, null, null, null, null, null);

        dropboxCount = myCursor.getCount();
        myCursor.moveToFirst();
        
        for (int i = 0; i < dropboxCount; i++)
        {
            DROPBOX db = new DROPBOX(myCursor.getInt(0), myCursor.getInt(1));
            dropboxList.add(db);
            if (CC.D)
		Log.i(TAG, "Read dropbox :" + db.pid + ", " + db.rev);
            myCursor.moveToNext();
        }
        
        myCursor.close();
        myDB.close();
        return dropboxCount;
    }
    
    int getProjList()
    {
        // This column order fixes the cursor indexes 0 to 5 that are passed to the PROJ
        // constructor.
        String[] mainColumns = {
    		"ID",
    		"NAME",
    		"IS_UPDATED",
    		"IS_MADEHTML",
    		"IS_UPLOADED_DBOX",
    		"CREATED_DATE"
            };
        
	myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
	
        // Projects flagged as removed are left out, so prjList holds only live ones.
        String where = "REMOVED = 0";
	myCursor = myDB.query("PROJECT", mainColumns, where, null, null, null, null);

	prjCount = myCursor.getCount();
        myCursor.moveToFirst();
        
        // prjCount rows are read after moveToFirst. On an empty result the loop does not run and 0
        // is returned.
        for (int i = 0; i < prjCount; i++)
        {
            PROJ p = new PROJ(myCursor.getInt(0), myCursor.getString(1), myCursor.getInt(2), myCursor.getInt(3),
            		myCursor.getInt(4), myCursor.getString(5));
            prjList.add(p);
            if (CC.D)
		Log.i(TAG, "Read proj :" + p.pid + ", " + p.updated + ", " + p.made_html + ", " + p.uploaded);
            myCursor.moveToNext();
        }
        
        myCursor.close();
        myDB.close();
        return prjCount;
    }
    
    /**
     * Refreshes both pending counts, then returns 1 when at least one image or project is waiting,
     * otherwise 0. Example: 2 new images and 1 project with uploaded 0 return 1 and set
     * totalUpdateCount to 4.
     */
    int loadUpdateData()
    {
        //1. Search new images
        countNewImage();
        
        //2. Search projects not uploaded yet
	countUploadProj();
	
	if ((updateImgCount == 0) && (updateProjCount == 0))
	{
	    if (CC.D)
		Log.i(TAG, "No data to upload");
	    return 0;
	}
	totalUpdateCount = updateImgCount + updateProjCount + 1;
	
	return 1;
    }
    
    int countNewImage()
    {
        String[] mainColumns = {
    		"ID",
    		"IMAGE_PATH",
    		"PID"
            };
        
	myDB = SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
	
        // Picks only shots not yet sent to Dropbox whose image path is not "NA". Sorting by PID
        // keeps each project's images together.
        String where = "UPLOAD_DROPBOX = 0 AND IMAGE_PATH != \"NA\" ";
	myCursor = myDB.query("MEASUREMENT", 
		mainColumns, 
		where, 
		null, 
		null, 
		null, 
		"PID");

	// imageList is filled afresh, so a second press does not add the same images again.
	imageList.clear();
	updateImgCount = myCursor.getCount();
        myCursor.moveToFirst();
        
        for (int i = 0; i < updateImgCount; i++)
        {
            NEWIMAGE im = new NEWIMAGE(myCursor.getInt(0), myCursor.getString(1), myCursor.getInt(2));
            imageList.add(im);
            if (CC.D)
		Log.i(TAG, "Read new image : " + im.shot_id + ", " + im.image_path + ", " + im.pid);
            myCursor.moveToNext();
        }
        
        myCursor.close();
        myDB.close();
        return updateImgCount;
    }
    
    int countUploadProj()
    {
	// Counts from scratch on each call, so repeated presses do not add up.
	int size = prjCount;
	updateProjCount = 0;
	for (int i = 0; i < size; i++)
	{
	    if (prjList.get(i).uploaded == 0)
	    {
		if (CC.D)
		    Log.i(TAG, prjList.get(i).name + " project was changed");
		updateProjCount++;
	    }
	}
	return updateProjCount;
    }
    
    /**
     * Resets the bar and the counts for a new pass and starts the upload thread. Both the upload
     * button and OK in the retry dialog call it; a retry reuses the lists the last pass left
     * behind. Example: 1 project and 3 images left give a bar maximum of 4.
     */
    void uploadToDropbox()
    {
	progBar.setMax(updateProjCount + updateImgCount);
	progBar.setProgress(0);
	
	successCount = 0;
	failCount = 0;
	
	startWorking();
	// No second press while this upload runs; MSG_UPLOAD_END enables the button again.
	uploadButton.setEnabled(false);
	new UploadToDropboxThread().start();
    }
    
    /**
     * Its MyHandler and its list references are created in uploadToDropbox, on the UI thread.
     */
    private class UploadToDropboxThread extends Thread
    {
	MyHandler handler = new MyHandler();
	// The lists this pass walks, kept so that onDestroy, or the next screen, does not change them
	// under the thread
	ArrayList<PROJ> prjList = Share.prjList;
	ArrayList<NEWIMAGE> imageList = Share.imageList;
	
	public void run()
	{
	    // Projects are walked from last to first. For each one, its page goes first if not yet
	    // sent, then each image with the same pid. Images are walked from the end because
	    // updateImgResult removes a sent row, which shifts only rows already visited.
	    for (int i = prjList.size()-1; i >= 0; i--)
	    {
		if (prjList.get(i).uploaded == 0)
		{
		    Log.i("uploadToDropbox", "projectList: " + prjList.get(i).name);
		    uploadProjToDropbox(prjList.get(i).pid, i, prjList.get(i).name);
		}
		for (int j = imageList.size()-1; j >= 0; j--)
		{
		    if (prjList.get(i).pid == imageList.get(j).pid)
		    {
			// The image is picked by row j, not by pid.
			uploadImageToDropbox(prjList.get(i).name, imageList.get(j).pid, j, i);
		    }
		}
	    }
	    
	    Message msg = handler.obtainMessage(MSG_UPLOAD_END);
	    handler.sendMessage(msg);
	}
	
	void uploadProjToDropbox(int pid, int rowNum, String projName)
	{
	    String destDir;
	    boolean res;
	    
	    // html
	    destDir = CU.getDestDir(pid, projName);
	    // The local page is destDir/name_pid.htm and goes to a Dropbox folder named after the
	    // project. Example: project Hall with pid 7 sends Hall_7.htm into /Hall.
	    String fileName = destDir + File.separator + projName + "_" + pid + ".htm";
	    String dbPath = "/" + projName;
	    
	    currentProjName = projName;
	    if (CC.D)
		Log.i("dropbox", "From:" + fileName + ", To: " + dbPath);
	    res = uploadFile(fileName, dbPath);
	    // Only a finished upload marks the project done, so a failed one stays pending for a retry
	    // pass.
	    if (res)
		updateProjResult(rowNum);
	}
	
	void uploadImageToDropbox(String projName, int pid, int rowNum, int projNum)
	{
        boolean res;
        String dbPath;
        
        String fname;

        // 1st, images in image dir
        fname = CU.getDestDirWithID(pid) + File.separator + imageList.get(rowNum).image_path;
        if (!new File(fname).exists()) 
        {
            // 2nd, images in CurrentProject projName dir
            fname = CU.getDestDirWithName(projName) + File.separator + imageList.get(rowNum).image_path;
            if (!new File(fname).exists()) 
            {
                // 3rd, there is no image
                CU.toastWarning(Share.this, R.string.Image_Upload_Failed);
                return;
            }
        }

        // The Dropbox folder comes from the project row, the same folder the project's page goes
        // to.
        dbPath = "/" + prjList.get(projNum).name;
        res = uploadFile(fname, dbPath);
        if (res)
            updateImgResult(rowNum);
	}
	boolean uploadFile(String fileName, String dbPath) 
	{
	    // The local path is passed as a file URI string, together with the Dropbox folder.
	    String uri = Uri.fromFile(new File(fileName)).toString();
	    
	    // UploadFiles runs on its own thread; this thread waits for its result, so only a finished
	    // upload counts as success and a failed one raises failCount.
	    FileMetadata uploaded = null;
	    try {
	    uploaded = new UploadFiles(Share.this, DropboxClientFactory.getClient(),
		new UploadFiles.Callback() 
		{
		    @Override
		    public void onUploadComplete(FileMetadata result) 
		    {
			String message = result.getName() + " size " + result.getSize() + " modified " +
				DateFormat.getDateTimeInstance().format(result.getClientModified());
			Toast.makeText(Share.this, message, Toast.LENGTH_SHORT).show();
		    }

		    @Override
		    public void onError(Exception e) 
		    {
		    Log.e("Share", "Failed to upload file.", e);
		    Toast.makeText(Share.this, "An error has occurred", Toast.LENGTH_SHORT).show();
		    }
		}).execute(uri, dbPath).get();
	    } catch (Exception e) {
		Log.e("Share", "Upload did not finish.", e);
	    }

	    // Each attempt moves either the success or the fail count by one and posts a progress
	    // message.
	    progressUpdate(uploaded != null);
	    return uploaded != null;
	}

	void updateImgResult(int row)
	{
	    // Marks the shot as sent so countNewImage skips it next time, then drops it from the list
	    // and from the pending count.
	    String query = "UPDATE MEASUREMENT SET UPLOAD_DROPBOX = 1 WHERE ID = " + imageList.get(row).shot_id;
	    CU.queryProcess(query, "", Share.this);
	    imageList.remove(row);
	    updateImgCount--;
	}
	
	void updateProjResult(int rowNum)
	{
	    // Saves the project's new status and also sets uploaded in memory, so a retry pass over
	    // the same list skips it.
	    CU.updateProjStatus(prjList.get(rowNum).pid, 0, 1, 1);
	    prjList.get(rowNum).uploaded = 1;
	    updateProjCount--;
	}
	
	void progressUpdate(boolean result)
	{
	    if (result)
		successCount++;
	    else
		failCount++;
	    
	    Message msg = handler.obtainMessage(MSG_PROGRESS_UPDATE);
            handler.sendMessage(msg);
	}
    }
    
    void displayMsg(int shortMsg, int detailMsg)
    {
	shortDesc.setText(shortMsg);
	detailDesc.setText(detailMsg);
    }
    
    /**
     * Runs on the looper of the thread that built it. Both worker threads build theirs on the UI
     * thread, so each case may change views.
     */
    private class MyHandler extends Handler
    {
	public void handleMessage(Message msg) 
	{
	    
	    switch (msg.what) 
	    {
	    case MSG_UPLOAD_END:
		stopWorking();
		uploadButton.setEnabled(true);
		// failCount is raised by progressUpdate(false) for each upload that failed; the retry
		// dialog then offers another pass.
		if (failCount > 0)
                {
                    new AlertDialog.Builder(Share.this)
            	    .setTitle(R.string.Ready_to_upload)
            	    .setMessage("\n" + getResources().getString(R.string.Try_again) + "\n")
            	    .setPositiveButton(getResources().getString(R.string.OK), mClick)
            	    .setNegativeButton(getResources().getString(R.string.Cancel), mClick)
            	    .show();
                }
		else
		{
		    shortDesc.setText(R.string.Finished_to_upload);
		}
		break;
		
	    case MSG_WORK_END:
		stopWorking();
		displayMsg(R.string.Ready_to_upload, R.string.Ready_to_upload_or_copy_files);
		break;
		
	    case MSG_PROGRESS_UPDATE:
		// The bar follows successes only, while failures show in the text. Example: a maximum of 5
		// with 3 sent and 2 failed leaves the bar at 3 of 5.
		detailDesc.setText(getResources().getString(R.string.Success) + ":" + successCount + ", " + 
			getResources().getString(R.string.Fail) + ":" + failCount);
		progBar.setProgress(successCount);
		break;
		
	    case MSG_WORK_HTMLERROR:
		stopWorking();
		displayMsg(R.string.Failed_to_make_HTML, R.string.Please_try_again_later);
		break;
		
	    default:
		break;
	    }
	}
    }
}
