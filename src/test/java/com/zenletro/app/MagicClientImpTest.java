/*
 * Runs a real MagicClientImp against a MagicServer started on a free local port for each test, so
 * every request crosses HTTP. Replies come back on the client's pool threads, so each test passes
 * an Answer and blocks on it for the name of the next callback or the value of a success. Most
 * tests register and log in first, since later calls need the session that the login leaves on the
 * client. A fresh server and client for each test keep accounts, measures and sessions from
 * leaking between tests.
 */
package com.zenletro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenletro.app.util.DateUtil;
import com.zenletro.magic.MagicServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives a real MagicClientImp against the stand-in server, as the programs do. */
public class MagicClientImpTest {
	/**
	 * Each test gets its own folder, deleted afterwards, for files to upload and download.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MagicServer server;
	private MagicClientImp client;
	private String host;

	@Before
	public void start() throws Exception {
		// Port 0 asks the system for a free port, which getPort then reports.
		server = new MagicServer(0);
		server.start();
		host = "http://localhost:" + server.getPort();
		client = new MagicClientImp();
		client.setHost(host);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * One Answer serves both calls because value() takes queued callbacks in order and asserts
	 * that each was a success. The member returned comes from the login reply.
	 */
	private Member registerAndLogin(String account) throws Exception {
		Answer<Member> answer = new Answer<>();
		client.register(account, "123456", null, answer);
		answer.value();
		client.login(account, "123456", null, answer);
		return answer.value();
	}

