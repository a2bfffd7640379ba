/*
 * Runs AdVision inside a Robolectric Activity against a local HTTP server that serves ad JSON and
 * images from a per-test copy of stubs/ads. It checks request headers, drawing, retry timers, taps
 * and stopping through the view's public counters, the server's request log and recording
 * canvases. Each test attaches the view and makes the window visible to start the ad cycle. It
 * then alternates real sleeps, for the view's background threads, with advances of the main
 * looper, for its timers and posts. Long timers are ended early through their shadows, and every
 * test ends by hiding the window and checking that no URL was opened on the main thread.
 */
package com.ixritia.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServer;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

/** AdVision's jobs, with an Activity hosting it and the stand-in ad server (stubs/ads) answering. */
@RunWith(RobolectricTestRunner.class)
public class AdVisionTest {

	/**
	 * The two rows the text ad is expected to be drawn in.
	 */
	private static final String TEXT_ROW1 = "AdVisionのテキスト広告です。タップす";
	private static final String TEXT_ROW2 = "ると広告のページが開きます。";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AdServer server;
	private Activity activity;
	private AdVision ad;
	/**
	 * Listener calls in order: "received", or the error string passed to onNoReceiveAd.
	 */
	private final List<String> heard = new ArrayList<String>();
	private ProxySelector proxies;
	/**
	 * URIs whose proxy was asked for on the main looper's thread.
	 */
	private final List<String> fetchedOnMainThread = new ArrayList<String>();

	@Before
	public void startServer() throws IOException {
		// A fresh copy lets tests rewrite or delete served files without touching stubs/ads.
		copy(new File("stubs/ads"), folder.getRoot());
		server = new AdServer(folder.getRoot());
		server.start();
		// every connection, a URL's or a socket's, asks for its proxy on the thread that opens it
		proxies = ProxySelector.getDefault();
		// The selector always returns a direct connection; it is installed only to record which
		// thread opens each connection.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) {
					fetchedOnMainThread.add(uri.toString());
				}
				return Collections.singletonList(Proxy.NO_PROXY);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void stopServer() {
		// the window goes away with the test: the ad cycle stops
		windowVisibility(View.GONE);
		// Stopped after the window is hidden, so the cycle sends nothing more to it.
		server.stop();
		ProxySelector.setDefault(proxies);
		// Android forbids the network on the main thread
		assertEquals(Collections.emptyList(), fetchedOnMainThread);
	}

	/**
	 * Recursive; Files.copy fails on an existing target, which cannot happen in the new temporary
	 * folder.
	 */
	private static void copy(File from, File to) throws IOException {
		for (File file : from.listFiles()) {
			File target = new File(to, file.getName());
			if (file.isDirectory()) {
				target.mkdir();
				copy(file, target);
			} else {
				Files.copy(file.toPath(), target.toPath());
			}
		}
	}

	/**
	 * The server reads files on each request, so a later request sees the new content.
	 */
	private void write(String name, String content) throws IOException {
		Files.write(new File(folder.getRoot(), name).toPath(), content.getBytes("UTF-8"));
	}

	// as the README's example: an Activity whose content holds an AdVision
	private void attach(String sid) {
		// setup takes the Activity through create, start and resume.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ad = new AdVision(activity, null);
		// Nothing is fetched before the window is visible, so setting the listener after AdStart
		// misses no event.
		ad.AdStart(sid);
		ad.setAdVisionListener(new AdVisionListener() {
			public void onReceiveAd() {
				heard.add("received");
			}

			public void onNoReceiveAd(String error) {
				heard.add(error);
			}
		});
		LinearLayout layout = new LinearLayout(activity);
		layout.addView(ad);
		activity.setContentView(layout);
		// Runs whatever setContentView posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the window manager's part: Robolectric never shows the window
	private void windowVisibility(int visibility) {
		// Dispatched down from the decor view, so AdVision gets the change as its window's
		// visibility.
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(visibility);
	}

	private void show(String sid) {
		attach(sid);
		windowVisibility(View.VISIBLE);
	}

	// plays the main looper while the ad cycle's threads run
	private static void play(long millis) throws InterruptedException {
		// Real time first, so background threads make progress, then the same span of looper time,
		// so timers that fall due fire.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void until(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 s, playing 50 ms per check.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			play(50);
		}
	}

