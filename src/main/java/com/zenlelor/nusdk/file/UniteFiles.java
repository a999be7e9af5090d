package com.zenlelor.nusdk.file;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zenlelor.nusdk.core.NuCoreReflection;
import com.zenlelor.nusdk.livetuning.LiveTuningUpdateManager;
import com.zenlelor.util.file.DataFile;
import com.zenlelor.util.net.WebConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Wrapper class providing a uniform IO API for private, public, cache and live tuning storage.
 * 
 * <hr/>
 * Two methods are used for downloading and caching files. 
 * <ul>
 * <li>downloadToCache</li>
 * <li>getDownloadedFileFromCache</li>
 * </ul>
 * There are two functions to clean the files cached on the device. They do NOT protect 
 * the resource files needed for running the app correctly from being deleted. In other words, 
 * they simply delete the oldest files first to make room for new files. File accessing permission is not checked.
 * <ul>
 * <li>cleanInternalCache</li>
 * <li>cleanExternalCache</li>
 * </ul>
 */
public class UniteFiles {        
    /**
     * Storage codes are consecutive from 299 to 304. The range checks in createFile and the stream
     * factories test that span, so a new code must stay inside it or the bounds must move.
     */
    public static final int FILES_PRIVATE = 299;
    public static final int FILES_PUBLIC = 300;
    public static final int CACHE_PRIVATE = 301;
    public static final int CACHE_PUBLIC = 302;
    public static final int LIVE_TUNING = 303;
    public static final int LIVE_TUNING_TEMP= 304;
    
    public static final int NO_ERROR = 0;
    public static final int FILE_NOT_FOUND_ERROR = 1;
    public static final int IO_EXCEPTION_ERROR = 2;
    
    /**
     * Decimal CRC32 of DLD_CACHE_FILENAME. It is computed on the first download or lookup and
     * reused afterwards.
     */
    private static String DLD_CACHE_FILENAME_HASHED = null;
    private static final String DLD_CACHE_FILENAME = "DLD_CACHE.LST";
    /**
     * 1024*10 = 10240 bytes. cleanDirByDate deletes only while the total is above this.
     */
    private static final int MAX_CACHE_LIMIT_BYTES = 1024*10;
    
    // Download Cache handling
    private static DataFile downloadCache = new DataFile();
    /**
     * Shared instance. Every use resets it before updating.
     */
    private static CRC32 crc32CheckSum = new CRC32();

    
    //// Download Caching ---Start
    private static long getDirSizeInBytes(HashMap<Long, File> dateFileMap, File targetDir){
    	long dirSize = 0;
    	File [] list;

    	if (targetDir.isFile()){
    		dirSize = targetDir.length();
    	}else{
    		list = targetDir.listFiles();
    		for (File f: list){  
    			// The download list file falls to the else branch. Its size is still counted
    			// through the isFile case of the recursive call, but it never enters the map, so
    			// cleaning never deletes it.
    			if(f.isFile() && (!f.getName().equals(DLD_CACHE_FILENAME_HASHED))){
    				dirSize += f.length();
    				
    				// store lastModified data into a hash map which will be used for sorting when freeing disk space 
    				// A file whose time is taken already goes under the next free millisecond.
    				long modified = f.lastModified();
    				while (dateFileMap.containsKey(modified)) modified++;
    				dateFileMap.put(new Long(modified), f);
    			}else{ // recursively get the folder size
    				dirSize += getDirSizeInBytes( dateFileMap, f); 
    			}
    		} // for loop
    	}
    	return dirSize;
    }
    
    // if directory too big, delete oldest files
    public static boolean cleanInternalCache(Context ctx){
    	HashMap<Long, File> cachedFilesMap = new HashMap<Long, File>();
    	return cleanDirByDate(cachedFilesMap, ctx.getCacheDir());
    }
    
