/*
 * Drives the measuring screen of a Bluetooth laser rangefinder. It connects to the last used or
 * newly picked device through BluetoothChatService and probes the laser's command dialect with
 * "$MM" and "$BM". It sends mode commands from the buttons. MyMsgHandler reassembles received text
 * and parses "$PLTIT" sentences into the CG.gNewData slot at CG.gQidx, and the values are shown on
 * screen. The Save, MyCamera and DeviceListActivity screens are launched from here, and their
 * results come back through onActivityResult. State is shared through CG statics and static
 * fields, so the order onCreate, onResume, then handler events matters: views and the handler must
 * exist before the service reports anything.
 */
package com.syvara.lasermeasure;

import static com.syvara.lasermeasure.CC.BD;
import static com.syvara.lasermeasure.CC.D;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Measuring screen: it handles the buttons, the header icons touched for help and Bluetooth scan,
 * and the results of the activities it starts.
 */
public class Measure extends Activity implements View.OnClickListener, View.OnTouchListener, RadioGroup.OnCheckedChangeListener{
	
	private static final String TAG = "Measure";	
	
	/**
	 * Preferences key under which the address of the last connected device is committed.
	 */
	public static final String LAST_MAC_ADDRESS = "MACaddress";
	private String mConnectedDeviceName = null;
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Set to true on each onResume and to false in onDestroy; retryConnect only starts a
	 * connection while it is true.
	 */
	private static boolean autoConnect = true;
	private SharedPreferences mPreferences = null;
	public static Boolean mRetry = false;
	/**
	 * True after onDestroy and false after onResume; retryConnect does nothing while it is true.
	 */
	public static Boolean mBackground = false;
	/**
	 * Loaded in setupChat with "0" as the default when no address has been stored. It is replaced
	 * when a device is picked from the list or a device reports its address after connecting.
	 */
	public static String mLastMACaddress;
	/**
	 * Set after a device is picked from the list, so the next retryConnect connects to it even if
	 * it is not among the bonded devices; the connect attempt clears it.
	 */
	private static Boolean mConnectionRequested = false;

	protected static ImageView mHdrBtStatus;
	protected static TextView mHdrTitle;
	protected ImageView mHdrInfoBasic;
	
	public static Date mLastSaveTime;
	public static Date mLastSavePreview;
	Calendar capturedTime;
	
	private static Button mBtnDistance, mBtnHeight, mBtnMissing, mBtnAngle, mBtnCameraPreview, mBtnSave;
	private static CheckBox mChkUseCamera, mChkAutoStore;
	private Boolean isHeightMode = false;
	private Boolean isMissingMode = false;
	
	private static TextView mHD, mSD, mVD, mSLP, mINC, mAZ;
	private static TextView mProjInfo, mCatInfo, mSubcatInfo;
	private static ImageView mImgResult;
	/**
	 * True while a captured image at imageFile belongs to the pending shot; it decides whether
	 * Save and the camera get that path and whether onDestroy deletes the file.
	 */
	private static boolean bNewImage;
	/**
	 * True from a parsed sentence until it is stored or the screen is cleaned; saveData refuses to
	 * run without it.
	 */
	private static boolean bNewData;

	/**
	 * Temporary image path, built in onActivityResult from the tmp directory and the current
	 * slot's imagePath.
	 */
	String imageFile;
	
	public static int mSavingImageCount;
	 
	/**
	 * Counts connect attempts made by retryConnect, up to CC.RETRY_COUNT. It is reset when a
	 * device is picked and in onCreate.
	 */
	static int retryCount;
	
	/**
	 * Static, so the connection outlives a single instance of this activity; a new instance
	 * re-points it at its own handler through changeHandler.
	 */
	public static BluetoothChatService mChatService = null;
	
	/**
	 * Accumulates text across MESSAGE_READ events, because a sentence can arrive split over
	 * several reads.
	 */
	private String myBuffer;
	/**
	 * Set for an 8-field "HV" sentence; parsingData then reads only INC and clears it.
	 */
	private static Boolean smallString = false;
	/**
	 * Set for an "ML" sentence with other than 10 fields; parsingData then skips AZ and reads INC
	 * and SD two fields earlier.
	 */
	private static Boolean otherString = false;
	/**
	 * Current measuring mode (CC.MSRE_*), taken from a "$BM,<d>" reply or from a sentence header;
	 * display formatting depends on it.
	 */
	int gMeasureMode = 0;
	
