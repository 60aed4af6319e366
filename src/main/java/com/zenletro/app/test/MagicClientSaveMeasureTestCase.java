/*
 * Runs a chained end-to-end check of the client against a test host: main calls init and then
 * test, registration success triggers login, login success starts a loop of measurement saves, and
 * after the twentieth save the stored measurements are listed and each one's wave file is
 * downloaded. Each step starts the next only from its onSuccess callback, so a failure, network
 * error or JSON format error at any step just prints and ends the chain. The fields count and
 * downloadCount are shared by the callbacks that run one after another. The chain started by test
 * never calls the member-info, member-update, password-update or synchronous download steps.
 */
package com.zenletro.app.test;

import com.zenletro.app.EvnCallback;
import com.zenletro.app.Log;
import com.zenletro.app.MagicCallback;
import com.zenletro.app.MagicClientImp;
import com.zenletro.app.Measure;
import com.zenletro.app.Member;
import com.zenletro.app.util.DateUtil;
import com.zenletro.app.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MagicClientSaveMeasureTestCase extends MagicClientTestCase {

	/**
	 * init must run before test, because every step uses the server field that init creates and
	 * configures.
	 */
	public static void main(String[] args) {
		MagicClientSaveMeasureTestCase serverCase = new MagicClientSaveMeasureTestCase();
		serverCase.init();
		serverCase.test();
	}

	@Override
	public void test() {
		// step1: 先注册一个用户
		testRegister(); 
	}
	/**
	 * Builds the client with a fixed environment: the network is always reported as connected,
	 * string values are null, the app id and coordinates are zero, and getString/setString keep
	 * nothing; log lines go to stdout, or stderr for errors, each prefixed with a millisecond
	 * timestamp and the tag.
	 */
	@Override
	public void init() {
		server = new MagicClientImp();
		server.setEvnCallback(new EvnCallback() {
			
			@Override
			public boolean isNetworkConnected() {
				return true;
			}
			
			@Override
			public String getSystemVersion() {
				return null;
			}
			
			@Override
			public String getSystem() {
				return null;
			}
			
			@Override
			public String getFirmwareVersion() {
				return null;
			}
			
			@Override
			public String getDeviceModel() {
				return null;
			}
			
			@Override
			public String getAppVersion() {
				return null;
			}
			
			@Override
			public int getAppid() {
				return 0;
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
		
		server.setLog(new Log() {
			
			@Override
			public void i(String tag, String msg) {
				System.out.println(DateUtil.formatDate(new java.util.Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS) + ":" + tag + " : " + msg);
			}
			
			@Override
			public void e(String tag, String msg) {
				System.err.println(DateUtil.formatDate(new java.util.Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS) + ":" + tag + " : " + msg);

			}
			
			@Override
			public void d(String tag, String msg) {
				System.out.println(DateUtil.formatDate(new java.util.Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS) + ":" + tag + " : " + msg);
			}
		});
		// Every request in the chain is sent to this host.
		server.setHost("http://testdata.example");
	}

	/**
	 * Adds a random six-character suffix to "test-" so each run registers a new account. The same
	 * account and fixed password are handed to testLogin once registration succeeds.
	 */
	@Override
	public void testRegister() {
		System.out.println("\n===========testRegister===================\n");
		final String account = "test-" + StringUtils.getRandomStr(6);
		final String password = "123456";
		server.register(account, password, null, new MagicCallback<Member>() {

			@Override
			public void onFailure(int status, String msg, Object obj) {
				System.out.println("login onFailure: result:" + status + ", msg:" + msg + ", obj:" + (obj != null ? obj.toString() : ""));
			}

			@Override
			public void onSuccess(int result, String msg, Member member) {
				System.out.println("Register success: account=" + account + ", password=" + password);
				testLogin(account, password);
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onJSONObjectFormatError(String source, String e) {
				System.out.println("onJSONObjectFormatError: , msg:" + e);
			}
		});
	}

	/**
	 * Logs in with the credentials from registration; only success moves on, going straight to
	 * testSaveMeasure and bypassing the member-info and update steps.
	 */
	@Override
	protected void testLogin(final String account, final String password) {
		System.out.println("\n===========_testLogin===================\n");
		server.login(account, password, null, new MagicCallback<Member>() {
			
			@Override
			public void onSuccess(int result, String msg, Member member) {
				System.out.println("login success account=" + account + ", password=" + password);
				testSaveMeasure();
			}
			
			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("login onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj != null ? obj.toString() : ""));
			}
			
			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}

			@Override
			public void onJSONObjectFormatError(String source, String e) {
				System.out.println("onJSONObjectFormatError: , msg:" + e);
			}
		});
	}

	/**
	 * On success with a non-null member, prints its JSON and passes the same object to
	 * testUpdateMember; a null member prints a message and ends the chain there.
	 */
	@Override
	protected void testGetMemberInfo() {
		System.out.println("\n===========testGetMemberInfo===================\n");
		server.getMemberInfo(new MagicCallback<Member>() {

			@Override
			public void onSuccess(int result, String msg, Member member) {
				if (member != null) {
					System.out.println("testGetMemberInfo:" + member.toJSON().toString());
					testUpdateMember(member);
				} else {
					System.out.println("not found member");
				}
			}

			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("testGetMemberInfo: result:" + result + ", msg:" + msg + ", obj:" + (obj != null ? obj.toString() : ""));
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}

			@Override
			public void onJSONObjectFormatError(String source, String e) {
				System.out.println("onJSONObjectFormatError: , msg:" + e);
			}
		});
	}
	
	/**
	 * Changes the passed member in place. Its JSON is captured before the setters run so the
	 * success callback can print the before and after states side by side.
	 */
	@Override
	protected void testUpdateMember(Member member) {
		System.out.println("\n===========testUpdateMember===================\n");
		final String srcMemberJson = member.toJSON().toString();
		final String name = "name-" + StringUtils.getRandomStr(6);
		member.setName(name);
		member.setBirthday(new Date());
		member.setEmail("user@mail.example");
		member.setGender(Member.GENDER_MALE);
		member.setTel("13000000000");
		member.setBpHigh((short)100);
		member.setBpLow((short)100);
		member.setWeight((short)100);
		member.setHigh((short)100);
		member.setDiabetes(true);
		// A non-null member returned on success continues into testSaveMeasure, which starts the
		// same save loop as the login path.
		server.updateMember(member, new MagicCallback<Member>() {
			
			@Override
			public void onSuccess(int result, String msg, Member member) {
				if (member != null) {
					System.out.println("before update srcMemberJson:" + srcMemberJson);
					System.out.println("after update desMemberJson :" + member.toJSON().toString());
					testSaveMeasure();
				} else {
					System.out.println("not found member");
				}
			}
			
			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("testUpdateMember onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj != null ? obj.toString() : ""));
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			
			@Override
			public void onJSONObjectFormatError(String source, String e) {
				System.out.println("onJSONObjectFormatError: , msg:" + e);
			}
		});
	}
	
	/**
	 * Sends the same string as both the old and the new password; success prints the returned JSON
	 * and nothing follows.
	 */
	@Override
	protected void testUpdatePassword() {
		System.out.println("\n===========testUpdatePassword===================\n");
		String oldPassword = "123456";
		String newPassword ="123456";
		server.updatePassword(oldPassword, newPassword, new MagicCallback<JSONObject>() {

			@Override
			public void onSuccess(int result, String msg, JSONObject jsonObject) {
				System.out.println("success result:"+ jsonObject.toString());
			}

			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj != null ? obj.toString() : ""));
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onJSONObjectFormatError(String source, String e) {
				System.out.println("onJSONObjectFormatError: , msg:" + e);
			}
		});
	}
	
	/**
	 * TOTAL caps the save loop and count tracks successful saves; count is never reset, so it
	 * keeps its value across loops on the same instance.
	 */
	private final int TOTAL = 20;
	private int count = 0;
	/**
	 * Builds a fresh Measure on every call with fixed readings, the current time, and a wave file
	 * taken from a fixed local path.
	 */
	@Override
	protected void testSaveMeasure() {
		System.out.println("\n===========testSaveMeasure===================\n");
		Measure measure = new Measure();
		measure.setBpHigh((short)123);
		measure.setBpLow((short)60);
		measure.setAbi((short)100);
		measure.setBpMean((short)200);
		measure.setPwv((short)120);
		measure.setBpPlus((short)60);
		measure.setSpo2((short)60);
		measure.setMeasureTime(new Date());
		measure.setWave(new File("d:/temp/wave.data"));
		server.saveMeasure(measure, new MagicCallback<Measure>() {

			@Override
			public void onSuccess(int result, String msg, Measure measure) {
				if (measure != null) {
					System.out.println("save wave:" + msg);
				} else {
					System.out.println("save wave success:");
				}
				// Only a successful save increments count. With TOTAL at 20, the first through
				// nineteenth successes call testSaveMeasure again, and the twentieth (count == 20)
				// moves on to testListMeasure. Any failure callback stops the loop before the
				// listing step.
				count ++;
				if (count < TOTAL) {
					testSaveMeasure();
				} else {
					testListMeasure();
				}
			}

			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("testSaveMeasure onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj != null ? obj.toString() : ""));
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onJSONObjectFormatError(String source, String e) {
				System.out.println("onJSONObjectFormatError: , msg:" + e);
			}
		});
	}

	/**
	 * Requests one page of up to 100 measurements with begin and end both zero; how zero bounds
	 * are read is up to listMeasure.
	 */
	@Override
	protected void testListMeasure() {
		System.out.println("\n===========testListMeasure===================\n");
		
		int begin = 0;
		int end = 0;
		int pageSize = 100;
		server.listMeasure(begin, end, pageSize, new MagicCallback<List<Measure>>() {

			@Override
			public void onSuccess(int result, String msg, List<Measure> measureList) {
				// A null list prints nothing and starts no downloads.
				if (measureList != null) {
					System.out.println("result size : " + measureList.size());
					// Each listed measurement prints its JSON and starts its own asynchronous
					// download, so up to 100 downloads can be in flight with no ordering between
					// them.
					for (Measure m : measureList) {
						System.out.println(m.toJSON().toString());
						testDownloadFile(m);
					}
				}
			}

			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("testSaveMeasure onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj != null ? obj.toString() : ""));
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onJSONObjectFormatError(String source, String e) {
				System.out.println("onJSONObjectFormatError: , msg:" + e);
			}
		});
	}
	
	/**
	 * Blocking version of the download step. It skips measurements whose wave file name is blank,
	 * saves the file under the local download directory using the stored name, and, if a file
	 * comes back, prints its contents line by line with the platform default charset.
	 */
	@Override
	protected void testDownloadFileSync(final Measure measure) {
		System.out.println("\n===========testDownloadFile1===================\n");
		if (StringUtils.isBlank(measure.getWaveFile())) {
			return;
		}
		
		String destFilePath = "d:/temp/download/" + measure.getWaveFile();
		File file = server.downloadWaveFile(measure.getId(), destFilePath);
		if (file != null) {
			try {
				// A missing file or a read error prints a stack trace and the method returns
				// normally.
				FileInputStream fis = new FileInputStream(file);
				BufferedReader dr = new BufferedReader(new InputStreamReader( fis ));
				String line = null;
				while( (line = dr.readLine()) != null ) {
					System.out.println(line);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Counts only downloads whose success callback received a non-null file, so after all
	 * callbacks finish it equals the number of files actually stored.
	 */
	private int downloadCount = 0;
	@Override
	protected void testDownloadFile(final Measure measure) {
		System.out.println("\n===========testDownloadFile===================\n");
		if (StringUtils.isBlank(measure.getWaveFile())) {
			return;
		}
		
		String destFilePath = "d:/temp/download/" + measure.getWaveFile();
		server.downloadWaveFile(measure.getId(), destFilePath, new MagicCallback<File>() {

			@Override
			public void onSuccess(int result, String msg, File file) {
				// A success callback with a null file prints a message and leaves downloadCount
				// unchanged.
				if (file != null) {
					downloadCount ++;
					System.out.println("downloadCount : " + downloadCount + ", file storage at " + file.getAbsolutePath());
				} else {
					System.out.println(" file is null:");
				}
			}

			@Override
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj != null ? obj.toString() : ""));
			}

			@Override
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			@Override
			public void onJSONObjectFormatError(String source, String e) {
				System.out.println("onJSONObjectFormatError: , msg:" + e);
			}
		});
	}
}