    public static boolean cleanExternalCache(Context ctx){
    	HashMap<Long, File> cachedFilesMap = new HashMap<Long, File>();
    	File extCacheDir;
    	
    	extCacheDir = NuCoreReflection.getExternalCacheDir(ctx);
    	return cleanDirByDate(cachedFilesMap, extCacheDir);
    }
    
    // deletes the oldest files until the directory is within the size limit
    private static boolean cleanDirByDate(HashMap<Long, File> fileMap, File target){
    	long totalCacheSize = getDirSizeInBytes(fileMap, target);
    	boolean result = false, lastResult;
    	
    	if ( totalCacheSize > MAX_CACHE_LIMIT_BYTES ){
    		SortedSet<Long> sortedset = new TreeSet<Long>(fileMap.keySet());
    		Iterator<Long> it = sortedset.iterator();
    		File fileToDel;
    		long fileSize;
    		
    		while ((it.hasNext())&&(totalCacheSize > MAX_CACHE_LIMIT_BYTES)){
    			fileToDel = fileMap.get( it.next() );
    			fileSize = fileToDel.length();
    			lastResult = fileToDel.delete();
    			result |= lastResult; // if any del operation is success, true. Use "|=" to prevent overwritten
    			// Only a successful delete reduces the total.
    			if (lastResult) { totalCacheSize -= fileSize; }
    		}
    	}
    	return result;
    }
    
    /**
     * Download <b>NOT</b> saved into designated file. But buffered to cache.
     * To create input stream, call getDownloadedFileFromCache() with specified filename(not url).
     */
    public static boolean downloadToCache (Context ctx, String urlString, String fileName, int cacheStorageLoaction)
              throws IllegalArgumentException {	
    	// check if it is cache storage   	
    	if (cacheStorageLoaction != UniteFiles.CACHE_PRIVATE && cacheStorageLoaction != UniteFiles.CACHE_PUBLIC){
    		throw new IllegalArgumentException("This method only supports the following cache storage loactions: CACHE_PRIVATE, CACHE_PUBLIC");
    	}
     //// Loading up Download Cache ---Start

    	if (DLD_CACHE_FILENAME_HASHED == null){
            // The list file is stored under its own CRC32 name, like the files it indexes.
            crc32CheckSum.reset();
            crc32CheckSum.update(DLD_CACHE_FILENAME.getBytes());
    		DLD_CACHE_FILENAME_HASHED = Long.toString( crc32CheckSum.getValue() );
    	}
    	
    	boolean result = true;
      FileOutputStream fos;
      String filenameHashed = null;
      
      try {
    	 
    	  //4294967295 is the largest number could be returned by CRC32 
    	  crc32CheckSum.reset();    	  
    	  // Two file names with the same CRC32 map to the same cache file.
    	  crc32CheckSum.update(fileName.getBytes());
    	  
    	  filenameHashed = Long.toString(crc32CheckSum.getValue());
    	  // The content is stored under the hashed name and replaces any earlier file (isAppend
    	  // false).
    	  fos = UniteFiles.createFileOutputStream(ctx, filenameHashed,
    			  	cacheStorageLoaction, false);
        
    	
         // open url connection start downloading
     	WebConnection webConn = new WebConnection();
     	if( webConn.downloadFile(urlString, fos) ){    	   		
     		webConn.waitForServerResponse();    	 
     	}
     	// A refused or broken download fails too, and leaves no file behind.
     	if (webConn.getError() != WebConnection.NO_ERROR) {
     		UniteFiles.createFile(ctx, filenameHashed, cacheStorageLoaction).delete();
     		result = false;
     	}
      
      }catch(Exception e) {
    	  result = false;
      }     

     // Caching File Name----Start    
      if (result){
          // The list is reloaded before each update, so entries saved earlier stay in it.
          downloadCache.loadDataFilePrivate(ctx, DLD_CACHE_FILENAME_HASHED);
       	  
       	  // record the downloaded file name under its hashed name
       	  HashMap<String, String> hashMap = downloadCache.readHash();

       	  if (hashMap != null) {
       		  downloadCache.readHash().put(fileName, filenameHashed);
       	  }
             
       	try {
			downloadCache.saveDataFile();
		} catch (IOException ex) {
			ex.printStackTrace();
			// Without the saved list a lookup cannot find the file.
			result = false;
		}                 
        // Caching File Name----End	 
      }    
    //// Loading up Download Cache ----End
        
       
      
      return result;
    }
    