	private File file(String name, String content) throws Exception {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void register() throws Exception {
		Answer<Member> answer = new Answer<>();
		client.register("alice", "123456", null, answer);
		assertEquals("alice", answer.value().getAccount());
	}

	@Test
	public void loginHoldsTheSession() throws Exception {
		registerAndLogin("alice");
		Answer<Member> info = new Answer<>();
		client.getMemberInfo(info);
		// Works only because the login left its session ID on the client; getMemberInfo sends no
		// credentials.
		assertEquals("alice", info.value().getAccount());
	}

	@Test
	public void logoutEndsTheSession() throws Exception {
		registerAndLogin("alice");
		Answer<JSONObject> answer = new Answer<>();
		client.logout(answer);
		answer.value();
		Answer<Member> info = new Answer<>();
		client.getMemberInfo(info);
		// A call without a live session gets result 2, which reaches onFailure.
		assertEquals("onFailure 2", info.call());
	}

	@Test
	public void updateMemberChangesWhatGetMemberInfoGives() throws Exception {
		Member member = registerAndLogin("alice");
		member.setName("Alice");
		member.setTel("15500001234");
		member.setBirthday(DateUtil.parseDate("1980-02-03"));
		member.setDiabetes(true);
		Answer<Member> answer = new Answer<>();
		client.updateMember(member, answer);
		assertEquals("Alice", answer.value().getName());
		// The same Answer is reused: value() already took the update's reply, so the next one
		// belongs to this call.
		client.getMemberInfo(answer);
		Member stored = answer.value();
		assertEquals("15500001234", stored.getTel());
		assertEquals(member.getBirthday(), stored.getBirthday());
		assertTrue(stored.isDiabetes());
		assertTrue(stored.getUpdateTime() != null);
	}

	@Test
	public void updatePasswordLetsTheNewOneLogIn() throws Exception {
		registerAndLogin("alice");
		Answer<JSONObject> answer = new Answer<>();
		client.updatePassword("123456", "654321", answer);
		answer.value();
		Answer<Member> login = new Answer<>();
		client.login("alice", "654321", null, login);
		login.value();
	}

	@Test
	public void updatePasswordByVerificationCode() throws Exception {
		// The account is the phone number so that the reset, which finds members by it, can reach
		// this member.
		registerAndLogin("13200000000");
		Answer<JSONObject> code = new Answer<>();
		client.getVerification("13200000000", code);
		code.value();
		Answer<Member> answer = new Answer<>();
		// 1234 is the code the server gives out in getVerification.
		client.updatePasswordByVerificationCode("13200000000", "654321", "1234", answer);
		answer.value();
		client.login("13200000000", "654321", null, answer);
		answer.value();
	}

	@Test
	public void updateTelLetsTheNewNumberLogIn() throws Exception {
		registerAndLogin("alice");
		Answer<JSONObject> code = new Answer<>();
		client.getVerification("13300000000", code);
		code.value();
		Answer<Member> answer = new Answer<>();
		client.updateTel("1234", "13300000000", answer);
		assertEquals("13300000000", answer.value().getTel());
		// The server looks members up by account and then by tel, so the new number logs in.
		client.login("13300000000", "123456", null, answer);
		assertEquals("alice", answer.value().getAccount());
	}

	@Test
	public void isTelNumAvailableUntilTaken() throws Exception {
		Answer<JSONObject> answer = new Answer<>();
		client.isTelNumAvailable("13200000000", answer);
		answer.value();
		registerAndLogin("13200000000");
		client.isTelNumAvailable("13200000000", answer);
		// A number used as an account counts as taken, so the check now fails with result 1.
		assertEquals("onFailure 1", answer.call());
	}

	@Test
	public void saveMeasureWithItsWave() throws Exception {
		Member member = registerAndLogin("alice");
		Measure measure = new Measure();
		measure.setBpHigh((short) 123);
		measure.setMeasureTime(DateUtil.parseDate("2026-01-02 03:04:05"));
		measure.setWave(file("wave.data", "wave"));
		Answer<Measure> answer = new Answer<>();
		client.saveMeasure(measure, answer);
		Measure saved = answer.value();
		assertEquals(member.getId(), saved.getUid());
		assertEquals(123, saved.getBpHigh());
		assertEquals(measure.getMeasureTime(), saved.getMeasureTime());
		assertTrue(saved.getId() > 0 && saved.getSaveTime() != null && !saved.getWaveFile().isEmpty());
	}

	@Test
	public void listMeasureNewestFirst() throws Exception {
		registerAndLogin("alice");
		Answer<Measure> saved = new Answer<>();
		client.saveMeasure(new Measure(), saved);
		int first = saved.value().getId();
		client.saveMeasure(new Measure(), saved);
		int second = saved.value().getId();
		Answer<List<Measure>> answer = new Answer<>();
		client.listMeasure(0, 0, 10, answer);
		List<Measure> list = answer.value();
		assertEquals(2, list.size());
		assertEquals(second, list.get(0).getId());
		assertEquals(first, list.get(1).getId());
	}

	@Test
	public void listMeasureFetchesEveryPageOnce() throws Exception {
		registerAndLogin("alice");
		Answer<Measure> saved = new Answer<>();
		for (int i = 0; i < 5; i++) {
			client.saveMeasure(new Measure(), saved);
			saved.value();
		}
		Answer<List<Measure>> answer = new Answer<>();
		// Five measures at two per page make three pages of 2, 2 and 1 items. Each page is its own
		// onSuccess, read by the three value() calls below.
		client.listMeasure(0, 0, 2, answer);
		List<Integer> ids = new ArrayList<>();
		for (int page = 0; page < 3; page++)
			for (Measure m : answer.value())
				ids.add(m.getId());
		// No fourth callback may follow within a second, so no page was fetched twice.
		assertNull(answer.next(1000));
		// Sorting keeps the check independent of the order in which the pages arrive.
		ids.sort(null);
		assertEquals(List.of(1, 2, 3, 4, 5), ids);
	}

	@Test
	public void downloadWaveFileInBothForms() throws Exception {
		registerAndLogin("alice");
		Measure measure = new Measure();
		measure.setWave(file("wave.data", "wave bytes"));
		Answer<Measure> saved = new Answer<>();
		client.saveMeasure(measure, saved);
		int id = saved.value().getId();
		// The download folder does not exist yet; DownloadTask creates it.
		String dest = folder.getRoot() + "/download/";
		// Blocking form, run on this thread; the callback form below runs on the pool.
		File plain = client.downloadWaveFile(id, dest + "a.data");
		Answer<File> answer = new Answer<>();
		client.downloadWaveFile(id, dest + "b.data", answer);
		byte[] wave = "wave bytes".getBytes("UTF-8");
		assertArrayEquals(wave, Files.readAllBytes(plain.toPath()));
		assertArrayEquals(wave, Files.readAllBytes(answer.value().toPath()));
	}

	@Test
	public void uploadAvatarAndDownloadItInBothForms() throws Exception {
		registerAndLogin("alice");
		Answer<String> path = new Answer<>();
		client.uploadAvatar(file("avatar.png", "image"), path);
		// The server keeps the upload's extension in the avatar path.
		assertTrue(path.value().endsWith(".png"));
		File plain = client.downloadAvatarFile(folder.getRoot() + "/download/a.png");
		Answer<File> answer = new Answer<>();
		client.downloadAvatarFile(folder.getRoot() + "/download/b.png", answer);
		assertArrayEquals("image".getBytes("UTF-8"), Files.readAllBytes(plain.toPath()));
		assertArrayEquals("image".getBytes("UTF-8"), Files.readAllBytes(answer.value().toPath()));
	}

	// a LoginTask's after-task runs once the login has succeeded, and with its session
	private Answer<Object> loginThenGetMemberInfo(String password) throws Exception {
		Answer<Member> registered = new Answer<>();
		client.register("alice", "123456", null, registered);
		registered.value();
		// Built by hand with no listener, to test LoginTask's after-task on its own; addTask below
		// still gives it the client.
		LoginTask login = new LoginTask(host + "/member/login", "Post");
		login.setParam("account", "alice");
		login.setParam("password", password);
		Answer<Object> after = new Answer<>();
		// Forwards whatever the after-task gets, status and raw answer, into the Answer as a
		// success.
		login.setAfter(new JSONTask(host + "/member/getMemberInfo",
				(OnTaskFinishedListener<Object>) (stateCode, obj, task) -> after.onSuccess(stateCode, "", obj)));
		client.addTask(login);
		return after;
	}

	@Test
	public void loginTaskRunsItsAfterTask() throws Exception {
		// The raw answer is the parsed reply, and result 0 shows that the after-task ran with the
		// login's session.
		JSONObject info = (JSONObject) loginThenGetMemberInfo("123456").next(10000).value();
		assertEquals(0, info.getInt("result"));
	}

	@Test
	public void loginTaskSkipsItsAfterTaskWhenTheLoginFails() throws Exception {
		// With a wrong password nothing may arrive within a second.
		assertNull(loginThenGetMemberInfo("wrong").next(1000));
	}

	@Test
	public void failuresReachOnFailureWithTheServersResult() throws Exception {
		Answer<Measure> notLoggedIn = new Answer<>();
		client.saveMeasure(new Measure(), notLoggedIn);
		// Result 2 means no session; the failures below all carry result 1.
		assertEquals("not logged in", "onFailure 2", notLoggedIn.call());
		registerAndLogin("alice");
		Answer<Member> answer = new Answer<>();
		client.register("alice", "123456", null, answer);
		assertEquals("taken account", "onFailure 1", answer.call());
		client.login("alice", "wrong", null, answer);
		assertEquals("wrong password", "onFailure 1", answer.call());
		// No code has been asked for this number yet, so there is nothing to match.
		client.updateTel("1234", "13300000000", answer);
		assertEquals("no code asked for", "onFailure 1", answer.call());
		Answer<JSONObject> code = new Answer<>();
		client.getVerification("13300000000", code);
		code.value();
		client.updateTel("4321", "13300000000", answer);
		assertEquals("wrong code", "onFailure 1", answer.call());
	}

	@Test
	public void networkErrors() throws Exception {
		// Every method of this proxy returns false, so send reports onNetworkError without queuing
		// anything.
		client.setEvnCallback((EvnCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[]{EvnCallback.class}, (proxy, method, args) -> false)); // isNetworkConnected: false
		Answer<Member> answer = new Answer<>();
		client.register("alice", "123456", null, answer);
		assertEquals("onNetworkError -1", answer.call());
		assertNull(client.downloadAvatarFile(folder.getRoot() + "/a.png"));

		client.setEvnCallback(null);
		client.register("alice", "123456", null, answer);
		answer.value(); // the first register was never sent

		// With the server gone the connection is refused, and the client reports the same
		// onNetworkError -1 as when offline.
		server.stop();
		client.login("alice", "123456", null, answer);
		assertEquals("onNetworkError -1", answer.call());
	}

	@Test
	public void answerThatIsNotJSONIsAFormatError() throws Exception {
		// A bare server that answers every path with an HTML page, to give the client a reply that
		// is not JSON.
		HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		html.createContext("/", ex -> {
			// Length 0 means a chunked body of any length.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("<html>".getBytes("UTF-8"));
			ex.close();
		});
		html.start();
		client.setHost("http://localhost:" + html.getAddress().getPort());
		Answer<Member> answer = new Answer<>();
		client.getMemberInfo(answer);
		// JSONTask hands the HTML on as a String, which the callback gets as a format error.
		assertEquals("onJSONObjectFormatError", answer.call());
		html.stop(0);
	}
}