	/**
	 * Static, and created only when null; onDestroy sets it to null so the next onCreate builds
	 * one tied to the new instance.
	 */
	static MyMsgHandler mHandler = null;
	/**
	 * Last bitmap decoded by displayImage, recycled in onDestroy.
	 */
	Bitmap bmImage = null;
	Bitmap bMapRotate = null;

	
	/**
	 * Binds all views and listeners, shows the project, category and subcategory from CG, and
	 * creates the message handler. It ends the activity when the device has no Bluetooth adapter.
	 * Bluetooth itself is started later, in onResume.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (D) Log.d(TAG, "++onCreate++");
        
        if (D) Log.i("OnCreate", "Version: " + Build.VERSION.SDK_INT);
        if (D) Log.i("onCreate", "Model: " + Build.MODEL);
        
        //Set layout
        setContentView(R.layout.activity_measure);
        
        //Get Preference
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        // Set up the custom title
        mHdrTitle = (TextView) findViewById(R.id.title);
        mHdrTitle.setText(R.string.Measure);
        
        mHdrInfoBasic = (ImageView) findViewById(R.id.info_basic);
        mHdrInfoBasic.setImageResource(R.drawable.help);
        mHdrInfoBasic.setOnTouchListener(this);
        
        mHdrBtStatus = (ImageView) findViewById(R.id.bluetooth_img);
        mHdrBtStatus.setImageResource(R.drawable.bt_black);
        mHdrBtStatus.setOnTouchListener(this); 
        
        //Button for mode
        mBtnDistance = (Button) findViewById(R.id.buttonDistance);
        mBtnDistance.setOnClickListener(this);
        mBtnHeight= (Button) findViewById(R.id.buttonHeight);
        mBtnHeight.setOnClickListener(this);
        mBtnMissing = (Button) findViewById(R.id.buttonMissing);
        mBtnMissing.setOnClickListener(this);
        mBtnAngle= (Button) findViewById(R.id.buttonAngle);
        mBtnAngle.setOnClickListener(this);
        
        //Check box for camera and autosave option
        mChkUseCamera = (CheckBox)findViewById(R.id.chkUseCamera);
        mChkUseCamera.setOnClickListener(this);
        mChkUseCamera.setVisibility(View.INVISIBLE);
        mChkAutoStore = (CheckBox)findViewById(R.id.chkAutoStore);
        mChkAutoStore.setOnClickListener(this);
        
        //Labels for HD, SD, VD, INC,SLP, AZ
        mHD = (TextView) findViewById(R.id.textHD);
        mSD = (TextView) findViewById(R.id.textSD);
        mVD = (TextView) findViewById(R.id.textVD);
        mINC = (TextView) findViewById(R.id.textINC);
        mSLP = (TextView) findViewById(R.id.textSLP);
        mAZ = (TextView) findViewById(R.id.textAZ);
        
        //Project name, CAT, SubCAT on Measd bottom.
        mProjInfo = (TextView) findViewById(R.id.projInfo);
        mProjInfo.setText(CG.gProjName);
        mCatInfo = (TextView) findViewById(R.id.catInfo);
        mCatInfo.setText(CG.gCat);
        mSubcatInfo = (TextView) findViewById(R.id.subcatInfo);
        mSubcatInfo.setText(CG.gSubCat);
        
        //Camera Preview and Save
        mBtnCameraPreview = (Button) findViewById(R.id.buttonPreview);
        mBtnCameraPreview.setOnClickListener(this);
        mImgResult = (ImageView)findViewById(R.id.imgCameraResult);
        mBtnSave = (Button)findViewById(R.id.save_btn);
        mBtnSave.setOnClickListener(this);
        
        if (D) Log.i("OnCreate", "HD: " + mHD + ", value: test");
        
        //Handler
        if(mHandler == null) {
            mHandler = new MyMsgHandler();
            if (D) Log.e(TAG, "mHandler was NULL, new mHandler : " + mHandler);
		}
        
        // Get local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();     

        // If the adapter is null, then Bluetooth is not supported
        if (mBtAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        
        if(D) Log.i("OnCreate", "BT Not Null");
        
        mChkUseCamera.setChecked(true);
        mChkAutoStore.setChecked(false);
        bNewImage = false;
        bNewData = false;
        retryCount = 0;
        
	}// end of onCreate

	public void onStart(){
		super.onStart();
		if(D)Log.e(TAG, "++ ON START ++, gProjUnit: " + CG.gProjUnit);
	}
	
	/**
	 * When the adapter is off, this asks the user through the system dialog; that result is
	 * handled under CC.REQUEST_ENABLE_BT in onActivityResult, which calls setupChat.
	 */
	void turnOnBluetooth(){

	    if (!mBtAdapter.isEnabled()) {
	        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	        startActivityForResult(enableIntent, CC.REQUEST_ENABLE_BT);
	    }

	    // The enable request is answered asynchronously, so after a request this check is normally
	    // skipped and the setup happens in onActivityResult. An existing static service only gets
	    // this instance's handler.
	    if (mBtAdapter.isEnabled()) {
	    	if (mChatService == null) 
	    		setupChat();
			else 
				changeHandler();
	    }
	}

	/**
	 * Runs on each return to the screen. It enables Bluetooth and restores the handler. It
	 * refreshes the values after the camera screen, then probes the laser's mode if connected or
	 * starts a connection if not.
	 */
	public synchronized void onResume() {
		super.onResume();
		autoConnect = true;
		turnOnBluetooth();

		if(mHandler == null) {
            mHandler = new MyMsgHandler();
            if (D) Log.e(TAG, "mHandler was NULL, new mHandler : " + mHandler);
		}

		// ATVT_CAMERA means the camera activity was active. On return, auto-store clears the
		// screen because that shot was already stored; otherwise the current slot is shown again.
		if(CG.gActivity == CC.ATVT_CAMERA) {
	        if(mChkAutoStore.isChecked())
	        	cleanData();
	        else displayAllData();	
		}
		
		// Marks this activity as the current one; the read handler checks for ATVT_CAMERA to send
		// shots on to the camera.
		CG.gActivity = CC.ATVT_MEASURE;
		if(D)Log.i(TAG, "onResume: gActivity : " + CG.gActivity);	
        
		mBackground = false;
		
        if(D) Log.e(TAG, "+ ON RESUME, last MAC: " + mLastMACaddress);
               
        if(D) Log.i("onResume", "mChatService:" + mChatService);
        
        // When connected, checkMode re-learns which command dialect the laser uses; when not,
        // retryConnect tries the last device.
        if( CG.gBtConnected == true )
		{
			mHdrBtStatus.setImageResource(R.drawable.bt_white);
			checkMode();
		}
		else
		{
			mHdrBtStatus.setImageResource(R.drawable.bt_black);
			retryConnect();
		}
	}
	
	public synchronized void onPause() {
        super.onPause();	
        if(D) Log.e(TAG, "- ON PAUSE -");
	}
	
	public void onStop() {
        super.onStop();	
        if(D) Log.e(TAG, "-- ON STOP --");
    }
	