    /**
     * inputStreamType must match the location used by downloadToCache, because the list records
     * only the hashed name. An unknown fileName gives a null hashed name, which fails inside
     * createFile and ends in the catch, so the method returns null.
     */
    public static FileInputStream getDownloadedFileFromCache (Context ctx, String fileName, int inputStreamType) {    	    	    	
    	// check if it is cache storage
    	if (inputStreamType != UniteFiles.CACHE_PRIVATE && inputStreamType != UniteFiles.CACHE_PUBLIC){
    		throw new IllegalArgumentException("The specified storage is undefined");
    	}
    	
    	FileInputStream stream = null;
    	try {
    	// hashed filename of the download cache list
    	if (DLD_CACHE_FILENAME_HASHED == null){
            crc32CheckSum.reset();
            crc32CheckSum.update(DLD_CACHE_FILENAME.getBytes());
    		DLD_CACHE_FILENAME_HASHED = Long.toString( crc32CheckSum.getValue() );
    	}
        downloadCache.loadDataFilePrivate(ctx, DLD_CACHE_FILENAME_HASHED);      	  
      String fileNameHashed = null;
      HashMap<String, String> hashMap = downloadCache.readHash(); 		

		// open the cached file by its hashed name
		if (hashMap != null){
			fileNameHashed = hashMap.get(fileName); 		
			
			stream = UniteFiles.createFileInputStream(ctx, 
					fileNameHashed, inputStreamType);		
		}
    	} catch(Exception e) {
    		stream = null;
    	}
    	
		return stream;		
    }
    
    //// Download Caching ---End
    
    
    public static boolean deleteFileOrDeleteOnExit(File f) {
    	// Returns true only when the immediate delete succeeds. Otherwise deletion is scheduled
    	// for VM exit and the result stays false.
    	boolean result = false;
    	
	    try {
	    	result = f.delete();
	    	if (!result) {
    	        f.deleteOnExit();
    	    }
    	}
		catch (SecurityException e) {
		    result = false;
		}
    	
	    return result;
	}
    
    public static File createFile(Context ctx, String fileName, int fsType) throws IllegalArgumentException {
        
    	if ((fsType < FILES_PRIVATE) || (fsType > LIVE_TUNING_TEMP)){
    		throw new IllegalArgumentException("The specified storage is undefined");
    	}
    	
        File fileFSType = null;
        
        String liveDir = LiveTuningUpdateManager.getDownloadDirAbsolutePath();
        String tempDir = LiveTuningUpdateManager.getTempDirAbsolutePath();
                
        // Public storage is chosen only when the live-tuning download dir lies under "mnt/sdcard"
        // and write permission is granted.
        boolean mountSDCard = liveDir.contains("mnt/sdcard");
        
        // try to adjust file operations if relative directory path is given

        File legacy = new File(fileName);	// "levelTB/images/bgImage.txt"
        
        String absParent = legacy.getParent();		// "levelTB/images"
        if (absParent == null) absParent = "";

        // Only FILES_PUBLIC and the live tuning types keep the directory part of fileName. The
        // private types and CACHE_PUBLIC put the bare name at the root of their directory.
        switch (fsType){
            case FILES_PRIVATE:         	
                fileFSType = ctx.getFilesDir();
                break;
                
            case FILES_PUBLIC:
            case CACHE_PUBLIC:
                if (mountSDCard && !UniteFiles.isPermissionDenied_SDCard(ctx)) {
                    if (fsType == UniteFiles.CACHE_PUBLIC) {
                        fileFSType = NuCoreReflection.getExternalCacheDir(ctx);
                    }
                    if (fsType == UniteFiles.FILES_PUBLIC) {
                        // The parent becomes the type argument, so "levelTB/images/bgImage.txt"
                        // lands in the external files dir under "levelTB/images".
                        fileFSType = NuCoreReflection.getExternalFilesDir(ctx, absParent);
                    }
                } else {
                    // Otherwise the same layout in private storage.
                    fileFSType = (fsType == UniteFiles.CACHE_PUBLIC) ? ctx.getCacheDir() : new File(ctx.getFilesDir(), absParent);
                }
                fileFSType.mkdirs();
                break;
                
            case CACHE_PRIVATE:
                fileFSType = ctx.getCacheDir();
                break;

            case LIVE_TUNING:
            	fileFSType = new File(liveDir + "/" + absParent);
            	fileFSType.mkdirs();
            	break;
            
            case LIVE_TUNING_TEMP:
            	fileFSType = new File(tempDir + "/" + absParent);
            	fileFSType.mkdirs();
            	break;
                
        }        
        return  new File(fileFSType, legacy.getName());
    }

