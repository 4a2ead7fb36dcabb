/*
 * Downloads a CRC-checked JSON manifest of image files and fetches the listed files to external
 * storage, skipping files that a previous run already stored. DownloadInfoFile fetches and parses
 * the new manifest into mDownloads. CheckDownloadComplete verifies the saved previous manifest
 * into mPrevDownloads and reports whether every listed file is already present.
 * CheckNewDownloadList compares the two lists, clears the download flag of unchanged entries and
 * sums the bytes still needed; StartDownload then fetches the flagged entries. DownloadComplete
 * renames the new manifest to PrevDownloadInfo.JSON so the next run treats it as the previous one,
 * and CheckDownloadComplete must run before CheckNewDownloadList for the version comparison to
 * apply.
 */
package com.milevo.SKPLANET;

import android.content.Context;
import android.os.Environment;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadManager {

    private Context mContext;   
    
	public static final String APPVERSION = "2.00";
    public static String mInfoUrlPrefix = "http://downloads.example/smart/birzzle/linebirzzleplus/Alpha/";
	 
    public static String mInfoPath ="/sdcard/LineBirzzlePlus/.Images/DownloadInfo.JSON";
    public static String mPrevInfoPath ="/sdcard/LineBirzzlePlus/.Images/PrevDownloadInfo.JSON";
    /**
     * Manifest texts as returned by VerifyInfoFile; empty when the file is missing or fails its
     * CRC check.
     */
    public static String mDownInfoJSON;
    public static String mPrevDownInfoJSON;
    
    /**
     * Entries of the newly downloaded manifest, filled by DownloadInfoFile; mPrevDownloads holds
     * those of the previous manifest, filled by CheckDownloadComplete.
     */
    List<DownInfo> mDownloads = new ArrayList<DownInfo>();
    List<DownInfo> mPrevDownloads = new ArrayList<DownInfo>();   
	/**
	 * AppVersion values read from the first element of the previous and new manifests; empty until
	 * parsed or when parsing fails.
	 */
	public static String mPrevAppVersion = "";
	public static String mNewAppVersion = "";
	
    Greeny mGreeny;

	 
	/**
	 * One manifest entry: where to fetch a file, where to store it, its version string and its
	 * expected byte length.
	 */
	class DownInfo {
		
		public String serverUrl = "";
		public String localPath = "";
		public String version = "";
		public int fileLength = 0;
		/**
		 * Cleared by CheckNewDownloadList for entries that need no fetch; StartDownload skips
		 * entries with it false.
		 */
		public boolean download = true;
	}
		
	public DownloadManager(Context context, Greeny aGreeny)
	{       
		mContext = context; 
		mGreeny = aGreeny;
	}

	
	public void Initialize()
	{
		
	}
	/**
	 * Returns true only when the manifest was fetched, passed its CRC check and yielded a
	 * non-empty AppVersion; any IOException gives false.
	 */
	public boolean DownloadInfoFile()
	{
		try {
			
			
			// With APPVERSION "2.00" the request goes to the prefix followed by
			// "2.00/Images/DownloadInfo.JSON".
			String strInfoURL = mInfoUrlPrefix + APPVERSION + "/Images/DownloadInfo.JSON";
			Log.e("[Greeny]","DownloadInfoFile : " + strInfoURL);
				
	        URL url = new URL(strInfoURL);
	        HttpURLConnection c = (HttpURLConnection) url.openConnection();
	        c.setRequestMethod("GET");
	        c.setDoOutput(false);
	        c.connect();
	        
	        String PATH = Environment.getExternalStorageDirectory() + "/LineBirzzlePlus/.Images/";
	        File file = new File(PATH);
	        if (!file.exists())
	            file.mkdirs();
	        
	        File outputFile = new File(file, "DownloadInfo.JSON");
	        // Both streams are closed by try-with-resources before the file is read back for
	        // verification.
	        try (FileOutputStream fos = new FileOutputStream(outputFile);
	             InputStream is = c.getInputStream()) {
	        
	        byte[] buffer = new byte[1024];
            int len1 = 0;
	        while ((len1 = is.read(buffer)) != -1) {
	             fos.write(buffer, 0, len1);
	        }
	        }
                
            
            // Reads the saved manifest back from mInfoPath; an empty result means a missing file,
            // a CRC mismatch or a read error.
            mDownInfoJSON = VerifyInfoFile(mInfoPath);
            if (mDownInfoJSON == null || mDownInfoJSON.length() <= 0 )
            {
                return false;
            }
            
            mNewAppVersion = ParseJSONData( mDownloads, mDownInfoJSON);
            if (mNewAppVersion.length() == 0)
                return false;
            Log.d("[Greeny]", "Info Count = " + mDownloads.size());
	        
	    } catch (IOException e) {
	        return false;
	    }
	    
	    return true;
				
	}
	
	/**
	 * Treats the file as a body followed by a 4-byte CRC32 of that body, returning the decoded
	 * buffer on a match and an empty string otherwise. A missing file reports length 0 and yields
	 * an empty string without any read.
	 */
	public String VerifyInfoFile(String strInfoPath)
	{
		
		File file = new File(strInfoPath);
		long nFileLen = file.length();
		int nBodyLen = (int)(nFileLen - 4);		
		String strJSONBuffer = "";
		
		if ( nFileLen > 0 )
        {           
            CRC32 crc32 = new CRC32();
            byte[] JSONBuf = new byte[(int)nFileLen];
            byte[] CRCBuf = new byte[4];       
        
            
            try {
            	FileInputStream fis = new FileInputStream(file);
                BufferedInputStream in = new BufferedInputStream(fis);
                       

                in.read(JSONBuf, 0, (int)nFileLen);
                in.close();
                
                // The last 4 bytes hold a big-endian CRC32 of the body
                System.arraycopy(JSONBuf, nBodyLen, CRCBuf, 0, 4);
                
                crc32.update(JSONBuf, 0, nBodyLen);
			
                long lCalCRC = crc32.getValue(); 
                long lReadCRC = 0;
                
				// Folds the four bytes most significant first, so bytes 0x12 0x34 0x56 0x78 give
				// 0x12345678; masking with 0xFF keeps negative Java bytes from sign-extending.
				for( int i=0; i < 4; i++ )
			    {			    	
			    	lReadCRC <<= 8;
			    	lReadCRC ^= (long)CRCBuf[i] & 0xFF;
			    }
				
				if ( lCalCRC == lReadCRC )
				{
					strJSONBuffer =  new String(JSONBuf);
					Log.d("[Greeny]", "VerifyInfoFile() Success!!!");
					return strJSONBuffer;
				}
				
				Log.e("[Greeny]", "VerifyInfoFile() Fail!!!");
				// With the bad file deleted, a later call sees length 0 and returns empty without
				// rereading.
				file.delete();	
			
            		
            } catch (UnsupportedEncodingException e) {
            	// Errors are logged and fall through to return the empty string.
            	Log.d("[Greeny]", "UnsupportedEncodingException!!!");
            	e.getStackTrace();
            } catch (Exception e) {
            	Log.d("[Greeny]", "Exception!!!");
            	e.getStackTrace();
            }  
        
        }
		
		return strJSONBuffer;
		
	}
	
	/**
	 * Replaces the list's contents with the parsed entries and returns the AppVersion, or an empty
	 * string when strJSON is null or any entry is malformed.
	 */
	public String ParseJSONData( List<DownInfo> list, String strJSON )
	{
		String strAppVersion = "";

		Log.d("[Greeny]", "ParseJSONData()");
		
		if ( strJSON == null )
			return strAppVersion;
		
		if ( list.size() != 0 )
			list.clear();
							
		try {
			JSONArray downloadInfo = new JSONArray(strJSON); 
			JSONObject jsonInfo;
			
			// Element 0 carries only AppVersion, and every later element becomes one DownInfo, so
			// an array of four elements yields three entries.
			jsonInfo = (JSONObject) downloadInfo.get(0);
			strAppVersion = jsonInfo.getString("AppVersion");
			
			for (int index = 1; index < downloadInfo.length(); index++) {
								
				jsonInfo = (JSONObject) downloadInfo.get(index);
				
				DownInfo info = new DownInfo();
				info.fileLength = jsonInfo.getInt("FileLength");
				info.localPath = jsonInfo.getString("LocalPath");				
				info.serverUrl = jsonInfo.getString("URL");				
				info.version = jsonInfo.getString("Version");								
				list.add(info);
				
			}								
			

		} catch (JSONException e) {
			// A missing key or a bad value also discards entries already added, so callers never
			// get a partial list alongside a version.
			e.getStackTrace();
			list.clear();
			strAppVersion = "";
		}
    
		
		return strAppVersion;
		
	}
	
	
	/**
	 * True only when the previous manifest verifies, its AppVersion equals APPVERSION exactly and
	 * every entry's local file exists with the recorded length.
	 */
	public boolean CheckDownloadComplete(String strAppVersion)
	{
	
		mPrevDownInfoJSON = VerifyInfoFile(mPrevInfoPath);
		if (mPrevDownInfoJSON == null || mPrevDownInfoJSON.length() <= 0 )
		{
			Log.d("[Greeny]", "prevDownloadInfoJSON == null");
			return false;
		}
			
		// Fills mPrevDownloads as a side effect; CheckExistImage later compares against it even
		// when this method returns false.
		mPrevAppVersion = ParseJSONData(mPrevDownloads, mPrevDownInfoJSON);		
		if ( mPrevAppVersion.length() == 0 )
			return false;
		
		
		if ( mPrevAppVersion.compareTo(APPVERSION) == 0 )
		{
			// Stops at the first missing or wrongly sized file.
			for ( int i = 0 ; i < mPrevDownloads.size(); i++ )
			{
				DownInfo info = mPrevDownloads.get(i);
				
				if ( !CheckLocalImageFile (info)) {
					Log.d("[Greeny]", "CheckLocalImageFile() Fail [" + info.localPath + "]");
					return false;
				}
					
			}			
			return true;
		}
		
		
			
		return false;
		
	}
	
	/**
	 * A missing file reports length 0 and fails the first test; otherwise the size must equal
	 * fileLength exactly.
	 */
	public boolean CheckLocalImageFile(DownInfo downInfo) {
		
		File file = new File(downInfo.localPath);
		if ( file.length() > 0 )
		{
			if ( file.length() == downInfo.fileLength)
				return true;
		}
		
		return false; 
	}
	
	
	/**
	 * Returns 1 when every flagged entry downloaded, and 0 when the list is empty or at the first
	 * failed download, leaving the later entries unfetched.
	 */
	public int StartDownload() {
		
		if ( mDownloads.size() > 0 )
		{
				
			for ( int i = 0 ; i < mDownloads.size(); i++ )
			{
				DownInfo info = mDownloads.get(i);
				
				if( !info.download )
					continue;
				
				if( DownloadImageFile ( info ) == false )
				{
					return 0;
				}
			}
			
			return 1;
		}
		
		return 0;
	}

    /**
     * Moves the verified manifest to PrevDownloadInfo.JSON in the directory given by
     * Filename.path(), so the next CheckDownloadComplete reads it as the previous manifest.
     */
    public void DownloadComplete(){   	
        File file = new File( mInfoPath );
        Filename filename = new Filename(mInfoPath, '/', '.');
        
        file.renameTo(new File(filename.path(),"PrevDownloadInfo.JSON"));
        file.delete();     
    }
    

	/**
	 * Refuses any localPath whose canonical form lies outside the LineBirzzlePlus directory on
	 * external storage, which also blocks ".." segments. It then streams the URL into that file
	 * and returns false on any IOException.
	 */
	public boolean DownloadImageFile(DownInfo downInfo) {
				
		try {
			
	        File appDir = new File(Environment.getExternalStorageDirectory(), "LineBirzzlePlus");
	        if (!new File(downInfo.localPath).getCanonicalPath().startsWith(appDir.getCanonicalPath() + File.separator))
	            return false;
	        
	        URL url = new URL(downInfo.serverUrl);
	        HttpURLConnection c = (HttpURLConnection) url.openConnection();
	        c.setRequestMethod("GET");
	        c.setDoOutput(false);
	        c.connect();
	        
	        String PATH = downInfo.localPath;
	        Filename fileName = new Filename(PATH, '/', '.');
	        File file = new File(fileName.path());
	        if (!file.exists())
	            file.mkdirs();
	        
	        // The output name is reassembled from the Filename parts, so the file lands at
	        // localPath.
	        File outputFile = new File(file, fileName.filename() + "." + fileName.extension());
	        try (FileOutputStream fos = new FileOutputStream(outputFile);
	             InputStream is = c.getInputStream()) {
	        
	        Log.e("[Greeny]","DownloadImagefile name : " +fileName.filename() + "." + fileName.extension());
	        
	        byte[] buffer = new byte[1024];
            int len1 = 0;
	        while ((len1 = is.read(buffer)) != -1) {
	             fos.write(buffer, 0, len1);
	             
	             // Each message's arg1 is the byte count of that chunk (at most 1024), not a
	             // running total, so the receiver must sum them.
	             Message msg = Message.obtain(Greeny.handler, Greeny.MSG_DOWNLOAD_PROGRESS, len1, 0);	             
	             Greeny.handler.sendMessage(msg);
	        }
	        }
	        
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the bytes still to fetch: for entries of 100, 200 and 300 bytes where the second
	 * already exists, the result is 400 and the second entry's download flag is cleared.
	 */
	public int CheckNewDownloadList() {
		
		int nSize = 0;
		
		if ( mDownloads.size() >  0)
		{		
			for ( int i = 0 ; i < mDownloads.size(); i++ )
			{
				DownInfo info = mDownloads.get(i);
				
				if ( CheckExistImage(info) )
					info.download = false;
				else
					nSize += info.fileLength;	
			}
			return nSize;
		}
		
		return nSize;
		
	}
	
	
	/**
	 * With a previous manifest, an entry counts as present when some previous entry has the same
	 * localPath and no such entry has a different version; the local file itself is not checked.
	 * Without a previous manifest, it falls back to the file size check.
	 */
	public boolean CheckExistImage(DownInfo downInfo) {
		
		if ( mPrevDownloads.size() != 0 )
		{
			boolean isExist = false;
			
			for ( int i = 0; i < mPrevDownloads.size(); i++ )
			{
				DownInfo prevInfo = mPrevDownloads.get(i);
				// Keeps scanning after a match, so any same-path entry with a different version
				// forces a download.
				if ( downInfo.localPath.compareTo(prevInfo.localPath) == 0)
				{		
					isExist = true;
					if ( downInfo.version.compareTo(prevInfo.version) != 0 )
					{				
						return false;
					}					
				}
			}
			
			if ( isExist == false )
			{			
				return false;
			}
		}
		else
		{
			if( !CheckLocalImageFile(downInfo) )
				return false;
		}
		
		return true;
	}
}
