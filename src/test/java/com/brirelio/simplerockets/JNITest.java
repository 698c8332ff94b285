/*
 * Drives the Java side of JNI on a launched MainActivity and checks what comes back, either
 * through NativeModule's record of native calls or through the intents the activity starts. Web
 * requests go to a local HttpServer that echoes the method and the body. Their answers arrive
 * after StartRequest returns, so answer polls the record until a call for that request id shows
 * up. Every other test checks its outcome at once.
 */
package com.brirelio.simplerockets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JNITest
{
	private MainActivity _activity;
	private HttpServer _server;

	@Before
	public void start() throws Exception
	{
		_activity = Launcher.Launch(null).get();
		// Launching records Initialize and other engine calls, and the record is static and
		// outlives each test, so clearing it leaves only the calls this test causes.
		NativeModule.Clear();
	}

	@After
	public void stopServer()
	{
		// Only the web request test creates a server; stop(0) closes it without waiting for open
		// exchanges.
		if (_server != null)
			_server.stop(0);
	}

	/** Waits, at most ten seconds, for the engine to hear of the request, and returns that call. */
	private static NativeModule.Call answer(int requestId) throws Exception
	{
		// 200 tries 50 ms apart make the ten seconds. A call matches on its first argument alone,
		// so any recorded call whose first argument equals the id counts as the answer.
		for (int i = 0; i < 200; i++)
		{
			for (NativeModule.Call call : NativeModule.Calls())
				if (call.args.length > 0 && call.args[0].equals(requestId))
					return call;
			Thread.sleep(50);
		}
		throw new AssertionError("no answer to request " + requestId);
	}

	@Test
	public void webRequestsGetAndPostAndFail() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back into url; a backlog of 0
		// takes the system default.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", exchange -> {
			byte[] reply;
			try (InputStream body = exchange.getRequestBody())
			{
				// The reply is the method, a space and the body, so a GET with no body reads "GET
				// " (4 bytes) and a POST shows its encoded form.
				reply = (exchange.getRequestMethod() + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
			// Only the path /missing gets a 404; every other path gets 200 with the echo.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		_server.start();
		String url = "http://127.0.0.1:" + _server.getAddress().getPort();

		JNI.StartRequest(1, "WebRequest", url + "/scores");
		// Lines after the URL, separated by CRLF, are alternating names and values; when present,
		// the request is sent as a POST of the form-encoded pairs, with spaces becoming plus
		// signs.
		JNI.StartRequest(2, "WebRequest", url + "/submit\r\nname\r\nJeb\r\nship\r\nOne Two");
		JNI.StartRequest(3, "WebRequest", url + "/missing");
		// A name with nothing after its trailing CRLF still goes out, as "name=".
		JNI.StartRequest(5, "WebRequest", url + "/submit\r\nname\r\n");

		// Answers are awaited by id, so the order in which they arrive does not matter.
		assertEquals("RequestComplete(1, GET , 4)", answer(1).toString());
		// 26 is "POST " (5) plus "name=Jeb&ship=One+Two" (21).
		assertEquals("RequestComplete(2, POST name=Jeb&ship=One+Two, 26)", answer(2).toString());
		assertEquals("RequestComplete(5, POST name=, 10)", answer(5).toString());
		// The 404 is not completed with its body; it is reported as a failure whose message names
		// FileNotFoundException.
		assertEquals("RequestFail", answer(3).name);
		assertTrue(answer(3).args[1].toString().contains("FileNotFoundException"));

		_server.stop(0);
		// With the server stopped the connection itself fails, which also ends in RequestFail.
		JNI.StartRequest(4, "WebRequest", url + "/gone");
		assertEquals("RequestFail", answer(4).name);
	}

	@Test
	public void adAndFormRequestsReachNothing()
	{
		JNI.StartRequest(5, "ManageAd", "Show");
		JNI.StartRequest(6, "ManageAd", "Hide");
		JNI.StartRequest(7, "FormRequest:Login", "user");

		// These request types are accepted and ignored: no engine call, no started activity, and
		// the activity keeps running.
		assertTrue(NativeModule.Calls().isEmpty());
		assertNull(shadowOf(_activity).getNextStartedActivity());
		assertFalse(_activity.isFinishing());
	}

	@Test
	public void openWebsiteStartsView()
	{
		JNI.OpenWebsite("http://localhost/help");

		Intent started = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://localhost/help", started.getDataString());
	}

	@Test
	public void sendEmailStartsMailtoOrShowsError()
	{
		JNI.SendEmail("pilot@localhost", "crew@localhost", "Fuel & #1", "Rocket? 100%");
		Intent started = shadowOf(_activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, started.getAction());
		// The addresses go in as they are, while subject and body are percent-encoded: space as
		// %20, & as %26, # as %23, ? as %3F and % as %25.
		assertEquals("mailto:pilot@localhost?cc=crew@localhost&subject=Fuel%20%26%20%231&body=Rocket%3F%20100%25", started.getDataString());
		assertNull(Launcher.DialogMessage());

		// From here Robolectric refuses any intent that no activity resolves, so the mailto finds
		// no app and a dialog takes its place without finishing the activity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		JNI.SendEmail("", "", "Hi", "Rocket");
		assertEquals("No email apps were found.", Launcher.DialogMessage());
		assertFalse(_activity.isFinishing());
	}

	@Test
	public void quitAppFinishesActivity()
	{
		JNI.QuitApp();

		assertTrue(_activity.isFinishing());
	}

	@Test
	public void newUUIDIsRandom()
	{
		String first = JNI.NewUUID(), second = JNI.NewUUID();

		// The round trip through UUID.fromString gives back the same string only if it is in
		// canonical lower-case form.
		assertEquals(first, UUID.fromString(first).toString());
		assertNotEquals(first, second);
	}
}
