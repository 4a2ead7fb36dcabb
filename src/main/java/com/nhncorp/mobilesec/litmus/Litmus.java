/*
 * A front end for ThreatChecker checks that are driven by ConfigLoader settings. The constructor
 * initialises Strings and LITMUS_KEY. LitmusInit or LitmusUpdate supplies the Context, and until
 * one of them runs every check receives a null context. Most checks come in two forms. The direct
 * form returns the result to the caller. The Handler form runs on a new thread and posts a Message
 * whose what is a CHECK_* code and whose Bundle holds the result under LITMUS_KEY. LitmusUpdate
 * fetches a remote config, extracts its JSON object and passes the version and url fields to
 * ConfigLoader.check. The static setters forward reporting options to ReportSender.
 */
package com.nhncorp.mobilesec.litmus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Litmus {
	/**
	 * These CHECK_* codes are set as Message.what by the Handler-based checks, so a receiving
	 * handler can tell the results apart.
	 */
	public static final int CHECK_GAMECHEAT = 11000;
	public static final int CHECK_ROOT = 11001;
	public static final int CHECK_AVD = 11002;
	public static final int CHECK_ADB = 11003;
	public static final int CHECK_BLUESTACKS = 11004;
	public static final int CHECK_MOBIZEN = 11005;
	public static final int CHECK_INTEGRITY = 11006;
	/**
	 * LitmusUpdate accepts one of these two values, stores it in cdn and getCDN() returns it.
	 */
	public static final int CDN_LINE = 9998;
	public static final int CDN_HSP = 9999;
	public static final int MOBIZEN_USB = 1;
	public static final int MOBIZEN_OTHER = 2;
	/**
	 * The pattern is greedy and "." does not match line breaks. For example, x{a}y{b}z yields
	 * {a}y{b}, and braces on different lines never match.
	 */
	public static final String reg_lit = "\\{.*\\}";
	/**
	 * Static and reassigned by every constructor, so all instances share one key.
	 */
	public static String LITMUS_KEY;
	/**
	 * Static, so the value from the most recent LitmusUpdate call on any instance wins.
	 */
	private static int cdn;
    private Context context;
    private ConfigLoader checkSettings;

	/**
	 * These are bit flags that can be OR-ed together. OPT_ALL 0x0F4 equals 0x4|0x10|0x20|0x40|0x80
	 * = 244.
	 */
	public static class Log_Opt {
		public static final int OPT_NONE = 0x0; //no log
		public static final int OPT_APPNAME = 0x4;
		public static final int OPT_PACKAGENAME = 0x10;
		public static final int OPT_OSVER = 0x20;
		public static final int OPT_COUNTRYCODE = 0x40;
		public static final int OPT_DEVICEMODEL = 0x80;
		public static final int OPT_ALL = 0x0F4;
	}
	
	/**
	 * These are bit flags for setFuncLogOpt. OPT_ALL 0x07F is the OR of the seven single-check
	 * bits from 0x001 to 0x040, which is 127.
	 */
	public static class Log_Func_Opt {
		public static final int OPT_ALL			        = 0x07F; // 모두 체크해라.
		public static final int OPT_CHECK_ROOT			= 0x001; // 루팅 체크
		public static final int OPT_CHECK_CHEAT			= 0x002;
		public static final int OPT_CHECK_AVD			= 0x004;
		public static final int OPT_CHECK_ADB			= 0x008;
		public static final int OPT_CHECK_BLUESTACKS	= 0x010;
		public static final int OPT_CHECK_MOBIZEN		= 0x020;
		public static final int OPT_CHECK_INTEG			= 0x040;
		public static final int OPT_NONE 				= 0x000; //no log
	}


    /**
     * The context stays null here. Checks must wait until LitmusInit or LitmusUpdate has set it.
     */
    public Litmus() {
		Strings.init();
        LITMUS_KEY = Strings.getString(44);
        checkSettings = new ConfigLoader();
    }

    /**
     * Runs the scan on the caller's thread and returns its result directly. The Handler overload
     * below runs the same scan off the caller's thread.
     */
    public boolean CheckRoot () {
        return ThreatChecker.scanApps(context, checkSettings.getSettings());
    }

	/**
	 * The handler receives the boolean via getData().getBoolean(LITMUS_KEY). Its code runs on
	 * whatever thread owns the handler's Looper.
	 */
	public void CheckRoot (final Handler rootHandler) {
		new Thread (new Runnable() {
			@Override
			public void run() {
		    	boolean result = ThreatChecker.scanApps(context, checkSettings.getSettings());
		    	Bundle data = new Bundle();
		    	data.putBoolean(LITMUS_KEY, result);
		    	Message msg = new Message();
		    	msg.setData(data);
		    	msg.what = Litmus.CHECK_ROOT;
		    	rootHandler.sendMessage(msg);
			}
		}).start();
	}

    /**
     * Starts a repeating scan. The interval and handler are passed unchanged to ThreatChecker,
     * which decides the return value. Stop it with CheckRootStop().
     */
    public boolean CheckRootStart (final Handler rootHandler, final int interval) {
        return ThreatChecker.startAppScan(context, interval, rootHandler, checkSettings.getSettings());
    }

    public boolean CheckRootStop() {
        return ThreatChecker.stopAppScan();
    }

	public static int getCDN(){
		return cdn;
	}

	public static int getVersion(){
		return 21;
	}
	
	/**
	 * These static setters change ReportSender state for every instance.
	 */
	public static void setFuncLogOpt(long opt) {ReportSender.setEnabledMask(opt);}	
	public static void setGameSno(long value) {ReportSender.setSequence(value);}
	public static void setGameUDID(String value) {ReportSender.setChannel(value);}
	public static void setGameVersion(String value) {ReportSender.setAppId(value);}
	public static void setLogOpt(long opt) {ReportSender.setFieldMask(opt);}	

    /**
     * Stores the context used by every check and returns ConfigLoader.load's result unchanged.
     */
    public int LitmusInit(Context context) {
    	this.context = context;
        return checkSettings.load(context);
    }

    /**
     * The network fetch happens on the calling thread and takes up to the 3000 timeouts in
     * requestConfig. Even when the fetch or parsing fails, check() still runs, with a null url and
     * version.
     */
    public int LitmusUpdate(Context context, int cdn /*CDN_LINE, CDN_HSP*/) {
		Litmus.cdn = cdn;
		this.context = context;
        String str = Litmus.requestConfig();
        String version = null;
        String url = null;
        Pattern p = Pattern.compile(reg_lit);
        if (str != null) {
			Matcher matcher = p.matcher(str);
			// If the fetch fails or the JSON is missing fields, version and url stay null and are
			// still passed to check().
			if (matcher.find()) {
				str = matcher.group();
				try {
					JSONObject json = new JSONObject(str);
					version = json.getString(Strings.getString(68));
					url = json.getString(Strings.getString(69));
				} catch (JSONException e) {
				}
			}
		}
		// The log option is overwritten with OPT_ALL on every update, so a narrower mask must be
		// set after LitmusUpdate returns.
		setLogOpt(Log_Opt.OPT_ALL);
		// Returns -1 without calling check() when updates are blocked; the config fetch has
		// already happened by then.
		return ThreatChecker.isUpdateBlocked() ? -1 : checkSettings.check(context, url, version);
	}
	
	/**
	 * Returns the decoded body only for an HTTP 200 response. A non-200 status or any exception
	 * gives null. Connection and socket timeouts are both 3000 milliseconds, and expect-continue
	 * is turned off.
	 */
	private static String requestConfig() {
		String result = null;
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet getRequest = new HttpGet(Strings.getString(67));
		HttpParams httpParams = httpClient.getParams();
		httpParams.setParameter("http.protocol.expect-continue", false);
		httpParams.setParameter("http.connection.timeout",3000);
		httpParams.setParameter("http.socket.timeout",3000);
        try {
            HttpResponse httpResponse = httpClient.execute(getRequest);
            StatusLine statusLine = httpResponse.getStatusLine();
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				HttpEntity resEntity = httpResponse.getEntity();
				String body = EntityUtils.toString(resEntity, HTTP.UTF_8);
				
				if (body != null) {
					result = Strings.decodeEncoded(body);
				}
			}
		} catch (Exception e) {
			result = null;
		} finally {
			// Shutting down in finally releases the connection manager on the success path and on
			// the failure path. A new client is built for every call.
			httpClient.getConnectionManager().shutdown();
		}
        
        return result;
	}

    public void CheckAdb (final Handler adbHandler) {
        new Thread (new Runnable() {
            @Override
            public void run() {
                boolean result = ThreatChecker.detectRunningProcess(context);
                Bundle data = new Bundle();
                data.putBoolean(LITMUS_KEY, result);
                Message msg = new Message();
                msg.setData(data);
                msg.what = Litmus.CHECK_ADB;
                adbHandler.sendMessage(msg);
            }
        }).start();
    }

    public boolean CheckAdb() {
        return ThreatChecker.detectRunningProcess(context);
    }

	public void CheckAvd (final Handler avdHandler) {
        new Thread (new Runnable() {
            @Override
            public void run() {
                boolean result = ThreatChecker.matchesDeviceIdentity(context);
                Bundle data = new Bundle();
                data.putBoolean(LITMUS_KEY, result);
                Message msg = new Message();
                msg.setData(data);
                msg.what = Litmus.CHECK_AVD;
                avdHandler.sendMessage(msg);
            }
        }).start();
	}

	public boolean CheckAvd() {
        return ThreatChecker.matchesDeviceIdentity(context);
	}

	public void CheckBlueStacks (final Handler bsHandler) {
        new Thread (new Runnable() {
            @Override
            public void run() {
                boolean result = ThreatChecker.checkInstalledPackages(context, checkSettings.getGroups());
                Bundle data = new Bundle();
                data.putBoolean(LITMUS_KEY, result);
                Message msg = new Message();
                msg.setData(data);
                msg.what = Litmus.CHECK_BLUESTACKS;
                bsHandler.sendMessage(msg);
            }
        }).start();
	}

    public boolean CheckBlueStacks () {
    	return ThreatChecker.checkInstalledPackages(context, checkSettings.getGroups());
    }

    public void CheckGameCheat (final Handler cheatHandler) {
        new Thread (new Runnable() {
            @Override
            public void run() {
               // Unlike the other checks, this posts a Bundle, so the handler must read it with
               // getBundle(LITMUS_KEY).
               Bundle result = ThreatChecker.collectScanBundle(context, checkSettings.getEntries());
               Bundle data = new Bundle();
               data.putBundle(LITMUS_KEY, result);
               Message msg = new Message();
               msg.setData(data);
               msg.what = Litmus.CHECK_GAMECHEAT;
               cheatHandler.sendMessage(msg);
            }
        }).start();
    }

    public Bundle CheckGameCheat () {
        return ThreatChecker.collectScanBundle(context, checkSettings.getEntries());
    }

    public boolean CheckGameCheatStart(final Handler cheatHandler, final int interval) {
        return ThreatChecker.startListScan(context, interval, cheatHandler, checkSettings.getEntries());
    }

    public boolean CheckGameCheatStop() {
    	return ThreatChecker.stopListScan();
    }

 	public void CheckMobizen (final Handler mobizenHandler) {
        new Thread (new Runnable() {
            @Override
            public void run() {
                // The result is an int stored with putInt, so the handler must read it with
                // getInt(LITMUS_KEY) rather than getBoolean.
                int result = ThreatChecker.checkMobizen(context, checkSettings.getRecords());
                Bundle data = new Bundle();
                data.putInt(LITMUS_KEY, result);
                Message msg = new Message();
                msg.setData(data);
                msg.what = Litmus.CHECK_MOBIZEN;
                mobizenHandler.sendMessage(msg);
            }
        }).start();
	}

    public int CheckMobizen () {
    	return ThreatChecker.checkMobizen(context, checkSettings.getRecords());
    }

	
	public void CheckIntegrity (final Handler integHandler) {
        new Thread (new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                // A new LitmusReporter is built for each call, and the posted boolean is
                // sendReport's return value.
                LitmusReporter reporter = new LitmusReporter();
				result = reporter.sendReport(context);
                Bundle data = new Bundle();
                data.putBoolean(LITMUS_KEY, result);
                Message msg = new Message();
                msg.setData(data);
                msg.what = Litmus.CHECK_INTEGRITY;
                integHandler.sendMessage(msg);
            }
        }).start();
	}
	
	/**
	 * Calls sendReport on the caller's thread and returns its result. The Handler overload does
	 * the same work on a new thread.
	 */
	public boolean CheckIntegrity () {
		LitmusReporter reporter = new LitmusReporter();
		return reporter.sendReport(context);
	}
}
