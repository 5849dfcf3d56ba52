/*
 * Keeps every game sound effect and music track as a MediaPlayer in static arrays indexed by
 * number, with a parallel int array holding each player's state code. init must run first: it asks
 * native code for the counts, sizes the arrays and fetches the AudioManager through
 * GameRenderer.mContext. Players are created lazily from the files "<index>.ogg" and
 * "m_<index>.ogg" under str_SoundPath. Each method updates the state code together with its
 * MediaPlayer call, so later checks can choose between prepare, start, seekTo and stop. Sound
 * playback is gated by m_sfxVol, which only setSoundVolume sets.
 */
package com.solsatra.android.GAND.GloftSPAW.HeroOfSparta;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;

class GLMediaPlayer {
	// States of a sound or music player
	public static final int STATE_IDLE = 0;
	public static final int STATE_END = 1;
	public static final int STATE_ERROR = 2;
	public static final int STATE_PREPARING = 3;
	public static final int STATE_INITIALIZED = 4;
	public static final int STATE_PREPARED = 5;
	public static final int STATE_STARTED = 6;
	public static final int STATE_STOPPED = 7;
	public static final int STATE_PAUSED = 8;	
	
	public static AudioManager m_audioManager;
	public static int m_currVolume;
	
	//Sound storage path
	public final static String str_SoundPath = "/sdcard/solsatra/hos";
	//Total of audio
	public static int mTotalSounds;
	public static int mTotalMusics;
	//Sound and music storage
	public static MediaPlayer[] mSounds;
	public static MediaPlayer[] mMusics;
	//Sound and music states
	public static int[] mSoundsStates;
	public static int[] mMusicsStates;
	
	
	/**
	 * Starts negative, so playSound does nothing until setSoundVolume stores a volume above zero;
	 * for example, after setSoundVolume(0, 0.5f) sounds can play.
	 */
	public static float m_sfxVol = -1.0f;

