/*
 * Unpacks a zip archive into an output directory fixed at construction, creating directories as
 * needed. Every entry name goes through entryFile, which rejects paths landing outside that
 * directory, before anything is written. getUncompressedTotalSize sums the declared entry sizes,
 * giving a total against which the listener's per-chunk progress from unzip can be measured.
 */
package com.zenlelor.nusdk.livetuning;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip into an output directory. unzip reads through ZipFile and reports progress to the
 * listener. unzip2 streams the archive with ZipInputStream and has no progress callbacks. Both
 * pass on the IOException that stops them, so the caller knows the extraction is incomplete.
 */
class Decompress {
    private String  strZipFilePath;
    private String  strOutputDirPath;
    private DecompressListener listener;
    
    /**
     * A trailing slash is added when missing because entry names are joined by plain string
     * concatenation, so "out" and "a/b.txt" give "out/a/b.txt" rather than "outa/b.txt"; the
     * output directory is created here, before any unzip call.
     */
    public Decompress(String zipfile, String location) {
        strZipFilePath = zipfile;
        
        if(!location.endsWith("/")) {
            strOutputDirPath = location + "/";
        } else {
            strOutputDirPath = location;
        }
        
        dirChecker("");
    }

    public void unzip2() throws IOException {
        try  {
            int BUFFER_SIZE = 1024;
            
            FileInputStream fileInputStream = new FileInputStream(strZipFilePath);
            ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
            ZipEntry zipEntry = null;
            
            // getNextEntry positions the stream at the next entry's data, so the inner read loop
            // returns -1 at the end of that entry only.
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String zipEntryName = zipEntry.getName();
                File file = entryFile(zipEntryName);
                
                if (zipEntry.isDirectory()) {
                    //create a dir if there is a directory in zip file 
                    file.mkdirs();
                } else {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    // Parent directories are made here because an archive need not list directory
                    // entries before, or at all, for the files inside them.
                    file.getParentFile().mkdirs();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    BufferedOutputStream buffOutStream = new BufferedOutputStream(fileOutputStream, BUFFER_SIZE);
                    int count;
                    
                    while ((count = zipInputStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                        buffOutStream.write(buffer, 0, count);
                    }
                    
                    buffOutStream.flush();
                    buffOutStream.close();
                } 
            }
            
            zipInputStream.close();
            fileInputStream.close();
            
        }
        catch(FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        }
        catch(IOException e) {
            e.printStackTrace();
            throw e;
        } 
    }

    public void unzip() throws IOException {
        try  {
            BufferedInputStream bis;
            
            ZipFile zipFile = new ZipFile(strZipFilePath);
            Enumeration<?> enumeration = zipFile.entries();
            
            while(enumeration.hasMoreElements()) {               
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                
                if(zipEntry.isDirectory()) {
                    // Called only for its check on the name; the returned File is discarded and
                    // dirChecker creates the directory.
                    entryFile(zipEntry.getName());
                    dirChecker(zipEntry.getName());
                } else {
                    File outFile = entryFile(zipEntry.getName());
                    outFile.getParentFile().mkdirs();
                    bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                    
                    byte[] buffer = new byte[8192];
                    FileOutputStream fos = new FileOutputStream(outFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
                    
                    int size = 0;
                    
                    while ((size = bis.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, size);
                        if (listener != null) {
                            // Passes each chunk with its byte count and the entry's declared
                            // uncompressed size, so a listener can accumulate bytes against it.
                            listener.onProgressChanged(buffer, size, zipEntry.getSize());
                        }
                        
                        bos.flush();
                    }
                    
                    bos.flush();
                    bos.close();
                    fos.close();
                    bis.close();
                }
            }
            zipFile.close();
        }
        catch(IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Opens the archive on its own and adds the declared size of each non-directory entry. On
     * IOException it prints the trace and returns the sum reached so far, or 0 if the archive
     * could not be opened.
     */
    public long getUncompressedTotalSize() {
        long totalSize = 0;
        
        try {
            ZipFile zipFile = new ZipFile(strZipFilePath);
            Enumeration<?> enumeration = zipFile.entries();
            
            while(enumeration.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
                
                if(zipEntry.isDirectory()) {
                } else {
                        totalSize += zipEntry.getSize();
                }
            }
            zipFile.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        
        return totalSize;
    }
    
    
    /**
     * Canonical form removes ".." parts and symbolic links from both paths, then the entry must be
     * the output directory itself or lie beneath it.
     */
    private File entryFile(String entryName) throws IOException {
        File file = new File(strOutputDirPath + entryName);
        String basePath = new File(strOutputDirPath).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator stops a sibling sharing the prefix from passing: with base /data/out,
        // /data/outer/x fails, and entry "../x" becomes /data/x and throws.
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
            throw new IOException("Zip entry is outside of the output directory: " + entryName);
        }
        return file;
    }
    
    /**
     * Creates strOutputDirPath + dir with any missing parents, unless it already is a directory.
     */
    private void dirChecker(String dir) {
        File f = new File(strOutputDirPath + dir);
        
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

    public void setListener(DecompressListener listener) {
	   this.listener = listener;
   }
}
