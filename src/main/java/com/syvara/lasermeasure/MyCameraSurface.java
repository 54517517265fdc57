/*
 * Owns the Camera behind the preview surface. surfaceCreated opens the camera and attaches it to
 * this holder; surfaceChanged sets orientation and picture size and starts the preview;
 * surfaceDestroyed stops and releases it. MyCamera reaches mCamera directly to focus and shoot, so
 * it is usable only between creation and destruction.
 */
package com.syvara.lasermeasure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class MyCameraSurface extends SurfaceView  implements SurfaceHolder.Callback {

	Camera mCamera;
	SurfaceHolder mHolder;
	
	@SuppressLint("Instantiatable")
	public MyCameraSurface(Context context, AttributeSet attrs){
		super(context, attrs);
		
		mHolder=getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
	}

	public void surfaceCreated(SurfaceHolder holder){
			
		mCamera = Camera.open();
		try{
			
			mCamera.setPreviewDisplay(mHolder);
		
		}catch(IOException exception){
			
			// After a failed preview setup mCamera is null, and surfaceChanged then does nothing.
			mCamera.release();
			mCamera = null;
			
		}
		
	}

	public void surfaceDestroyed(SurfaceHolder holder){
		if(mCamera != null){
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height){
		if(CC.D) Log.i("surfaceChanged", "Width: " + width + ", Height: " + height);
		if(mCamera == null) return;
		// The preview is always turned 90 degrees, and both orientation branches below request the
		// same 90 for captured pictures; only the orientation string differs.
		mCamera.setDisplayOrientation(90);
		Camera.Parameters params = mCamera.getParameters();
		// portrait
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			params.set("rotation", 90);
			params.set("orientation", "portrait");
			if(CC.D) Log.i("surfaceChanged", "++ portrait ++");
		}
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			params.set("rotation", 90);
			params.set("orientation", "landscape");
			if(CC.D) Log.i("surfaceChanged", "++ landscape ++");
		}

		List<Camera.Size> psize;
		
		psize=params.getSupportedPictureSizes();

		// order Camera.size list from low to high
		Collections.sort(psize, sizeComparator);
		// select image size smaller than 2M, falling back to the first entry
		int sel=0;
		int area;
		// Scans from the largest size down and keeps the first below 2097152 pixels; e.g. for
		// 640x480, 1600x1200 and 2048x1536 it picks 1600x1200 (1920000).
		for(int i = psize.size()-1; i >= 0; i--){
			area = psize.get(i).width * psize.get(i).height;
			Log.i("Info", "SupportedPictureSize: (w) " + psize.get(i).width + ", (h) " + psize.get(i).height + " = " + area);
			if(area < 2097152){
				// If no size qualifies, sel stays 0, the smallest entry after sorting.
				sel = i;
				break;
			}
		}
		if(sel == -1) sel = psize.size() - 1;	
    	params.setPictureSize(psize.get(sel).width, psize.get(sel).height);
		mCamera.setParameters(params);
		mCamera.startPreview();
	}
	
    /*compare camera size*/
    static final Comparator<Camera.Size> sizeComparator = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            // Orders sizes by pixel area only, so sizes with equal area compare as equal whatever
            // their shape.
            if (lhs.width * lhs.height > rhs.width * rhs.height) {
                return 1;
            } 
            else if (lhs.width * lhs.height < rhs.width * rhs.height) {
                return -1;
            } 
            else
            {
                return 0;
            }
        }
    };
}
