package com.syvara.lasermeasure;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads one local file (given as a file:// URI) into a Dropbox folder under its own name,
 * overwriting, and reports the result on the main thread.
 */
class UploadFiles extends AsyncTask<String, Void, FileMetadata> {
	private static final String TAG = "UploadFiles";

	private final Context mContext;
	private final DbxClientV2 mDbxClient;
	private final Callback mCallback;
	private Exception mException;

	public interface Callback {
		void onUploadComplete(FileMetadata result);
		void onError(Exception e);
	}

	UploadFiles(Context context, DbxClientV2 dbxClient, Callback callback) {
		mContext = context;
		mDbxClient = dbxClient;
		mCallback = callback;
	}

	@Override
	protected void onPostExecute(FileMetadata result) {
		super.onPostExecute(result);
		// A failure recorded in doInBackground wins. The result is null then.
		if (mException != null) {
			mCallback.onError(mException);
		} else {
			mCallback.onUploadComplete(result);
		}
	}

	/** params[0]: file:// URI of the local file, params[1]: Dropbox folder, e.g. "/Site". */
	@Override
	protected FileMetadata doInBackground(String... params) {
		String localUri = params[0];
		// Only the URI's path is used, and its last segment becomes the remote file name.
		File localFile = new File(Uri.parse(localUri).getPath());

		String remoteFolderPath = params[1];
		// For example, "/Site" and ".../a.jpg" give "/Site/a.jpg". The folder must not end in "/".
		String remotePath = remoteFolderPath + "/" + localFile.getName();
		if (CC.D) Log.i(TAG, "Upload " + localFile + " to " + remotePath);

		try (InputStream inputStream = new FileInputStream(localFile)) {
			return mDbxClient.files().uploadBuilder(remotePath)
					.withMode(WriteMode.OVERWRITE)
					.uploadAndFinish(inputStream);
		} catch (Exception e) {
			// Every failure, a missing local file included, is kept for onPostExecute rather than
			// thrown on the worker thread.
			mException = e;
		}
		return null;
	}
}
