/*
 * Checks the game's data files on external storage, downloads any that are missing or the wrong
 * size, and then starts the game activity. onStart launches a worker thread whose run loop calls
 * paint and the synchronized update state machine about every 35 ms. The loop stops when update
 * reaches STATE_FINALIZE, when the game is marked started, or when onDestroy clears
 * mInstallerStarted. The files arrive as one compressed stream of all resources laid end to end in
 * array order: downloadFile skips the files already present and writes the others one chunk per
 * frame, and Install wraps it in retries. Wi-Fi setup goes through activateWifi, driven either
 * from update or from a broadcast receiver's thread while the task waits in the background, and
 * most state is static and shared by these threads and InstallerView.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

public class GameInstaller extends Activity implements Runnable 
  {
	/**
	 * Largest chunk downloadFile copies in one call, 524288 bytes, so a single frame never reads
	 * more than this from the stream.
	 */
	private static final int BUFFER_SIZE				= 512 * 1024;
	
	private static final boolean DEBUG					= false;
	
	/**
	 * Language indexes used as rows of ISO3Languages and as mCurrentLang; getLangStringIndex
	 * multiplies them by the number of strings per language.
	 */
	public static final int DEFAULT_LANG				= 0;
	public static final int LANG_EN						= 0;
	public static final int LANG_FR						= 1;
	public static final int LANG_DE						= 2;
	public static final int LANG_SP						= 3;
	public static final int LANG_IT						= 4;
	public static final int LANG_JP						= 5;
	public static final int LANG_BR				 		= 6;
	public static final int LANG_PT				 		= 7;
	public static final int LANG_TOTAL					= 8;
	
	public static final int LANG_MAX_NAME				= 2;
	
	/**
	 * Indexes into errorPresent.
	 */
	public static final int ERROR_NO_SD					= 0;
	public static final int ERROR_FILES_NOT_VALID		= 1;
	
	private static final boolean INSTALL_GAME			= true;
	private static final boolean REMPLACE_FILES			= true;
	private static final boolean COPY_FROM_ASSETS		= false;
	/**
	 * Position in mRequiredResources, not in mResourcesFiles, of the file being downloaded; error
	 * retries keep it, so a download resumes at the file that failed.
	 */
	public static int currentDownloadFile = 0;
	/**
	 * Number of required files, copied when the HTTP client is created; currentDownloadFile
	 * reaching it ends the download.
	 */
	public static int len = 0;
	
	/**
	 * Bytes written so far and bytes to write in all; validateFiles sets the total and zeroes the
	 * count, downloadFile adds each chunk and takes back a failed file's partial bytes.
	 */
	public static int m_iDownloaded = 0;
	public static int m_iTotalDownload = 0;
    static String SERVER_RESOURCE 	= "HeroSparta_Demo_A855_Android_V319.zip";
    
	/**
	 * SERVER_URL plus SERVER_RESOURCE is the archive checkMasterFile opens and isOtherNetAlive
	 * probes; isWifiAlive probes SERVER_URL alone.
	 */
	static String SERVER_URL 		= "http://dl.example/hdplus/android/hero_sparta_demo/oem/ml/3.1.9/";
	/**
	 * File names are appended directly to this path, so it has to keep its trailing slash.
	 */
	static String DATA_PATH 		= "/sdcard/solsatra/hos/";
	
	//Game Settings
	static final String GAME_PACKAGE 	= "com.solsatra.android.GAND.GloftSPAW.HeroOfSparta";
	/**
	 * Class name run starts inside this package once the files are in place.
	 */
	static final String GAME_ACTIVITY 	= GAME_PACKAGE + ".HeroOfSparta";
	

	//Download Process Const
	static final int RETRY_SLEEP_TIME	= 1000;
	/**
	 * Install retries a failed file this many times, sleeping RETRY_SLEEP_TIME ms before each
	 * attempt, before it reports STATUS_ERROR.
	 */
	static final int RETRY_MAX			= 3;
	
	//Errors
	static final int STATUS_NETWORK_UNAVALIABLE			= -1;
	static final int STATUS_FILE_NOT_FOUND 				= -2;
	static final int STATUS_NO_EXTERNAL_STORAGE_FOUND 	= -3;
	static final int STATUS_ERROR 						= -4;
	static final int STATUS_DOWNLOADING					= -5;
	/**
	 * Install returns mStatus, which is STATUS_NO_ERROR only on the step that completes a file;
	 * the negative codes mark failures or a download still in progress.
	 */
	static final int STATUS_NO_ERROR					= 0;
	
	//global variables
	
	//Http Connections vars 
	static HttpClient mClientHTTP;
	
	//View
	static InstallerView mView;
	
	//File vars
	static AssetManager mAssetManager;
	
	//Thread Vars
	private static boolean mInstallerStarted = false;
	/**
	 * Set in onCreate when HeroOfSparta.m_sInstance is present, and by run once it starts the
	 * game; either way the frame loop does not run.
	 */
	private static boolean mGameStarted = false;
	
	//Status of the connection
	static int mStatus = 0;
	/**
	 * Failed attempts on the current file; reset when the master stream opens and after each
	 * completed file.
	 */
	static int retryCount = 0;

	/**
	 * Set by the constructor to the most recently created installer.
	 */
	public static GameInstaller m_sInstance = null;
	
	//Reference to wifi manager
	static WifiManager mWifiManager;
	/**
	 * Created and acquired by activateWifi, released in onDestroy if still held.
	 */
	static WifiManager.WifiLock mWifiLock; 
	
	//Reference to connetivityManager
	static ConnectivityManager  mConnectivityManager;
	
	//Machine States
	public static int mState = -1;
	/**
	 * Read only in STATE_DOWNLOAD_FILES, where it steps from creating the client to opening the
	 * master stream to downloading files.
	 */
	public static int mSubstate;
	
	public final static int STATE_SEARCH_WIFI				= 	0;
	public final static int STATE_NO_WIFI					= 	1;
	public final static int STATE_VALIDATE_FILES			= 	2;
	public final static int STATE_SOLSATRA_LOGO				= 	3;
	public final static int STATE_LANGUAGE_SELECTION		= 	4;
	public final static int STATE_DOWNLOAD_FILES_QUESTION 	= 	5;
	public final static int STATE_DOWNLOAD_FILES 			= 	6;
	public final static int STATE_DOWNLOAD_FILES_SUCCESFUL 	= 	7;
	public final static int STATE_ERROR 					= 	8;
	public final static int STATE_EXIT_QUESTION 			= 	9;
	public final static int STATE_FINALIZE 					= 	10;
	public final static int STATE_CHECK_ERRORS 				= 	11;
	/**
	 * Same value as STATE_CHECK_ERRORS, so setNextStateFromError's STATE_CHECK_ERRORS lands in the
	 * storage-check case of update.
	 */
	public final static int STATE_CHECK_EXTERNAL_STORAGE 	= 	STATE_CHECK_ERRORS;
	public final static int STATE_SOLVE_ERROR	 			= 	12;
	public final static int STATE_FIND_WIFI 				= 	13;
	public final static int STATE_NO_DATA_CONNECTION_FOUND  = 	14;
	public final static int STATE_CONFIRM_3G				=	15;
	public final static int STATE_CONFIRM_WATTING_FOR_WIFI	=	16;
	public final static int STATE_WATTING_FOR_WIFI			=	17;
	public final static int STATE_ERROR_WIFI_SECURITY       =   21;
	public final static int STATE_AIRPLANE_MODE_ENABLE		= 	22;
	
	//sub states
	public final static int SUBSTATE_DOWNLOAD_CREATE_CLIENT	= 	0;
	public final static int SUBSTATE_CHECK_MASTER_FILE		= 	1;
	public final static int SUBSTATE_DOWNLOAD_DOWNLOAD_FILE	= 	2;
	
	//variables vars
	public static String mTitleString;
	
	/**
	 * Indexes into mResourcesFiles of the files that are missing or have the wrong length, in
	 * ascending order, filled by validateFiles; mRequiredSize is their total in bytes.
	 */
	Vector<Integer> mRequiredResources = new Vector<Integer>();
	int mRequiredSize = 0;
	/**
	 * Resource names, read together with mResourcesFilesSize by index; downloadFile treats the
	 * master stream as these files end to end in exactly this order, so adding, removing or
	 * reordering an entry needs the same change in the sizes and in the stream.
	 */
	String mResourcesFiles[] = 
		{
			"0.ogg",
			"1.ogg",
			"10.ogg",
			"11.ogg",
			"12.ogg",
			"13.ogg",
			"14.ogg",
			"15.ogg",
			"16.ogg",
			"17.ogg",
			"18.ogg",
			"19.ogg",
			"2.ogg", 
			"20.ogg",
			"21.ogg",
			"22.ogg",
			"23.ogg",
			"24.ogg",
			"25.ogg",
			"26.ogg",
			"27.ogg",
			"28.ogg",
			"29.ogg",
			"3.ogg",
			"30.ogg",
			"31.ogg",
			"32.ogg",
			"33.ogg",
			"34.ogg",
			"35.ogg",
			"36.ogg",
			"37.ogg",
			"38.ogg",
			"39.ogg",
			"4.ogg",
			"40.ogg",
			"41.ogg",
			"42.ogg",
			"43.ogg",
			"44.ogg",
			"45.ogg",
			"46.ogg",
			"47.ogg",
			"48.ogg",
			"49.ogg",
			"5.ogg",
			"50.ogg",
			"51.ogg",
			"52.ogg",
			"53.ogg",
			"54.ogg",
			"55.ogg",
			"56.ogg",
			"57.ogg",
			"58.ogg",
			"59.ogg",
			"6.ogg",
			"61.ogg",
			"62.ogg",
			"63.ogg",
			"64.ogg",
			"65.ogg",
			"67.ogg",
			"68.ogg",
			"69.ogg",
			"7.ogg",
			"70.ogg",
			"71.ogg",
			"72.ogg",
			"73.ogg",
			"74.ogg",
			"75.ogg",
			"76.ogg",
			"77.ogg",
			"78.ogg",
			"79.ogg",
			"8.ogg",
			"80.ogg",
			"81.ogg",
			"82.ogg",
			"83.ogg",
			"84.ogg",
			"85.ogg",
			"86.ogg",
			"87.ogg",
			"88.ogg",
			"89.ogg",
			"9.ogg",
			"90.ogg",
			"91.ogg",
			"92.ogg",
			"93.ogg",
			"94.ogg",
			"a",
			"cameras",
			"cdef",
			"clev",
			"fonts",
			"gui",
			"gui_nexus",
			"HeroOfSparta",
			"intro.mp4",
			"l",
			"models",
			"modelsanims",
			"m_0.ogg",
			"m_1.ogg",
			"m_10.ogg",
			"m_11.ogg",
			"m_12.ogg",
			"m_13.ogg",
			"m_14.ogg",
			"m_15.ogg",
			"m_2.ogg",
			"m_3.ogg",
			"m_4.ogg",
			"m_5.ogg",
			"m_6.ogg",
			"m_7.ogg",
			"m_8.ogg",
			"m_9.ogg",
			"obj",
			"objanims",
			"sf",
			"sprites",
			"TEXT",
			"texturesSPAW",
			"TEXT_EN"
		};
	
	/**
	 * Expected byte length of the entry of mResourcesFiles at the same index; isRequiredFile
	 * compares on-disk lengths with these, and downloadFile uses them both as the bytes to copy
	 * and as the bytes to skip.
	 */
	int []mResourcesFilesSize = 
		{
			4517,
			4504,
			7208,
			7228,
			5477,
			12904,
			8139,
			7289,
			9305,
			4803,
			7846,
			5486,
			14368,
			5100,
			5724,
			4591,
			5348,
			5221,
			5619,
			4927,
			4971,
			5324,
			8325,
			7682,
			8276,
			10871,
			5332,
			16153,
			10143,
			16818,
			19138,
			16300,
			21444,
			9229,
			6809,
			15667,
			6152,
			7384,
			7408,
			18643,
			6983,
			9994,
			23245,
			14858,
			7788,
			7517,
			7484,
			12574,
			8330,
			93970,
			118057,
			53490,
			81683,
			39542,
			16520,
			79002,
			6007,
			43731,
			20804,
			32427,
			10681,
			10204,
			14734,
			9530,
			9126,
			6084,
			12660,
			14864,
			10095,
			9811,
			12065,
			6579,
			14503,
			14503,
			14940,
			10767,
			5786,
			7185,
			15552,
			13374,
			10784,
			10600,
			6832,
			9122,
			19901,
			11363,
			8261,
			5630,
			13850,
			15350,
			9443,
			9024,
			20270,
			384936,
			634242,
			51013,
	        1186545,
	        8691651,
	        22324,
	        22324,
	        1341468,
	        12887095,
	        8390542,
	        1200823,
	        9912158,
	        1087936,
	        780108,
	        1071371,
	        712009,
	        574625,
	        1229910,
	        891980,
	        1147266,
	        997859,
	        1233126,
	        1044722,
	        817568,
	        1124255,
	        791380,
	        980251,
	        675645,
	        3474994,
	        983439,
	        115014,
	        5450093,
	        154713,
	        10105012,
	        22447
		}; 
	
	/**
	 * One 0/1 flag per ERROR_ constant: [ERROR_NO_SD] is set when free space is short,
	 * [ERROR_FILES_NOT_VALID] when any file has to be fetched.
	 */
	public int[] errorPresent = { 0, 0 };
	int lastFile = 0;
	
	public int mStillHasError = 0;
	/**
	 * Megabytes the required files need, truncated and then raised by one; written by
	 * checkSDAvailable and shown through the "$" placeholder.
	 */
	public long megNeeded = 0;
	
	/**
	 * Resets the required list, the logo step and the download position, and records this instance
	 * in m_sInstance.
	 */
	public GameInstaller() 
	{
		mRequiredResources.clear();
		m_nLogoStep = 0;
		currentDownloadFile = 0;
		
		m_sInstance  = this;
	}
	
	/**
	 * Creates DATA_PATH if needed, then rebuilds mRequiredResources, mRequiredSize and
	 * m_iTotalDownload from every file isRequiredFile flags, and zeroes m_iDownloaded. Returns 1
	 * when at least one file must be fetched and 0 when every file exists with its listed length.
	 */
	private int validateFiles()
	{
		int len = mResourcesFiles.length;

		File f = new File(DATA_PATH);
		f.mkdirs();

		mRequiredResources.clear();
		mRequiredSize = 0;
		m_iDownloaded = 0;
		m_iTotalDownload = 0;
		for(int i = 0; i < len; ++i)
		{
			if (this.isRequiredFile(mResourcesFiles[i], mResourcesFilesSize[i]))
			{
				m_iTotalDownload += mResourcesFilesSize[i];
				mRequiredResources.add(i);
				mRequiredSize += mResourcesFilesSize[i];
			}
		}

		return mRequiredResources.size() == mResourcesFiles.length || mRequiredResources.size() > 0 ? 1 : 0;
	}
	
	/**
	 * A file is needed when it is absent or its length differs from the listed size in either
	 * direction, so a half-written file from an interrupted download is fetched again.
	 */
	private boolean isRequiredFile ( String fileName, long size )
	{
		String uri = DATA_PATH + fileName;
		File f 	 	= new File(uri);
		return !f.exists() || f.length() != size;
	}
	
	/**
	 * Opens the whole-resource archive through mClientHTTP and wraps it in an inflater so that
	 * mDIStream yields the uncompressed files back to back. Returns true with the stream ready; on
	 * a null stream or an I/O failure it sets mStatus to STATUS_FILE_NOT_FOUND or
	 * STATUS_NETWORK_UNAVALIABLE, closes the streams and the client, and returns false.
	 * mClientHTTP must exist before this is called.
	 */
	private boolean checkMasterFile()
	{
		InputStream in 	= null;
		
		try 
		{
			DBG("downloading: " + SERVER_URL + SERVER_RESOURCE);
			in 	= mClientHTTP.getInputStream(SERVER_URL + SERVER_RESOURCE);

			if(in == null)
			{
				mStatus = STATUS_FILE_NOT_FOUND;
				return false;
			}

			// mDIStream is static and read by every later downloadFile call; since lastFile tracks
			// how far into the stream the reads have gone, a fresh stream has to go with lastFile
			// at 0.
			mDIStream 	= new DataInputStream(new InflaterInputStream(in));
			
			DBG("master res OK");
			return true;
		} 
		catch ( SocketException s ) 
		{
			s.printStackTrace();
			GameInstaller.ERR("downloading " + s.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch ( SocketTimeoutException ste )
		{
			ste.printStackTrace();
			GameInstaller.ERR("downloading " + ste.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch (FileNotFoundException fnf) 
		{
			fnf.printStackTrace();
			GameInstaller.ERR("downloading " + fnf.getMessage());
			mStatus = STATUS_FILE_NOT_FOUND;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			GameInstaller.ERR("downloading " + e.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}

		destroyObjects(mDIStream, in, null, mClientHTTP);
		return false;
	}
	
	public static int mReqResIndex;
	public static String 				mReqRes;
	/**
	 * Advances the current file by one step per call and returns -1 while bytes remain, 1 once the
	 * file is written and closed, or 0 after a failure. The first call for a file, seen as out
	 * being null, opens the destination and skips the stream past the files between lastFile and
	 * mReqResIndex, so mReqResIndex must be set beforehand and files must be requested in
	 * ascending index order. fileName only builds the destination path; the size comes from
	 * mReqResIndex.
	 */
	private int downloadFile(String fileName)
	{
		try
		{
			Utils.initTimer("download");
			
			if (out == null)
			{
				String destPath	= DATA_PATH + fileName;
				File file 		= new File(destPath);
				GameInstaller.DBG("dest path: " + destPath);
				if(!file.exists())
				{
					file.createNewFile();
				}
				else if(REMPLACE_FILES)
				{
					GameInstaller.DBG("File already exist, remplacing");
				}
				
				int offset = 0;
				size = mResourcesFilesSize[mReqResIndex];
				//Skip the data of the files between the last downloaded one and this one
				if ( lastFile < mReqResIndex)
				{
					for ( int i = lastFile ; i < mReqResIndex ; ++ i )
						offset += mResourcesFilesSize[i];
				}
				// lastFile now points just past this file, where the stream will stand once the
				// file has been read in full.
				lastFile = mReqResIndex + 1;
				
				GameInstaller.DBG("size: " + size);
				
				GameInstaller.DBG("offset: " + offset);
				
				// Opening the FileOutputStream truncates any earlier copy, so a file that failed
				// halfway is rewritten from its first byte.
				out = new FileOutputStream(destPath);
				mDIStream.skipBytes(offset);
			}
			
			// Example: a 1186545-byte file is copied as 524288, 524288 and 137969 bytes over three
			// calls that return -1; a fourth call finds readsize equal to size, closes the file
			// and returns 1.
			if(readsize < size)
			{
				int byteToRead = size - readsize;
				
				if(byteToRead > BUFFER_SIZE)
					byteToRead = BUFFER_SIZE;
				
				byte temp[] = new byte[byteToRead];
				// readFully blocks until the whole chunk has arrived or throws EOFException, which
				// the IOException handler below catches.
				mDIStream.readFully(temp);
				out.write(temp);
				readsize += byteToRead;
				
				m_iDownloaded += byteToRead;
				
				return -1;
			}
			else
			{
				// Clearing out, readsize and size makes the next call treat the next file as new.
				out.close();
				out = null;
				readsize = 0;
				size = 0;
				
				Utils.endTimer("download");
				
				
				return 1;
			}
			
		}
		catch ( SocketException s ) 
		{
			s.printStackTrace();
			GameInstaller.ERR("downloading " + s.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch ( SocketTimeoutException ste )
		{
			ste.printStackTrace();
			GameInstaller.ERR("downloading " + ste.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch (FileNotFoundException fnf) 
		{
			fnf.printStackTrace();
			GameInstaller.ERR("downloading " + fnf.getMessage());
			mStatus = STATUS_FILE_NOT_FOUND;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			GameInstaller.ERR("downloading " + e.getMessage());
			mStatus = STATUS_NETWORK_UNAVALIABLE;
		}
		catch (NullPointerException npe)
		{
			npe.printStackTrace();
			GameInstaller.ERR("downloading " + npe.getMessage());
			mStatus = STATUS_FILE_NOT_FOUND;
		}
		
		// On any failure the master stream, the output file and the HTTP client are closed, and
		// this file's partial bytes are taken back from m_iDownloaded so the progress count
		// matches the completed files.
		destroyObjects(mDIStream, null, out, mClientHTTP);
		out = null;
		m_iDownloaded -= readsize;
		readsize = 0;
		return 0;
	}
	
	/**
	 * Closes each non-null argument in the listed order; a close that throws skips the ones after
	 * it, and the exception is only printed.
	 */
	public void destroyObjects(DataInputStream zin, InputStream in, FileOutputStream out, HttpClient clientHTTP )
	{
		try
		{
			if (zin != null) 
			{
				zin.close();
			}

			if (in != null)
			{
				in.close();
			}

			if (out != null)
			{
				out.close();
			}

			if(clientHTTP != null )
			{
				clientHTTP.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows follow the LANG_ constants and hold three-letter language codes; in the LANG_BR and
	 * LANG_PT rows column 1 is instead the three-letter country code that getLanguage compares
	 * with the locale's country.
	 */
	public static final String[][] ISO3Languages = 
	{
		{"eng",""}, //EN 
		{"fra","fre"},	//fr
		{"deu","ger"},	//de
		{"esl","spa"},	//ES
		{"ita",""},	    //it
		{"jpn",""}, 	//JP 
		{"por","BRA"},	//BR
		{"por","PRT"},	//PT
	};
	
	/**
	 * Values update compares with mView.updateMenu's result; any other result leaves the state
	 * unchanged for that frame.
	 */
	public static int NO_ACTION = 0;
	public static int ACTION_NO = 1;
	public static int ACTION_YES = 2;
	public static int ACTION_CANCEL = 3;
	/**
	 * Set in onPause and cleared in onResume.
	 */
	public static boolean isPaused = false;
	
	/**
	 * Downloads one step of the currentFile-th required file and returns mStatus: STATUS_NO_ERROR
	 * when the file has just completed, STATUS_DOWNLOADING while it is in progress or after a
	 * retry has been set up, and STATUS_ERROR once RETRY_MAX retries are used. Called from update,
	 * so a failed step sleeps the frame thread for RETRY_SLEEP_TIME ms.
	 */
	public int Install(int currentFile) 
	{
		mReqResIndex = mRequiredResources.get(currentFile);
		mReqRes		= mResourcesFiles[mReqResIndex];
		
		this.TASK(mReqRes);
		
		int returnValue = this.downloadFile(mReqRes);
		if ( returnValue == 0 && retryCount < RETRY_MAX)
		{
			mStatus = STATUS_DOWNLOADING;
			DBG("Downloading of file " + mReqRes + " failed, retrying " + (retryCount+1) + "/" + RETRY_MAX );
			try 
			{
            	Thread.sleep(RETRY_SLEEP_TIME);
            } catch (Exception ex) { ex.printStackTrace(); };
            ++retryCount;	
            // the failed read closed the master file and its connection: open it again, skipping from its start
            lastFile = 0;
            mClientHTTP = new HttpClient();
            checkMasterFile();
		}
		else if ( returnValue == 1 )
		{
			DBG("Downloading of file " + mReqRes + " was succesful. Installing.");
			mStatus = STATUS_NO_ERROR;
		}
		else if ( returnValue == -1 )
		{
			mStatus = STATUS_DOWNLOADING;
		}
		if ( retryCount >= RETRY_MAX )
		{
			mStatus = STATUS_ERROR;
		}
		
		return mStatus;
	}
	
	
	/**
	 * Worker thread body: it starts the machine at STATE_LANGUAGE_SELECTION and runs frames until
	 * the machine finalizes, the game starts, or onDestroy clears mInstallerStarted. It starts the
	 * game activity only when the last status is STATUS_NO_ERROR and no screen cleared launchGame,
	 * and in every case it then stops and unloads the sounds and finishes the activity. When
	 * onCreate found the game already running, mGameStarted makes it skip the loop and start the
	 * game activity at once.
	 */
	public void run()
	{
		DBG("GameInstaller...");
		DBG("mGameStarted: " + mGameStarted);
		DBG("mState != STATE_FINALIZE: " + (mState != STATE_FINALIZE));

		TASK("GameInstaller...");
		
		{
			Intent i = new Intent();
			mState = STATE_LANGUAGE_SELECTION;
			mSubstate = 0;
			
			mStatus = STATUS_NO_ERROR;
			// launchGame starts true here; each screen that declines clears it before it sets
			// STATE_FINALIZE.
			launchGame = true;
			
			long timeLeft = 0;
			long time = 0;
			
			while ((mState != STATE_FINALIZE) && (!mGameStarted) && mInstallerStarted)
			{
				canInterrupt = false;
				time = System.currentTimeMillis();
				paint();
				update();
				// Sleeps the rest of a FRAME_TIME frame: a frame that took 20 ms sleeps 15 ms, and
				// one that took 40 ms does not sleep.
				timeLeft = FRAME_TIME - (System.currentTimeMillis() - time);
				if (timeLeft > 0L)
				{
					try
					{
						Thread.sleep(timeLeft);
					}
					catch (Exception e) {}
				}
				canInterrupt = true;
			}
			// mInstallerStarted is false after onDestroy, so a destroyed installer does not start
			// the game.
			if (mStatus == STATUS_NO_ERROR && launchGame && mInstallerStarted)
			{
				TASK("starting game");
				if (INSTALL_GAME)
				{
					i.setClassName(this.getPackageName(), GAME_ACTIVITY);
					this.startActivity(i);
					mGameStarted = true;
				}
			}
			else
			{
				DBG("Can't Install or Choose not to install");
			}
		}
		InstallerView.stopAllSounds();
		InstallerView.unloadAllSounds();
		
		mAssetManager = null;
		this.finish();
		
		TASK("GameInstaller... END");
	}
	
	/**
	 * out is non-null exactly while a file is partly written; readsize and size are that file's
	 * bytes copied so far and its total.
	 */
	public static FileOutputStream out = null;
	public static int readsize = 0;
	public static int size = 0;
	/**
	 * False while a frame paints and updates, true during the sleep between frames.
	 */
	public static boolean canInterrupt = false;
	public static boolean launchGame = true;
	public int m_nLogoStep;
	/**
	 * Consecutive failed checks activateWifi allows in steps 3 and 4 before it returns -1.
	 */
	public static final int NET_RETRY_MAX = 10;
	/**
	 * wifiStep is the next step of activateWifi, from 0 to 4; netLookupRetry counts failed lookups
	 * in steps 3 and 4.
	 */
	public static int wifiStep = 0;
	public static int netLookupRetry = 0;

	public static DataInputStream mDIStream; 
	/**
	 * Chosen LANG_ index, set from the locale in STATE_LANGUAGE_SELECTION and read by
	 * getLangStringIndex.
	 */
	public static int mCurrentLang = 0;
	/**
	 * Target frame length in milliseconds, about 28 frames per second.
	 */
	static final int FRAME_TIME = 35;
	
	/**
	 * Runs one step of the state machine for the current mState. Each menu screen polls
	 * mView.updateMenu and moves on only for ACTION_YES, ACTION_NO or ACTION_CANCEL. It is
	 * synchronized with activateWifi and removeWifiListener, which the Wi-Fi receiver's thread
	 * also calls.
	 */
	public synchronized void update()
	{
		System.out.println("------ update : mState " + mState);
		switch(mState)
		{
			case STATE_SEARCH_WIFI:
				break;
			case STATE_NO_WIFI:
					{
						// Yes searches for Wi-Fi, no offers the carrier network with the download
						// size, and cancel exits without the game.
						int actionReturn = mView.updateMenu();
						
						if ( actionReturn == ACTION_YES )
						{
							mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_WAIT_WIFI), this);
							mState 		= STATE_FIND_WIFI;
						}
						else if ( actionReturn == ACTION_NO )
						{
							// The size text uses integer division: 3500000 bytes gives 3500000 /
							// 1048576 = 3, shown as "3MB", while 900 bytes shows as "900B".
							String megNeeded = "";
							if ( mRequiredSize < 1024 )
							{
								megNeeded = mRequiredSize + "B";
							}
							else if ( mRequiredSize < 1048576 )
							{
								megNeeded = (mRequiredSize / 1024) + "KB";
							}
							else
							{
								megNeeded = (mRequiredSize / (1024*1024)) + "MB";
							}
							mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_CONFIRM_3G), this);
							mTitleString = mTitleString.replace("%", megNeeded );
							mState 		= STATE_CONFIRM_3G;
						}
						else if ( actionReturn == ACTION_CANCEL )
						{
							mState = STATE_FINALIZE;
							launchGame = false;
						}
					}
					break;
				case STATE_SOLSATRA_LOGO:
					// loadMenu is called with a step that grows by one each frame until it returns
					// true; only then is the next screen chosen.
					if ( mView.loadMenu(m_nLogoStep++) )
					{

						// A storage shortage takes priority over invalid files: it goes to
						// STATE_SOLVE_ERROR with "$" filled from megNeeded, which checkSDAvailable
						// has just set.
						if ( this.errorPresent[ERROR_NO_SD] != 0 )
						{
							mState = STATE_SOLVE_ERROR;
							mStatus = STATUS_NO_EXTERNAL_STORAGE_FOUND;
							this.setErrorString();
							mTitleString = getRealSizeNeddedString( mTitleString );
						}
						else
						{
							if ( this.errorPresent[ERROR_FILES_NOT_VALID] != 0)
							{
								mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_FILES), this);
							}
							if(isAirplaneModeOn(this))
							{
								mState = GameInstaller.STATE_AIRPLANE_MODE_ENABLE;
								mTitleString = GLResLoader.getString( getLangStringIndex(R.string.AIRPLANE_MODE_ENABLE), this);
							}
							else
							{
								mState = GameInstaller.STATE_DOWNLOAD_FILES_QUESTION;
							}
						}
						
						InstallerView.playSound(0,true);
					}
					
					break;
					
			case STATE_LANGUAGE_SELECTION:
					// The language is picked before any text is fetched, because every later
					// getLangStringIndex call depends on mCurrentLang.
					mView.loadSolsatraLogo();
					
					Locale locale = Locale.getDefault(); 
	                String iso3Lang	= locale.getISO3Language();
	                String iso3Country	= locale.getISO3Country();
	                
	                mCurrentLang = getLanguage ( iso3Lang, iso3Country);
	                
					// A .nomedia file in DATA_PATH keeps the media scanner from adding the
					// downloaded audio and video to the device's media library.
					GameInstaller.createNomedia(GameInstaller.DATA_PATH);
	                
					mState = STATE_CHECK_EXTERNAL_STORAGE;
					break;
					
			
			case STATE_CHECK_EXTERNAL_STORAGE:
				// validateFiles has to run before checkSDAvailable, which sums the sizes of the
				// mRequiredResources that validateFiles fills. When nothing is missing and space
				// suffices, the machine goes straight to STATE_FINALIZE and run starts the game.
				this.errorPresent[GameInstaller.ERROR_FILES_NOT_VALID] 	= this.validateFiles();
				this.errorPresent[GameInstaller.ERROR_NO_SD] 			= this.checkSDAvailable();
				
				if ( this.errorPresent[GameInstaller.ERROR_NO_SD] != 0 || this.errorPresent[GameInstaller.ERROR_FILES_NOT_VALID] != 0)
				{
					currentDownloadFile = 0;
					mState = STATE_SOLSATRA_LOGO;
				}
				else
				{
					mState = STATE_FINALIZE;
				}
				break;
				
			case STATE_DOWNLOAD_FILES_QUESTION:
					{
						// On yes, a reachable Wi-Fi network starts the download and no Wi-Fi leads
						// to the no-Wi-Fi screen; currentNetUsed is set before getMessage because
						// the message names the connection from it.
						int actionReturn = mView.updateMenu();
						
						if ( actionReturn == ACTION_YES )
						{
							if ( !isWifiAlive() )
							{
								mState 		= STATE_NO_WIFI;
								mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this); 
							}
							else
							{
								currentNetUsed = 1;
								mTitleString = getMessage( R.string.DOWNLOADING );
								mSubstate	 = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
								mState 		 = STATE_DOWNLOAD_FILES; 
							}
						}
						else if ( actionReturn == ACTION_NO )
						{
							mTitleString = GLResLoader.getString( getLangStringIndex(R.string.CLOSE_APPLICATION), this); 
							mState 		= STATE_EXIT_QUESTION;
						}	
						// Touch state is cleared after every frame in this state, so a touch is
						// seen by at most one update.
						cleanTouch();
					}
					break;
					
			// One substate runs per frame: create the client and record len, open the master
			// stream, then one Install step per frame.
			case STATE_DOWNLOAD_FILES:
					switch(mSubstate)
					{
						case SUBSTATE_DOWNLOAD_CREATE_CLIENT:	
								mClientHTTP = new HttpClient();
								mStatus = STATUS_NO_ERROR;
								len = mRequiredResources.size();
								mSubstate = SUBSTATE_CHECK_MASTER_FILE;
								break;
							
							
						case SUBSTATE_CHECK_MASTER_FILE:	
								if(checkMasterFile())
								{
									// Resetting retryCount gives each fresh stream the full
									// RETRY_MAX retries.
									retryCount  = 0;
									mSubstate 	= SUBSTATE_DOWNLOAD_DOWNLOAD_FILE;
								}
								else //error!!!!
								{
									mState = STATE_ERROR;
									this.setErrorString();
									
									if(mClientHTTP != null)
									{
										mClientHTTP.close();
										mClientHTTP = null;
									}
								}
								break;

						case SUBSTATE_DOWNLOAD_DOWNLOAD_FILE:
								// Install returns STATUS_NO_ERROR (0) only on the step that
								// finishes a file, so the position advances one required file at a
								// time; STATUS_DOWNLOADING keeps the same file for the next frame.
								int status = Install(currentDownloadFile);
								if ( status == 0 )
								{
									retryCount = 0;
									++currentDownloadFile;
									
									if ( currentDownloadFile == len )
									{
										mTitleString =  GLResLoader.getString(getLangStringIndex(R.string.DOWNLOADING_DOWNLOAD_SUCCES),this);
										cleanTouch();
										mState = STATE_DOWNLOAD_FILES_SUCCESFUL;
										// When the download ran with the task in the background,
										// the activity's own intent is sent again with
										// reorder-to-front flags so the success screen comes back
										// to the front.
										if(m_bDownloadBackground)
										{
											DBG("Success download, opening app: " + getClass().getName());
											Intent i = getIntent();
											try
											{
								            	i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
												i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
												i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								            	startActivity(i);
											}
											catch(Exception e){};
										}
									}
									
								}
								else if (status == STATUS_ERROR)
								{
									mState = STATE_ERROR;
									this.setErrorString();
									if(mClientHTTP != null)
									{
										mClientHTTP.close();
										mClientHTTP = null;
									}
								}
								
								break;
					}
					
					// In background mode any error becomes a wait for Wi-Fi instead of the error
					// dialog; lastFile is reset because the next attempt opens a new master
					// stream.
					if(m_bDownloadBackground && mState == STATE_ERROR )
					{
						DBG("Error: downloading in background, send to waitting for Wi-fi");
						lastFile = 0;
						mTitleString = GLResLoader.getString( getLangStringIndex(R.string.SEARCHING_WIFI), this); 
						mState 		= STATE_WATTING_FOR_WIFI;
						
					}
					break;
					
			case STATE_DOWNLOAD_FILES_SUCCESFUL:
				// The success screen ends on a released touch anywhere inside the full
				// InstallerView size.
				if ( isTouchOver(0, 0, InstallerView.mWidth, InstallerView.mHeight) && isTouchReleased() )
				{
					mState 		= STATE_FINALIZE;
					launchGame = true;
				}
				break;
			case STATE_ERROR:
					{
						int actionReturn = mView.updateMenu();
						
						if ( actionReturn == ACTION_YES )
						{
							// The retry resumes at currentDownloadFile, which is kept, and
							// lastFile at 0 makes the new stream skip from its start to that file.
							lastFile = 0;
							if(isWifiAlive())
							{
								mTitleString = getMessage( R.string.DOWNLOADING );
								mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
								mState = STATE_DOWNLOAD_FILES;
							}
							else
							{
								mState = STATE_NO_WIFI;
								mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this); 
								cleanTouch();
							}
						} 
						else if ( actionReturn == ACTION_NO )
						{ 
							mState = STATE_FINALIZE;
							launchGame = false;
						}
					}
					break;
					
			case STATE_EXIT_QUESTION:
					{
						// Yes quits without the game; no returns to the download question, or to
						// the airplane-mode screen while airplane mode is on.
						int actionReturn = mView.updateMenu();
						if ( actionReturn == ACTION_YES )
						{
							launchGame = false;
							mState 		= STATE_FINALIZE;
						}
						else if ( actionReturn == ACTION_NO )
						{
							if(isAirplaneModeOn(this))
							{
								mState = GameInstaller.STATE_AIRPLANE_MODE_ENABLE;
								mTitleString = GLResLoader.getString( getLangStringIndex(R.string.AIRPLANE_MODE_ENABLE), this);
							}
							else
							{
								mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_FILES), this); 
								mState = STATE_DOWNLOAD_FILES_QUESTION;
							}
						}
					}
					break;
					
			case STATE_FINALIZE:
					break;
					
			// Only STATUS_NO_EXTERNAL_STORAGE_FOUND is handled; while hasSDCard still reports no
			// mounted storage, yes leaves the state unchanged.
			case GameInstaller.STATE_SOLVE_ERROR:
			{
				int actionReturn = mView.updateMenu();
				
				if ( actionReturn == GameInstaller.ACTION_YES )
				{
					
					switch ( mStatus )
					{
						case GameInstaller.STATUS_NO_EXTERNAL_STORAGE_FOUND:
							
							mStillHasError = hasSDCard();
							
							if  ( mStillHasError == 0 )
							{
								
								currentDownloadFile = 0;
								// Files are validated again because the storage may have changed;
								// if nothing is needed now, the installer finalizes and run starts
								// the game.
								errorPresent[ GameInstaller.ERROR_FILES_NOT_VALID ] 	= validateFiles();
								
								if ( errorPresent[GameInstaller.ERROR_FILES_NOT_VALID] != 0 )
								{
									if ( checkSDAvailable() == 0)
									{
										if ( !isWifiAlive() )
										{
											mState 		= STATE_NO_WIFI;
											mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this); 
											cleanTouch();
										}
										else
										{
											mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_FILES), this); 
											mState = GameInstaller.STATE_DOWNLOAD_FILES_QUESTION;
										}
										
										mStatus = GameInstaller.STATUS_NO_ERROR;
									}
									else
									{
										// Still short of space: the screen stays in this state and
										// its title is passed through getRealSizeNeddedString with
										// the megNeeded that checkSDAvailable just recomputed.
										mStatus = STATUS_NO_EXTERNAL_STORAGE_FOUND;
										mTitleString = getRealSizeNeddedString(mTitleString);
									}
								}
								else
								{
									mState = GameInstaller.STATE_FINALIZE;
									
									mStatus = GameInstaller.STATUS_NO_ERROR;
								}
							}
							break;
						default:
							break;
					}
				}
				else if ( actionReturn == GameInstaller.ACTION_NO )
				{
					launchGame = false;
					mState = GameInstaller.STATE_FINALIZE;
				}
			}
				break;
				
				case STATE_FIND_WIFI:
				{
					// One Wi-Fi step runs per frame; -1 together with STATE_ERROR_WIFI_SECURITY
					// means that enabling Wi-Fi threw.
					int res = activateWifi();
					if((res == -1) && mState == STATE_ERROR_WIFI_SECURITY)
					{
						mTitleString = GLResLoader.getString( getLangStringIndex(R.string.ERROR_WIFI_NOT_ENABLE), this); 
					}
					else
					{
					    // In background mode a success only removes the listener, since
					    // activateWifi has already switched to STATE_DOWNLOAD_FILES, and a failure
					    // goes to STATE_WATTING_FOR_WIFI; the return ends this update.
					    if(m_bDownloadBackground)
					    {
                            if(res > 0)
                            {
                                DBG("internet found start to download");
                                removeWifiListener();
                            }
                            else
                            {
                                if(res < 0)
                                {
                                    DBG("no internet found");
                                    mTitleString = GLResLoader.getString( getLangStringIndex(R.string.SEARCHING_WIFI), this); 
                                    mState = STATE_WATTING_FOR_WIFI;
                                }
                            }
                            return;
					    }
						// Outside background mode a failure asks whether to wait for Wi-Fi, and a
						// 0 result keeps the state so the next frame runs the next step.
						if (res < 0)
						{
							mTitleString = GLResLoader.getString( getLangStringIndex(R.string.NO_WIFI_DETECTED), this); 
							mState = STATE_CONFIRM_WATTING_FOR_WIFI;
						}
					}
					
				}
					break;
					
				case STATE_WATTING_FOR_WIFI:
				    {
				        // Called every frame, but it registers the receiver and sends the task to
				        // the back only while wifiChangeListener is null; it also sets
				        // m_bDownloadBackground, which the scan thread loops on.
				        initWifiListener();
				        int actionReturn = mView.updateMenu();
				        if ( actionReturn == ACTION_CANCEL )
				        {
				            // Clearing m_bDownloadBackground stops a running scan thread at its
				            // next loop check.
				            m_bDownloadBackground = false;
				            removeWifiListener();
				            DBG("End waitting for wifi");
				            mState = STATE_NO_WIFI;
				            mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this); 
				        }
				    }
					break;
					
				case STATE_NO_DATA_CONNECTION_FOUND:
				    {
	                    int actionReturn = mView.updateMenu();
	                    
	                    if ( actionReturn == ACTION_YES )
	                    {
	                        mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_WAIT_WIFI), this); 
	                        mState       = STATE_FIND_WIFI;
	                    }
	                    else if ( actionReturn == ACTION_NO )
	                    {
	                        mState      = STATE_FINALIZE;
	                        launchGame = false;
	                    }
	                    
	                    break;
				    }
				    
				case STATE_CONFIRM_WATTING_FOR_WIFI:
	                {
	                    int actionReturn = mView.updateMenu();
	                    
	                    if ( actionReturn == ACTION_YES )
	                    {
	                        mTitleString = GLResLoader.getString( getLangStringIndex(R.string.SEARCHING_WIFI), this); 
	                        mState       = STATE_WATTING_FOR_WIFI;
	                    }
	                    else if ( actionReturn == ACTION_NO )
	                    {
	                        mState      = STATE_NO_WIFI;
	                        mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this); 
	                    }
	                    
	                    break;
	                }
				    
				case STATE_CONFIRM_3G:
	                {
	                    int actionReturn = mView.updateMenu();
	                    
	                    if ( actionReturn == ACTION_YES )
	                    {
	                        // Only a mobile network that can reach the archive is accepted; Wi-Fi
	                        // is switched off and currentNetUsed set to 0 before getMessage, so
	                        // the message names the carrier network.
	                        if ( isOtherNetAlive() )
	                        {
	                            currentNetUsed = 0;
	                            mWifiManager.setWifiEnabled(false);
	                            mTitleString = getMessage( R.string.DOWNLOADING );
	                            mSubstate    = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
	                            mState       = STATE_DOWNLOAD_FILES; 
	                        }
	                        else
	                        {
	                            //No data connection was found, ask to connect to Wi-Fi
	                            mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_NO_DATA_NET), this); 
	                            mState      = STATE_NO_DATA_CONNECTION_FOUND;
	                        }
	                    }
	                    else if ( actionReturn == ACTION_NO )
	                    {
	                        mState = STATE_NO_WIFI;
	                        mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this); 
	                    }
	                    
	                    break;
	                }
				case STATE_ERROR_WIFI_SECURITY:
				{
					// The title is set again every frame; only ACTION_NO leaves this screen.
					mTitleString = GLResLoader.getString( getLangStringIndex(R.string.ERROR_WIFI_NOT_ENABLE), this); 
					int actionReturn = mView.updateMenu();
					if ( actionReturn == GameInstaller.ACTION_NO )
                    {
						mState = STATE_NO_WIFI;
						mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this); 
					}
				}
					break;
				case STATE_AIRPLANE_MODE_ENABLE:
				{
					int actionReturn = mView.updateMenu();
					if ( actionReturn == ACTION_YES )
					{
						// Yes moves on only once airplane mode is off; otherwise the screen stays
						// as it is.
						if(!isAirplaneModeOn(this))
						{
							if ( !isWifiAlive() )
							{
								mState 		= STATE_NO_WIFI;
								mTitleString = GLResLoader.getString( getLangStringIndex(R.string.DOWNLOAD_NO_WIFI), this); 
							}
							else
							{
							    currentNetUsed = 1;
								mTitleString = getMessage( R.string.DOWNLOADING );
								mSubstate	 = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
								mState 		 = STATE_DOWNLOAD_FILES; 
							}						
						}
					}
					else if ( actionReturn == ACTION_NO )
					{
						mTitleString = GLResLoader.getString( getLangStringIndex(R.string.CLOSE_APPLICATION), this); 
						mState 		= STATE_EXIT_QUESTION;
					}	
					cleanTouch();
				}
					break;
		}	
	}
	
	/**
	 * Asks the view to redraw; run calls it before each update.
	 */
	public void paint()
	{
		mView.repaint();
	}
	
	/**
	 * Result of the latest active-network query by isWifiAlive or isOtherNetAlive; activateWifi
	 * reads it in step 4.
	 */
	static NetworkInfo mNetInfo = null;
	/**
	 * True only when the active network is Wi-Fi and a connection to SERVER_URL succeeds, so it
	 * blocks for the network round trip. It also stores the active network in mNetInfo.
	 */
	public boolean isWifiAlive()
	{
		mNetInfo = null;
		mNetInfo = mConnectivityManager.getActiveNetworkInfo();
		if ( mNetInfo != null)
		{
			GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isWifiAlive()", "mNetInfo.getTypeName(): " + mNetInfo.getTypeName());
			GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isWifiAlive()", "mNetInfo.getType(): " + mNetInfo.getType());
		}
		else
			GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isWifiAlive()", "mNetInfo = null, thus no connection");
		GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isWifiAlive()", "ConnectivityManager.TYPE_WIFI: " + ConnectivityManager.TYPE_WIFI);
		return ((mNetInfo != null) &&  (mNetInfo.getType() == ConnectivityManager.TYPE_WIFI) && canReach ( SERVER_URL ));
    }
	
	/**
	 * 1 for Wi-Fi, 0 for the carrier network, -1 before any choice; getMessage reads it to name
	 * the connection.
	 */
	static int currentNetUsed = -1;
	
	/**
	 * Performs one Wi-Fi setup step per call and returns 0 to be called again, 1 once Wi-Fi
	 * reaches the server and the download is scheduled, or -1 on failure. wifiStep is incremented
	 * at the end of every call that does not throw, and a step that still has work decrements it
	 * first, so the same step repeats on the next call. The steps are: enable Wi-Fi, create the
	 * lock, acquire it, wait for connection info, then test the connection.
	 */
	public synchronized int activateWifi()
	{
		int retVal = 0;
		switch(wifiStep)
		{
		case 0:
			//first : Enable Wi-Fi
			try
			{
			// If enabling Wi-Fi throws, for example a SecurityException, the state becomes
			// STATE_ERROR_WIFI_SECURITY and wifiStep stays at 0.
			if(!mWifiManager.isWifiEnabled())
			{
				mWifiManager.setWifiEnabled(true);
				wifiStep--;
			}
			}catch (Exception e) {
				mState = STATE_ERROR_WIFI_SECURITY;
				return -1;
			}
			
			break;
	
		case 1:
			//Create the Wi-Fi Lock
			if(mWifiLock == null)
			{
				mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
				wifiStep--;
			}
			break;
	
		case 2:
			//Hold the Wi-Fi Lock
			if(!mWifiLock.isHeld())
			{
				mWifiLock.acquire();
				wifiStep--;
			}
			break;
	
		case 3:
			//Start Wi-Fi AP Lookup
			if(mWifiManager.getConnectionInfo() == null)
			{
				wifiStep--;
				netLookupRetry++;
				try 
				{
	            	Thread.sleep(1000);
	            } catch (Exception ex) { ex.printStackTrace(); };
				if(netLookupRetry > NET_RETRY_MAX)
				{
					retVal = -1;
					if(mClientHTTP != null)
					{
						mClientHTTP.close();
						mClientHTTP = null;
					}
				}
			}
			else
			{
				netLookupRetry = 0;
			}
			break;
	
		case 4:
			if(!isWifiAlive())
			{
				wifiStep--;
				netLookupRetry++;
				try 
				{
	            	Thread.sleep(1000);
	            } catch (Exception ex) { };
				// After 11 failed checks from 0, the step returns -1 and restarts the sequence:
				// wifiStep becomes -1, and the increment below brings it to 0.
				if(netLookupRetry > NET_RETRY_MAX)
				{
	        		if(mNetInfo == null)
					{
						retVal = -1;
						if(mClientHTTP != null)
						{
							mClientHTTP.close();
							mClientHTTP = null;
						}
					}
					else
					{
						retVal = -1;
					}
					cleanTouch();
					wifiStep = -1;
					netLookupRetry = 0;
				}
			}
			else
			{
				// On success wifiStep ends at 1 after the increment below, and the machine is
				// switched to the download, so the frame loop's next update creates the client.
				netLookupRetry = -1;
				wifiStep = 0;
				currentNetUsed = 1;
				mTitleString = getMessage( R.string.DOWNLOADING );
				mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
				mState = STATE_DOWNLOAD_FILES;
				
				retVal = 1;
			}
			break;
		default: break;
		}
		wifiStep++;
		
		return retVal;
	}
	
	/**
	 * True only when the active network is mobile and a connection to the full archive URL
	 * succeeds; like isWifiAlive it stores the active network in mNetInfo.
	 */
	public static boolean isOtherNetAlive()
	{
		System.out.println("! ! ! ! ! !4GGGGGGGGGGGGGGGGGGGGGGGGGGGGGG");
		mNetInfo = null;
		mNetInfo = mConnectivityManager.getActiveNetworkInfo();
		
		if ( mNetInfo != null )
		{
			GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "mNetInfo.getTypeName(): " + mNetInfo.getTypeName());
			GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "mNetInfo.getType(): " + mNetInfo.getType());
		}
		else
			GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "mNetInfo = null, thus no connection");
		GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "ConnectivityManager.TYPE_MOBILE: " + ConnectivityManager.TYPE_MOBILE);
		return ((mNetInfo != null) &&  (mNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) && canReach(SERVER_URL + SERVER_RESOURCE));
	}
	
	//returns true if the given address can be reached through this device
	public static boolean canReach( String address )
	{	
		
		// connect blocks until the connection is made or fails, and only whether it throws an
		// IOException decides the result; the HTTP response code is never read.
		boolean connState = false;
		
		URLConnection conn;
	    
		 try
		 {
			URL aURL = new URL(address);
		    conn = aURL.openConnection();
		    conn.connect();
		    connState  = true; 
		    ((HttpURLConnection) conn).disconnect();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			connState = false;
		}
		
		return(connState);
	}

	/**
	 * Returns the first LANG_ row whose language code matches lang, ignoring case: "fre" or "fra"
	 * gives LANG_FR. For Portuguese the country must match too: "por" with "BRA" returns LANG_BR,
	 * "por" with "PRT" fails row 6 and returns LANG_PT at row 7, and "por" with any other country
	 * falls through to DEFAULT_LANG, as does an unmatched language.
	 */
	public int getLanguage(String lang, String country)
	{
		for(int i = 0; i < LANG_TOTAL; i++)
		{
			for(int j = 0; j < LANG_MAX_NAME ; j++)
			{
				if(lang.compareToIgnoreCase(ISO3Languages[i][j]) == 0)
				{
					if(i != LANG_BR && i != LANG_PT)
					{
						//Japanese falls back to English
						return (i == LANG_JP) ? LANG_EN : i;
					}
					if(country.compareToIgnoreCase(ISO3Languages[i][1]) == 0)
						return i;
				}
			}
		}
		return DEFAULT_LANG;
	}

	/**
	 * Maps a base string id to the same string in the current language. Ids strictly between the
	 * two bounds move by 31 per language, plus one for any language past LANG_EN, so with
	 * mCurrentLang = 2 an id s becomes s + 62 + 1 = s + 63. Ids outside the bounds give -1, which
	 * callers pass to GLResLoader.getString unchanged.
	 */
	public static int getLangStringIndex ( int stringID )
	{
		int res_index 	= -1;
		final int strings_per_lang 	= 31;
		
		//Resource ids bounding the translated installer strings
		final int start_lang_index 	= 2131099809;
		final int end_lang_index 	= 2131099841;
		
		if ( stringID > start_lang_index && stringID < end_lang_index )
		{
			res_index = mCurrentLang * strings_per_lang + stringID + ( mCurrentLang > 0 ? 1 : 0 );
		}
		
		return res_index;
	}
	
	/**
	 * Caches the Wi-Fi and connectivity services in static fields, makes the window full screen
	 * with the screen kept on, and sends volume keys to the music stream. requestWindowFeature
	 * comes before setContentView, as Android requires. The view is built only when the game is
	 * not already running; otherwise run finds mGameStarted set and goes straight to the game.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		DBG("onCreate");
		
		super.onCreate(savedInstanceState);
		
        mWifiManager        = (WifiManager)        getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager  =         (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mStatus = STATUS_NO_ERROR;
		
		// Cleared here; run sets it true again before its loop.
		launchGame = false;
		mGameStarted = ( HeroOfSparta.m_sInstance != null );
		TASK("GameStarted: " + mGameStarted);
		
		//don't load User interface if the game is already running (avoid double installer)
    	if ( !mGameStarted )
		{
			mView = new InstallerView(this);
			setContentView(mView);
		}
		
	}
	
	/**
	 * Picks the title for mStatus: the no-storage text, the no-network text, or the generic retry
	 * text for any other status.
	 */
	public void setErrorString()
	{
		int stringIndex = R.string.DOWNLOADING_ERROR_RETRY;

		if ( mStatus == STATUS_NO_EXTERNAL_STORAGE_FOUND )
			stringIndex = R.string.DOWNLOAD_NO_EXTERNAL_STORAGE;
		else if (mStatus == STATUS_NETWORK_UNAVALIABLE )
			stringIndex = R.string.DOWNLOAD_NO_NETWORK;

		mTitleString = GLResLoader.getString(getLangStringIndex(stringIndex), this);
	}

	/**
	 * Fills the "$" placeholder with megNeeded, so checkSDAvailable must have run for the number
	 * to be current.
	 */
	public String getRealSizeNeddedString( String title )
	{
		return title.replace("$", megNeeded + "" );
	}

	/**
	 * A storage error goes back to the storage check; any other error restarts the download from
	 * client creation.
	 */
	public void setNextStateFromError()
	{
		if ( mStatus == STATUS_NO_EXTERNAL_STORAGE_FOUND )
		{
			mState = STATE_CHECK_ERRORS;
		}
		else
		{
			mSubstate 	= SUBSTATE_DOWNLOAD_CREATE_CLIENT;
			mState 		= STATE_DOWNLOAD_FILES;
		}
	}

	/**
	 * Returns the translated string; for R.string.DOWNLOADING it also fills "%" with the total
	 * size, using the same B/KB/MB rule as the carrier prompt, and "@" with the Wi-Fi or carrier
	 * network name chosen by currentNetUsed.
	 */
	public String getMessage ( int messageID )
	{
		String res = GLResLoader.getString(getLangStringIndex(messageID), this);
		switch ( messageID )
		{
			case R.string.DOWNLOADING:
				
				String mbNeeded = "";
				if ( mRequiredSize < 1024 )
				{
					mbNeeded = mRequiredSize + "B";
				}
				else if ( mRequiredSize < 1048576 )
				{
					mbNeeded = (mRequiredSize / 1024) + "KB";
				}
				else
				{
					mbNeeded = (mRequiredSize / (1024*1024)) + "MB";
				}

				DBG("currentNetUsed: " + currentNetUsed);
				String connName = GLResLoader.getString(getLangStringIndex(R.string.WIFI), this);
				
				if(currentNetUsed == 0)
				{
					DBG("SETTING : 0");
					connName = GLResLoader.getString(getLangStringIndex(R.string.CARRIER_NETWORK), this);
				}
				
				res = res.replace("%", mbNeeded).replace("@", connName );
				break;
			default:
				break;
		}

		return res;
	}

	/**
	 * Returns 0 when storage is mounted, read-only included, and 1 for any other state.
	 */
	public int hasSDCard()
	{
		String sdStatus = Environment.getExternalStorageState();

		boolean error = false;

		if(sdStatus.equals(Environment.MEDIA_MOUNTED)
				|| sdStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY) )
		{

		}
		else
		{
			error = true;
		}

		return error ? 1 : 0;
	}

	/**
	 * Compares free megabytes on external storage with the required files' size in megabytes,
	 * truncated and then raised by one: 3500000 bytes needs 3 + 1 = 4 MB, and with nothing
	 * required it still needs 1 MB. Free space is truncated to whole megabytes too. Returns 1 when
	 * free space is smaller and 0 otherwise; mRequiredResources must be current, so validateFiles
	 * runs first.
	 */
	public int checkSDAvailable()
	{
		File sdFile = Environment.getExternalStorageDirectory();
		
		StatFs stat = new StatFs(sdFile.getPath());
		
		// The long cast comes before the multiplication, so block size times block count cannot
		// overflow an int on large storage.
		long bytesAvailable = (long) stat.getBlockSize() * stat.getAvailableBlocks();
		long megAvailable = bytesAvailable / 1048576;
		
		megNeeded = 0;
		int resSize = mRequiredResources.size();
		for ( int i = 0 ; i < resSize; ++i )
		{
			int index = mRequiredResources.get(i);
			megNeeded += mResourcesFilesSize[index];
		}

		megNeeded = (megNeeded / (1024*1024)) + 1;
		
		boolean error = false;
		if ( megAvailable < megNeeded )
		{
			error = true;
		}
		
		return error ? 1 : 0;
	}
	
	
	
	
	/**
	 * Starts the worker thread only once; a later onStart, such as on return from the background,
	 * finds mInstallerStarted set and does nothing.
	 */
	@Override
	protected void onStart() 
	{
		DBG("onStart");
		DBG("mInstallerStarted: " + mInstallerStarted);
		super.onStart();
		
		if(!mInstallerStarted)
		{
			mInstallerStarted = true;
		
			mAssetManager = getAssets();
			//initialise the machine state
			mThread = new Thread(GameInstaller.this);
			mThread.start();
		}
	}
	
	/**
	 * Worker thread that runs run; onDestroy joins it.
	 */
	Thread mThread;

	/**
	 * join waits for the current frame to finish, which may include a one-second retry sleep or a
	 * blocking network call. mGameStarted is cleared at the end, so a later instance decides
	 * afresh from HeroOfSparta.m_sInstance.
	 */
	@Override
	protected void onDestroy()
	{
		DBG("onDestroy");
		
		super.onDestroy();

		// the installer's thread leaves its loop, and a lookup for Wi-Fi its own, once these are false
		mInstallerStarted = false;
		m_bDownloadBackground = false;
		removeWifiListener();

		if( mClientHTTP != null )
		{
			mClientHTTP.close();
			mClientHTTP = null;
		}

		// the thread ends before the view goes
		if( mThread != null )
		{
			try
			{
				mThread.join();
			}
			catch (InterruptedException e) {}
		}
		if( mWifiLock != null && mWifiLock.isHeld() )
		{
			mWifiLock.release();
		}
		
		if( mView != null )
		{
			mView.freeResources();
			mView = null;
		}
		
		mAssetManager = null;
		
		mGameStarted = false;
		
		
	}
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		isPaused = true;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		isPaused = false;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	/**
	 * Each of these helpers does nothing with the view while mView is null, as when the game was
	 * already running at onCreate.
	 */
	public static final void PROGRESS( int value, int max)
	{
		if(mView != null)
			mView.setProgress(value, max);
	}
	
	public static final void TASK( String msg )
	{
		if(mView != null)
			mView.setCurrentTask(msg);
	}
	
	public static final void DBG( String msg )
	{
		GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", msg);
		if(mView != null)
			mView.addLog(msg);
	}
	
	public static final void ERR( String msg )
	{
		GLDebug.debugMessage(GLDebug.LOG_ERROR, "GameInstaller", "ERROR: " + msg);
		if(mView != null)
			mView.addLog(msg);
	}
	
	public static int mTouchX = -1;
	public static int mTouchY = -1;

	public static final int ACTION_DOWN = 1;
	public static final int ACTION_UP = 2;
	public static final int ACTION_MOVE = 0;

	public static int mTouchState = -1;

	/**
	 * Stores the latest position and maps the motion action to the installer's own ACTION_ codes;
	 * any other action keeps the previous state, and the event is always consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		 mTouchX = (int) event.getX();
		 mTouchY = (int) event.getY();
		
		if (event.getAction() == MotionEvent.ACTION_MOVE) 
		{
			mTouchState = ACTION_MOVE;
		}    
	    else if ( event.getAction() == MotionEvent.ACTION_DOWN )
	    {
	    	// Down
	    	mTouchState = ACTION_DOWN;
	    }
	    else if ( event.getAction() == MotionEvent.ACTION_UP )
	    {
	    	mTouchState = ACTION_UP;
	    }
		
		return true;
	}
	
	/**
	 * The bounds are inclusive: with x = 0 and width = 480, touches from 0 through 480 count.
	 * After cleanTouch the -1 coordinates fall outside any area that starts at 0 or above.
	 */
	public static boolean isTouchOver ( int x, int y, int width, int height )
	{
		return (mTouchX >= x && mTouchX <= (x + width)) && (mTouchY >= y && mTouchY <= (y + height));
	}
	
	public static boolean isTouchReleased()
	{
		return mTouchState == ACTION_UP;
	}
	
	/**
	 * Resetting the touch keeps the next screen from acting on the tap that answered the previous
	 * one.
	 */
	public static void cleanTouch()
	{
		mTouchX 	= -1;
		mTouchY 	= -1;
		mTouchState = -1;
	}
 
	/**
	 * Consumes every key except the volume keys, so back and menu do nothing; volume keys go to
	 * the system, which adjusts the music stream chosen in onCreate.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode ==  KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		return true;
	}   
	
	@Override 
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode ==  KeyEvent.KEYCODE_VOLUME_DOWN)
			return false;
		return true;
	}   

	public static final int REACH_MAX_TIME	= 10000;
	
	/**
	 * True while waiting for Wi-Fi with the task in the back; update then handles errors and Wi-Fi
	 * results differently, and the scan thread keeps looping only while it holds.
	 */
	public boolean m_bDownloadBackground = false;
	public boolean m_bScanningWifi = false;
	
	/**
	 * Enters background mode; the sounds stop, the task moves back and the receiver is registered
	 * only when no receiver exists yet.
	 */
	public void initWifiListener()
	{
		m_bDownloadBackground = true;
		if( wifiChangeListener ==  null)
		{
			InstallerView.stopAllSounds();
			moveTaskToBack(true);		
			changeWiFiListener(this);
		}
	}
	
	/**
	 * Unregisters the receiver at most once; it is synchronized because the frame thread, the scan
	 * thread and onDestroy all call it.
	 */
	public synchronized void removeWifiListener()
	{
		if(wifiChangeListener != null)
		{
			unregisterReceiver(wifiChangeListener);
			wifiChangeListener = null;
		}
	}
	
	BroadcastReceiver wifiChangeListener = null;
	
	/**
	 * Registers a receiver for NETWORK_STATE_CHANGED_ACTION on context; each broadcast that
	 * arrives while Wi-Fi is enabled and no scan runs starts one scan thread.
	 */
	public void changeWiFiListener(Context context)
	{
		
	    DBG("start wifi listener");
	    
			wifiChangeListener = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					String action = intent.getAction();
					
					DBG(action);
					WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    
					if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
					{
						// m_bScanningWifi keeps a second broadcast from starting another scan
						// while one is running.
						if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED && !m_bScanningWifi)
						{
						    m_bScanningWifi = true;
						    // the lookup sleeps and connects: it runs on its own thread, a step at a time between the installer's passes
						    new Thread()
						    {
						    @Override
						    public void run()
						    {
						    DBG("start wifi scan");
						    
						    int result = 0;
						    
						    
						    // The loop calls activateWifi until it returns nonzero or background
						    // mode is cancelled. On -1 it resets wifiStep and netLookupRetry so
						    // the next broadcast starts from step 0; on 1 activateWifi has already
						    // switched the frame loop to the download.
						    while (result == 0 && m_bDownloadBackground)
						    {
						        result = activateWifi();
						        
	                            if(result > 0)
	                            {
	                                DBG("internet found start to download");
	                                removeWifiListener();
	                            }
	                            else
	                            {
	                                if(result < 0)
	                                {
	                                    DBG("no internet found");
	                                    netLookupRetry = -1;
	                                    wifiStep = 0;
	                                }
	                            }
						    }
						    m_bScanningWifi = false;
						    DBG("end wifi scan");
						    }
						    }.start();
						}
						else
						{
						    DBG("wifi scanning in progress ");
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			context.registerReceiver(wifiChangeListener, filter);
	}
	
	
	/**
	 * Reads Settings.System.AIRPLANE_MODE_ON with 0 as the default, so a missing setting counts as
	 * off.
	 */
	public static  boolean isAirplaneModeOn(Context currentContext)
	{
			return Settings.System.getInt( currentContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON , 0) != 0;
	}
	
	/**
	 * Creates the directory if needed and, when absent, an empty .nomedia file inside it; the path
	 * works with or without a trailing slash, and failures are only printed.
	 */
	public static void createNomedia(String path)
	{
		try
		{
			File f = new File(path);
			if(!f.exists())
			{
				f.mkdirs();
			}
			if(!path.endsWith("/"))
			{
				path += "/";
			}
			path += ".nomedia";
			f = new File(path);
			if(!f.exists())
			{
				FileWriter w = new FileWriter(f, false);
				w.flush();
				w.close();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
