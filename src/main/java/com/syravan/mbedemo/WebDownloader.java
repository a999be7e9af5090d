package com.syravan.mbedemo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**  Downloads or posts a web page on a background thread.

*/


public class WebDownloader
implements Runnable{

    //--------------------------------------------------------
    // Constants
    //--------------------------------------------------------

    // Delay before trying to connect. (ms)
    public static final int WDL_DELAY_BEFORE_CONNECT_MS =  1000;

    // Chunk size in bytes when reading data
    public static final int WDL_CHUNK_SIZE =       1024;

    // Connection timeout delay before forcing shutdown (ms)
    public static final int WDL_CONNECTION_TIMEOUT = 20000;

    // Scores connection timeout delay before forcing shutdown (ms)
    public static final int WDL_ONLINE_SCORES_TIMEOUT = 10000;

    // Action to do on next loop
    public static final int ACTION_NONE =          0;  // idle
    /**
     * Consumed by the polling thread; postPage queues this.
     */
    public static final int ACTION_GETPAGE =       1;  // get page
    /**
     * The thread that consumes this returns from run.
     */
    public static final int ACTION_SHUTDOWN =      2;  // self shutdown

    // Main State
    public static final int WDL_IDLE = 0;
    public static final int WDL_RESOLVING_DNS = 1;
    public static final int WDL_CONNECTING = 2;
    public static final int WDL_SENDING = 3;
    public static final int WDL_RECEIVING = 4;
    public static final int WDL_ERROR = 5;
    public static final int WDL_DONE = 6;
    public static final int NUM_WDL_STATES = 7;

    // substate
    public static final int WDL_SUBSTATE_OK = 0;
    public static final int WDL_SUBSTATE_USER_CANCELATION = 1;
    public static final int WDL_SUBSTATE_TIMEOUT = 2;
    public static final int WDL_SUBSTATE_READ_ERROR = 3;
    
    
	/**
	 * These start at 7, past the WDL_ states 0 to 6, so the two sets do not overlap.
	 */
	public static final int NULS_STATUS_IDLE               = 7;
	public static final int NULS_STATUS_LOGGED_OUT         = 8;
	public static final int NULS_STATUS_LOGGED_IN          = 9;
	public static final int NULS_STATUS_BUSY               = 10;
	public static final int NULS_STATUS_LOGIN_SUCCESSFUL   = 11;
	public static final int NULS_STATUS_FAILURE            = 12;
	public static final int NULS_STATUS_AUTHENICATION_FAILURE = 13;
	public static final int NULS_STATUS_ALREADY_LOGGED_IN  = 14;
	public static final int NULS_STATUS_LEADER_OK          = 15;
	public static final int NULS_STATUS_LEADER_SUCCESSFUL  = 16;
	public static final int NULS_STATUS_LEADER_FAIL        = 17;
	public static final int NULS_STATUS_LEADER_DATA        = 18;	
	public static final int NULS_STATUS_CREATE_SUCCESSFUL  = 19;
	public static final int NULS_STATUS_CREATE_FAILURE     = 20;
	public static final int NULS_STATUS_RECOVER_SUCCESSFUL = 21;
	public static final int NULS_STATUS_RECOVER_FAILURE    = 22;	
	public static final int NULS_STATUS_MODIFY_SUCCESSFUL  = 23;
	public static final int NULS_STATUS_MODIFY_FAILURE     = 24;
	public static final int NULS_STATUS_PREFERENCE_SUCCESSFUL  = 25;
	public static final int NULS_STATUS_PREFERENCE_FAILURE     = 26;
	
    //--------------------------------------------------------
    // Constants
    //--------------------------------------------------------

    public static final int WDL_WEBDOWNLOADER_MODULE_ACTIVE = 0x01;


	/**
	 * Static, so a later instance's init replaces it; updateTimeoutTimer also replaces it after a
	 * timeout.
	 */
	private static Thread rThread_ = null;

	//--------------------------------------------------------
	// Vars
	//--------------------------------------------------------

	// Thread action
	volatile int iNextAction_;

	// Main State
	public int iState_;

	public int error;

	// Public substate
	public static int iSubState_;

	// Download count variables
	public static int iNbBytesRead_;
	public static int iNbTotalBytes_;

	// Post data buffer
	private static byte[] byArrPostData_;

	// Download buffer
	private static byte[] byDlData_;

	// Abort flag
	volatile boolean bAbort_;

	// Getting page state
	boolean bGettingPage_;


	// Url
	private static String strUrl_;

	// Current connection
	HttpURLConnection rConnection_;
	
	// Output stream of the current post
	OutputStream os; 

	// Connection timer
	private static long lTimeoutCounter_;
	private static long lTimeout_;

	// Connection delay
	private static long lConnectDelayTimer_;

    //--------------------------------------------------------
    // Inherited Methods
    //--------------------------------------------------------

    /**
       Constructor.
    */
    public WebDownloader(){
    	// Every instance starts its own polling thread through init.
    	super();
    	
    	rConnection_ = null;
    	iNextAction_ = ACTION_NONE;
        os = null;
        init();
    }

    //--------------------------------------------------------
    // New Methods
    //--------------------------------------------------------

    /**
        Connect to a webserver and get a page.
        @param strUrl URL of the page
    */
    public void getPage( String strUrl )
    {
        postPage(strUrl, null);
    }

    /**
        Connect to a webserver and post data to a page.
        @param strUrl URL of the page
        @param arrData data to post
    */
    public void postPage( String strUrl, byte[] arrData )
    {
    	// Cleared so cancel() cannot disconnect a previous request's connection.
    	rConnection_ = null;

        // Reset timeout timer
        lTimeoutCounter_ = lTimeout_;

        // Reset the bytes count
        iNbTotalBytes_ = 0;
        iNbBytesRead_= 0;

        // Start delay counter before actually trying to connect
        lConnectDelayTimer_ = WDL_DELAY_BEFORE_CONNECT_MS;

        // Set state
        iState_= WDL_RESOLVING_DNS;
        lConnectDelayTimer_ = WDL_DELAY_BEFORE_CONNECT_MS;

        freeBuffer();
    	System.out.print("new Action:ACTION_GETPAGE");
        strUrl_ = strUrl;
        // Null data means a plain GET in doGetPostPage.
        byArrPostData_ = arrData;
        // Queued last, so the polling thread finds the URL and data of this request.
    	iNextAction_ = ACTION_GETPAGE;
    }

    

    /**
       Init
       Init function to be called only once.
    */
    public void init(){

        // set status
    	iState_= WDL_IDLE;

        // start thread
        rThread_ = new Thread( this );
        // Runs until an ACTION_SHUTDOWN is consumed.
        rThread_.start();

        
    }



    /**
       Shut Down
    */
    public void shutDown(){

        // set status
        iNextAction_ = ACTION_SHUTDOWN;
        
    }

    /**
      setTimeout
*/
   public static void setTimeout( long l)
   {
	   // postPage copies this into the counter, and the worker reloads it at request start and on
	   // every chunk. A counter of 0 disables the countdown in updateTimeoutTimer.
	   lTimeout_ = l;
   }
    
    //--------------------------------------------------------
    // New Methods
    //--------------------------------------------------------

    /**
        getBytesRead
        @return Number of bytes already read of the current connection.
    */
    public static int getBytesRead(){
        return iNbBytesRead_;
    }

    

    /**
        Free the current data buffer
    */
    public void freeBuffer(){
    	byDlData_=  null;
    	bAbort_  =  false;
        iNbBytesRead_ = 0;
    }

    /**
    updateTimeoutTimer
    @param lThreadTiming Number of milliseconds between each frame.
    */
    public void updateTimeoutTimer( long lThreadTiming ){


        // Update timeout timer
        if( lTimeoutCounter_ != 0 )
        {
            // Counts down by elapsed ms; reads reset it per chunk. With 20000 ms and 50 ms ticks,
            // about 400 ticks without a chunk trigger the timeout.
            lTimeoutCounter_ -= lThreadTiming;

            // timeout has expired; force connection to shutdown
            if( lTimeoutCounter_ <= 0 )
            {
                lTimeoutCounter_ = 0;

                // Give control back to user and set substate to timeout
               
                this.cancel();
                // Set after cancel(), which writes WDL_SUBSTATE_USER_CANCELATION, so the timeout
                // code wins.
                iSubState_ = WDL_SUBSTATE_TIMEOUT;
                rThread_ = null;
                bAbort_ = true;
                iState_ = WDL_ERROR;
                OGCManager.ogcMgrState = OGCManager.OGC_STATE_ERROR;
                System.out.println("TIMEOUT!!!!!!!");
                // Whichever polling thread reaches the switch first consumes this shutdown and
                // returns; the other keeps polling.
                iNextAction_ = ACTION_SHUTDOWN;
                System.gc();
                rThread_ = new Thread( this );
                rThread_.start();
            }
        }

    }

    /**
       Cancel the download.
    */
    public void cancel(){

        // Only flags and disconnects; the worker notices bAbort_ between chunks.
        bAbort_ = true;

        // Set substate
        iSubState_ = WDL_SUBSTATE_USER_CANCELATION;
        try{
	        // close stream...
	        if( rConnection_ != null )
	            rConnection_.disconnect();
        }catch(Exception e){
        	//Ignore...
        }
        // free buffer if not getting a page
        if( bGettingPage_ == false )
            freeBuffer();
    }


    //--------------------------------------------------------
    // Implemented Methods
    //--------------------------------------------------------

    /**
       Used as background thread
    */

    public void run(){
    	System.out.println("===================runnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnnn");
        // Main loop
        while( true ){

            // Do pending action
            if( iNextAction_!= ACTION_NONE ){
                switch( iNextAction_ ){

                    // Connection ready to be done
                    case ACTION_GETPAGE:
                    	System.out.println("gettinf action get page; lConnectDelayTimer_ <= 0");
                        bAbort_    = false;
                        iState_ = WDL_CONNECTING; // connection in progress...

                        // Reset timeout
                        lTimeoutCounter_ = lTimeout_;

                        // Create connection and read resulting data
                        iNextAction_ = ACTION_NONE;
                        doGetPostPage();
                        // Skips the sleep so the next queued action is handled at once.
                        continue;

                    // shutdown
                    case ACTION_SHUTDOWN:
                        iNextAction_ = ACTION_NONE;
                        return;

                    default:
                        continue;
                }
            }

            // no action
            try{ Thread.sleep(100); }catch( Exception e) { }
        }
    }


    //--------------------------------------------------------
    // Static New Methods
    //--------------------------------------------------------

    /**
      abductData
       @return After this call, the private data buffer is erased and returned to the caller.
    */
    public static byte[] abductData(){
        // Hands the buffer to the caller; a second call returns null until another download
        // publishes data.
        byte[] pData = byDlData_;
        byDlData_ = null;
        return pData;
    }

    /**
      getStatus
    */
    public int getStatus(){
    	return iState_;
    }
    
    public void setStatus(int status)
    {
    	iState_ = status;
    }

    //--------------------------------------------------------
    // Private Methods
    //--------------------------------------------------------

    /**
        doGetPostPage
    */
    private void doGetPostPage(){
    	System.out.println("==do get post page");
        //  Obtain pointers from string.
        String strUrl = strUrl_;

        InputStream rInputstream = null;
        
        bGettingPage_ = true;
        String sHead = "http://";
        String sURL = sHead + strUrl;
        if((strUrl.startsWith("http://") || strUrl.startsWith("https://"))){
        	sURL = strUrl;
        }
        iState_    = WDL_CONNECTING;
        iSubState_ = WDL_SENDING;
        // Process-wide property: it affects every HttpURLConnection in this VM.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection rConnection = null;
        
        try{
        	
            URL url = new URL(sURL);  
            rConnection = (HttpURLConnection) url.openConnection();
			rConnection.setDoInput(true);  
			rConnection.setDoOutput(true); 

            // update connection variable
            rConnection_ = rConnection;

            // Read input data
            if( bAbort_ )
            {
            	System.out.println("EEEEEEEerror");
                iState_ = WDL_ERROR;
                OGCManager.ogcMgrState = OGCManager.OGC_STATE_ERROR;
                throw new Exception("Aborted reading");
            }

            // Check for post data
            if( byArrPostData_!= null )
            {
                // A failed write ends the request as an error.
                try{
					rConnection.setRequestMethod("POST");  
					rConnection.setRequestProperty("Content-length", ""+byArrPostData_.length);  
					rConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
					iState_ = WDL_SENDING;
					os = rConnection.getOutputStream();
					DataOutputStream out = new DataOutputStream(os);
					out.write(byArrPostData_);
					System.out.println("la final de os");
					os.flush();
				}
				catch(Exception e){
					System.out.println("buba e ca:");
					System.out.println(e);
					throw e;
				}
				finally{
					os.close();
				}
            }
           
            // Read data
            rInputstream = rConnection.getInputStream();
            
            // -1 when the Content-Length header is absent, which sends readData down its
            // growing-buffer path.
            iNbTotalBytes_=  rConnection.getContentLength();
            
            iNbBytesRead_ = 0;
            readData( rInputstream );
            // Statuses that make getInputStream throw end in the catch. Other non-200 responses
            // still have their body read into byDlData_ but finish as WDL_ERROR.
            if(rConnection.getResponseCode() != 200){
                iState_ = WDL_ERROR;
                OGCManager.ogcMgrState = OGCManager.OGC_STATE_ERROR;
            }
            else{
	            // Done
	            iState_= WDL_DONE;
	            iSubState_ = WDL_SUBSTATE_OK;
            }
        }catch( Exception e ){
            // Error caught
            iState_= WDL_ERROR;
            OGCManager.ogcMgrState = OGCManager.OGC_STATE_ERROR;
            System.out.println("WTF: "+e.getMessage());
        }finally{
            // Clean up our mess...
            try{
                // Close streams
                // close socket
                if( rInputstream != null ){
                    rInputstream.close();
                }
                if( rConnection != null ){
                    rConnection.disconnect();
                    rConnection_ = null;
                }
				if(os != null){
					os.close();
				}
            }catch( Exception e ){
                // ignore
            }

            // From here cancel() may free the buffer again.
            bGettingPage_ = false;
        }

    }

    /**
       Read the data from inputstream.

       @param rInputstream Input stream of the connection.
    */
    private final void readData( InputStream rInputstream )
    throws Exception{

        // Use a chunk size of 1024
        int   iChunkSize = WDL_CHUNK_SIZE;
        // Known-length reads take at most 1024 bytes per call; this 512-byte buffer serves only
        // the unknown-length path.
        byte[] arrBuf= new byte [512];
        int iNbRead = 0;
        int   iOffset = 0;

        // Update state
        iState_= WDL_RECEIVING;

        // Create a byte array output stream
        ByteArrayOutputStream pBAOS=  null;

        // Obtain pointers from subclass
        // clear data
        byDlData_=  null;
        iNbBytesRead_ = 0;

        System.out.println("Reading. len = "+iNbTotalBytes_);
        // Create data buffer with correct size
        int len = iNbTotalBytes_;
        // A Content-Length of 0 also takes the streaming path below.
        if( len > 0 ){

            // Create data buffer
            byte[] arrData =  new byte[len];

            // Read data
            while( iOffset <len ){
                // Reset connection timeout timer
                lTimeoutCounter_ = lTimeout_;

                // Get remaining bytes
                int iRemaining = len-iOffset;

                // Cap to buffer size
                if( iRemaining  >iChunkSize )
                    iRemaining  = iChunkSize;

                // read next Length of remaining data max chunk size number of bytes
                iNbRead = rInputstream.read( arrData, iOffset, iRemaining );
                // An early end of stream ends the request as an error; nothing is published.
                if( iNbRead  == -1 )
                    throw new Exception( "Stream ended early" );

                iOffset  += iNbRead;
                iNbBytesRead_ = iOffset;

                // Check for abort
                if( bAbort_ ){
                     throw new Exception( "Aborted reading" );
                }//try to sleep
                // The 50 ms pause caps this path at 1024 bytes per 50 ms, about 20 KB/s.
                try{Thread.sleep(50);}catch(Exception e){
        			//ingnore
        		}
            }

            // Publish the data once reading is finished
            byDlData_ = arrData;
        }else{

            // length of stream is unknown;  read all that & save it in
        	// non extendable byte array
            pBAOS=  new ByteArrayOutputStream();

            // Read data from input stream until the end
            while( true ){
                // Reset connection timeout timer
                lTimeoutCounter_ = lTimeout_;

                // Read data
                iNbRead = rInputstream.read( arrBuf );
                if( iNbRead  == -1 )
                break;

                // Write data to output stream
                pBAOS.write( arrBuf, 0, iNbRead );
                iOffset  += iNbRead;
                iNbBytesRead_ = iOffset;

                // Check for abort
                if( bAbort_ ){
                   
                     throw new Exception( "Aborted reading" );
                }//try to sleep
                // The pause caps this path at 512 bytes per 50 ms, about 10 KB/s.
                try{Thread.sleep(50);}catch(Exception e){
        			//ingnore
        		}
            }

            // Create new byte array
            byDlData_=  pBAOS.toByteArray();
            iNbBytesRead_ = byDlData_.length;
        }
    }

}
