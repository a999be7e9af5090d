package com.syravan.mbedemo;

/**
 * Static front for one shared WebDownloader; requests block the calling thread until they finish.
 */
public class WebDownloaderIntemediary {
    
	public static boolean bWdlWebDownloaderActive_ = false;
	/**
	 * Loading this class starts the downloader's polling thread.
	 */
	private static WebDownloader rWdlWeb_ = new WebDownloader();
	public static int errorState;
    
    public int getErrorState()
    {
    	return errorState;
    }

    //Time of the current frame.
    static long lAppLastFrameTime_;

    //--------------------------------------------------------
    //	Static Functions
    //--------------------------------------------------------
    
    /** AppResetTime
        @return Time spent since last time this function was called.
    */
    public static long	AppResetTime(){
    	// lAppLastFrameTime_ must be set first; while it is 0 the first call returns the whole
    	// epoch time.
    	long lAppNow_ = System.currentTimeMillis();
        long lDelay = (lAppNow_ - lAppLastFrameTime_);

        lAppLastFrameTime_ = lAppNow_;
        return lDelay;
    }

    /**
       Get a webpage.

       @param strUrl URL
       @return true in case of success.
    */
    public static boolean wdlGetPage( String strUrl ){
        return wdlPostPage( strUrl, null );
    }

    /**
       Post data to a page.

       @param strUrl URL
       @param arrData Data to post.
       @return true in case of success.
    */
    public static boolean wdlPostPage( String strUrl, byte[] arrData ){


        // Set global variable to true (blocking process)
    	bWdlWebDownloaderActive_ = true;

        // Connect and post data
        rWdlWeb_.postPage( strUrl, arrData );

        // Set the timeout
        WebDownloader.setTimeout( WebDownloader.WDL_CONNECTION_TIMEOUT );


        // Reset main timer variable
        lAppLastFrameTime_ = System.currentTimeMillis();

        // Check for inactivity
        while( rWdlWeb_.iState_!= WebDownloader.WDL_DONE  && rWdlWeb_.iState_!= WebDownloader.WDL_ERROR){


            // Update timer
            long lTime = AppResetTime();

            // Update status
            rWdlWeb_.updateTimeoutTimer( lTime );
            try{Thread.sleep(50);}catch(Exception e){
    			//ingnore
    		}
            
        }

        // Set global variable to false (NON-blocking process)
        bWdlWebDownloaderActive_ = false;
        errorState = WebDownloader.iSubState_;
        // Check the returned status
        if( rWdlWeb_.iState_!= WebDownloader.WDL_DONE )
           	return false;

        return true;
    }
    
    
    /**
       Get the download data from the last connection.
       @return The read data; null if an error occured (end of timeout before any data
       as been read).
    */
    public static byte[] wdlGetReadData(){
    	// free data fron local structure
    	return WebDownloader.abductData();    	
    }

    /**
       Get the number of bytes already downloaded.
       @return The current number of bytes downloaded from the current file being downloaded.
    */
    public static int wdlGetNbDataRead(){
        return WebDownloader.iNbBytesRead_;
    }

    /**
       Get the expected size of the current downloading file.
       @return Expected size of the current downloaded file.
    */
    public static int wdlGetDataSize(){
        return WebDownloader.iNbTotalBytes_;
    }

    /**
       Get the status of the download.
       @return WDL_IDLE
               WDL_RESOLVING_DNS
               WDL_CONNECTING
               WDL_SENDING
               WDL_RECEIVING
               WDL_ERROR
               WDL_DONE
    */
    public static int wdlGetStatus(){
        return rWdlWeb_.iState_;
    }
    
    /**
    * Set the status of the download.
    */
   public static void wdlSetStatus(int status){
	   System.out.println("set status "+status);
       rWdlWeb_.setStatus(status);
   }
    
    


    /**
       If the download ended with a error (WDL_ERROR),
       this function gives additional information.
       @return WDL_SUBSTATE_OK
               WDL_SUBSTATE_USER_CANCELATION
               WDL_SUBSTATE_TIMEOUT
               WDL_SUBSTATE_READ_ERROR
    */
    public static int wdlGetDownloadResultCode(){
        return WebDownloader.iSubState_;
    }



    /**
       Init
       Init function to be called only once.
    */
    public static void wdlInit(){
        // Auto create thread if you don't already have one.
        if( rWdlWeb_ == null )
        {
            // wdlShutDown nulls the field; this creates a new instance with a fresh thread.
            rWdlWeb_ = new WebDownloader();
        }
    }



    /**
       Shut Down
    */
    public static void wdlShutDown(){
        if( rWdlWeb_!= null ){
            // Only queues the shutdown; a request already running finishes first.
            rWdlWeb_.shutDown();
            rWdlWeb_ = null;
        }
    }

  
}
