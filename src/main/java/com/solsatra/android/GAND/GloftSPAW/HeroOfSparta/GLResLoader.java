/*
 * Loads game data by path name, first as a raw app resource and otherwise from the assets folder.
 * Each name-based method maps the path to a resource name: it drops a leading "./" or ".//",
 * lowercases the file part, cuts it at its first dot and prefixes "res_". If getIdentifier finds
 * that name under the drawable type, the resource is read; if not, the trimmed path is opened as
 * an asset. All methods share the static stream mIS, and init must run first to set mRes and
 * mAssets.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.InputStream;

class GLResLoader {
	static final int RES_LOAD_SLEEP_TIME = 20;

	static Resources mRes;
	static AssetManager mAssets;
	static InputStream mIS;

	static void init() {
		nativeInit(0);
		mRes				= GameRenderer.mContext.getResources();
		mAssets				= GameRenderer.mContext.getAssets();
		mIS					= null;
	}

	private static int getResourceLength(String name) {
		
		if (name.startsWith(".//"))
			name = name.substring(3);
		else if (name.startsWith("./"))
			name = name.substring(2);
		name = name.trim();
		// Example: "./data/Level1.bin" becomes "data/Level1.bin"; its file part reduces to
		// "level1", giving the resource name "data/res_level1".
		String tmpString = name.substring(name.lastIndexOf('/')+1).toLowerCase();
		int pointID = tmpString.indexOf('.');
		if(pointID != -1){
			tmpString = tmpString.substring(0, pointID);
			
		}
		String tmpPateToFile = name.substring(0, name.lastIndexOf('/')+1);	
		tmpString = tmpPateToFile + "res_" + tmpString;
		
		int ID				= mRes.getIdentifier(tmpString,"drawable", GameRenderer.mContext.getPackageName());
		mIS					= null;		
		
		
		try {
			if (ID != 0) {
					mIS = mRes.openRawResource(ID);
					if (mIS != null) {
						// The length is what available() reports on the opened stream; any
						// exception, including a missing asset, gives 0.
						int apk_len = mIS.available();
						mIS.close();
						mIS = null;
						return apk_len;
					}
					
			}
			mIS = mAssets.open(name, AssetManager.ACCESS_STREAMING);
			int len2 = mIS.available();
			
			mIS.close();
			mIS = null;
			return len2;
		} catch (Exception e) {
			return 0;
		}
	}


	
	public static byte[] getResourceFull(String name) {	
		if (name.startsWith(".//"))
			name = name.substring(3);
		else if (name.startsWith("./"))
			name = name.substring(2);
		name = name.trim();
		String tmpString = name.substring(name.lastIndexOf('/')+1).toLowerCase();
		int pointID = tmpString.indexOf('.');
		if(pointID != -1){
			tmpString = tmpString.substring(0, pointID);
			
		}
		String tmpPateToFile = name.substring(0, name.lastIndexOf('/')+1);	
		tmpString = tmpPateToFile + "res_" + tmpString;
		
		int ID				= mRes.getIdentifier(tmpString, "drawable", GameRenderer.mContext.getPackageName());
		mIS					= null;		
		byte[] temp			= null;
		
		// If the resource exists but reading it fails, null is returned at once without trying the
		// asset.
		if (ID != 0) {
			try {
					mIS = mRes.openRawResource(ID);	
					if (mIS != null) {
						int resLength = mIS.available();
						temp = new byte[resLength];
						// readFully throws if fewer than resLength bytes arrive, and the catch
						// turns that into null.
						new DataInputStream(mIS).readFully(temp, 0, resLength);
						mIS.close();
						mIS = null;
						return temp;
					}
			} catch (Exception e) {
				return null;
			}
		}
		try {
			mIS = mAssets.open(name, AssetManager.ACCESS_RANDOM);
			int resLength = mIS.available();
			temp = new byte[resLength];
			new DataInputStream(mIS).readFully(temp, 0, resLength);
			mIS.close();
			mIS = null;
			
		} catch (Exception e) {
		    e.printStackTrace();
			temp = null;
		}
		return temp;			
	}
	

	/**
	 * Reads a raw resource by id through mRes and returns null on any failure.
	 */
	public static byte[] getResourceFull(int ID) {
		byte[] temp			= null;
		
		try {
			mIS = mRes.openRawResource(ID);
			int resLength = mIS.available();
			temp = new byte[resLength];	
			new DataInputStream(mIS).readFully(temp, 0, resLength);
			mIS.close();
			mIS = null;
		} catch (Exception e) {
		    e.printStackTrace();
			temp = null;
		}
		return temp;			
	}


	/**
	 * Same as getResourceFull(int), but it reads through the given context's resources.
	 */
	public static byte[] getRawResource(int ID, Context context) {
		byte[] temp			= null;
		
		try {
			mIS = context.getResources().openRawResource(ID);
			int resLength = mIS.available();
			temp = new byte[resLength];	
			new DataInputStream(mIS).readFully(temp, 0, resLength);
			mIS.close();
			mIS = null;
		} catch (Exception e) {
		    e.printStackTrace();
			temp = null;
		}
		return temp;			
	}
	
	

	private static byte[] getResourceBytes(String name, int offset, int len) {
		if (name.startsWith(".//")) name = name.substring(3);
		else if (name.startsWith("./")) name = name.substring(2);
		name = name.trim();
		String tmpString = name.substring(name.lastIndexOf('/')+1).toLowerCase();
		int pointID = tmpString.indexOf('.');
		if(pointID != -1){
			tmpString = tmpString.substring(0, pointID);
		}
		String tmpPateToFile = name.substring(0, name.lastIndexOf('/')+1);
		tmpString = tmpPateToFile + "res_" + tmpString;
		
		int ID = mRes.getIdentifier(tmpString,"drawable", GameRenderer.mContext.getPackageName());
		mIS	= null;		
		byte[] temp = null;
		
		try {			
			if (ID != 0) {
				mIS = mRes.openRawResource(ID);
				if (mIS != null) {					
					temp = new byte[len];
					// Skips offset bytes and then reads exactly len bytes, so offset 10 and len 4
					// return bytes 10 to 13; a stream that is too short makes readFully throw, and
					// the result is null.
					new DataInputStream(mIS).skipBytes(offset);
					new DataInputStream(mIS).readFully(temp, 0, len);
					mIS.close();
					mIS = null;
					return temp;
				}
			}
			mIS	= mAssets.open(name, AssetManager.ACCESS_RANDOM);			
			temp = new byte[len];
			
			if (offset > 0) 
				new DataInputStream(mIS).skipBytes(offset);
			
			new DataInputStream(mIS).readFully(temp, 0, len);
			mIS.close();
			
			mIS = null;

		} catch (Exception e) {
		    temp = null;
		}
		return temp;
	}



	public static String getString(int id, Context context)
	{
		String tmp= null;
		try {
				// The result stays null when the id lookup throws.
				tmp=context.getResources().getString(id);
		} catch (Exception e) { e.printStackTrace();}  		
		return tmp;	
	}
	
	
	private static native void nativeInit(int init);
}