	// the display timer starts on the tick after an ad is shown
	private boolean shown() {
		return ad.display_counter != null;
	}

	/**
	 * Compares the path only, so requests with any query count.
	 */
	private int asked(String path) {
		int n = 0;
		for (int i = 0; i < server.requests.size(); i++) {
			n += server.requests.get(i).getRequestURI().getPath().equals(path) ? 1 : 0;
		}
		return n;
	}

	// once what is under way is played, no tick is posted any more
	private static boolean stopped() throws InterruptedException {
		// True when, after the play and a further real wait, nothing due is left queued on the
		// main looper.
		play(800);
		Thread.sleep(600);
		return shadowOf(Looper.getMainLooper()).isIdle();
	}

	private static void finish(CountDownTimer timer) {
		// Runs onFinish now, without waiting out the timer.
		shadowOf(timer).invokeFinish();
	}

	private static long millis(CountDownTimer timer) {
		// The duration the timer was created with.
		return shadowOf(timer).getMillisInFuture();
	}

	private ShadowCanvas drawnText() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888));
		ad.draw(canvas);
		return shadowOf(canvas);
	}

	private Bitmap drawn() {
		// Reads real pixels, so the tests that use it run in NATIVE graphics mode.
		Bitmap bitmap = Bitmap.createBitmap(ad.getWidth(), ad.getHeight(), Bitmap.Config.ARGB_8888);
		ad.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void adIsAskedForWithTheDeviceHeadersOnceTheWindowIsVisible() throws Exception {
		attach("my app");
		play(1000);
		// An attached view in a window that was never shown asks for nothing.
		assertEquals(0, server.requests.size());

		windowVisibility(View.VISIBLE);
		until(() -> server.requests.size() > 0);
		// The sid is sent URL-encoded, a space as %20.
		assertEquals("/sp_ad/sp/ad2.jsp?sid=my%20app", server.requests.get(0).getRequestURI().toString());
		Headers headers = server.requests.get(0).getRequestHeaders();
		// Only present; its value is not checked.
		assertNotNull(headers.getFirst("yichaadv-uid"));
		assertEquals("Android", headers.getFirst("yichaadv-sys"));
		assertEquals(activity.getPackageName(), headers.getFirst("yichaadv-appid"));
		assertEquals(Build.MODEL, headers.getFirst("yichaadv-model"));
		assertEquals(Build.VERSION.RELEASE, headers.getFirst("yichaadv-osver"));
		assertEquals("1.1.1", headers.getFirst("yichaadv-sdkver"));
	}

	@Test
	public void textAdIsDrawnWithItsIconLogoAndTextInTwoRowsOfItsColour() throws Exception {
		show("text");
		until(this::shown);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Icon and logo are each fetched once.
		assertEquals(1, asked("/advision/images/icon.png"));
		assertEquals(1, asked("/advision/images/t000_0.png"));

		ShadowCanvas canvas = drawnText();
		// the icon centred in the view's height, then the logo over the whole view
		assertTrue(canvas.getDescription().endsWith("\nBitmap at (5,5)\nBitmap"));
		assertEquals(2, canvas.getTextHistoryCount());
		assertEquals(TEXT_ROW1, canvas.getDrawnTextEvent(0).text);
		assertEquals(TEXT_ROW2, canvas.getDrawnTextEvent(1).text);
		// For a 48-pixel view the rows sit at y = 22 and y = 38.
		assertEquals(ad.getHeight() * 11 / 24, canvas.getDrawnTextEvent(0).y, 0);
		assertEquals(ad.getHeight() * 19 / 24, canvas.getDrawnTextEvent(1).y, 0);
		// The ad's colour, drawn fully opaque.
		assertEquals(0xffffff66, canvas.getDrawnTextEvent(0).paint.getColor());

		// without its logo, it is drawn all the same
		windowVisibility(View.GONE);
		// Hiding the window stops the cycle before the logo is removed; show then builds a new
		// Activity and view.
		new File(folder.getRoot(), "advision/images/t000_0.png").delete();
		show("text");
		until(this::shown);
		assertEquals(2, drawnText().getTextHistoryCount());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bannerIsScaledToTheView() throws Exception {
		show("banner");
		until(this::shown);
		// the 160x24 image, red then blue, fills the 320x48 view
		assertEquals(320, ad.getWidth());
		assertEquals(48, ad.getHeight());
		Bitmap bitmap = drawn();
		// Sampled at mid-height, one point near each edge.
		assertEquals(0xffff0000, bitmap.getPixel(10, 24));
		assertEquals(0xff0000ff, bitmap.getPixel(310, 24));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void animatedAdIsDecodedAndItsFramesDrawnInTurn() throws Exception {
		// Type 2, and Type 1 with ImgType gif: frames orange, purple, teal, 400 ms each
		List<Integer> frames = Arrays.asList(0xffff8000, 0xff8000ff, 0xff00a0a0, 0xffff8000, 0xff8000ff);
		// The same GIF behind both sids; the window is hidden after each.
		for (String sid : new String[] { "anim", "gifbanner" }) {
			show(sid);
			List<Integer> seen = new ArrayList<Integer>();
			List<Long> times = new ArrayList<Long>();
			until(() -> {
				int colour = drawn().getPixel(100, 20);
				// Notes the first time each frame colour is seen.
				if (frames.contains(colour) && !seen.contains(colour)) {
					seen.add(colour);
					times.add(System.currentTimeMillis());
				}
				return seen.size() == 3;
			});
			// in turn, the middle one for its 400 ms
			assertTrue(Collections.indexOfSubList(frames, seen) >= 0);
			// The third colour came at least 400 ms after the first, so the middle frame stayed
			// its full delay.
			assertTrue(times.get(2) - times.get(0) >= 400);
			windowVisibility(View.GONE);
		}
		// Fetched once per sid.
		assertEquals(2, asked("/advision/images/anim.gif"));
	}

	@Test
	public void noAdIsHeardOnceAndAskedAgainAfterThreeMinutes() throws Exception {
		show("later");
		until(() -> ad.request_noad_error_counter != null);
		play(1000);
		// A single no-ad report, not one per retry.
		assertEquals(Arrays.asList("there is no ad"), heard);
		assertEquals(180000, millis(ad.request_noad_error_counter));

		// The next request for this sid gets the text ad.
		write("later.json", new String(Files.readAllBytes(new File("stubs/ads/text.json").toPath()), "UTF-8"));
		// Ending the timer asks again at once.
		finish(ad.request_noad_error_counter);
		until(this::shown);
		assertEquals(Arrays.asList("there is no ad", "received"), heard);
	}

	@Test
	public void typeMinusOneStopsTheCycle() throws Exception {
		write("end.json", "{\"Type\":\"-1\"}");
		show("end");
		until(() -> server.requests.size() == 1);
		assertTrue(stopped());
		// No request follows the Type -1 reply.
		assertEquals(1, server.requests.size());
		assertTrue(heard.isEmpty());
		// Type -1 is not treated as "no ad": no retry timer is set.
		assertNull(ad.request_noad_error_counter);
	}

	@Test
	public void failuresAreAskedAgainAfterThirtySecondsOrThreeMinutes() throws Exception {
		// a reply that isn't an ad
		write("flaky.json", "not an ad");
		show("flaky");
		until(() -> ad.request_getad_fault_counter != null);
		// A reply that is not an ad waits 30 s.
		assertEquals(30000, millis(ad.request_getad_fault_counter));

		// a banner whose image is missing
		write("flaky.json", "{\"Type\":\"1\",\"ImgType\":\"png\",\"ImgUrl\":\"http://adimages.example/none.png\","
				+ "\"Color\":\"000000\",\"Url\":\"http://adserver.example/click/banner.json\"}");
		finish(ad.request_getad_fault_counter);
		until(() -> ad.request_getad_fault_counter != null);
		// The image is asked for once; its 404 sets the fault timer again.
		assertEquals(1, asked("/none.png"));

		// the server unreachable
		server.stop();
		finish(ad.request_getad_fault_counter);
		until(() -> ad.request_connect_error_counter != null);
		// An unreachable server sets both connect-error timers to three minutes and clears the
		// fault timer.
		assertEquals(180000, millis(ad.request_connect_error_counter));
		assertEquals(180000, millis(ad.display_connect_error_counter));
		assertNull(ad.request_getad_fault_counter);

		// Server back and the sid answering with a banner: ending both timers brings an ad.
		server.start();
		write("flaky.json", new String(Files.readAllBytes(new File("stubs/ads/banner.json").toPath()), "UTF-8"));
		finish(ad.request_connect_error_counter);
		finish(ad.display_connect_error_counter);
		until(this::shown);
	}

	@Test
	public void nextAdIsAskedFor27SecondsInAndShownWhenTheDisplayEnds() throws Exception {
		show("text");
		until(this::shown);
		// The next ad is fetched 27 s into a 30 s display.
		assertEquals(27000, millis(ad.next_ad_counter));
		assertEquals(30000, millis(ad.display_counter));

		write("text.json", "{\"Type\":\"0\",\"Icon\":\"http://adimages.example/advision/images/icon.png\","
				+ "\"Text0\":\"Next ad\",\"TextColor\":\"FFFFFF\",\"Color\":\"000000\",\"Url\":\"\"}");
		finish(ad.next_ad_counter);
		// Waits for the second ad request and for its reply to be stored.
		until(() -> asked("/sp_ad/sp/ad2.jsp") == 2 && !ad.jsonTask.getJsonResult().equals(""));
		play(500);
		// The fetched ad waits; the current one is still drawn.
		assertEquals(TEXT_ROW1, drawnText().getDrawnTextEvent(0).text);

		// Ending the display shows the ad fetched ahead.
		finish(ad.display_counter);
		until(() -> drawnText().getDrawnTextEvent(0).text.equals("Next ad"));
	}

	@Test
	public void tapOpensTheAdPageAndNothingWithoutAdUrl() throws Exception {
		show("text");
		until(this::shown);
		// Tapping asks the ad's click URL on the server, click/text.json.
		ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// the page opens once the reply has come
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The landing URL comes from the click reply.
		assertEquals("http://adserver.example/landing/text.html", intent.getDataString());

		// A click reply with no URL.
		write("click/text.json", "{}");
		ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		until(() -> asked("/click/text.json") == 2);
		play(500);
		// Nothing is started for it.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void hiddenWindowOrDetachedViewStopsEveryTimerAndHidesTheAd() throws Exception {
		show("text");
		until(this::shown);
		// Kept to check that these very timers were cancelled.
		CountDownTimer next = ad.next_ad_counter;
		CountDownTimer first = ad.display_counter;
		windowVisibility(View.GONE);
		assertTrue(shadowOf(next).isCancelled());
		assertTrue(shadowOf(first).isCancelled());
		// Hidden as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertTrue(stopped());

		// visible again: the cycle starts over
		windowVisibility(View.VISIBLE);
		// A new display timer shows that a new ad was shown.
		until(() -> shown() && ad.display_counter != first);
		assertEquals(View.VISIBLE, ad.getVisibility());
		// Visible again, it asks for a fresh ad.
		assertEquals(2, asked("/sp_ad/sp/ad2.jsp"));

		CountDownTimer display = ad.display_counter;
		// Replacing the content detaches the view, which cancels its display timer as hiding does.
		activity.setContentView(new View(activity));
		assertTrue(shadowOf(display).isCancelled());
		assertTrue(stopped());
	}
}
