/*
 * Holds the static state of an online game service client (credentials, session data, achievement
 * flags, leaderboard values) and runs request sequences through OGCManager. Each run* method
 * stores its inputs, puts a list of request codes in currentOGCProcess, resets currentProcess to 0
 * and starts a thread that dispatches the first code in runProcess. When a request succeeds,
 * OGCRequestCompleted stores the response fields and calls runProcess with the next index; once
 * the index passes the end, m_connection_active is cleared. Game code records progress through
 * setAch and the leaderboard setters, which raise m_bUpdateNeeded and m_aPostScoreNeeded so the
 * upload sequence sends preferences and scores. initOgcData must run before those setters, because
 * it allocates the value arrays.
 */
package com.syravan.mbedemo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class OGC {

	public static final int HTTPS_PRIORITY = 0;
	public static final int MOBILE_PRIORITY = 1;
	public static final int HTTP_PRIORITY = 2;
	public static final int SOCKET_PRIORITY = 3;
	public static final int MAX_URLS = 5;
	public static final int Q_IDX_METHOD = 0;
	public static final int Q_IDX_URL = 1;
	public static final int Q_IDX_TYPE = 2;
	public static final int Q_IDX_POST = 3;
	public static final int Q_IDX_START_RANK = 4;
	public static final int Q_IDX_NUM_HEADERS = 5;
	public static final int Q_IDX_HEADER_KEY_START = 6;
	public static final int Q_IDX_HEADER_VALUE_START = 7;
	public static final int CDN_IDX_RANK = 0;
	public static final int CDN_IDX_SCORE = 1;
	public static final int CDN_IDX_WINS = 2;
	public static final int CDN_IDX_LOSSES = 3;
	public static final int CDN_IDX_USER_NAME = 4;
	public static final int CDN_IDX_USER_ID = 5;
	public static final int CDN_IDX_AVATAR_ID = 6;
	public static final int CDN_IDX_METADATA = 7;
	public static final int CDN_IDX_GAMEDATA = 8;
	/**
	 * Slots 9 to 13 of a 16-slot entry have no named index here; the page and total-record slots
	 * sit at 14 and 15.
	 */
	public static final int CDN_IDX_CURRENT_PAGE = 14;
	public static final int CDN_IDX_TOTAL_RECORDS = 15;
	public static final int CDN_ENTRY_SIZE = 16;
	public static final int RLTN_IDX_GAME_ID = 0;
	public static final int RLTN_IDX_USER_ID = 1;
	public static final int RLTN_IDX_TARGET_ID = 2;
	public static final int RLTN_IDX_TARGET_NAME = 3;
	public static final int RLTN_IDX_ONLINE_STATUS = 4;
	public static final int RLTN_IDX_TARGET_GAME_ID = 5;
	public static final int RLTN_IDX_TARGET_GAME_MODE = 6;
	public static final int RLTN_IDX_TARGET_IN_GAME = 7;
	public static final int RLTN_IDX_GAME_MODE_TEXT = 8;
	public static final int RLTN_IDX_USER_RELATION = 9;
	public static final int RLTN_IDX_TARGET_RELATION = 10;
	public static final int RLTN_IDX_DISPLAY_TYPE = 11;
	public static final int RLTN_IDX_SHOULD_FILTER = 12;
	public static final int RELATION_ENTRY_SIZE = 13;
	
	public static int nLeaderboardTitleId = -1;
	public static Vector leaderboardsValues = null;
	public static String[][] arrLeaderboard = null;
	public static boolean bLoggedIn = false;
	/**
	 * Filled from the login response in OGCRequestCompleted. session_id is then passed to the
	 * logout, profile, preference and score requests, so those steps expect a successful login
	 * first.
	 */
	private static String session_id = null;
	private static String user_id = null;
	private static String cdn_url = null;
	/**
	 * Set to true by OGCRequestCompleted before it advances the sequence, and set back to false at
	 * the end of each runProcess dispatch and by resetOGCData.
	 */
	private static boolean bRequestFinished = false;
	public static String strUsername = null;
	public static String strPassword = null;
	public static String strEmail = null;
	public static String strFirstName = null;
	public static String strLastName = null;
	
	public static String strUrl = null;
	public static String strOGCUsername = null;
	public static String strOGCPassword = null;
	public static String strOGCEmail = null;
	public static String strConfPassword = null;
	public static String strLpUsername = null;
	public static String strLpEmail = null;
	
	/**
	 * runProcess sets this to 19 on every step, so the initial 22 is replaced as soon as any
	 * sequence runs.
	 */
	public static int nGameId = 22;
	public static String strPlatformId = "08";
	public static boolean bAutoLogin = false;
	
	public static String strProfileInfo = "";
	public static Hashtable hashProfileInfo = null;
	public static int nErrorId = 0;
	public static String strErrorMsg = "";
	public static String[][] arrLeaderboardScore = null;
	public static String[][] arrLeaderboardKills = null;
	public static String[][] arrLeaderboardMeatcleaverKills = null;
	public static String[][] arrLeaderboard2x4Kills = null;
	/**
	 * Index into currentOGCProcess of the step now running. It is reset to 0 by each run* method
	 * and pre-incremented by OGCRequestCompleted.
	 */
	private static int currentProcess = 0;
	/**
	 * Request codes of the active sequence. It is null until a run* method sets it, so
	 * isProcessAvailable and runProcess need one of those calls first.
	 */
	private static int[] currentOGCProcess = null;
	private static String strData = null;
	static Thread tOGCConnection = null;	

	/**
	 * One flag per achievement. Its ten slots match OGC_MAX_ACHIEVEMENTS, and
	 * getAchievmentsToUpload reads every one.
	 */
	public static boolean[] m_bOgcAchievements = new boolean[10];
	public static int[] m_aMainLeaderboardValues;
	public static int[][] m_aLeaderboardSubParamValues;
	public static String[] m_aAchievementTimestamps;
	/**
	 * Per-leaderboard flag, indexed 0 to 4 like m_aMainLeaderboardIDs. Step 6 posts a score only
	 * for flagged indexes, and nothing in this class clears them.
	 */
	public static boolean[] m_aPostScoreNeeded = new boolean[5];
	public static boolean m_bOgcEnabled = true;
	public static boolean m_bBootLoginLaunched;
	
	public static int retrievePass = 0;
	public static int loginSucc = 0;
	public static int registerSucc = 0;
	public static int dataUploadSucc = 0;
	
	public static boolean m_bSetNotDone;
	/**
	 * Raised by setAch and the leaderboard setters. Step 7 sends preferences only while it is
	 * true.
	 */
	public static boolean m_bUpdateNeeded;
	
	public static final int OGC_ACHIEVEMENTS_PROFILE_ID = 2;
	public static final int OGC_MAX_LEADERBOARDS = 5;
	public static final int OGC_MAX_ACHIEVEMENTS = 10;
	
	public static final int OGC_MAX_LEADERBOARDS_GAMEDATA_XML_ELEMENTS = 5;
	/**
	 * Board IDs parallel to the value arrays. Index 0 sends id 30, index 1 sends id 10, and so on,
	 * both as the postScore leaderboard and as a preference ID.
	 */
	public static final int[] m_aMainLeaderboardIDs = {30,10,15,20,25};
	public static int[] m_aTempMainLeaderboardValues;
	public static int[][] m_aTempLeaderboardSubParamValues;
	/**
	 * Each row's length must equal the matching entry in m_aLeaderboardSubParamLengths, because
	 * initOgcData sizes the value rows from those lengths and getPrefsToUpdate indexes these IDs
	 * by them.
	 */
	public static final int[][] m_aLeaderboardSubParamIDs = {{3,4,31,32},{11,12,13},{16,17,18},{21,22,23},{26,27,28}};
	public static final int[] m_aLeaderboardSubParamLengths = {4,3,3,3,3};
	public static String[][] m_aLeaderboardGameDataXMLElements = {{"total_XP", "total_gold", "total_wins", "total_losses", "total_win_loss_ratio"},{ "assassins_hall_XP", "assassins_hall_gold", "assassins_hall_total_damage"},{"barbarians_hall_XP", "barbarians_hall_gold", "barbarians_hall_total_skull_damage"},{"templars_hall_XP", "templars_hall_gold", "templars_hall_total_damage_blocked"},{"sorcerers_hall_XP", "sorcerers_hall_gold", "sorcerers_hall_total_mana_used"}};

	/**
	 * Allocates value rows shaped 4,3,3,3,3 from m_aLeaderboardSubParamLengths, plus the main
	 * value arrays and ten timestamp slots. Calling it again discards every stored value.
	 */
	public static void initOgcData()
	{
		m_aLeaderboardSubParamValues = new int[OGC_MAX_LEADERBOARDS][];
		m_aTempLeaderboardSubParamValues = new int[OGC_MAX_LEADERBOARDS][];
		for(int i = 0; i < OGC_MAX_LEADERBOARDS; i++)
		{
			m_aLeaderboardSubParamValues[i] = new int[m_aLeaderboardSubParamLengths[i]];
			m_aTempLeaderboardSubParamValues[i] = new int[m_aLeaderboardSubParamLengths[i]];
		}
		m_aMainLeaderboardValues = new int[OGC_MAX_LEADERBOARDS];
		m_aTempMainLeaderboardValues = new int[OGC_MAX_LEADERBOARDS];
		m_aAchievementTimestamps = new String[OGC_MAX_ACHIEVEMENTS];
		m_bBootLoginLaunched = false;
		
	}

	/**
	 * Written on the connection thread by step 18 and read from other threads, hence volatile. The
	 * step first sets it to null, so null means no answer has arrived yet.
	 */
	public static volatile byte[] getOnlineScoresXml = null;
	public static byte[] getUserInfo = null;


	/**
	 * Checks whether the given process is part of the current OGC process
	 * sequence.
	 */
	public static boolean isProcessAvailable(int process_id) {
		boolean isAvailable = false;
		// Linear scan of the active sequence. For example, after runOGCUploadScoreProcess, process
		// 7 is found and 8 is not.
		for (int i = 0; i < currentOGCProcess.length; i++) {
			if (currentOGCProcess[i] == process_id) {
				isAvailable = true;
				break;
			}
		}

		return isAvailable;
	}

	public static void runOGCLoginProcess(String username, String password) {
		
	
		System.out.println("=== run OGC Login process");
		strUsername = username;
		strPassword = password;
		nErrorId = 0;
		resetTempProfileInfo();
		// find server, then login
		currentOGCProcess = new int[]{0, 1};
		currentProcess = 0;
		runProcessThread(currentProcess);
	}
	
	public static void runOGCGetOnlineScoresProcess(String url)
	{
		nErrorId = 0;
		strUrl = url;
		resetTempProfileInfo();
		// get online scores
		currentOGCProcess = new int[]{18};
		
		currentProcess = 0;
		runProcessThread(currentProcess);
	}
	
	public static void runOGCRegisterProcess(String username, String password, String email, String first_name, String last_name) {
		strUsername = username;
		strPassword = password;
		strEmail = email;
		strFirstName = first_name;
		strLastName = last_name;
		nErrorId = 0;
		
		// find server, then register
		currentOGCProcess = new int[]{0, 3};
		
		currentProcess = 0;
		runProcessThread(currentProcess);
	}
	
	public static void runOGCLostPassword(String strfEmail) {
		strEmail = strfEmail;
		nErrorId = 0;
		// find server, then forgot password
		currentOGCProcess = new int[]{0, 4};
		currentProcess = 0;
		System.out.println("la final de proces ogc status = " + OGCManager.getStatus());
		runProcessThread(currentProcess);
		System.out.println("la final de proces ogc status = " + OGCManager.getStatus());
	}
	
	public static void runOGCGetLeaderboard() {
		leaderboardsValues = null;
		nLeaderboardTitleId = -1;
		nErrorId = 0;
		
		currentOGCProcess = new int[]{0, 8};
		currentProcess = 0;
		runProcessThread(currentProcess);
	}
	
	public static void runOGCLogoutProcess() {
		nErrorId = 0;
		
		// find server, then logout
		currentOGCProcess = new int[]{0, 2};
		currentProcess = 0;
		
		runProcessThread(currentProcess);
		System.out.println("in run process ogc status is" + OGCManager.getStatus());
	}

	
	public static void runOGCUploadScoreProcess() {
		
		nErrorId = 0;
		resetTempProfileInfo();
		// find server, get profile, update preferences, post scores
		currentOGCProcess = new int[]{0,
										13, 
										7,
										6};
		currentProcess = 0;
		
		runProcessThread(currentProcess);
	}
	
	/**
	 * The parameter shadows the currentProcess field. Only the first step runs on this new thread;
	 * later steps run on whichever thread calls OGCRequestCompleted. Each call replaces
	 * tOGCConnection and does not stop an earlier thread.
	 */
	private static void runProcessThread(final int currentProcess) {
		tOGCConnection = new Thread() {
			public void run() {
				runProcess(currentProcess);
			}
		};
		tOGCConnection.start();
		System.out.println("end of process");
	}
	private static void runProcess(int process) {
		System.out.println("start of run");
		// An index past the end means the sequence is finished, so no request is made.
		if (process >= currentOGCProcess.length)
			OGCManager.m_connection_active = false;
		else {
			int request_type = currentOGCProcess[process];
			nGameId = 19;
			// Used only by the init step 100, while login sends strPlatformId instead.
			String platform_id = "02";	
			switch (request_type) {
			
			case 0: // find available server
					OGCManager.bConnectionFailedOnce = false;
					OGCManager.findAvailableServer(nGameId);
					break;
				
			case 1: // login
				System.out.println("[OGCManager.REQ_LOGIN]");
	
				OGCManager.bConnectionFailedOnce = false;
				nGameId = 19;
				OGCManager.login(null, strUsername, strPassword, nGameId, OGCManager.m_strSecretKey, strPlatformId, true);
				break;
	
			case 2: // logout
				OGCManager.bConnectionFailedOnce = false;
				OGCManager.logout(session_id, nGameId);
				break;
	
			case 13: // get profile
				OGCManager.bConnectionFailedOnce = false;
				OGCManager.getUserProfileData(session_id,nGameId);
				break;
	
			case 3: // register
				OGCManager.bConnectionFailedOnce = false;
				OGCManager.registerUser(nGameId, strUsername,strPassword,strEmail, strFirstName, strLastName);
				break;
				 
			case 7: // update preferences
				if(!m_bUpdateNeeded)
				{
					OGCManager.m_connection_active = false;
					break;
				}
				OGCManager.bConnectionFailedOnce = false;
				OGCManager.updatePreferences(session_id, nGameId, getPrefsToUpdate(), false);
				break;
	
			case 6: // post scores
				OGCManager.bConnectionFailedOnce = false;
				// Each flagged index posts its running total. For example, after
				// addToLeaderboardScore(2, 50) from zero, id 15 is posted with 50; the flags stay
				// set afterwards.
				for(int i = 0; i < OGC_MAX_LEADERBOARDS; i++)
				{
					if(m_aPostScoreNeeded[i])
						OGCManager.postScore(session_id, nGameId, m_aMainLeaderboardIDs[i], m_aMainLeaderboardValues[i], "");
				}
				break;
	
			case 100: // init
				OGCManager.bConnectionFailedOnce = false;
				OGCManager.requestInit(nGameId, platform_id);
				break;
	
			case 4: // forgot password
				OGCManager.bConnectionFailedOnce = false;
				System.out.println("username = " + strUsername + " email = " + strEmail);
				OGCManager.forgotPassword(nGameId, strEmail, strUsername, "en");
				System.out.println("-----ocg status in OGC " + OGCManager.getStatus());
				break;	
	
			case 18: // get online scores
				getOnlineScoresXml = null;
				OGCManager.bConnectionFailedOnce = false;
				System.out.println("[OGCManager.REQ_GETONLINESCORES] bef upload profile "+  getOnlineScoresXml);
				getOnlineScoresXml = OGCManager.UploadProfile(strUrl);
				System.out.println("[OGCManager.REQ_GETONLINESCORES] received response "+  getOnlineScoresXml);
				
				break;
			default:
				break;
			}
	
			
			// Cleared after each dispatch so that the next completion callback can set it to true
			// again.
			bRequestFinished = false;
			System.out.println("end of run " + OGCManager.getStatus());
		}
	}

	public static void resetTempProfileInfo() {
	}
	
	/**
	 * This method builds the profile preferences to upload.
	 * 
	 * @return Array of profile IDs and array of matching values
	 */
	static String[][] getPrefsToUpdate() {
		// With the current tables this gives 1 + 5 + (4+3+3+3+3) = 22 entries.
		int nPreferences = 1 + OGC_MAX_LEADERBOARDS; //1 for achievements, plus the main leaderboards
		for(int i = 0; i < OGC_MAX_LEADERBOARDS; i++)
		{
			nPreferences += m_aLeaderboardSubParamLengths[i];
		}
		String[] arrProfileId = new String[nPreferences];
		String[] arrProfileValue = new String[nPreferences];
		int index = 0;
		
		// The order is the achievements preference (id 2), then the five main boards
		// (30,10,15,20,25), then the sub-parameters row by row (3,4,31,32,11,…). The value array
		// at the same index holds each value, and the method needs initOgcData to have run.
		arrProfileId[index] = "" + OGC_ACHIEVEMENTS_PROFILE_ID;
		arrProfileValue[index] = getAchievmentsToUpload();
		index++;
		for(int i = 0; i < OGC_MAX_LEADERBOARDS; i++)
		{
			arrProfileId[index] = ""+m_aMainLeaderboardIDs[i];
			arrProfileValue[index] = ""+m_aMainLeaderboardValues[i];
			index ++;
		}

		for(int i = 0; i < OGC_MAX_LEADERBOARDS; i++)
		{
			for(int j = 0; j < m_aLeaderboardSubParamLengths[i]; j++)
			{
				arrProfileId[index] = "" + m_aLeaderboardSubParamIDs[i][j];
				arrProfileValue[index] = "" + m_aLeaderboardSubParamValues[i][j];
				index++;
			}
		}

		String[][] arrPrefsToUpdate = {arrProfileId, arrProfileValue };
		return arrPrefsToUpdate;
	}
	
	public static void viewProfileInfo() {
		
	}
	
	public static void setTempProfileInfo() {
	
	}
	
	public static void resetProfileInfoToTemp() {
		
	}
	
	/**
	 * This method is called to populate the profile values.
	 * 
	 * @param strfProfileInfo
	 *            Profile Info
	 */
	public static void getProfileInfo(String strfProfileInfo) {
		// Stores the raw string only; the table form lives in hashProfileInfo.
		strProfileInfo = strfProfileInfo;
	}
	
	public static void setProfileInfo() {
	
	}
	
	/**
	 * Zeroes the main and sub values only. Achievement flags and the update and post flags keep
	 * their state.
	 */
	public static void resetProfileInfo() {
		for(int i = 0; i < OGC_MAX_LEADERBOARDS; i++)
		{
			m_aMainLeaderboardValues[i] = 0;
			for(int j = 0; j < m_aLeaderboardSubParamLengths[i]; j++)
				m_aLeaderboardSubParamValues[i][j] = 0;
		}
	}

	public static String getAchievmentsToUpload()
	{
		String returnValue = "";
		int i;
		// The first nine entries each get a trailing comma, and the tenth is appended after the
		// loop without one. An obtained achievement yields its stored timestamp, or the current
		// time in milliseconds if none is stored. For example, with only achievement 1 set and no
		// timestamp the result is "0,<millis>,0,0,0,0,0,0,0,0".
		for(i = 0; i < OGC_MAX_ACHIEVEMENTS-1; i++)
		{
			if(m_bOgcAchievements[i])
			{
				if(m_aAchievementTimestamps[i] != null)
					returnValue += m_aAchievementTimestamps[i]+",";
				else
					returnValue += System.currentTimeMillis()+",";
			}
			else
				returnValue += "0,";
		}
		// The loop leaves i at 9, the last achievement.
		if(m_bOgcAchievements[i])
		{
			if(m_aAchievementTimestamps[i] != null)
				returnValue += m_aAchievementTimestamps[i];
			else
				returnValue += System.currentTimeMillis();
		}
		else
			returnValue+="0";
		
		return returnValue;
	}
	
	/**
	 * This method is called to set the profile info to a hashtable.
	 * 
	 * @param hashTable
	 *            Profile Info
	 */
	public static void getProfileInfo(Hashtable hashTable) {
		hashProfileInfo = hashTable;
	}

	/**
	 * This method is called to return a profile string value.
	 * 
	 * @param profile_id
	 *            Profile ID
	 * @return Profile string value
	 */
	public static String getProfileStringValue(int profile_id) {
		String strProfileInfo = null;
		try {
			// Concatenating with "" turns a missing key into the text "null". An exception, such
			// as when no table has been stored, yields null.
			strProfileInfo = "" + hashProfileInfo.get(new Integer(profile_id));
		} catch (Exception ex) {
			strProfileInfo = null;
		}
		return strProfileInfo;
	}

	/**
	 * This method is called to return a profile value.
	 * 
	 * @param profile_id
	 *            Profile ID
	 * @return Profile value
	 */
	public static int getProfileValue(int profile_id) {
		int nProfileInfo = 0;
		try {
			// A missing key gives "null", which fails to parse, so absent, non-numeric or
			// unavailable values all come back as 0.
			nProfileInfo = Integer.parseInt("" + hashProfileInfo.get(new Integer(profile_id)));
		} catch (Exception ex) {
			nProfileInfo = 0;
		}
		return nProfileInfo;
	}
	
	/**
	 * This method is called to set achievements
	 * 
	 * @param strfAchievements Achievements string
	 */
	public static void setAchievements(String strfAchievements)
	{
		
	}

	/**
	 * This method parses a string into an array of at most 10 strings
	 * according to the supplied separator. It does not modify the parent
	 * string. Returns null if the separator is not found.
	 * 
	 * @param str
	 *            String to be split
	 * @param separator
	 *            Separator string
	 * @return Array of string after splitting
	 */
	public static String[] split(String str, String separator) {
	    String resultstr;
	    int idx = 0;
	    int pos;
	    int nextidx;
	    pos = 0;
	    nextidx = -1;
	    String strSplit[] = new String[10];
	    // pos moves one character past each match, so only the first character of a longer
	    // separator is skipped. For example, split("a,b,,c", ",") yields "a","b","","c". A
	    // trailing separator adds no empty piece, and an empty input returns ten nulls rather than
	    // null. An eleventh piece overruns the array.
	    while ( pos < str.length() ) {
	        idx = str.indexOf(separator, pos);
	        if ( idx == -1 ) {
	            if ( pos == 0 ) {
	                return null;
	            }
	            idx = str.length();
	        }
	        resultstr = str.substring(pos, idx);
	        pos = idx+1;

	        strSplit[nextidx+1] = resultstr;
	        nextidx++;
	    }
	    return strSplit;
	}

	  /**
	   * Convert String to integer. If the string is in scientific notation
	   * such as "1.2345e+10", the digits are joined and padded with zeros
	   * according to the exponent before parsing.
	   */
	public static int specialParseInt(String strfvalue) {
		  int npose;
		  npose = strfvalue.indexOf('e');
	      int newval;
		  if (npose!=-1){

			  String st1,st2;
			  // Example "1.5e+3": pose 3 and posdot 1 give st1 "1" and st2 "5"; the exponent is 3,
			  // so "15" is padded with two zeros to 1500.
			  int pose = strfvalue.indexOf('e');
			  int posdot = strfvalue.indexOf('.');

			  if (posdot==-1)
			  {
				st1=strfvalue.substring(0,pose);
				st2="";
			  } else {

			    st1=strfvalue.substring(0,posdot);
			    st2=strfvalue.substring(posdot+1,pose);
			  }
			  // skip the 'e' and the sign character
			  int exponent= Integer.parseInt(strfvalue.substring(pose+2));

			  String newvalstr=st1+st2;
			  int sizecorrection=exponent-st2.length();
			  while (sizecorrection>0)
			  {
				  newvalstr=newvalstr+"0";
				  sizecorrection--;
			  }
			  newval= Integer.parseInt(newvalstr);
		      return newval;

	      } else {
	    	  newval = Integer.parseInt(strfvalue);
		      return newval;
	      }

	}
	
	/**
	 * Records only a nonzero error; it never advances the sequence.
	 */
	public static void OGCGetRequestCompleted(int error_id,String error_message) {
		if (error_id!=0)
		{
			nErrorId=error_id;
			strErrorMsg=error_message;
			OGCManager.m_bInitDone=false;
		}
	}
	
	public static void OGCRequestCompleted(int request_type,int error_id,String error_message, Hashtable response_data) {
		// An error stops the sequence at the failed step, because runProcess is not called again.
		if (error_id!=0)
		{
			nErrorId=error_id;
			strErrorMsg=error_message;
			OGCManager.m_bInitDone=false;
		} else
		{
			 if (response_data!=null)
			 {
				 String key = "";
				 Enumeration enumeration = response_data.keys();
				 while (enumeration.hasMoreElements()) {
					 key = (String)enumeration.nextElement();
				 }//end while
			 }//end if

			// Login and profile responses must carry a non-null response_data, since these cases
			// read from it directly.
			switch (request_type) {
				case 1: // login
					session_id = (String)response_data.get("session_id");
					user_id = (String)response_data.get("user_id");
					cdn_url = (String)response_data.get("leaderboard_cdn");
					strFirstName = (String)response_data.get("user_firstname");
					strLastName = (String)response_data.get("user_lastname");
					getProfileInfo((Hashtable)response_data.get("profile_info"));
					strEmail = (String)response_data.get("user_email");
					strOGCEmail = strEmail;
					viewProfileInfo();
					setTempProfileInfo();
					setProfileInfo();
				 	viewProfileInfo();
					break;
				case 13: // get profile
					getProfileInfo((Hashtable)response_data.get("profile_info"));
					viewProfileInfo();
					setTempProfileInfo();
					setProfileInfo();
				 	viewProfileInfo();
					break;
				default:
					break;
				}//end switch- checking the return's data
				
			bRequestFinished = true;
			// Runs the next step on the calling thread. Past the last step, runProcess clears
			// m_connection_active.
			runProcess(++currentProcess);
		}
	}

	public void OGCRequestFailed(OGCManager ogc, int request_type) {
		// A failed request ends the sequence, as an error answer does: no later step runs.
		bRequestFinished = true;
		runProcess(currentOGCProcess.length);

		// This clears nErrorId and strErrorMsg as well, so after a failure they read 0 and empty.
		resetOGCData();
	}

	/**
	 * This method is called to initialize the data.
	 */
	public static void resetOGCData() {
		bRequestFinished = false;
		nErrorId = 0;
		strErrorMsg = "";
	}
	
	public static boolean isAchObtained(int ach_id)
	{
		// While the service is disabled this reports false even for flags that are set.
		if(!m_bOgcEnabled)
			return false;
		return m_bOgcAchievements[ach_id];
	}
	
	public static void setAch(int ach_id)
	{
		if(m_bOgcEnabled)
		{
			// ach_id indexes the ten flags. No timestamp is recorded here, so uploads use the
			// current time for this achievement.
			m_bOgcAchievements[ach_id] = true;
			m_bUpdateNeeded = true;
		}
	}
	
	public static void addToLeaderboardScore(int lead_id, int value)
	{
		if(m_bOgcEnabled)
		{
			// lead_id is the array position 0 to 4, not the board ID; index 1 stands for board 10.
			m_aMainLeaderboardValues[lead_id] += value;
			m_bUpdateNeeded = true;
			m_aPostScoreNeeded[lead_id] = true;
		}
	}
	
	public static void setLeaderboardScore(int lead_id, int value)
	{
		if(m_bOgcEnabled)
		{
			// Keeps the maximum. With 300 stored, a value of 250 changes nothing and raises no
			// flag.
			if(m_aMainLeaderboardValues[lead_id] < value)
			{
				m_aMainLeaderboardValues[lead_id] = value;
				m_bUpdateNeeded = true;
				m_aPostScoreNeeded[lead_id] = true;
			}
		}
	}
	
	public static void setLeaderboardParam(int lead_id, int param_id, int value)
	{
		if(m_bOgcEnabled)
		{
			// Flags are raised even when the value is unchanged. param_id is the position in the
			// row, from 0 to its length minus 1.
			m_bUpdateNeeded = true;
			m_aPostScoreNeeded[lead_id] = true;
			m_aLeaderboardSubParamValues[lead_id][param_id] = value;
		}
	}
	
	public static void addToLeaderboardParam(int lead_id, int param_id, int value)
	{
		if(m_bOgcEnabled)
		{
			m_bUpdateNeeded = true;
			m_aPostScoreNeeded[lead_id] = true;
			m_aLeaderboardSubParamValues[lead_id][param_id] += value;
		}
	}
	
	public static int getLeaderboardParam(int lead_id, int param_id)
	{
		// Reads as 0 whenever the service is disabled, whatever is stored.
		if(!m_bOgcEnabled)
			return 0;
		return m_aLeaderboardSubParamValues[lead_id][param_id];
	}
	
	public static byte[] ogcSecretKey = "OGC_SECRET_KEY_PLACEHOLDER".getBytes();
}
