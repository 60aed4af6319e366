/*
 * Runs a chained end-to-end check of a MagicClient against a test host, printing every outcome to
 * the console. main calls init first, which fills the shared server field with a client, a fixed
 * environment callback, a timestamped logger and the host. test then starts a sequence in which
 * each success callback triggers the next step: checking phone-number availability, registering,
 * logging in, uploading an avatar, and downloading it twice. Any failure callback only prints and
 * ends the chain there, so later steps run only after every earlier step succeeds.
 */
package com.zenletro.app.test;

import com.zenletro.app.EvnCallback;
import com.zenletro.app.Log;
import com.zenletro.app.MagicCallback;
import com.zenletro.app.MagicClient;
import com.zenletro.app.MagicClientImp;
import com.zenletro.app.Member;
import com.zenletro.app.util.DateUtil;
import com.zenletro.app.util.StringUtils;

import java.io.File;
import java.util.Date;

import org.json.JSONObject;

/**
 * 测试
 *
 */
public class MagicClientUploadAvatarTestCase {

	/**
	 * Null until init runs, so every test method depends on init having been called first.
	 */
	protected MagicClient server = null;
	
	/**
	 * init must come before test, because test reaches server right away and would hit a null
	 * field otherwise.
	 */
	public static void main(String[] args) {

		MagicClientUploadAvatarTestCase serverCase = new MagicClientUploadAvatarTestCase();
		serverCase.init();
		serverCase.test();
	}
	
	public void test() {

		testIsTelNumAvailable();

	}
	
	public void init() {
		server = new MagicClientImp();

		
		// Reports the network as always connected and returns null or zero for every device and
		// app property, and its string storage neither keeps nor returns values.
		server.setEvnCallback(new EvnCallback() {

			@Override
			public boolean isNetworkConnected() {
				return true;
			}

			@Override
			public String getSystem() {
				return null;
			}

			@Override
			public String getSystemVersion() {
				return null;
			}

			@Override
			public String getDeviceModel() {
				return null;
			}

			@Override
			public int getAppid() {
				return 0;
			}

			@Override
			public String getAppVersion() {
				return null;
			}

			@Override
			public String getFirmwareVersion() {
				return null;
			}

			@Override
			public double getLongitude() {
				return 0;
			}

			@Override
			public double getLatitude() {
				return 0;
			}

			@Override
			public String getString(String key) {
				return null;
			}

			@Override
			public String setString(String key, String value) {
				return null;
			}
		});

		// The i and d levels print to standard output and e prints to standard error, each line
		// prefixed with a millisecond timestamp and the tag.
		server.setLog(new Log() {
			
			@Override
			public void i(String tag, String msg) {
				System.out.println(DateUtil.formatDate(new Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS) + ":" + tag + " : " + msg);
			}
			
			@Override
			public void d(String tag, String msg) {
				System.out.println(DateUtil.formatDate(new Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS) + ":" + tag + " : " + msg);
				
			}
			
			@Override
			public void e(String tag, String msg) {
				System.err.println(DateUtil.formatDate(new Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS) + ":" + tag + " : " + msg);
				
			}
		});
		
		server.setHost("http://api-test.example");
	}
	
