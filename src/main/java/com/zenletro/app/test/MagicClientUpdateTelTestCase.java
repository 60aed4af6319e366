/*
 * Runs the same register, login, fetch and edit chain against the test host, then changes the
 * member's phone value. It requests a verification code for a new random value, submits that value
 * with a fixed code through updateTel, and finally logs in using the new value with the original
 * password. Each step starts only from the previous call's onSuccess, so any failure or error
 * callback prints a message and ends the run. All steps share the client in server, which init
 * must create before test runs, and no logout happens before the code is requested.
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

import java.util.Date;

import org.json.JSONObject;

public class MagicClientUpdateTelTestCase {
	/**
	 * The single client shared by every step; it is null until init runs.
	 */
	protected MagicClient server = null;
	
	public static void main(String[] args) {
		MagicClientUpdateTelTestCase serverCase = new MagicClientUpdateTelTestCase();
		serverCase.init();
		serverCase.test();
	}
	
	public void test() {
		testRegister();
	}

	/**
	 * Sets up a stubbed environment reporting a connected network and no device data, a
	 * timestamped console log, and the test host.
	 */
	public void init() {
		server = new MagicClientImp();
		server.setEvnCallback(new EvnCallback() {
			public boolean isNetworkConnected() {
				return true;
			}
			public String getSystem() {
				return null;
			}
			public String getSystemVersion() {
				return null;
			}
			public String getDeviceModel() {
				return null;
			}
			public int getAppid() {
				return 0;
			}
			public String getAppVersion() {
				return null;
			}
			public String getFirmwareVersion() {
				return null;
			}
			public double getLongitude() {
				return 0;
			}
			public double getLatitude() {
				return 0;
			}
			public String getString(String key) {
				return null;
			}
			public String setString(String key, String value) {
				return null;
			}
		});
		server.setLog(new Log() {
			public void i(String tag, String msg) {
				System.out.println(DateUtil.formatDate(new java.util.Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS) + ":" + tag + " : " + msg);
			}
			public void d(String tag, String msg) {
				System.out.println(DateUtil.formatDate(new java.util.Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS) + ":" + tag + " : " + msg);
			}
			public void e(String tag, String msg) {
				System.err.println(DateUtil.formatDate(new java.util.Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS) + ":" + tag + " : " + msg);
			}
		});
		server.setHost("http://api-test.example");
	}
	
	public void testRegister() {
		System.out.println("\n===========testRegister===================\n");
		// The random suffix keeps each run's account distinct. The password "123456" is reused at
		// the final login.
		final String account = "test-" + StringUtils.getRandomStr(6);
		final String password = "123456";
		server.register(account, password, null ,new MagicCallback<Member>() {
			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}

			public void onFailure(int result, String msg, Object obj) {
				System.out.println("login onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj == null? "" : obj.toString()));
			}

			public void onSuccess(int result, String msg, Member member) {
				System.out.println("Register success: account=" + account + ", password=" + password);
				testLogin(account, password, true);
			}});
	}
	
	/**
	 * With test true (after registering) it continues to member info. With test false at the end
	 * of the chain, as in testLogin(newTel, "123456", false), it stops after printing.
	 */
	protected void testLogin(final String account, final String password, final boolean test) {
		System.out.println("\n===========_testLogin===================\n");
		server.login(account, password, null,new MagicCallback<Member>() {

			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}

			public void onFailure(int result, String msg, Object obj) {
				System.out.println("login onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj == null? "" : obj.toString()));
			}

			public void onSuccess(int result, String msg, Member member) {
				System.out.println("login success account=" + account + ", password=" + password);
				if(test)
					testGetMemberInfo();
			}
		});
	}
	
	protected void testGetMemberInfo() {
		System.out.println("\n===========testGetMemberInfo===================\n");
		
		// No account is passed, so the member returned is whichever one the client resolves on its
		// own after the preceding login.
		server.getMemberInfo(new MagicCallback<Member>() {

			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("testGetMemberInfo: result:" + result + ", msg:" + msg + ", obj:" + (obj == null? "" : obj.toString()));
			}
			
			public void onSuccess(int result, String msg, Member member) {
				if(member != null) {
					System.out.println("testGetMemberInfo:" + member.toJSON().toString());
					
					testUpdateMember(member);
				} else {
					System.out.println("not found member");
				}
			}});
	}
	

	protected void testUpdateMember(final Member member) {
		System.out.println("\n===========testUpdateMember===================\n");
		// The snapshot is taken before the in-place edits below, so the before and after prints in
		// onSuccess can differ.
		final String strMember = member.toJSON().toString();
		final String name = "name-" + StringUtils.getRandomStr(6);
		member.setName(name);
		member.setBirthday(new Date());
		member.setEmail("email@mail.example");
		member.setGender(Member.GENDER_MALE);
		// The tel set here is a fixed value. The later tel change uses a separate random value,
		// not this one.
		member.setTel("15500001234");
		member.setBpHigh((short)100);
		member.setBpLow((short)100);
		member.setWeight((short)100);
		member.setHigh((short)100);
		member.setDiabetes(true);
		
		server.updateMember(member, new MagicCallback<Member>() {

			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}

			public void onFailure(int result, String msg, Object obj) {
				System.out.println("testUpdateMember onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj == null? "" : obj.toString()));
			}

			public void onSuccess(int result, String msg, Member obj) {
				if(obj != null) {
					System.out.println("before update srcMemberJson:" + strMember);
					System.out.println("after update desMemberJson :" + obj.toJSON().toString());
					// Goes straight to the verification step with the server's returned member,
					// without logging out first.
					testGetVerification(obj);
				} else {
					System.out.println("not found member");
				}
			}});
	}
	
	protected void testGetVerification(final Member member) {
		System.out.println("\n===========testGetVerification===================\n");
		
		// Built the same way as an account name, "test-" plus six random characters, and captured
		// by the callback. This ensures the exact value that received a code is the one later
		// submitted to updateTel.
		String newTel = "test-" + StringUtils.getRandomStr(6);
		server.getVerification(newTel, new MagicCallback<JSONObject>() {

			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj == null? "" : obj.toString()));
			}
			
			public void onSuccess(int result, String msg, JSONObject jsonObject) {
				System.out.println("success result:" + jsonObject.toString());
				testUpdateTelByVerificationCode(newTel);
			}});
	}
	
	protected void testUpdateTelByVerificationCode(final String newTel) {
		System.out.println("\n===========testUpdateTelByVerificationCode===================\n");
		final String verificationCode = "1234";
		// The argument order here is code first, then the new value, which is the reverse of
		// updatePasswordByVerificationCode. The code is a fixed value rather than one read from
		// the verification reply.
		server.updateTel(verificationCode, newTel, new MagicCallback<Member>() {

			public void onJSONObjectFormatError(String json, String msg) {
				System.out.println("onJSONObjectFormatError: , msg:" + msg);
			}
			public void onNetworkError(int status, String msg) {
				System.out.println("onNetworkError: status:" + status + ", msg:" + msg);
			}
			
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("onFailure: result:" + result + ", msg:" + msg + ", obj:" + (obj == null? "" : obj.toString()));
			}

			public void onSuccess(int result, String msg, Member obj) {
				System.out.println("success result:" + obj.toString());
				// Logs in with the new value as the account and the registration password, with
				// test false so the chain ends here. A success indicates the login now accepts the
				// new value.
				testLogin(newTel, "123456", false);
			}});
	}
}
