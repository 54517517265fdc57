package com.syvara.lasermeasure;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

//Common utilities
public class CU {
	private static final String TAG = "CU";

	/**
	 * A project's folder is getDataDir()/beginFolderName + project name (NewProject creates it).
	 */
	public static String beginFolderName = "LM_";

	/** Last stamp given by getTimeString, so two shots never get the same image name. */
	private static long lastTimeStamp = 0;

	/*
	 * Toasts
	 */

	public static void toastWarning(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void toastWarning(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	public static void shortWarning(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void shortWarning(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	public static void longWarning(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_LONG);
	}

	/**
	 * Shows the toast at once on the main thread; from any other thread (Share's upload thread)
	 * it is posted to the main looper.
	 */
	private static void showToast(final Context context, final String msg, final int duration) {
		// A toast shown from a thread with no looper would fail, so other threads post to the main
		// looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, msg, duration).show();
				}
			});
		}
	}

	/*
	 * Laser data
	 */

	/** A laser-sentence field as float; null or not a number gives 0. */
	public static float ToFloat(String s) {
		if (s == null) return 0;
		try {
			// Trimmed so padded fields parse; e.g. " 12.5 " gives 12.5.
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			if (CC.D) Log.i(TAG, "ToFloat: not a number: " + s);
			return 0;
		}
	}

	/**
	 * Converts a distance between the unit codes M, F and Y. The same unit, or a code not known
	 * here, gives the value back unchanged.
	 */
	public static float convDistanceUnitFrom(float value, String fromUnit, String toUnit) {
		double from = metersPerUnit(fromUnit);
		double to = metersPerUnit(toUnit);
		// An unknown code on either side returns the value unscaled, e.g. 10 from F to M gives
		// 3.048, and 10 from Y to F gives 30.
		if (from == 0 || to == 0 || from == to) return value;
		return (float)(value * from / to);
	}

	/** Meters in one unit of the given code, 0 for an unknown code. */
	private static double metersPerUnit(String unit) {
		if (CC.UNIT_METER.equals(unit)) return 1.0;
		if (CC.UNIT_FEET.equals(unit)) return 0.3048;
		if (CC.UNIT_YARDS.equals(unit)) return 0.9144;
		return 0;
	}

	/** The laser's angle-unit letter as shown on screen: "D" is "Deg", others are kept. */
	public static String convToU(String unit) {
		if ("D".equals(unit)) return "Deg";
		return unit;
	}

	/**
	 * Same text as Measure.displayData: "TAG: NA" for an NA unit, else the value with two
	 * decimals and its unit. mode does not change the text.
	 */
	public static String dataToDisplay(String tag, float value, String unit, int mode) {
		// Both NA spellings show as CC.NA_L.
		if (CC.NA.equals(unit) || CC.NA_L.equals(unit))
			return String.format("%s: %s", tag, CC.NA_L);
		// Uses the default locale, so the decimal mark can be a comma; e.g. 123.456 gives
		// "123.46".
		return String.format("%s: %4.2f %s", tag, value, unit);
	}

	/**
	 * Whether this touch event ends a press of a "$GO"/"$ST" button with no click to send "$ST":
	 * a cancel, or a release after the finger slid off (the button is no longer pressed).
	 */
	public static boolean endsPressWithoutClick(View v, MotionEvent event) {
		return event.getAction() == MotionEvent.ACTION_CANCEL
				|| (event.getAction() == MotionEvent.ACTION_UP && !v.isPressed());
	}

	/*
	 * Date and time
	 */

	/** "yyyy-MM-dd HH:mm:ss" of the given calendar. */
	public static String getDateString(Calendar cal) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// The formatter takes the calendar's own zone, so the text matches the calendar's fields.
		fmt.setTimeZone(cal.getTimeZone());
		return fmt.format(cal.getTime());
	}

	/**
	 * A "yyyyMMdd_HHmmss_SSS" stamp of now; it names the camera image, so a second call in the
	 * same millisecond gets the next millisecond.
	 */
	public static synchronized String getTimeString() {
		long now = System.currentTimeMillis();
		// Two calls in millisecond 1000 give 1000 and 1001; a clock that has gone back also gets
		// the last stamp plus 1.
		if (now <= lastTimeStamp) now = lastTimeStamp + 1;
		lastTimeStamp = now;
		return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(now));
	}

	/*
	 * Folders
	 */

	/** Root of the projects' folders on external storage. */
	public static String getDataDir() {
		return Environment.getExternalStorageDirectory() + "/LaserMeasure";
	}

	/** A project's folder by name, as NewProject creates it. */
	public static String getDestDirWithName(String name) {
		return getDataDir() + File.separator + beginFolderName + name;
	}

	/** The older project folder named by the project id. */
	public static String getDestDirWithID(int pid) {
		return getDataDir() + File.separator + pid;
	}

	/** The by-id folder if it exists, else the by-name one. */
	public static String getDestDir(int pid, String name) {
		String byId = getDestDirWithID(pid);
		// The by-id folder is checked first, so it wins when both folders exist.
		if (new File(byId).isDirectory()) return byId;
		return getDestDirWithName(name);
	}

	public static String getProjDir(int pid, String name) {
		return getDestDir(pid, name);
	}

	/** CC.TMP_DIR without its trailing slash. */
	public static String getTmpDir() {
		String dir = CC.TMP_DIR;
		// Only one trailing slash is removed.
		if (dir.endsWith("/")) dir = dir.substring(0, dir.length() - 1);
		return dir;
	}

	/*
	 * Images
	 */

	/**
	 * Moves the slot's image (a bare file name) from the tmp folder into the project's folder.
	 * Nothing happens for an "NA" image or a missing tmp file.
	 */
	public static void moveImage(int idx) {
		D_ShotData d = CG.gNewData[idx];
		if (d.imagePath == null || d.imagePath.equals(CC.NA)) return;

		File src = new File(getTmpDir(), d.imagePath);
		if (!src.isFile()) {
			if (CC.D) Log.i(TAG, "moveImage: no tmp file " + src);
			return;
		}
		File destDir = new File(getDestDir(d.pid, CG.gProjName));
		if (!destDir.isDirectory()) destDir.mkdirs();
		File dest = new File(destDir, d.imagePath);

		// renameTo fails across file systems; copy-then-delete covers that, and REPLACE_EXISTING
		// overwrites a file of the same name.
		if (!src.renameTo(dest)) {
			try {
				Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The tmp file is deleted only after the copy has succeeded.
				src.delete();
			} catch (IOException e) {
				Log.e(TAG, "moveImage: failed to move " + src + " to " + dest, e);
				return;
			}
		}
		if (CC.D) Log.i(TAG, "moveImage: " + src + " -> " + dest);
	}

	/** Deletes a shot's image from the project's folder; true when no such file is left. */
	public static boolean removeImage(String path, int pid) {
		File f = new File(getDestDir(pid, CG.gProjName), path);
		// Also returns true when the file never existed.
		if (f.exists()) f.delete();
		if (CC.D) Log.i(TAG, "removeImage: " + f + ", left: " + f.exists());
		return !f.exists();
	}

	/*
	 * Database
	 */

	private static SQLiteDatabase openDB() {
		return SQLiteDatabase.openDatabase(CC.DB_DIR + CC.DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Inserts CG.gNewData[idx] into MEASUREMENT. On success it becomes CG.gLastSaved and its
	 * project is marked changed, so Share makes and sends its HTML again.
	 */
	public static boolean insertShotToDB(int idx) {
		D_ShotData d = CG.gNewData[idx];
		// A slot with no calendar is stamped with the current time.
		Calendar cal = (d.cal != null) ? d.cal : new GregorianCalendar();

		ContentValues values = new ContentValues();
		values.put("HD", d.hd);
		values.put("VD", d.vd);
		values.put("INC", d.inc);
		values.put("SD", d.sd);
		values.put("SLP", d.slp);
		values.put("AZ", d.az);
		values.put("HD_UNIT", d.hdUnit);
		values.put("VD_UNIT", d.vdUnit);
		values.put("INC_UNIT", d.incUnit);
		values.put("SD_UNIT", d.sdUnit);
		values.put("SLP_UNIT", d.slpUnit);
		values.put("AZ_UNIT", d.azUnit);
		values.put("YEAR", cal.get(Calendar.YEAR));
		// Calendar.MONTH counts from 0, so the stored month runs from 1 to 12.
		values.put("MONTH", cal.get(Calendar.MONTH) + 1);
		values.put("DAY", cal.get(Calendar.DAY_OF_MONTH));
		values.put("HOUR", cal.get(Calendar.HOUR_OF_DAY));
		values.put("MINUTE", cal.get(Calendar.MINUTE));
		values.put("SECOND", cal.get(Calendar.SECOND));
		values.put("DATA_TYPE", d.dataType);
		values.put("DATE_STRING", d.dateString);
		values.put("CATEGORY", d.catName);
		values.put("SUBCATEGORY", d.subCatName);
		values.put("SHOT_NAME", d.shotName);
		values.put("NOTE", d.shotNotes);
		values.put("PID", d.pid);
		values.put("UPLOAD_DROPBOX", d.uploadDropbox);
		values.put("IMAGE_PATH", d.imagePath);

		long rowId;
		try {
			SQLiteDatabase myDB = openDB();
			try {
				rowId = myDB.insert("MEASUREMENT", null, values);
			} finally {
				myDB.close();
			}
		} catch (SQLException e) {
			Log.e(TAG, "insertShotToDB failed", e);
			return false;
		}
		if (CC.D) Log.i(TAG, "insertShotToDB idx: " + idx + ", row: " + rowId);
		// insert reports failure as -1 instead of throwing.
		if (rowId == -1) return false;

		CG.gLastSaved = idx;
		// Sets IS_UPDATED and clears the HTML and upload flags, so the project is built and sent
		// again.
		updateProjStatus(d.pid, 1, 0, 0);
		return true;
	}

	/** Number of MEASUREMENT rows of the project. */
	public static int getShotCount(int pid) {
		SQLiteDatabase myDB = openDB();
		try {
			return (int) DatabaseUtils.queryNumEntries(myDB, "MEASUREMENT", "PID=?",
					new String[] { String.valueOf(pid) });
		} finally {
			myDB.close();
		}
	}

	/** Runs one SQL statement (Share's upload flags); false when it fails. */
	public static boolean queryProcess(String sql, String tag, Context context) {
		// A null or empty tag falls back to this class's tag.
		String logTag = (tag == null || tag.length() == 0) ? TAG : tag;
		if (CC.D) Log.i(logTag, "queryProcess: " + sql);
		try {
			SQLiteDatabase myDB = openDB();
			try {
				myDB.execSQL(sql);
			} finally {
				myDB.close();
			}
		} catch (SQLException e) {
			Log.e(logTag, "queryProcess failed: " + sql, e);
			return false;
		}
		return true;
	}

	/** Writes the project's IS_UPDATED, IS_MADEHTML and IS_UPLOADED_DBOX flags. */
	public static void updateProjStatus(int pid, int updated, int madeHtml, int uploaded) {
		ContentValues values = new ContentValues();
		values.put("IS_UPDATED", updated);
		values.put("IS_MADEHTML", madeHtml);
		values.put("IS_UPLOADED_DBOX", uploaded);
		try {
			SQLiteDatabase myDB = openDB();
			try {
				// A pid with no project row updates 0 rows without raising an error.
				int rows = myDB.update("PROJECT", values, "ID=?", new String[] { String.valueOf(pid) });
				if (CC.D) Log.i(TAG, "updateProjStatus pid: " + pid + ", rows: " + rows);
			} finally {
				myDB.close();
			}
		} catch (SQLException e) {
			Log.e(TAG, "updateProjStatus failed, pid: " + pid, e);
		}
	}

	/*
	 * HTML
	 */

	/**
	 * Writes the project's shots as one HTML table into the project's folder: "Default.htm" for
	 * CC.SINGLE_PROJ (the e-mailed zip), name_pid.htm for CC.ALL_PROJ (the Dropbox upload).
	 * Then the project is marked as having its HTML.
	 */
	public static boolean createHTML(int pid, String name, int mode) {
		File dir = new File(getDestDir(pid, name));
		if (!dir.isDirectory()) dir.mkdirs();
		// E.g. name "Site" and pid 7 give "Site_7.htm" in the ALL_PROJ mode.
		String fileName = (mode == CC.SINGLE_PROJ) ? "Default.htm" : name + "_" + pid + ".htm";
		File htmlFile = new File(dir, fileName);

		StringBuilder html = new StringBuilder();
		html.append("<html>\n<head>\n<meta charset=\"UTF-8\">\n<title>").append(escape(name))
			.append("</title>\n</head>\n<body>\n<h2>").append(escape(name)).append("</h2>\n");
		html.append("<table border=\"1\" cellpadding=\"4\" cellspacing=\"0\">\n");
		html.append("<tr><th>Shot</th><th>Date</th><th>HD</th><th>VD</th><th>SD</th><th>INC</th>"
			+ "<th>SLP</th><th>AZ</th><th>Category</th><th>Subcategory</th><th>Note</th>"
			+ "<th>Image</th></tr>\n");

		try {
			SQLiteDatabase myDB = openDB();
			try {
				Cursor c = myDB.query("MEASUREMENT", null, "PID=?", new String[] { String.valueOf(pid) },
						null, null, "ID");
				try {
					int row = 0;
					while (c.moveToNext()) {
						// Row counting starts at 0, so the first row takes oddLineStyle.
						html.append(row % 2 == 0 ? CC.oddLineStyle : CC.evenLineStyle);
						html.append(cell(escape(str(c, "SHOT_NAME"))));
						html.append(cell(escape(str(c, "DATE_STRING"))));
						html.append(cell(valueText(c, "HD")));
						html.append(cell(valueText(c, "VD")));
						html.append(cell(valueText(c, "SD")));
						html.append(cell(valueText(c, "INC")));
						html.append(cell(valueText(c, "SLP")));
						html.append(cell(valueText(c, "AZ")));
						html.append(cell(escape(str(c, "CATEGORY"))));
						html.append(cell(escape(str(c, "SUBCATEGORY"))));
						html.append(cell(escape(str(c, "NOTE"))));
						String image = str(c, "IMAGE_PATH");
						// An empty or NA path shows the text NA instead of an image.
						if (image.length() == 0 || image.equals(CC.NA))
							html.append(cell(CC.NA));
						else
							html.append(cell("<img src=\"" + escape(image) + "\" width=\"200\">"));
						html.append("</tr>\n");
						row++;
					}
				} finally {
					c.close();
				}
				html.append("</table>\n</body>\n</html>\n");

				// Written as UTF-8 to match the meta charset in the head.
				try (Writer out = new OutputStreamWriter(new FileOutputStream(htmlFile), StandardCharsets.UTF_8)) {
					out.write(html.toString());
				}

				// IS_MADEHTML is set only after the file has been written; the other flags are
				// left unchanged.
				ContentValues values = new ContentValues();
				values.put("IS_MADEHTML", 1);
				myDB.update("PROJECT", values, "ID=?", new String[] { String.valueOf(pid) });
			} finally {
				myDB.close();
			}
		} catch (IOException | SQLException e) {
			Log.e(TAG, "createHTML failed: " + htmlFile, e);
			return false;
		}
		if (CC.D) Log.i(TAG, "createHTML: " + htmlFile);
		return true;
	}

	private static String cell(String content) {
		return "<td>" + content + "</td>\n";
	}

	/** A text column, "" when null. */
	private static String str(Cursor c, String column) {
		String s = c.getString(c.getColumnIndexOrThrow(column));
		return (s == null) ? "" : s;
	}

	/** A measured value with its unit, or "NA" when its unit is NA. */
	private static String valueText(Cursor c, String column) {
		String unit = str(c, column + "_UNIT");
		// An empty or NA unit gives "NA" without reading the value.
		if (unit.length() == 0 || unit.equals(CC.NA) || unit.equals(CC.NA_L)) return CC.NA;
		float value = c.getFloat(c.getColumnIndexOrThrow(column));
		return escape(String.format("%4.2f %s", value, unit));
	}

	private static String escape(String s) {
		// & is replaced first; otherwise the & of "&lt;" would be escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