	public void testIsTelNumAvailable(){
		System.out.println("\n===========testIsTelNumAvailable===================\n");
		
		// A fresh account on each run keeps the availability check and registration from colliding
		// with accounts made by earlier runs.
		final String account = "132" + StringUtils.getRandomNumber(8);
		
		server.isTelNumAvailable(account, new MagicCallback<JSONObject>() {

			@Override
			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("testIsTelNumAvailable: " + "result:" + result + ", msg:" + msg +", obj:" + (obj==null ? "" :obj.toString()));
			}

			@Override
			public void onSuccess(int result, String msg, JSONObject jsonObject) {				
				// Registration runs only after the number is reported available, and it reuses the
				// same account.
				testRegister(account);
			}
		});
	}
	
	public void testRegister(String tel){
		System.out.println("\n===========testRegister===================\n");
		
		// A null tel falls back to a random "test-" account, so testRegister can also be started
		// on its own without a phone number.
		String account = tel != null ? tel : ("test-" + StringUtils.getRandomStr(6));
		final String password = "123456";
		// The callback reads finalAccount, the final copy of account, for its printout and for the
		// login call.
		final String finalAccount = account;
		server.register(account, password, null, new MagicCallback<Member>() {

			@Override
			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("login onFailure: " + "result:" + result + ", msg:" + msg +", obj:" + (obj==null ? "" : obj.toString()));
			}

			@Override
			public void onSuccess(int result, String msg, Member member) {
				System.out.println("Register success: account=" + finalAccount + ", password=" + password);
				testLogin(finalAccount, password);
				
			}
		});
	}
	
	
	protected void testLogin(final String account, final String password){
		System.out.println("\n===========_testLogin===================\n");
		
		server.login(account, password, null, new MagicCallback<Member>() {

			@Override
			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("login onFailure: " + "result:" + result + ", msg:" + msg +", obj:" + (obj==null ? "" : obj.toString()));
			}

			@Override
			public void onSuccess(int result, String msg, Member member) {
				System.out.println("login success account=" + account + ", password=" + password);
				// The Member returned by login is carried into the upload step, and its avatar
				// field is filled in there.
				testUploadAvatar(member);
			}
		});
	}
	
	
	protected void testUploadAvatar(final Member member){
		System.out.println("\n===========testUploadAvatar===================\n");
		
		// A fixed local path, so the upload needs that file to exist on the machine running the
		// test.
		File avatar = new File("D:/temp/avatar.jpg");
		
		server.uploadAvatar(avatar, new MagicCallback<String>() {
			
			@Override
			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("testGetMemberInfo: " + "result:" + result + ", msg:" + msg  +", obj:" + (obj==null ? "" : obj.toString()));
			}
			
			@Override
			public void onSuccess(int result, String msg, String path) {
				System.out.println("uploadAvatar success: path:" + path);
				// Both download methods read the avatar path from this member, so it must be set
				// before they are called.
				member.setAvatar(path);
				
				// The blocking download runs first, and the callback-based download starts only
				// after it returns.
				testDownloadAvatarFileSync(member);
				testDownloadAvatarFile(member);
			}
		});
	}
	
	protected void testDownloadAvatarFileSync(final Member member){
		System.out.println("\n===========testDownloadAvatarFile1===================\n");
		
		String path = member.getAvatar();
		// The suffix is taken from the last dot, so "/img/x.png" yields ".png" and the destination
		// "d:/temp/download/a.png". A path with no dot makes lastIndexOf return -1, and substring
		// then throws.
		String suffix = path.substring(path.lastIndexOf("."));
		String destFilePath = "d:/temp/download/a" + suffix;
		
		File file = server.downloadAvatarFile(destFilePath);
		// A null result and a zero-length file are both reported as a failed download.
		if (file != null) {
			if (file.length() > 0){
				System.out.println("file storage at " + file.getAbsolutePath());
			} else {
				System.err.println("download failure!");
			}
		} else {
			System.err.println("download failure !");
		}
	}
	
	protected void testDownloadAvatarFile(final Member member){
		System.out.println("\n===========testDownloadAvatarFile===================\n");
		
		String path = member.getAvatar();
		String suffix = path.substring(path.lastIndexOf("."));
		// Saving as "b" keeps this download separate from the blocking one's "a" file in the same
		// folder.
		String destFilePath = "d:/temp/download/b" + suffix;
		
		server.downloadAvatarFile(destFilePath, new MagicCallback<File>() {

			@Override
			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("onFailure: " + "result:" + result + ", msg:" + msg  +", obj:" + (obj==null ? "" : obj.toString()));
			}

			@Override
			public void onSuccess(int result, String msg, File file) {
				// Success can still deliver a null file, so it is checked before the path is
				// printed.
				if (file != null) {
					System.out.println("file storage at " + file.getAbsolutePath());
				} else {
					System.out.println(" file is null:");
				}
			}
		});
	}
}
