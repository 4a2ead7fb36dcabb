/*
 * Plays short sound effects from app assets through one shared SoundPool, caching each asset
 * path's sound id and each sound's most recent stream id in static maps. All state is static and
 * is created by the constructor's initData call, so the constructor must run before the static
 * methods that touch the maps or the pool. end releases the pool and recreates empty state.
 */
package com.milevo.SKPLANET;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;

public class EffectSound {
	
    private static final int MAX_SIMULTANEOUS_STREAMS_DEFAULT = 20;
    private static final int SOUND_QUALITY = 0;
    private static final int SOUND_PRIORITY = 1;
    private static final int SOUND_LOOP_TIME = 0;
    private static final int INVALID_SOUND_ID =-1;
    private static final int INVALID_STREAM_ID =-1;
    
    /**
     * Maps each sound id to the stream id of its latest play, or to -1 when loaded but not yet
     * played; mPathSoundIDMap maps each path to its sound id for loaded assets.
     */
    private static HashMap<Integer, Integer> mSoundIdStreamIdMap;
    private static HashMap<String, Integer> mPathSoundIDMap;
    private static SoundPool mSoundPool;    
    private static float mLeftVolume;
    private static float mRightVolume;
            
    private static Context mContext;
    
    public  EffectSound(Context context) {
    	
		mContext = context;
       
		initData();    
	}       
    
    
    /**
     * Loads the asset once per path; a failed load returns -1 and leaves the maps unchanged, so a
     * later call retries.
     */
    public static int preloadEffect(String path) {
		Integer soundId = INVALID_SOUND_ID;
		
        if (mPathSoundIDMap.get(path) != null) {
            soundId = mPathSoundIDMap.get(path);
        } else {
        	soundId = createSoundIdFromAsset(path);
			if(soundId != INVALID_SOUND_ID) {
            	mSoundIdStreamIdMap.put(soundId, INVALID_STREAM_ID);
                mPathSoundIDMap.put(path, soundId);
			}
			
        }
        
        return soundId;
    }
    
    public static void unloadEffect(String path) {
        Integer soundId = mPathSoundIDMap.remove(path);
        if (soundId != null) {
            mSoundPool.unload(soundId);
            mSoundIdStreamIdMap.remove(soundId);
        }
    }

    public static int playEffect(String path, float fPitch) {
    	Integer soundId = INVALID_SOUND_ID;
    	
        Integer getSoundId = mPathSoundIDMap.get(path);

        if (getSoundId != null) {
            int streamId = mSoundPool.play(getSoundId, mLeftVolume, mRightVolume, SOUND_PRIORITY, SOUND_LOOP_TIME, fPitch);
            // Playing a sound again overwrites the stored stream id, so stopEffect stops only the
            // latest stream of that sound.
            mSoundIdStreamIdMap.put(getSoundId, streamId);
            soundId = getSoundId;
            
        } else {
        	// After a successful preload the recursive call finds the id in the map and plays it,
        	// so a first call both loads and plays.
        	soundId = preloadEffect(path); 
        	if(soundId == INVALID_SOUND_ID) {
        		return INVALID_SOUND_ID;
        	}

        	playEffect(path, fPitch);
        }
        
        return soundId;
    }
    
    public static void stopEffect(int soundId) {
        Integer streamId = mSoundIdStreamIdMap.get(soundId);
        // Sounds that were loaded but never played map to -1 and are skipped.
        if (streamId != null && streamId != INVALID_STREAM_ID) {
            mSoundPool.stop(streamId);
        }
    }

    public static void pauseAllEffect() {
        if (mSoundPool != null) {
            mSoundPool.autoPause();
        }
    }
    
    public static void resumeAllEffect() {
        if (mSoundPool != null) {
            mSoundPool.autoResume();
        }
    }
    
    public static float getEffectsVolume() {
        // Both channels are only ever set together, so this returns that shared value, which is
        // 0.5 after initData.
        return (mLeftVolume + mRightVolume) / 2;
    }
    
    public static void setEffectsVolume(float volume) {
        mLeftVolume = mRightVolume = volume;
    }
    
    /**
     * Releases the pool and recreates empty maps and a new pool, so the class stays usable
     * afterwards with the volume reset to 0.5.
     */
    public static void end() {
        mSoundPool.release();
        mPathSoundIDMap.clear();
        mSoundIdStreamIdMap.clear();
       
        initData();
    }
    
    /**
     * Opens the path as an asset file descriptor, which is closed once load returns; any exception
     * is logged and gives -1.
     */
    public static int createSoundIdFromAsset(String path)
    {
		int soundId = INVALID_SOUND_ID;
        
        try {
        	boolean isExternal = false;
        	if (isExternal) {
        	    soundId = mSoundPool.load(path, 1);
			} else {
				try (AssetFileDescriptor fd = mContext.getAssets().openFd(path)) {
					soundId = mSoundPool.load(fd, 1);
				}
			}
		} catch (Exception e) {
			Log.e("EffectSound", "error: "+e.getMessage(), e);
		}
        return soundId;
    }
    
    private static void initData() {
    
    	mSoundIdStreamIdMap = new HashMap<Integer, Integer>() ;
    	// Up to 20 streams play at once on the music stream.
    	mSoundPool = new SoundPool(MAX_SIMULTANEOUS_STREAMS_DEFAULT, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
        mPathSoundIDMap = new HashMap<String, Integer>();
        
        mLeftVolume = 0.5f;
        mRightVolume = 0.5f;
        
    }
}
