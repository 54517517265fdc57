/*
 * Runs the camera preview screen that Measure opens. While the shutter button is held it sends
 * "$GO", and on release it sends "$ST" over Measure's Bluetooth service. A capture is started from
 * outside through cameraFunc, using the static mCamActivity; it autofocuses, then takes a JPEG.
 * The JPEG is written to the temp folder and replaced by a half-size, EXIF-rotated copy, and the
 * file name goes back to Measure and into CG.gNewData[qIdx]. In auto-save mode the shot is also
 * inserted into the database and the preview restarts; otherwise the activity finishes.
 */
package com.syvara.lasermeasure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class MyCamera extends Activity implements View.OnClickListener, View.OnTouchListener {
	private static final String TAG = "My Camera";
	/**
	 * Read from the AUTO_SAVE extra; it decides whether a capture keeps the preview running and
	 * saves to the database, or ends the activity.
	 */
	Boolean autoSave;
	/**
	 * Slot in CG.gNewData that the next picture is written to; it starts from the INDEX extra and
	 * autoSaveData advances it.
	 */
	int qIdx;
	String jpgFile, tmpPath;
	public static Context mCamActivity;
	MyCameraSurface mSurface;
	Button mShutter;
	private TextView mTitle;
	String tmpFileName;
	/**
	 * True from a sent "$GO" until the next sendStop, so the many touch events of one press send
	 * "$GO" only once.
	 */
	Boolean pressed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

        setContentView(R.layout.my_camera);
        
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.Preview);

		mSurface = (MyCameraSurface)findViewById(R.id.frameCamera);
		// Kept in a static field so Measure can reach this activity; onDestroy lets it go.
		mCamActivity=this;
		
		mShutter = (Button)findViewById(R.id.button_capture);

		mShutter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendStop();
			}
		});
		
		// Returning false lets the click still fire, so one press sends "$GO" on touch and "$ST"
		// on click; a press that slid off the button or was cancelled gets no click, so its
		// release sends "$ST" here.
		mShutter.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				if(CU.endsPressWithoutClick(v, event))
					sendStop();
				else
					sendGo();
				return false;
			}
			
		});
		
		tmpPath = CU.getTmpDir();
		// get intent data from Measure activity
		Intent intent = getIntent();	
		// Missing extras give autoSave false and qIdx 0; "name" is a temp file path that is
		// deleted after each saved capture.
		autoSave = intent.getBooleanExtra(CC.AUTO_SAVE, false);
		tmpFileName = intent.getStringExtra("name");
		qIdx = intent.getIntExtra(CC.INDEX, 0);
    	if(CC.D) Log.i(TAG, "autoSave: " + autoSave + ", qIdx: " + qIdx);
	}
	
	@Override
	public synchronized void onResume() {
		super.onResume();
		// Records this screen as the current activity in shared global state while it is in front.
		CG.gActivity = CC.ATVT_CAMERA;
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if it still points to this instance, so a newer
		// MyCamera that registered itself is kept.
		if(mCamActivity == this) mCamActivity = null;
	}
	
	// Save shot information into database directly
	public void autoSaveData(int newIdx){
		// update image index: the next picture goes with the next shot, in the slot Measure fills
		qIdx = CG.gQidx = (CG.gQidx + 1) % 5;

		// newIdx still holds the slot from before the advance above, so these fields fill the slot
		// returnImage just wrote; qIdx already names the next one (e.g. 4 becomes 0).
		CG.gNewData[newIdx].pid = CG.gProjID;
		CG.gNewData[newIdx].shotName = getResources().getString(R.string.Auto);
		CG.gNewData[newIdx].catName = CG.gCat;
		CG.gNewData[newIdx].subCatName = CG.gSubCat;
		CG.gNewData[newIdx].shotNotes = "";
		if(CC.D) Log.i(TAG, "autoSaveData, idx: " + newIdx); 
		// move tmp image file to permanent dir
		CU.moveImage(newIdx);
		// Insert data to DB
		if(CU.insertShotToDB(newIdx)){
			CU.toastWarning(MyCamera.this, R.string.Saved_successfully);
		}
		else{
			CU.toastWarning(MyCamera.this, R.string.Failed_to_save_data);
		}		
	}	
	
	/**
	 * Starts the chain cameraFunc → mAutoFocus → mPicture; it needs mSurface.mCamera opened, which
	 * happens in MyCameraSurface.surfaceCreated.
	 */
	public void cameraFunc(){
		if(CC.D) Log.i("Camera", "calling from Background activity");
		mSurface.mCamera.autoFocus(mAutoFocus);
	}
	
	Camera.AutoFocusCallback mAutoFocus=new Camera.AutoFocusCallback(){
		public void onAutoFocus(boolean success, Camera camera){
			// The picture is taken whether focus succeeded or not; only the JPEG callback is
			// given, not the shutter or raw ones.
			mSurface.mCamera.takePicture(null, null, mPicture);
		}
	};
	
	Camera.PictureCallback mPicture=new Camera.PictureCallback(){
		public void onPictureTaken(byte[] data, Camera camera){
			String time = CU.getTimeString();
			// prepare thumb file name
			CG.gLastTmpFile = time + ".jpg";
			// jpgFile and tmpName name the same path, so saveThumb decodes the full capture and
			// then overwrites it with the smaller JPEG.
			jpgFile = CG.gTmpFolder + File.separator + time + ".jpg";
            // prepare tmp image file name
			String tmpName = CG.gTmpFolder + File.separator + CG.gLastTmpFile;  
			if(CC.D) Log.i("onPictureTaken", "name: " + tmpName + ", size: " + data.length);
            
			File myCaptureFile=new File(tmpName);
            try{
                FileOutputStream bos = new FileOutputStream(myCaptureFile);
                try{
                    bos.write(data);
                    bos.flush();
                }finally{
                    bos.close();
                }
                if(CC.D) Log.i("onPictureTaken", "Saved image:" + tmpName);
                // prepare thumb image and resize it
            	saveThumb(tmpName, jpgFile);
                
				// return to Measure
				returnImage(data.length, time + ".jpg");
				if(autoSave){
					// update information to DB directly
					autoSaveData(qIdx);
				}
				// remove tmp image
				File fTmpFile = new File(tmpFileName);
				if(fTmpFile.exists() && !fTmpFile.isDirectory())
					fTmpFile.delete();
				
            }catch(Exception e){
                CU.toastWarning(MyCamera.this, R.string.Failed_to_save_image);
    			if(CC.D) Log.i("onPictureTaken", "Failed to save: " + e.getLocalizedMessage());
            }
            finally{
            	// Runs after success or failure: auto-save keeps shooting on the same screen,
            	// otherwise the screen closes.
            	if(autoSave){
            		// continue preview
            		mSurface.mCamera.startPreview();
    			}else{
    				// The result is the one returnImage set; if saving failed before that, the
    				// activity's default cancelled result is returned.
    				finish();
    			}
            }
		}
	};

	/**
	 * Builds the reply for Measure with the file name under "name" and stores the same name as the
	 * slot's imagePath.
	 */
	public void returnImage(int dSize, String fname){
		Intent intent = new Intent(MyCamera.this, Measure.class);
		intent.putExtra("name", fname);
		CG.gNewData[qIdx].imagePath = fname;
        if(CC.D) Log.i("MyCamera","jpgFile = " + fname + "," + "\ngNewData[" + qIdx + "].imagePath = " + CG.gNewData[qIdx].imagePath);
		// When this activity is embedded in a parent activity, the result must be set on the
		// parent to reach the caller.
		if(getParent() == null){
			if(CC.D) Log.i("returnImage", "getParent == null");
			setResult(RESULT_OK, intent);
		}
		else{
			if(CC.D) Log.i("returnImage", "getParent != null");
			getParent().setResult(RESULT_OK, intent);
		}
	}
			
	public void saveThumb(String picturePath, String thumbPath)
	{
		File myCaptureFile = new File(thumbPath);
		Bitmap bmImage = null, bMapRotate = null;
		FileOutputStream ostream = null;
        try{
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // Decodes at half width and height, a quarter of the pixels; e.g. a 4000x3000 capture
	        // becomes 2000x1500.
	        options.inSampleSize = 2;
	        bmImage = BitmapFactory.decodeFile(picturePath,options);
	        Log.i("saveThumb","bmImage Width: "+bmImage.getWidth() + ", Height: "+ bmImage.getHeight());
	        
	        int h,w,x,y;
	        h = bmImage.getHeight();
	    	w = bmImage.getWidth();
	        	
	        // w and h are the full decoded size, so x and y come out 0 and the whole bitmap is
	        // kept.
	        x = (bmImage.getWidth() - w)/2;
	        y = (bmImage.getHeight() - h)/2;
	
	        // Rotate image
	        Matrix rotateMatrix = new Matrix();           
	        ExifInterface exif = new ExifInterface(picturePath);
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	        // Only 90, 180 and 270 degree EXIF rotations are applied; any other tag keeps the image
	        // as decoded.
	        switch(orientation){
	        case ExifInterface.ORIENTATION_ROTATE_90:                     
	        	rotateMatrix.postRotate(90);                      
	        	break;                 
	        case ExifInterface.ORIENTATION_ROTATE_180:                     
	        	rotateMatrix.postRotate(180);                        
	        	break;                 
	        case ExifInterface.ORIENTATION_ROTATE_270:
	        	rotateMatrix.postRotate(270);
	        	break;
	        default:                       
	        	break;
	        }    
			Log.i("saveThumb",String.format("h, w, x, y: %d, %d, %d, %d",h,w,x,y));
	        // The matrix applies the EXIF rotation, with filtering on; a 90 or 270 turn swaps the
	        // sides, so 2000x1500 becomes 1500x2000.
	        bMapRotate = Bitmap.createBitmap(bmImage, x, y, w, h, rotateMatrix, true);            
			Log.i("saveThumb","bMapRotate Width: "+bMapRotate.getWidth() + ", Height: "+ bMapRotate.getHeight() + ", (x,y) = " + x + ", " + y);
	        myCaptureFile.createNewFile();
	        ostream = new FileOutputStream(myCaptureFile);
	        // Written as JPEG at quality 80 into the thumbPath file.
	        bMapRotate.compress(Bitmap.CompressFormat.JPEG, 80, ostream);

	        ostream.flush();
        }
        catch (Exception e){
            // Errors are only printed, so the caller gets no sign of a failed thumbnail.
            e.printStackTrace(); 
        }
        finally{
        	// Closes the file and frees the bitmaps, after a failed step too
        	try{
        		if(ostream != null) ostream.close();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	if(bmImage != null) bmImage.recycle();
        	if(bMapRotate != null) bMapRotate.recycle();
        }
	}
	
    private void sendMessage(String message) {
    	// Without a Bluetooth connection it shows a short warning and sends nothing.
    	if(!CG.gBtConnected)
    	{
    		CU.shortWarning(MyCamera.this, R.string.Not_connected);
    		return;
    	}                	
        // Check that there's actually something to send
    	if(CC.BD) Log.i("sendMessage", "I will send(str): " + message);
    	if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothChatService to write
            BluetoothChatService mChatService = Measure.mChatService;
            if(mChatService != null)
            {
            	byte[] send = message.getBytes();
                // The string is sent as bytes in the platform default charset through Measure's
                // shared chat service; if that service is null, nothing is sent.
                Measure.mChatService.write(send);
            }
    	}
    }
    
    /**
     * Handles no view ids; the shutter uses its own listeners set in onCreate.
     */
    public void onClick(View v){
    	switch(v.getId()){
    	    default: break;
    	}
    }

	/**
	 * Always sends "$ST" and clears pressed, so the next touch can send "$GO" again.
	 */
	public void sendStop(){
    	sendMessage("$ST");
		pressed=false;
	}
	public void sendGo(){
        if(!pressed)
        {
        	sendMessage("$GO");
        	pressed = true;
        }
	}
	public boolean onTouch(View v, MotionEvent evt){

		return false;
	}
}