	/**
	 * Tears down this screen's part of the shared state. It deletes an unsaved temporary image,
	 * stops and drops the static service, and marks Bluetooth as disconnected. It also cancels a
	 * pending "$BM" probe and drops the static handler so a later instance does not reuse one
	 * bound to this activity.
	 */
	public void onDestroy() {
        super.onDestroy();
        if (bNewImage) {
        	File imageToDelete = new File(imageFile);
        	if (imageToDelete.exists() && !imageToDelete.isDirectory())
        		imageToDelete.delete();
        }
        
        mBackground = true;
        
        if(D) Log.e(TAG, "--- ON DESTROY ---");
        
        //Set objects to null
        if(bmImage != null) bmImage.recycle();
        if(bMapRotate != null) bMapRotate.recycle();
        
		mPreferences = null;
		
		autoConnect = false;
		if (mChatService != null) {
			mChatService.setState(BluetoothChatService.STATE_NONE);
			mChatService.stop();
			mChatService = null;	
		}
		CG.gBtConnected = false;
		// Without this, mSendBM could still fire after the service was stopped.
		mModeHandler.removeCallbacks(mSendBM);
		mHandler = null;
    }
	
	
	@Override
	public void onClick(View v) {
		
		// Each mode button sends the command in the dialect chosen by CG.g200X: "$BM,<1..4>" when
		// a "$BM" reply was seen, else "$MM,<code>". The $MM codes 0, 4, 6 and 3 are the same
		// digits that the handler reads back from "$0", "$4", "$6" and "$3" replies. The button is
		// highlighted at once, without waiting for the laser.
		switch(v.getId()){
		case R.id.buttonDistance:
			if(CG.g200X == 1) {
				this.sendMessage("$BM,1"); 
			} else {
				this.sendMessage("$MM,0"); 
			}
			displayDataMode(CC.MSRE_DISTANCE);
			break;
		case R.id.buttonHeight:
			if(CG.g200X == 1) {
				this.sendMessage("$BM,2");
			} else {
				this.sendMessage("$MM,4");
			}
			displayDataMode(CC.MSRE_HEIGHT);			
			break;
		case R.id.buttonMissing:
			if(CG.g200X == 1) {
				this.sendMessage("$BM,3"); 
			} else {
				this.sendMessage("$MM,6");
			}
			displayDataMode(CC.MSRE_MISSING);
			break;
		case R.id.buttonAngle:
			if(CG.g200X == 1) {
				this.sendMessage("$BM,4");
			} else {
				this.sendMessage("$MM,3"); 
			}
			displayDataMode(CC.MSRE_ANGLE);
			break;
		case R.id.chkUseCamera:
			break;
		case R.id.chkAutoStore:
			break;
		// The camera gets the current queue slot, the auto-store flag, and the pending image path
		// or "NONE" when no image is pending.
		case R.id.buttonPreview:
			if(mChkUseCamera.isChecked() == true) {
				Intent cameraIntent = new Intent(this, MyCamera.class);
				cameraIntent.putExtra(CC.INDEX, CG.gQidx);				
				cameraIntent.putExtra(CC.AUTO_SAVE, mChkAutoStore.isChecked());
				if(bNewImage) {
					cameraIntent.putExtra("name", imageFile);
				}
				else{
					cameraIntent.putExtra("name", "NONE");
				}
				startActivityForResult(cameraIntent, CC.REQUEST_CAMERA);
			} else {
				CU.toastWarning(this, R.string.check_use_camera_first);
			}
			break;
		case R.id.save_btn:
			// Saving is blocked unless the app is licensed or the build has CC.TEST set.
			if(!CG.gLicensed && !CC.TEST) {
				CU.longWarning(this, R.string.Validation_warn);
				return;
			}
			saveData();
			break;
		}//End of switch
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		// Returning false leaves the touch unconsumed.
		switch(v.getId()){
		case R.id.info_basic:
			Intent help = new Intent(this, Help.class);
			help.putExtra("title", getResources().getString(R.string.Help));
			help.putExtra("url", "file:///android_asset/help_measure_android.htm");
			startActivity(help);
			break;
		case R.id.bluetooth_img:
			scanBluetooth();
			break;
		}
		return false;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			switch(keyCode){
			// Finishing leads to onDestroy, which stops the Bluetooth service.
			case KeyEvent.KEYCODE_BACK:
				if(D)Log.i(TAG, "Back Button pressed");
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}
	

	/**
	 * g200X is cleared first and only a reply in the message handler sets it. "$BM" goes out two
	 * seconds later, from the handler, unless a "$BM" reply set g200X meanwhile; the UI and the
	 * replies run during the wait.
	 */
	public void checkMode(){
		if(CG.gBtConnected) {
			CG.g200X = 0;
			this.sendMessage("$MM");
			
			if(CG.g200X == 0) {
				mModeHandler.removeCallbacks(mSendBM);
				mModeHandler.postDelayed(mSendBM, 2000);
			}						
		}
	}
	
	private final Handler mModeHandler = new Handler();
	private final Runnable mSendBM = new Runnable() {
		public void run() {
			if(CG.g200X == 0) {
				sendMessage("$BM");
				if(D) Log.i("checkMode", "sent $BM"); 
			}
		}
	};
	
	/**
	 * Opens the Save activity for the shot in the current slot, passing the image path or "NA".
	 */
	public void saveData() {
				
		if(!bNewData) {
			CU.toastWarning(this, R.string.no_new_data);
			return;
		}
				
		Intent saveIntent = new Intent(this, Save.class);

		if(bNewImage) {
			saveIntent.putExtra("name", imageFile);
			if(D) Log.i("saveData", "imageFile: " + imageFile + ", idx: " + CG.gQidx);
		}
		else{
			saveIntent.putExtra("name", "NA");
			if(D) Log.i("saveData", "imageFile: NA, idx: " + CG.gQidx);
		}
		
		saveIntent.putExtra(CC.INDEX, CG.gQidx);
		
		// The queue index goes round five slots, 0..4, and moves forward before Save runs, so the
		// next shot does not overwrite the one being saved; the Save activity gets the old index
		// as CC.INDEX, and a cancelled Save moves it back (onActivityResult).
		CG.gQidx = (CG.gQidx + 1)%5;
		startActivityForResult(saveIntent, CC.REQUEST_SAVE_DATA);
	}
	
	/**
	 * Stores shot nIdx directly in the database without the Save screen, under the current project
	 * and category, with the localized "Auto" name and empty notes.
	 */
	public void autoSaveData(int nIdx) {
		if(D) Log.i(TAG, "autoSaveData, idx: " + nIdx);
		
		CG.gNewData[nIdx].pid = CG.gProjID;
		CG.gNewData[nIdx].shotName = getResources().getString(R.string.Auto);
		CG.gNewData[nIdx].catName = CG.gCat;
		CG.gNewData[nIdx].subCatName = CG.gSubCat;
		CG.gNewData[nIdx].shotNotes = "";
		
		// Moves a pending image for this slot before the insert.
		if(bNewImage) {
			CU.moveImage(nIdx);
		}
		
		// The flags are cleared before the insert, so a failed insert still drops the pending shot
		// from the screen state.
		bNewData = false;
		bNewImage = false;
			
		if( CU.insertShotToDB(nIdx) ) {
		   	CU.toastWarning(this, R.string.Saved_successfully);
		}
        else {
        	CU.toastWarning(this, R.string.Failed_to_save_data);
        }
		
        // Advances the queue index like saveData; there is no step back here when the insert
        // fails.
        CG.gQidx = (CG.gQidx + 1)%5;

	}
	
	
	/**
	 * Order: stop at the retry cap or while destroyed, create the service if needed, mark
	 * disconnected, start the service, then connect. The counter grows only when a connect is
	 * actually attempted, so with CC.RETRY_COUNT attempts made, later calls return at once. A
	 * retry message from the service calls this method again.
	 */
	public void retryConnect()
	{
		Log.i(TAG, "retryConnect:: Retry connect every XX seconds, mLastMACaddress: " + mLastMACaddress + " - " + retryCount);
		mRetry = false;
		
		if(retryCount >= CC.RETRY_COUNT)
			return;
		
		if(mBackground) {
			return;
		}
		
		if (mChatService == null) {
    		setupChat();	
        }
		
		if(D) Log.d(TAG, "BluetoothChat::retryConnect mChatService.state != STATE_CONNECTED ");
		CG.gBtConnected = false;
		mHdrBtStatus.setImageResource(R.drawable.bt_black);
		mChatService.start();		
		if(autoConnect)
		{
			if(D) Log.d(TAG, "BluetoothChat::onResume - try to auto connect");	
			// A connect is tried for a device just picked from the list, or if the saved address
			// is among the bonded devices. The default "0" from setupChat never matches a device,
			// so a fresh install shows the toast instead.
			if(mConnectionRequested || existLastDevice()) {
				// Counts this attempt toward CC.RETRY_COUNT.
				retryCount++;
				if(D) Log.d(TAG, "BluetoothChat::onResume - existLastDevice==true, mLastMACAddress: " + mLastMACaddress);
				mConnectionRequested = false;
				BluetoothDevice device = mBtAdapter.getRemoteDevice(mLastMACaddress);
				
				if(D) Log.d(TAG, "BluetoothChat::onResume - cancelDiscovery() ");
				mBtAdapter.cancelDiscovery();
				mChatService.connect(device);
			} else {
				if(D) Log.d(TAG, "BluetoothChat::onResume - No last connected device");
				Toast.makeText(this, R.string.Could_not_find_the_last, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Compares each bonded device's address string exactly with mLastMACaddress. With no bonded
	 * devices, or no match, it returns false.
	 */
	private boolean existLastDevice(){
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		String deviceAddress;
		 
		if (pairedDevices.size() > 0) {
	        // Loop through paired devices
	        for (BluetoothDevice device : pairedDevices) {	        	
	        	deviceAddress = device.getAddress();
	        	if (deviceAddress.equals(mLastMACaddress)){
	        		if(D) Log.i(TAG, "FOUND - paired device:" + device.getAddress() + " last connected:" + mLastMACaddress);
	        		return true;
	            }
	        	
	        	if(D) Log.i(TAG, "paired device:" + device.getAddress() + " last connected:" + mLastMACaddress);
	        }
		}
		return false;
	}

	/**
	 * Creates the service wired to the current static handler and reloads the last address from
	 * preferences, so the value in memory matches what was last committed.
	 */
	private void setupChat() {
        Log.d("Measure", "setupChat()");

        // Initialize the BluetoothChatService to perform bluetooth connections
        mChatService = new BluetoothChatService(this, mHandler);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mLastMACaddress = mPreferences.getString(LAST_MAC_ADDRESS, "0");
		Log.d("Measure", "finish setupChat(), mLastMACAddress: " + mLastMACaddress);

    }
	
	/**
	 * Re-points the existing service at this instance's handler, so its events reach the screen
	 * now showing.
	 */
	private void changeHandler() {

        mChatService.BluetoothChangeHandler(mHandler);
        
	}
	
	/**
	 * Decodes the file at full size and shows it. A missing file leaves the view unchanged, and an
	 * OutOfMemoryError only shows a toast.
	 */
	private void displayImage(ImageView imgView, String name) {
		
		File newImgFile = new File(name);
   	    
   	    try {
   	        if(newImgFile.exists()){
   	        	bmImage = BitmapFactory.decodeFile(newImgFile.getAbsolutePath());
   	        	imgView.setImageBitmap(bmImage);
   	        }
   	    }
   	    
   	    catch(OutOfMemoryError e) {
   	    	Log.e("onActivityResult", e.toString());
   	    	Toast.makeText(this, R.string.Too_large_to_load_image, Toast.LENGTH_SHORT).show();
   	    }
	}
	
	
	/**
	 * Writes a command to the laser only while CG.gBtConnected is true; otherwise it shows a
	 * warning. An empty string sends nothing. The bytes use the platform default charset of
	 * String.getBytes().
	 */
	private void sendMessage(String message) {
		if (CG.gBtConnected == false) {
			CU.shortWarning(this, R.string.Not_connected);
			return;
		}

		if(BD) Log.i("sendMessage", "I will send(str): " + message);    	
    	// Check that there's actually something to send
        if (message.length() > 0) {

            if (mChatService == null)
            	setupChat();
            
            if (mChatService != null) {
            	// Get the message bytes and tell the BluetoothChatService to write
                byte[] send = message.getBytes(); 
                mChatService.write(send);
            }
        }
    }
	
	
	/**
	 * Fills the CG.gNewData slot at CG.gQidx from a comma-split sentence and shows each value.
	 * arr[1] is the header, and values come in value/unit pairs from index 2. Distances are
	 * converted to CG.gProjUnit, the INC unit is kept as received, and the AZ unit is mapped
	 * through CU.convToU. An unknown mode returns false without filling anything.
	 */
	private boolean parsingData(String[] arr, int mode) {
		
		if(D) Log.i("parsingData", "Laser data mode: " + mode + ", CG.gProjUnit: " + CG.gProjUnit);
		String curUnit;
		int extra = 0;
		resetScreen();
		
		CG.gNewData[CG.gQidx].dataType = mode;
		curUnit = CG.gProjUnit;
		
		switch(mode) {
		case CC.MSRE_MISSING:
		case CC.MSRE_DISTANCE:
			//HD,CD,AZ,INC,SD
			if(smallString) {
				// Short 8-field HV form: only INC is read. HD, SD, VD, SLP and AZ keep the zero
				// and "NA" values written by resetData.
				CG.gNewData[CG.gQidx].inc = CU.ToFloat(arr[6]);
				CG.gNewData[CG.gQidx].incUnit = arr[7];
				displayData(mINC, CG.gNewData[CG.gQidx].inc, CG.gNewData[CG.gQidx].incUnit, "INC");
				smallString = false;			
			}
			else {			
				// Full layout: HD at 2-3, AZ at 4-5, INC at 6-7, SD at 8-9. In the short ML form,
				// extra is -2, so INC comes from 4-5 and SD from 6-7.
				CG.gNewData[CG.gQidx].hd = CU.convDistanceUnitFrom(CU.ToFloat(arr[2]), arr[3], CG.gProjUnit);
				CG.gNewData[CG.gQidx].hdUnit = curUnit;
				displayDistanceData(mHD, CG.gNewData[CG.gQidx].hd, CG.gNewData[CG.gQidx].hdUnit, "HD");
								
				if(gMeasureMode == CC.MSRE_DISTANCE || gMeasureMode == CC.MSRE_MISSING){
					if(otherString) {
						// Short missing line data has no AZ fields
						if(mode == CC.MSRE_MISSING) extra = -2;
					}
					else {
						CG.gNewData[CG.gQidx].az = CU.ToFloat(arr[4]);
						CG.gNewData[CG.gQidx].azUnit = CU.convToU(arr[5]);
						displayData(mAZ, CG.gNewData[CG.gQidx].az, CG.gNewData[CG.gQidx].azUnit, "AZ");
					}
				}
				
				CG.gNewData[CG.gQidx].inc = CU.ToFloat(arr[6+extra]);
				CG.gNewData[CG.gQidx].incUnit = arr[7+extra];
				displayData(mINC, CG.gNewData[CG.gQidx].inc, CG.gNewData[CG.gQidx].incUnit, "INC");

				CG.gNewData[CG.gQidx].sd = CU.convDistanceUnitFrom(CU.ToFloat(arr[8+extra]), arr[9+extra], CG.gProjUnit);
				CG.gNewData[CG.gQidx].sdUnit = curUnit;
				displayDistanceData(mSD, CG.gNewData[CG.gQidx].sd, CG.gNewData[CG.gQidx].sdUnit, "SD");
				
				//vd calculation
				if(CG.gNewData[CG.gQidx].incUnit.equals("R"))
					//vd = ld(m) * tan(ang in rad)
					 CG.gNewData[CG.gQidx].vd = CG.gNewData[CG.gQidx].hd * (float) Math.tan(CG.gNewData[CG.gQidx].inc);
				else
					//vd = ld(m) * (tan(pi * ang/180))
					 CG.gNewData[CG.gQidx].vd = (float) (CG.gNewData[CG.gQidx].hd * Math.tan(CG.gNewData[CG.gQidx].inc * CC.PI / 180.0));
				CG.gNewData[CG.gQidx].vdUnit = curUnit;
				displayDistanceData(mVD, CG.gNewData[CG.gQidx].vd, CG.gNewData[CG.gQidx].vdUnit, "VD");
				
				//slp = ( vd / hd ) * 100
				CG.gNewData[CG.gQidx].slp = ((CG.gNewData[CG.gQidx].vd/CG.gNewData[CG.gQidx].hd) * 100);
				CG.gNewData[CG.gQidx].slpUnit = "%";
				displayData(mSLP, CG.gNewData[CG.gQidx].slp, CG.gNewData[CG.gQidx].slpUnit, "SLP");
			}
			break;
		case CC.MSRE_HEIGHT:
			//VD
			CG.gNewData[CG.gQidx].vd = CU.convDistanceUnitFrom(CU.ToFloat(arr[2]), arr[3], CG.gProjUnit);
			CG.gNewData[CG.gQidx].vdUnit = curUnit;
			displayDistanceData(mVD, CG.gNewData[CG.gQidx].vd, CG.gNewData[CG.gQidx].vdUnit, "HT");		
			break;
		case CC.MSRE_ANGLE:
			//INC
			CG.gNewData[CG.gQidx].inc = CU.ToFloat(arr[2]);
			CG.gNewData[CG.gQidx].incUnit = arr[3];
			displayData(mINC, CG.gNewData[CG.gQidx].inc, CG.gNewData[CG.gQidx].incUnit, "INC");
			break;
		default:
			return false;
		}
		return true;
	}// end of parsingData()
	
	
	/**
	 * Shows "<label>: <NA_L>" when the unit is "NA" or CC.NA_L. Otherwise it shows two decimals,
	 * e.g. ("INC", 12.5f, "D") gives "INC: 12.50 D". String.format uses the default locale, so the
	 * decimal separator follows the device.
	 */
	@SuppressLint("DefaultLocale")
	private void displayData(TextView tv, float v, String u, String t){
		
		tv.setText(((u.equals("NA") || u.equals(CC.NA_L))?String.format("%s: %s", t, CC.NA_L):String.format("%s: %4.2f %s", t, v, u)));
		
	}   

	/**
	 * Distance formatting is left to CU.dataToDisplay, which also gets the current mode.
	 */
	private void displayDistanceData(TextView tv, float v, String u, String t){
		tv.setText( CU.dataToDisplay(t, v, u, gMeasureMode));
	}
	
	/**
	 * Redraws the current slot's values for the current mode. AZ is shown only in distance mode.
	 * Fields that the mode does not use are not touched, so they keep whatever text they had.
	 */
	public void displayAllData() {
		if(D) Log.i("displayAllData", "mHD: " + mHD + ", value: " + mHD.getText());
		
		switch(gMeasureMode) {
		case CC.MSRE_DISTANCE:
		case CC.MSRE_MISSING:
			displayDistanceData(mHD, CG.gNewData[CG.gQidx].hd, CG.gNewData[CG.gQidx].hdUnit, "HD");
			if(gMeasureMode == CC.MSRE_DISTANCE) {
				displayData(mAZ, CG.gNewData[CG.gQidx].az, CG.gNewData[CG.gQidx].azUnit, "AZ");
			}
			displayData(mINC, CG.gNewData[CG.gQidx].inc, CG.gNewData[CG.gQidx].incUnit, "INC");
			displayDistanceData(mSD, CG.gNewData[CG.gQidx].sd, CG.gNewData[CG.gQidx].sdUnit, "SD");
			displayDistanceData(mVD, CG.gNewData[CG.gQidx].vd, CG.gNewData[CG.gQidx].vdUnit, "VD");
			displayData(mSLP, CG.gNewData[CG.gQidx].slp, CG.gNewData[CG.gQidx].slpUnit, "SLP");
			break;
		case CC.MSRE_HEIGHT:
			displayDistanceData(mVD, CG.gNewData[CG.gQidx].vd, CG.gNewData[CG.gQidx].vdUnit, "HT");
			break;
		case CC.MSRE_ANGLE:
			displayData(mINC, CG.gNewData[CG.gQidx].inc, CG.gNewData[CG.gQidx].incUnit, "INC");
			break;
		}

	}

	/**
	 * Drops the pending shot and image flags. If a shot has been saved (CG.gLastSaved is not -1),
	 * it shows that slot's values and its stored image from the project directory; otherwise it
	 * blanks the screen.
	 */
	public void cleanData() {
		
		bNewImage = false;
		bNewData = false;
		
		if(CG.gLastSaved != -1) {
			//Display saved data
			displayDistanceData(mHD, CG.gNewData[CG.gLastSaved].hd, CG.gNewData[CG.gLastSaved].hdUnit, "HD");
			displayDistanceData(mVD, CG.gNewData[CG.gLastSaved].vd, CG.gNewData[CG.gLastSaved].vdUnit, "VD");
			displayDistanceData(mSD, CG.gNewData[CG.gLastSaved].sd, CG.gNewData[CG.gLastSaved].sdUnit, "SD");
			displayData(mSLP, CG.gNewData[CG.gLastSaved].slp, CG.gNewData[CG.gLastSaved].slpUnit, "SLP");
			
			displayData(mINC, CG.gNewData[CG.gLastSaved].inc, CG.gNewData[CG.gLastSaved].incUnit, "INC");
			displayData(mAZ, CG.gNewData[CG.gLastSaved].az, CG.gNewData[CG.gLastSaved].azUnit, "AZ");
						
			String imagePath = CU.getDestDir(CG.gNewData[CG.gLastSaved].pid, CG.gProjName) + File.separator + CG.gNewData[CG.gLastSaved].imagePath;
			displayImage(mImgResult, imagePath);
		} else {
			resetScreen();
		}
		
	}
	
	/**
	 * Puts back the bare labels and the default preview picture.
	 */
	public void resetScreen() {
		
		mHD.setText("HD");
		mSD.setText("SD");
		mVD.setText("VD");
		mINC.setText("INC");
		mSLP.setText("SLP");
		mAZ.setText("AZ");
		mImgResult.setImageResource(R.drawable.default_preview);
		
	}
	
	/**
	 * Zeroes the values of slot idx and sets every unit and the image path to "NA", so displayData
	 * prints NA for anything the next sentence does not fill.
	 */
	public void resetData(int idx) {
		CG.gNewData[idx].hd = 0.0f;
		CG.gNewData[idx].vd = 0.0f;
		CG.gNewData[idx].sd = 0.0f;
		CG.gNewData[idx].slp = 0.0f;
		CG.gNewData[idx].inc = 0.0f;
		CG.gNewData[idx].az = 0.0f;
		
		CG.gNewData[idx].hdUnit = "NA";
		CG.gNewData[idx].vdUnit = "NA";
		CG.gNewData[idx].sdUnit = "NA";
		CG.gNewData[idx].slpUnit = "NA";
		CG.gNewData[idx].incUnit = "NA";
		CG.gNewData[idx].azUnit = "NA";
		CG.gNewData[idx].imagePath = "NA";
	}

	
	/**
	 * Highlights the one button for the mode and resets the rest. An unknown mode resets all of
	 * them. The height and missing flags make the read handler ignore sentences of other types.
	 */
	public void displayDataMode(int mode){
		switch(mode){
		case CC.MSRE_DISTANCE:
			pressedButton(mBtnDistance);
			defaultButton(mBtnAngle);
			defaultButton(mBtnHeight);
			defaultButton(mBtnMissing);
			isMissingMode = false;
			isHeightMode = false;
			break;
		case CC.MSRE_HEIGHT:
			defaultButton(mBtnDistance);
			defaultButton(mBtnAngle);
			pressedButton(mBtnHeight);
			defaultButton(mBtnMissing);
			isMissingMode = false;
			isHeightMode = true;
			break;
		case CC.MSRE_MISSING:
			defaultButton(mBtnDistance);
			defaultButton(mBtnAngle);
			defaultButton(mBtnHeight);
			pressedButton(mBtnMissing);
			isMissingMode = true;
			isHeightMode = false;
			break;
		case CC.MSRE_ANGLE:
			defaultButton(mBtnDistance);
			pressedButton(mBtnAngle);
			defaultButton(mBtnHeight);
			defaultButton(mBtnMissing);
			isMissingMode = false;
			isHeightMode = false;
			break;
		default:
			defaultButton(mBtnDistance);
			defaultButton(mBtnAngle);
			defaultButton(mBtnHeight);
			defaultButton(mBtnMissing);
			isMissingMode = false;
			isHeightMode = false;
			break;
		}
	}
	
	public void pressedButton(Button btn){
		btn.setBackgroundResource(R.drawable.btn_white2);
		btn.setTextColor(CC.COLOR_LIGHTBLACK);
	}
	
	public void defaultButton(Button btn){
		btn.setBackgroundResource(R.drawable.btn_black2);
		btn.setTextColor(Color.WHITE);
	}

	/**
	 * Called before onResume when a started activity returns, so state set here, such as
	 * mConnectionRequested, is acted on by the onResume that follows.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(D) Log.d(TAG, "onActivityResult - requestCode " + requestCode + " resultCode " + resultCode);
		
		switch (requestCode) {
		case CC.REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
                // Stops and drops the old service and marks it disconnected. The new address is
                // committed only if it differs. Setting mConnectionRequested and a zero retry
                // count lets onResume's retryConnect connect to this device even if it is not
                // bonded.
                String address = data.getExtras()
                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                
                if(mChatService != null) {
        			mChatService.stop();
        			mChatService = null;
        		}
                
                CG.gBtConnected = false;
                
                if( mLastMACaddress.equals( address) == false ) {
                	SharedPreferences.Editor ed = mPreferences.edit();
    				ed.putString(LAST_MAC_ADDRESS, address);
    				ed.commit();
    				mLastMACaddress = address;
                	Log.i(TAG, "REQUEST_CONNECT_DEVICE - Save address as Last connect: " + mLastMACaddress);
                }
				
    			Log.i(TAG, "REQUEST_CONNECT_DEVICE - LastMAC: " + mLastMACaddress);
    			retryCount = 0;
    			mConnectionRequested = true;
            }
            break;
			
		case CC.REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				if (mChatService == null) 
		    		setupChat();
			} 
			else {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				// Bluetooth was refused, so the screen is left.
				super.onBackPressed();
			}
			break;
			
		case CC.REQUEST_SETTING_OPTIONS:
			Log.i("REQUEST_SETTING_OPTIONS", "return from Option menu");
			break;
		
		case CC.REQUEST_CAMERA:
			// With auto-store on, the camera side handled this shot, so the screen shows the last
			// saved shot instead.
			if(mChkAutoStore.isChecked()) {
				cleanData();
				return;	
			}
			
			if(resultCode == Activity.RESULT_OK) {
				bNewImage = true;
				if(D) Log.i("Return Camera", "Image was captured, size: " + data.getIntExtra("size", 0));
				
				String receivedName = data.getStringExtra("name");							
		        if(D) Log.i("onActivityResult", "get parameter name: " + receivedName);
		        		        
		        // The returned "name" extra is only logged; the image path is rebuilt from the
		        // current slot's imagePath in the tmp directory.
		        imageFile = CU.getTmpDir() + File.separator + CG.gNewData[CG.gQidx].imagePath;
		        
		        if(D) Log.i("onActivityResult", "imageFile: " + imageFile + ",\nnewData[" + CG.gQidx + "].imagePath: " + CG.gNewData[CG.gQidx].imagePath);
		        displayImage(mImgResult, imageFile);
		        								
				displayAllData();
			} else {
				if(D) Log.i("Return Camera", "No image was captured");
			}
			
			break;
		
		case CC.REQUEST_SAVE_DATA:
			// After a saved shot the screen shows it through cleanData.
			if(resultCode == Activity.RESULT_OK) {
				if(D) Log.i(TAG, "Saved successfully");
				cleanData();
			} else {
				if(D) Log.i(TAG, "Failed/Canceld to save");
				// saveData moved the index on for the next shot; the unsaved shot keeps its slot.
				CG.gQidx = (CG.gQidx + 4)%5;
			}
			break;
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu, menu);
        return true;
    }
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.scan:
            // Launch the DeviceListActivity to see devices and do scan
        	scanBluetooth();
            return true;
        }
        return false;
    }
	
	/**
	 * Enables Bluetooth if needed and opens the device list; the chosen address comes back under
	 * CC.REQUEST_CONNECT_DEVICE.
	 */
	public void scanBluetooth() {
		turnOnBluetooth();
		// Launch the DeviceListActivity to see devices and do scan
	    Intent serverIntent = new Intent(this, DeviceListActivity.class);
	    startActivityForResult(serverIntent, CC.REQUEST_CONNECT_DEVICE);	
	}
	
	private boolean isChecksum(String body, String chk){
           return true;
	}

	/**
	 * Runs on the main thread, and takes BluetoothChatService's CC.MESSAGE_* events.
	 */
	public class MyMsgHandler extends Handler{
		
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				// Tracks the connection in CG.gBtConnected and the header icon. A new connection
				// starts the mode probe.
				case CC.MESSAGE_STATE_CHANGE:
					if(D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
					switch(msg.arg1){
					// Connecting and none are shown as not connected.
					case BluetoothChatService.STATE_CONNECTED:
						CG.gBtConnected = true;
						checkMode();
						mHdrBtStatus.setImageResource(R.drawable.bt_white);
						break;
					case BluetoothChatService.STATE_CONNECTING:
					case BluetoothChatService.STATE_NONE:
						CG.gBtConnected = false;
						mHdrBtStatus.setImageResource(R.drawable.bt_black);
						break;
					}
					break;
				case CC.MESSAGE_WRITE:
					if(D)Log.i(TAG, "Wrote message");
					break;
				case CC.MESSAGE_READ:
					// A short "$<mode>.." reply or "$BM,<mode>" reports the laser mode (1~4),
					// "$PLTIT" sentences carry the measured data
					
					byte[] buf = (byte[]) msg.obj;
					// msg.arg1 is the number of valid bytes in the buffer; they are decoded with
					// the default charset.
					String newStr = new String(buf, 0, msg.arg1);
					
					int idxPLTIT;
					int laserData;	//0 when a mode reply was handled
					
					if(D)Log.i(TAG, "myBuffer :" + myBuffer + "\nnew arrived: " + newStr);
					
					if(myBuffer == null)
						myBuffer = newStr;
					else myBuffer = myBuffer + newStr;
					// Any value other than 0 means no mode reply was handled in this pass.
					laserData = 0xff; 
					
					do {
						if(D)Log.i(TAG, "myBuffer was :" + myBuffer);

						// A buffer of exactly four characters is taken as a reply to "$MM", with
						// the mode digit after '$'. g200X = 0 keeps the mode buttons on "$MM"
						// commands. A mode reply merged with other text is not recognised here.
						if(myBuffer.length() == 4) {
							if(myBuffer.substring(0, 2).equals("$0")) {
								displayDataMode(CC.MSRE_DISTANCE);
								laserData = 0;
							} else if(myBuffer.substring(0, 2).equals("$4")) {
								displayDataMode(CC.MSRE_HEIGHT);
								laserData = 0;
							} else if(myBuffer.substring(0, 2).equals("$6")) {
								displayDataMode(CC.MSRE_MISSING);
								laserData = 0;
							} else if(myBuffer.substring(0, 2).equals("$3")) {
								displayDataMode(CC.MSRE_ANGLE);
								laserData = 0;
							}
							if(laserData == 0) {
								CG.g200X = 0;
								myBuffer = "";
								break;
							}
						}						
												
						// lastIndexOf keeps only the newest sentence, and earlier text is cut off
						// below. A "$BM" anywhere in the buffer is handled before any "$PLTIT".
						idxPLTIT = myBuffer.lastIndexOf("$PLTIT");
						int idx200X = myBuffer.lastIndexOf("$BM");
						
						System.out.println(myBuffer);
						
						// Could not find valuable data
						if(idxPLTIT == -1 && idx200X == -1) {
							if(D)Log.i(TAG, "Not anything useful ");
							CG.gQueue = false;
							break; //Copy new data to buffer
						} else {
							// There are useful data
							// Check if it is D200X
							
							if(idx200X != -1) {
								myBuffer = myBuffer.substring(idx200X);
								
								// "$BM" alone, with no digit yet, waits for more input.
								if(myBuffer.length() < 5)
									break;
								
								// The mode digit is the fifth character of "$BM,<d>"; for example
								// "$BM,3" gives '3' - '0' = 3, missing line. Whatever the digit,
								// only the length check below decides what happens to the buffer.
								gMeasureMode = myBuffer.charAt(4) - '0';
								
								CG.gQueue = false;
								// g200X = 1 switches the mode buttons to "$BM,<n>" commands, and a
								// pending mSendBM will not send its probe.
								if(gMeasureMode >= 1 && gMeasureMode <= 4) {
									displayDataMode(gMeasureMode);
									CG.g200X = 1;
								} 
								if(myBuffer.length() <= 5) { //This was command only
									myBuffer = "";
									break;
								}
								else myBuffer = myBuffer.substring(5);
							} else { //It is not D200X
								// $PLTIT data is found
								
								myBuffer = myBuffer.substring(idxPLTIT);
								
								if(D)Log.i(TAG, "myBuffer will be : " + myBuffer);
								
								// The body and checksum are split on '*'. A sentence ending at '*'
								// splits to a single element, because trailing empty strings are
								// dropped, so it waits for more input.
								String[] parseResult = myBuffer.split("\\*");
								if(D)Log.i(TAG, "parse result length: " + parseResult.length);
								if( parseResult.length < 2 ) {
									CG.gQueue = false;
									break;
								}
								
								//CheckSum and strlen check
								if(D)Log.i(TAG, "parse result(" + parseResult.length + ") \n-- Result: " + parseResult[0] + "\n-- CheckSum: " + parseResult[1]);
								if(isChecksum(parseResult[0], parseResult[1]) == false ) {
									myBuffer = myBuffer.substring(6);
									if(D) Log.i("CheckSum", "CheckSum Failed");
									CG.gQueue = false;
									break;
								}
			
								// sTemp[0] is "$PLTIT" and sTemp[1] is the header that chooses the
								// layout.
								String[] sTemp = parseResult[0].split(",");
								if(D) Log.i(sTemp[1], "length = " + sTemp.length);
								
								// In height or missing mode, other sentence types stay in the
								// buffer and the loop ends. The next read is appended, and
								// lastIndexOf then finds the newer sentence.
								if( (isHeightMode == true && !sTemp[1].equals("HT")) || (isMissingMode == true && !sTemp[1].equals("ML")) ) {
									// if mode is not same as sTemp[1]
									break;
								}
								
								// Choose handler by Header
								if(sTemp[1].equals("HT")) {
									// HT needs at least the header, value and unit; a shorter
									// sentence has "$PLTIT" cut off so it is not found again.
									if(sTemp.length < 4) {
										myBuffer = myBuffer.substring(6);
										CG.gQueue = false;
										break;
									}

									gMeasureMode = CC.MSRE_HEIGHT;
								} else if(sTemp[1].equals("ML")) {
									if(sTemp.length < 8) {
										myBuffer = myBuffer.substring(6);
										CG.gQueue = false;
										break;
									}
									
									// ML with exactly 10 fields includes AZ; any other count of 8
									// or more is the short form.
									otherString = true;
									if(sTemp.length == 10)
										otherString = false;
									
									gMeasureMode = CC.MSRE_MISSING;
								} else if(sTemp[1].equals("HV")) {
									otherString = false; // the short form without AZ is ML's only
									System.out.println(myBuffer);
									System.out.println(sTemp.length);
									// HV with 10 or more fields is the full form and exactly 8 is
									// the short form; 9 or fewer than 8 fields are dropped.
									if(sTemp.length < 10) {
										smallString = true;
										if(sTemp.length != 8) {
											smallString = false;
											myBuffer = myBuffer.substring(6);
											CG.gQueue = false;
											break;		
										}
									}
									gMeasureMode = CC.MSRE_DISTANCE;
								} else if(sTemp[1].equals("AG")) {
									if(sTemp.length < 4) {
										myBuffer = myBuffer.substring(6);
										CG.gQueue = false;
										break;
									}
									
									gMeasureMode = CC.MSRE_ANGLE;
								} else {
									if(D)Log.i("Unknown CMD", "length: " + sTemp.length);
									// Unknown header: cutting "$PLTIT" off keeps the same text
									// from being parsed again.
									myBuffer = myBuffer.substring(6);
									CG.gQueue = false;
									break;
								}
								
								if(CC.D) Log.i("receive Data", "gMeasureMode = " + gMeasureMode);
								
								CG.gQueue = false;
								//Index should be also changed when CLEAN
								if(gMeasureMode <= 0) {
									if(D) Log.i("Parsing", "Wrong data will be removed: " + myBuffer);
									return;
								}
								
								// Order matters: cleanData drops the previous pending shot and
								// image, resetData clears the slot, and then a fresh timestamp and
								// the parsed values are written into it.
								cleanData(); //Image change or cleaning screen
								resetData(CG.gQidx);
								if(D) Log.i(TAG, "CG.gQidx: " + CG.gQidx);
								CG.gNewData[CG.gQidx].cal = new GregorianCalendar();							
								CG.gNewData[CG.gQidx].dateString = CU.getDateString(CG.gNewData[CG.gQidx].cal);
								
								parsingData(sTemp, gMeasureMode);
								bNewData = true; 
								
								// In the "$BM" dialect the buttons follow the type of the sentence
								// received.
								if(CG.g200X == 1) // 200X
									displayDataMode(gMeasureMode);

								if (D) {
									Log.i("Measure", "Received all data: " + myBuffer);
								}
															
								// While the camera screen is active, it is told to take the
								// picture for this shot.
								if(CG.gActivity == CC.ATVT_CAMERA) { // if current state is camera auto.
									if (D) Log.i("Measure", "Data with an Image");
									((MyCamera) MyCamera.mCamActivity).cameraFunc();
								}
								else {
									// A previously shown unsaved image does not belong to the new
									// shot, so it is cleared from view.
									if(bNewImage) {
										mImgResult.setImageResource(R.drawable.default_preview);
										bNewImage = false;
									}
									
									if (D) Log.i("Measure", "Data without an Image");
								}

								// Emptying the buffer ends the loop after one sentence.
								myBuffer = "";
		
								// Auto-store runs here only from the measuring screen, not while
								// the camera screen is active.
								if(mChkAutoStore.isChecked()) {
									if (CG.gActivity != CC.ATVT_CAMERA)
										autoSaveData(CG.gQidx);
								}

								if (D && myBuffer.length() > 5) {
									Log.i("Read", "do-while again");
								}
							}// end of ($PLTIT)
						}
					} while(myBuffer.length() > 5);	
					
					if(D) Log.i("Read", "END of do-while");
					break;
			// Commits the connected device's address if it differs, so later reconnects in
			// retryConnect target this device.
			case CC.MESSAGE_DEVICE_NAME:
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(CC.DEVICE_NAME);
				Toast.makeText(getApplicationContext(), R.string.connected_to_lti, Toast.LENGTH_SHORT).show();
				// Save the connected device's MAC address
				String curMAC = msg.getData().getString(CC.DEVICE_ADDRESS);
				if(D) Log.i(TAG, "NAME:" + mConnectedDeviceName + " ADDR:" + curMAC);

				if(D) Log.i(TAG, "last:" + mLastMACaddress + " cur:" + curMAC);
				if( mLastMACaddress.equals( curMAC ) == false ) {
					SharedPreferences.Editor ed = mPreferences.edit();
					ed.putString(LAST_MAC_ADDRESS, curMAC);
					ed.commit();
					mLastMACaddress = curMAC;
				}
				break;
			// The service asks for another connect attempt; retryConnect enforces the retry cap.
			case CC.MESSAGE_RETRY:
				if(D) Log.i(TAG, "Received retry timer");
				retryConnect();
				break;
					
			case CC.MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(), msg.getData().getString(CC.TOAST), Toast.LENGTH_SHORT).show();
				break;
					
			}// End of switch
			
		}
	}
}//End of class