    public static FileOutputStream createFileOutputStream(Context ctx, String path, int fsType, boolean isAppend) 
            throws FileNotFoundException, IllegalArgumentException {
    	if ((fsType < FILES_PRIVATE) || (fsType > LIVE_TUNING_TEMP)){
    		throw new IllegalArgumentException("The specified storage is undefined");
    	}
    	
        FileOutputStream fos = null;
        
        // openFileOutput rejects names containing a path separator, so path must be a bare name
        // here.
        if (fsType == UniteFiles.FILES_PRIVATE) {
            int flag = Context.MODE_PRIVATE;
            if (isAppend) flag |= Context.MODE_APPEND;            
            fos = ctx.openFileOutput(path, flag);
        } else {
            File f = createFile(ctx, path, fsType);
            fos = (f != null) ? new FileOutputStream(f, isAppend) : null;
        }
        return fos;
    }
    
    public static FileInputStream createFileInputStream(Context ctx, String path, int fsType) 
            throws FileNotFoundException, IllegalArgumentException {
    	if ((fsType < FILES_PRIVATE) || (fsType > LIVE_TUNING_TEMP)){
    		throw new IllegalArgumentException("The specified storage is undefined");
    	}
    	
        FileInputStream fis;
                
        if (fsType == UniteFiles.FILES_PRIVATE) {
            fis = ctx.openFileInput(path);
        } else {
        	fis = new FileInputStream(createFile(ctx, path, fsType));
        }
                
        return fis;
    }

    
    public static boolean isPermissionDenied(String permissionStr, Context ctx){
        PackageManager	packagemanager 		= ctx.getPackageManager();
        							
        // False whenever checkPermission reports the permission as granted.
        return packagemanager.checkPermission(permissionStr, ctx.getPackageName()) == PackageManager.PERMISSION_DENIED;    		
    }

    public static boolean isPermissionDenied_SDCard(Context ctx){
    	return isPermissionDenied("android.permission.WRITE_EXTERNAL_STORAGE", ctx);		
    }
    
    /**
     * Returns the CRC32 of the whole file, in the range 0 to 4294967295, or -1 when the file
     * cannot be opened or read. This lets -1 stand apart from any real checksum.
     */
    public static long CRC_calc32_File(File file) {
	    long check = -1;
	
	    try {
		    CheckedInputStream cis = new CheckedInputStream(new FileInputStream(file), new CRC32());
		    try {
			    byte[] buf = new byte[128];
			    // The loop only drains the stream. CheckedInputStream updates the checksum as the
			    // bytes pass through.
			    while(cis.read(buf) >= 0){
			    } 
			    check = cis.getChecksum().getValue();
			}
		    catch (IOException e) {}
		    finally {
			    cis.close();
		    }
		}
	    catch (FileNotFoundException e) {}
	    catch (IOException e) {}
	    
	    return check;
	}
    
}