	/**
	 * Every slot starts null and IDLE; the arrays are sized from the native counts, so an index at
	 * or above a count is out of range.
	 */
	static void init() {
		nativeInit(0);
		mTotalSounds = nativeGetTotalSounds();
		mSounds = new MediaPlayer[mTotalSounds];
		mSoundsStates = new int[mTotalSounds];
		for (int i=0; i<mTotalSounds; i++){
			mSounds[i] = null;
			mSoundsStates[i] = STATE_IDLE;
		}
		mTotalMusics = nativeGetTotalMusics();
		mMusics = new MediaPlayer[mTotalMusics];
		mMusicsStates = new int[mTotalMusics];
		for (int i=0; i<mTotalMusics; i++){
			mMusics[i] = null;
			mMusicsStates[i] = STATE_IDLE;
		}
		// GameRenderer.mContext must already be set when init runs.
		m_audioManager = (AudioManager)GameRenderer.mContext.getSystemService(Context.AUDIO_SERVICE);
		// store the current audio volume
		m_currVolume = m_audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		System.out.printf("m_currVolume= " + m_currVolume);
		m_audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_currVolume, 0);
	}
	
	// return state of sound
	private static int getSoundStatus(int index){
		// Out-of-range indexes and unloaded slots both report IDLE.
		if(mSounds!=null && index >=0 && index < mTotalSounds && mSounds[index]!=null){
			return mSoundsStates[index];
		}

		return STATE_IDLE;
	}
	
	
	public static void updateSound(){
		// Stop and release sounds that have finished playing, except the ones kept loaded

		if(mSounds!=null)
		{
			for(int i=0; i< mTotalSounds; i++)
			{
				// Indexes 3, 4, 5 and 34 are never released here; any other STARTED sound that has
				// stopped playing on its own is stopped and released, leaving its slot null and
				// END, so the next playSound loads it from file again.
				if(mSounds[i]!=null && i!=3 && i!=4 && i!=5 && i!=34)
				{
					if(!mSounds[i].isPlaying() && mSoundsStates[i] == STATE_STARTED)
					{
						stopSound(i);
						unloadSound(i);
					}
				}
			}
		}
	}
	
	// check whether the sound is loaded and ready.
	private static int isSoundLoaded(int index){
		// PREPARING, PREPARED, STARTED and PAUSED count as loaded; there is no bounds check, so an
		// index outside the arrays throws.
		boolean loaded = (mSounds[index] != null) && (mSoundsStates[index] != STATE_IDLE)
		&& (mSoundsStates[index] != STATE_END)&& (mSoundsStates[index] != STATE_INITIALIZED)
		&& (mSoundsStates[index] != STATE_STOPPED)&& (mSoundsStates[index] != STATE_ERROR);

		return loaded?1:0;
	}
	
	/**
	 * Creates a player from an app resource id; it returns null when creation fails or throws, and
	 * the player is not kept in the arrays.
	 */
	public static  MediaPlayer loadSoundRaw(Context context, int id) {
		MediaPlayer _mp = null;
		try {
			_mp = MediaPlayer.create(context, id);
		} catch (Exception e) {
			
            e.printStackTrace();
			
		}
		return _mp;
	}
	public static void playSoundRaw(MediaPlayer mp, boolean loop, float volume) {

		if (mp != null) {
			try {
				mp.setVolume(volume, volume);
				mp.setLooping(loop);
				mp.start();	
			} catch (Exception e) {
				
	            e.printStackTrace();
				
			}
		}
	}
	
	// load the sound file into its player, or prepare a stopped one again
		private static void loadSound(final int index){
			
			// Index 66 and negative indexes are never loaded.
			if(index==66)
				return;
			if(index < 0)
				return;

			try {
				if(mSounds[index] == null){
					File sndFile = new File(str_SoundPath+"/"+ index +".ogg");
					mSounds[index] = MediaPlayer.create(GameRenderer.mContext, Uri.fromFile(sndFile));
					if(mSounds[index]!=null)
					{
						// The listener seeks back to 0 only when the player still reports playing
						// and is not looping; otherwise it leaves the player alone.
						mSounds[index].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (mp.isPlaying()) {
									if (!mp.isLooping()) {
										mp.seekTo(0);
									}
								}
							}
						});
						mSounds[index].setVolume(1.0f, 1.0f);
						// MediaPlayer.create returns an already prepared player, so the slot goes
						// straight to PREPARED; a null result leaves the slot null with its state
						// unchanged.
						mSoundsStates[index] = STATE_PREPARED;
					}
				}
				else if(mSoundsStates[index] == STATE_STOPPED){
					// A stopped MediaPlayer has to be prepared again before it can start.
					mSounds[index].prepare();
					mSoundsStates[index] = STATE_PREPARED;
				}
				else if(mSoundsStates[index] == STATE_STARTED){
					if(mSounds[index].isPlaying() == false){
						mSoundsStates[index] = STATE_PREPARED;
					}
				}
				
			} catch (Exception e) {
				
	            e.printStackTrace();
				
			}	
		}
		
		
		public static void playSound(int index, int loop){
			
			try {
				// Returns at once while m_sfxVol is zero or below, which includes its starting
				// value of -1.
				if(m_sfxVol <=0) return;
				
				if(index == 66)
					return;
				
				if(mSounds[index] == null)
					loadSound(index);
				
				if(mSounds[index] != null){					
					// Brings the state up to date before starting: a STARTED sound that has
					// finished becomes PREPARED, and a STOPPED one is prepared again.
					if(mSoundsStates[index] == STATE_STARTED)
					{
					     if(mSounds[index].isPlaying() == false)
							mSoundsStates[index] = STATE_PREPARED;
					}
					
					if(mSoundsStates[index] ==STATE_STOPPED )
				 	{
				 		if(mSounds[index].isPlaying() == false)
				 			mSounds[index].prepare();
						
						mSoundsStates[index] = STATE_PREPARED;
					}
					
					if(mSoundsStates[index] ==STATE_PREPARED || mSoundsStates[index] == STATE_PAUSED){
						// Any non-zero loop value turns looping on.
						if(loop != 0)
							mSounds[index].setLooping(true);
						else
							mSounds[index].setLooping(false);

						mSounds[index].start();
						mSoundsStates[index] = STATE_STARTED;	
					}
					else if(mSoundsStates[index] ==STATE_STARTED ){
								mSounds[index].seekTo(0);
							}					
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
		
		/**
		 * A negative index pauses every sound, otherwise only that index; only a player in STARTED
		 * state that is actually playing moves to PAUSED.
		 */
		private static void pauseSound(int index){
			try {	
				// pause all sounds
				if(index < 0){
					for(int i = 0; i < mSounds.length; i++){
						if(mSounds[i] != null && mSoundsStates[i] == STATE_STARTED){
							if(mSounds[i].isPlaying()){
								mSounds[i].pause();
								mSoundsStates[i] = STATE_PAUSED;
							}
						}
					}
				}
				else{
					if(mSounds[index] != null && mSoundsStates[index] == STATE_STARTED){
						if(mSounds[index].isPlaying()){
							mSounds[index].pause();
							mSoundsStates[index] = STATE_PAUSED;
						}
					}
				}
				
			} catch (Exception e) {
				
	            e.printStackTrace();
				
			}
		}
		
		private static void resumeSound(int index){
			try {	
				if(mSounds[index] != null && mSoundsStates[index] == STATE_PAUSED){
					mSoundsStates[index] = STATE_STARTED;
					mSounds[index].start();
				}
			} catch (Exception e) {
				
	            e.printStackTrace();
				
			}
		}
		
		private static void stopSound(int index){
			try {
				if(mSounds != null && index >= 0 && index < mTotalSounds && mSounds[index] != null){
					// After stop the player stays loaded in STOPPED state, which loadSound and
					// playSound clear by calling prepare.
					if(mSoundsStates[index] != STATE_STOPPED){
						mSounds[index].stop();
						mSoundsStates[index] = STATE_STOPPED;
					}
				}
				
			} catch (Exception e) {
				
	            e.printStackTrace();
				
			}
		}
		
		private static void unloadSound(int index){
			try {
				// A negative index releases every player, and an index at or above the total is
				// ignored; released slots become null and END, so the next load creates the player
				// from file again.
				if(mSounds!=null && index<mTotalSounds){
					// unload all sounds
					if(index < 0){
						for(int i = 0; i < mSounds.length; i++){
							if(mSounds[i] != null){
								mSounds[i].release();
								mSounds[i] = null;
								mSoundsStates[i] = STATE_END;
							}
						}
					}
					else{
						if(mSounds[index] != null){
							mSounds[index].release();
							mSounds[index] = null;
							mSoundsStates[index] = STATE_END;
						}
					}					
				}				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// set volume of all loaded sounds, muted when the ringer is silent or vibrate
		private static void setSoundVolume(int type, float volume){
			// A silent or vibrate ringer forces 0; the value is then clamped to 0..1, so 1.5
			// becomes 1.0 and -0.2 becomes 0, and it is stored in m_sfxVol before being applied to
			// every loaded sound.
			if(m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				volume = 0.0f;
			}
						
			if(volume < 0)
				volume = 0.0f;

			try {
				if(volume> 1.0f) volume = 1.0f;
		
				m_sfxVol = volume;
				
				for(int i = 0; i < mTotalSounds; i++){
					if(mSounds[i] != null){
						// Sounds created later by loadSound start at volume 1.0 rather than at
						// m_sfxVol.
						mSounds[i].setVolume(volume, volume);
					}
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		// seek to start of sound track
		private static void resetSound(int index){
			try {
				if(mSounds[index] != null){
					// Rewinds only a PREPARED, STARTED or PAUSED player; players in other states
					// are left alone.
					if(mSoundsStates[index] == STATE_PREPARED || 
					   mSoundsStates[index] == STATE_STARTED ||
					   mSoundsStates[index] == STATE_PAUSED){
						mSounds[index].seekTo(0);
					}				
				}		
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public static void stopAllSounds()
		{
			// Stops all music first, then every sound; the players stay loaded in STOPPED state.
			stopAllMusic();
			for (int i = 0; i < mTotalSounds; ++i)
				stopSound(i);
		}
		
		private static int isMediaPlaying(int index) {	
			// Returns 1 only for an in-range, loaded sound that is not in ERROR and is playing
			// now; otherwise it returns 0.
			if(index >=0 && index < mSounds.length){
				if(mSounds[index] != null && mSoundsStates[index] != STATE_ERROR
						&& mSounds[index].isPlaying())
				{
					return 1;
				}
			}
			return 0;

		}
		
		private static int getSoundDuration(int index){
			try {
				// Duration as MediaPlayer reports it, in milliseconds; it is 0 for unloaded or
				// ERROR slots and when the call throws.
				if(mSounds[index] != null && mSoundsStates[index] != STATE_ERROR){
					return mSounds[index].getDuration();
				}
			} catch (Exception e) {
                e.printStackTrace();
			}
			return 0;
		}
	
	private static int isMusicPlaying(int index) {
		// There is no bounds check, so an out-of-range index throws.
		return (mMusics[index] != null && mMusicsStates[index] != STATE_ERROR
				&& mMusics[index].isPlaying())?1:0;
	}

	private static void stopAllMusic(){
		for (int i = 0; i < mTotalMusics; i++){
			stopMusic(i);
		}
	}
	
	
	/**
	 * Creates the player lazily like loadSound does, from "m_<index>.ogg" and with no completion
	 * behaviour; a STOPPED track is prepared again, and the volume is reset to 1.0 on every call.
	 */
	private static void loadMusic(int index){
		
		if(index < 0)
			return;
		
		try {
			if(mMusics[index]==null){
				File sndFile = new File(str_SoundPath+"/m_"+index+".ogg");
				mMusics[index] = MediaPlayer.create(GameRenderer.mContext, Uri.fromFile(sndFile));
				if(mMusics[index]!=null){
					mMusics[index].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
						}
					});
					mMusicsStates[index] = STATE_PREPARED;
				}
			}
			else if(mMusicsStates[index] == STATE_STOPPED){
				mMusics[index].prepare();
				mMusicsStates[index] = STATE_PREPARED;
			}
			mMusics[index].setVolume(1.0f, 1.0f);
		}catch (Exception e) {
			
            e.printStackTrace();
			
		}
	}
	
	
	public static void playMusic(int index, int loop){
		
		try {
			// Plays only a track that loadMusic has already created; a null slot is skipped, not
			// loaded.
			if(mMusics != null && index >= 0 && index < mTotalMusics && mMusics[index] != null){
					
				if(mMusicsStates[index] == STATE_STOPPED){
					mMusics[index].prepare();
					mMusicsStates[index] = STATE_PREPARED;
				}

				// Looping is turned on for every track started here; a track already STARTED is
				// left playing.
				if(mMusicsStates[index] == STATE_PREPARED || mMusicsStates[index] == STATE_PAUSED){
					// continue playing
					mMusics[index].setLooping(true);		
					mMusics[index].start();	
					mMusicsStates[index] = STATE_STARTED;	
				}
			}	
		} catch (Exception e) {
			
            e.printStackTrace();
			
		}
		
	}
	
	private static void pauseMusic(int index){

		try {
			// Walks all tracks and pauses each one that is in STARTED state.
			for(int i = 0; i < mTotalMusics; i++){
				if(mMusics[i] != null){
					if(mMusicsStates[i] == STATE_STARTED){
						mMusics[i].pause();	
						mMusicsStates[i] = STATE_PAUSED;
					}
				}
			}
			
		} catch (Exception e) {
			
            e.printStackTrace();
			
		}
		
	}
	
	private static void stopMusic(int index){
		try {
			if(mMusics != null && index >= 0 && index < mTotalMusics && mMusics[index] != null){
				if(mMusicsStates[index] != STATE_STOPPED){
					// Only a PREPARED, STARTED or PAUSED track is stopped; tracks in IDLE, END or
					// ERROR state keep their state.
					if(mMusicsStates[index] == STATE_PREPARED ||
					   mMusicsStates[index] == STATE_STARTED ||
					   mMusicsStates[index] == STATE_PAUSED){						
						mMusics[index].stop();
						mMusicsStates[index] = STATE_STOPPED;
					}
				}
			}			
		} catch (Exception e) {
			
            e.printStackTrace();
			
		}
	}
	
	private static void resumeMusic(int index){

		try {
			if(mMusics[index] != null && mMusicsStates[index] == STATE_PAUSED){
				mMusicsStates[index] = STATE_STARTED;
				
				mMusics[index].start();
			}
		} catch (Exception e) {
			
            e.printStackTrace();
			
		}
	}
	
	private static void unloadMusic(int index){
		try {
			if(mMusics!=null && index<mTotalMusics){
				// A negative index releases every track, and the released slots become null and
				// END.
				if(index < 0){
					// unload all musics
					for(int i = 0; i < mMusics.length; i++){
						if(mMusics[i] != null){
							mMusics[i].release();
							mMusics[i] = null;
							mMusicsStates[i] = STATE_END;
						}
					}
				}
				else{
					if(mMusics != null && index >= 0 && index < mTotalMusics && mMusics[index] != null){
						mMusics[index].release();
						mMusics[index] = null;
						mMusicsStates[index] = STATE_END;
					}
				}
			}
		} catch (Exception e) {
			
            e.printStackTrace();
			
		}
	}
	
	private static void setMusicVolume(float volume){
		// mute when the ringer is silent or vibrate
		if(m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT || m_audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			volume = 0.0f;
		}
						
		//set volume of all loaded musics
		try {
			
			for(int i = 0; i < mTotalMusics; i++){
				if(mMusics[i] != null){
					mMusics[i].setVolume(volume, volume);
				}
			}
		} catch (Exception e) {
			
            e.printStackTrace();
			
		}
	}

	private static void loadMovie(String name){
		
		try{
			// Launches MyVideoView from the HeroOfSparta activity and passes the name as the
			// "video_name" extra; failures are logged, not rethrown.
			Intent tostart = new Intent(HeroOfSparta.m_sInstance, MyVideoView.class);
			tostart.putExtra("video_name", name);
			HeroOfSparta.m_sInstance.startActivity(tostart);
	    } 
	    catch(Exception e) 
		{
			Log.i("GLMediaPlayer", "****************Player ERROR");	    	
	    }
	} 	
	
	/**
	 * Implemented in native code; init relies on the two count methods for the array sizes.
	 */
	private static native void nativeInit(int iLevel);
	private static native int nativeGetTotalSounds();
	private static native int nativeGetTotalMusics();
	private static native void nativeSetStopOnSound(int set); 
	private static native void nativeSetStopOnMusic(int set); 
	
	
}
