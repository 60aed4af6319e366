/*
 * Runs a MagicClient through a chain of asynchronous calls against a test host and prints each
 * result: register a new account, log in with it, read the member, update it, save a measure, list
 * measures, download each wave file, then update the password. Each step starts only from the
 * previous step's onSuccess. A failure, network or JSON error only prints a line, so the chain
 * stops at that step. The shared server field must be built by init before test runs. Download
 * targets pass through resolveDownloadPath, which keeps them inside a fixed base directory.
 */
package com.zenletro.app.test;

import com.zenletro.app.EvnCallback;
import com.zenletro.app.Log;
import com.zenletro.app.MagicCallback;
import com.zenletro.app.MagicClient;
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

public class MagicClientTestCase {
	/**
	 * Shared by every step. It stays null until init assigns it, so init must run first.
	 */
	protected MagicClient server = null;
	/**
	 * init must come before test, because testRegister calls server.register and would throw a
	 * NullPointerException on a null server.
	 */
	public static void main(String[] args) {
		MagicClientTestCase serverCase = new MagicClientTestCase();
		serverCase.init();
		serverCase.test();
	}
	
	public void test(){
		// each step starts the next one from its success callback
		testRegister();
	}
	
	public void init(){
		server = new MagicClientImp();
		
		// Stub environment: the network always reports as connected, and every other value is null
		// or zero. getString always returns null and setString stores nothing here.
		server.setEvnCallback(new EvnCallback(){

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
		// i and d write to stdout, and e writes to stderr. Each line is prefixed with the current
		// time down to milliseconds, so the order of callbacks can be read from the output.
		server.setLog(new Log(){
			public void i(String tag, String msg) {
				System.out.println(DateUtil.formatDate(new Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS)+":"+tag+" : "+msg);
			}

			public void d(String tag, String msg) {
				System.out.println(DateUtil.formatDate(new Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS)+":"+tag+" : "+msg);
			}

			public void e(String tag, String msg) {
				System.err.println(DateUtil.formatDate(new Date(), DateUtil.SDF_yyyy_MM_dd_HH_mm_ss_SSS)+":"+tag+" : "+msg);
			}
		});
			
		server.setHost("http://testdata.example");
	}

	public void testRegister(){
		System.out.println("\n===========testRegister===================\n");
		// Gives the account name a six-character suffix from getRandomStr, so a run does not
		// depend on a single fixed account name.
		String account = "test-"+StringUtils.getRandomStr(6);
		String password = "123456";
		server.register(account, password, null, new MagicCallback<Member>(){
			public void onJSONObjectFormatError(String body, String msg) {
				System.out.println("onJSONObjectFormatError: "+", msg:"+msg);
			}
			public void onNetworkError(int result, String msg) {
				System.out.println("onNetworkError: "+"status:"+result+", msg:"+msg);
			}
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("login onFailure: "+"result:"+result+", msg:"+msg+", obj:"+(obj==null?"":obj.toString()));
			}

			// The returned member is ignored. The same account and password captured from the
			// enclosing method are passed on to login.
			public void onSuccess(int result, String msg, Member member) {
				System.out.println("Register success: account="+account+", password="+password);
				testLogin(account, password);
			}});
	}
	
	protected void testLogin(final String account,final String password){
		System.out.println("\n===========_testLogin===================\n");
		
		server.login(account, password, null, new MagicCallback<Member>(){
			public void onJSONObjectFormatError(String body, String msg) {
				System.out.println("onJSONObjectFormatError: "+", msg:"+msg);
			}
			public void onNetworkError(int result, String msg) {
				System.out.println("onNetworkError: "+"status:"+result+", msg:"+msg);
			}
			public void onFailure(int result, String msg, Object obj) {
				System.out.println("login onFailure: "+"result:"+result+", msg:"+msg+", obj:"+(obj==null?"":obj.toString()));
			}

			public void onSuccess(int result, String msg, Member member) {
				System.out.println("login success account="+account+", password="+password);
				// Called with no account arguments, and reached only after the login has
				// succeeded.
				testGetMemberInfo();
			}});
	}
	
	protected void testGetMemberInfo() {
		System.out.println("\n===========testGetMemberInfo===================\n");
		
        server.getMemberInfo(new MagicCallback<Member>() {
            public void onNetworkError(int result, String msg) {
            	System.out.println("onNetworkError: "+"status:"+result+", msg:"+msg);
            }

            public void onJSONObjectFormatError(String body, String msg) {
            	System.out.println("onJSONObjectFormatError: "+", msg:"+msg);
            }

            public void onFailure(int result, String msg, Object obj) {
            	System.out.println("testGetMemberInfo: "+"result:"+result+", msg:"+msg+", obj:"+(obj==null?"":obj.toString()));
            }

            public void onSuccess(int result, String msg, Member member) {
            	
                // A success with a null member prints a message and ends the chain here instead of
                // passing null to testUpdateMember.
                if (member != null) {
                	System.out.println("testGetMemberInfo:"+member.toJSON().toString());
                	
                	testUpdateMember(member);
                } else {
                	System.out.println("not found member");
                }
            }
        });
    }	
	
	
	protected void testUpdateMember(Member srcMember){
		System.out.println("\n===========testUpdateMember===================\n");
		// Takes a JSON snapshot before the setters below change the same object, so onSuccess can
		// print the before and after states side by side.
		String srcMemberJson = srcMember.toJSON().toString();
		String name = "name-"+StringUtils.getRandomStr(6);
		// The name gets a fresh random suffix, so the before and after JSON differ in name even
		// when the other fixed values match what is already stored.
		srcMember.setName(name);
		srcMember.setBirthday(new Date());
		srcMember.setEmail("email@mail.example");
		srcMember.setGender(Member.GENDER_MALE);
		srcMember.setTel("15500001234");
		srcMember.setBpHigh((short)100);
		srcMember.setBpLow((short)100);
		srcMember.setWeight((short)100);
		srcMember.setHigh((short)100);
		srcMember.setDiabetes(true);
		
        // The mutated srcMember itself is sent. Its earlier state survives only as the
        // srcMemberJson string.
        server.updateMember(srcMember, new MagicCallback<Member>() {
            public void onNetworkError(int result, String msg) {
            	System.out.println("onNetworkError: "+"status:"+result+", msg:"+msg);
            }

            public void onJSONObjectFormatError(String body, String msg) {
            	System.out.println("onJSONObjectFormatError: "+", msg:"+msg);
            }

            public void onFailure(int result, String msg, Object obj) {
            	System.out.println("testUpdateMember onFailure: "+"result:"+result+", msg:"+msg+", obj:"+(obj==null?"":obj.toString()));
            }

            public void onSuccess(int result, String msg, Member member) {
            	
                if (member != null) {
                	System.out.println("before update srcMemberJson:"+srcMemberJson);
                	System.out.println("after update desMemberJson :"+member.toJSON().toString());
                	// Only a non-null updated member moves the chain on to saving a measure.
                	testSaveMeasure();
                } else {
                	System.out.println("not found member");
                }
            }
        });		
	}
	
	protected void testUpdatePassword(){
		System.out.println("\n===========testUpdatePassword===================\n");
		// Old and new passwords are the same value, so a successful call leaves the account able
		// to log in with the password it registered with.
		String oldPassword = "123456";
		String newPassword = "123456";
		server.updatePassword(oldPassword, newPassword, new MagicCallback<JSONObject>(){
			public void onJSONObjectFormatError(String body, String msg) {
            	System.out.println("onJSONObjectFormatError: "+", msg:"+msg);
			}
			public void onNetworkError(int result, String msg) {
            	System.out.println("onNetworkError: "+"status:"+result+", msg:"+msg);
			}
			public void onFailure(int result, String msg, Object obj) {
            	System.out.println("onFailure: "+"result:"+result+", msg:"+msg+", obj:"+(obj==null?"":obj.toString()));
			}
			public void onSuccess(int resultCode, String msg, JSONObject result) {
				// This is the last step in the chain, and nothing is started after it.
				System.out.println("success result:"+result.toString());
			}
		});
	}
	
	protected void testSaveMeasure(){
		System.out.println("\n===========testSaveMeasure===================\n");
		Measure measure = new Measure();
		measure.setBpHigh((short)123);
		measure.setBpLow((short)60);
		measure.setBpPlus((short)60);
		measure.setSpo2((short)60);
		measure.setAbi((short)100);
		measure.setMeasureTime(new Date());
		measure.setPwv((short)200);
		measure.setBpMean((short)120);
		// The wave is attached as a File from a fixed absolute path. Whether the file exists is
		// not checked here.
		measure.setWave(new File("d:/temp/wave.data"));
        
        server.saveMeasure(measure, new MagicCallback<Measure>(){
			public void onJSONObjectFormatError(String body, String msg) {
            	System.out.println("onJSONObjectFormatError: "+", msg:"+msg);
			}
			public void onNetworkError(int result, String msg) {
            	System.out.println("onNetworkError: "+"status:"+result+", msg:"+msg);
			}
			public void onFailure(int result, String msg,Object obj) {
            	System.out.println("testSaveMeasure onFailure: "+"result:"+result+", msg:"+msg+", obj:"+(obj==null?"":obj.toString()));
			}
			public void onSuccess(int result, String msg, Measure measure) {
				// The chain continues to listing only when a measure comes back. A null result
				// prints a line and stops.
				if(measure!=null){
					System.out.println("save wave:"+msg);
					testListMeasure();
				}else{
					System.out.println("save wave success:");
				}
			}});
	}
	
	protected void testListMeasure(){
		System.out.println("\n===========testListMeasure===================\n");
		int begin = 0 ;
		int end = 0;
		int pageSize = 100;
		// Raw MagicCallback, so onSuccess receives a plain Object and must cast it. Anything other
		// than a List would throw a ClassCastException at the cast below.
		server.listMeasure(begin, end, pageSize, new MagicCallback(){
			public void onJSONObjectFormatError(String body, String msg) {
            	System.out.println("onJSONObjectFormatError: "+", msg:"+msg);
			}
			public void onNetworkError(int result, String msg) {
            	System.out.println("onNetworkError: "+"status:"+result+", msg:"+msg);
			}
			public void onFailure(int result, String msg, Object obj) {
            	System.out.println("testSaveMeasure onFailure: "+"result:"+result+", msg:"+msg+", obj:"+(obj==null?"":obj.toString()));
			}
			public void onSuccess(int result, String msg, Object obj) {
				if(obj!=null){
					List<Measure> measureList = (List<Measure>)obj;
					if(measureList!=null){
						System.out.println("result size : "+measureList.size());
						for(Measure m : measureList){
							System.out.println(m.toJSON().toString());
							// Starts one asynchronous download per listed measure, and each
							// download's onSuccess calls testUpdatePassword. For example, three
							// measures where two have wave files give two downloads and up to two
							// password updates.
							testDownloadFile(m);
						}
					}
				}else{
					System.out.println("save wave success:");
				}
			}});
	}
	
	protected void testDownloadFileSync(Measure measure){
		System.out.println("\n===========testDownloadFile1===================\n");
		// A measure without a wave file name has nothing to download.
		if(StringUtils.isBlank(measure.getWaveFile()))return;
		String destFilePath = resolveDownloadPath("d:/temp/download/", measure.getWaveFile());
		// A null path means the name would resolve outside the download directory, or to the
		// directory itself.
		if(destFilePath==null)return;
		// Blocking variant: the File is returned directly instead of through a callback, and null
		// means nothing to read.
		File file =server.downloadWaveFile(measure.getId(), destFilePath);
		if(file==null)return;
		try {
			// Prints the downloaded file line by line with the platform default charset.
			FileInputStream fis = new FileInputStream(file);
			BufferedReader dr = new BufferedReader(new InputStreamReader(fis));
			String line = null;
			while ((line = dr.readLine()) != null){
				System.out.println(line);
	        }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void testDownloadFile(Measure measure) {
		System.out.println("\n===========testDownloadFile===================\n");
		if(StringUtils.isBlank(measure.getWaveFile()))return;
		String destFilePath = resolveDownloadPath("d:/temp/download/", measure.getWaveFile());
		// Same checks as the synchronous variant, so a name that resolves outside the base
		// directory is skipped before any request is made.
		if(destFilePath==null)return;
		server.downloadWaveFile(measure.getId(), destFilePath, new MagicCallback<File>() {
            public void onNetworkError(int result, String msg) {
            	System.out.println("onNetworkError: "+"status:"+result+", msg:"+msg);
            }

            public void onJSONObjectFormatError(String body, String msg) {
            	System.out.println("onJSONObjectFormatError: "+", msg:"+msg);
            }

            public void onFailure(int result, String msg, Object obj) {
            	System.out.println("onFailure: "+"result:"+result+", msg:"+msg+", obj:"+(obj==null?"":obj.toString()));
            }

            public void onSuccess(int result, String msg, File file) {
            	if(file!=null){
            		System.out.println("file storage at "+file.getAbsolutePath());
            	}else{
            		System.out.println(" file is null:");
            	}
            	// The password update runs whether or not a file came back, because it sits
            	// outside the null check.
            	testUpdatePassword();
            }});
	}

	/**
	 * Both paths are resolved to canonical form, which removes ".." segments and follows links.
	 * The target must lie strictly inside the base: "../x" resolves outside it and "." resolves to
	 * the base itself, so both return null. An IOException while resolving also returns null. The
	 * result is plain concatenation, not the canonical path, so baseDir must end with a separator;
	 * for example, "wave1.data" becomes "d:/temp/download/wave1.data".
	 */
	private static String resolveDownloadPath(String baseDir, String fileName) {
		File base = new File(baseDir);
		File target = new File(base, fileName);
		try {
			if (!target.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath())
					|| target.getCanonicalFile().equals(base.getCanonicalFile())) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
		return baseDir + fileName;
	}
	
}
