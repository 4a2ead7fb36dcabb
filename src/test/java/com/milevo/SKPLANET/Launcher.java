package com.milevo.SKPLANET;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PlatformServer;
import standin.PlatformWebServer;
import standin.SignInServices;

/**
 * Starts the game under Robolectric, the host: Greeny is launched against a stand-in download
 * server, and the main looper is idled until the resource download ends. Then it does the
 * engine's part: it calls, in order, the HSPInterface static methods named as its arguments,
 * each followed by its own arguments (for example {@code GuestLogin true ReportScore 1 500}); a
 * name {@code Class.method} calls that game shell class's method instead (for example
 * {@code EffectSound.playEffect sfx/click.wav 1.0}), idling the main looper after each, so that
 * every line the engine stand-in prints shows. The calls come from its arguments or the
 * launcher.calls property; without either it runs a default session.
 */
public class Launcher {

	private static final String DEFAULT_CALLS = "GuestLogin true LoadHSPProfile GetMyName GetHSPMemberNo "
			+ "ReportScore 1 500 MappingToAccount GetLoginType GetFriendsList true LoadRanking 1 RequestProductInfos "
			+ "PurchaseProduct gem10 RequestDeliveryProduct true GetSystemDate";

	/**
	 * Runs Run through JUnitCore, and so under Robolectric; the exit code is 0 only when the run
	 * passed.
	 */
	public static void main(String[] args) {
		// Arguments take precedence over the launcher.calls property; joining them with spaces
		// lets the run split them back into the same tokens.
		String calls = args.length > 0 ? String.join(" ", args) : System.getProperty("launcher.calls", "");
		// JUnit builds Run itself, so the call list reaches it through this property; a blank list
		// falls back to the default session.
		System.setProperty("launcher.calls", calls.trim().isEmpty() ? DEFAULT_CALLS : calls);
		Result result = new JUnitCore().run(Run.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * The game server's data: the product catalogue and members with Facebook friends; and the
	 * device's Facebook account, whose friends they are.
	 */
	static void seedPlatform() {
		// The friends list is stored under this account's id below, so the two ids must stay
		// equal.
		SignInServices.facebookAccount = new SignInServices.Account("fb-1001", "Greeny Kim");
		PlatformServer.products.put("gem10", new PlatformServer.Product("gem10", "10 Gems", "KRW", 1100, "10 gems"));
		PlatformServer.products.put("gem50", new PlatformServer.Product("gem50", "50 Gems", "KRW", 5000, "50 gems"));
		List<PlatformServer.Friend> friends = new ArrayList<>();
		String[][] people = {{"fb-2001", "Minji", "3200"}, {"fb-2002", "Jun", "4100"}};
		for (String[] person : people) {
			friends.add(new PlatformServer.Friend(person[0], person[1], "https://graph.facebook.example/" + person[0]));
			// Each friend is also signed in as a member with a weekly score, so friend rankings
			// have entries; Minji, for example, reports 3200.
			PlatformServer.Member member = PlatformServer.signIn("facebook:" + person[0]);
			member.nickname = person[1];
			PlatformServer.reportScore(1, "WEEKLY", member.memberNo, Long.parseLong(person[2]));
		}
		PlatformServer.facebookFriends.put("fb-1001", friends);
	}

	/**
	 * Twenty rounds of idling with a 25 ms sleep, about half a second, so work that other threads
	 * post to the main looper also runs and prints.
	 */
	private static void settle() throws InterruptedException {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** HSPInterface's static method {@code name}, or, for {@code Class.name}, that game shell class's. */
	private static Method method(String name) throws ClassNotFoundException {
		int dot = name.indexOf('.');
		// With no dot, dot is -1 and substring(dot + 1) below is the whole name.
		Class<?> owner = dot < 0 ? HSPInterface.class : Class.forName("com.milevo.SKPLANET." + name.substring(0, dot));
		for (Method method : owner.getMethods()) {
			// The first public static method of that name wins, so with overloads the choice
			// follows getMethods order, which is unspecified.
			if (method.getName().equals(name.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Only boolean, int, float and List parameters are parsed; any other type gets the token as a
	 * String. A List token splits on commas and cannot hold spaces.
	 */
	private static Object convert(String value, Class<?> type) {
		if (type == boolean.class) {
			return Boolean.parseBoolean(value);
		} else if (type == int.class) {
			return Integer.parseInt(value);
		} else if (type == float.class) {
			return Float.parseFloat(value);
		} else if (type == List.class) {
			return Arrays.asList(value.split(","));
		}
		return value;
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {

		@Test
		public void run() throws Exception {
			seedPlatform();
			PlatformWebServer platformWeb = new PlatformWebServer();
			DownloadSite site = new DownloadSite();
			site.put("title.png", DownloadSite.png(0x3366cc), "1");
			site.put("stage1.png", DownloadSite.png(0x33aa55), "1");

			Greeny greeny = Robolectric.buildActivity(Greeny.class).setup().get();
			// An installed app is signed; Robolectric's package has no signatures.
			shadowOf(greeny.getPackageManager()).getInternalMutablePackageInfo(greeny.getPackageName()).signatures =
					new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02})};
			String outcome = DownloadSite.awaitDownloadEnd();
			site.server.stop();
			System.out.println("server requests: " + site.server.requests);
			System.out.println(outcome == null ? "Download did not end" : outcome);
			for (File file : site.localDir.listFiles()) {
				System.out.println("written: " + file + " (" + file.length() + " bytes)");
			}

			// Each name is followed by exactly as many tokens as its method has parameters; a
			// two-parameter method uses three tokens.
			List<String> tokens = Arrays.asList(System.getProperty("launcher.calls").trim().split("\\s+"));
			for (int i = 0; i < tokens.size();) {
				Method method = method(tokens.get(i));
				if (method == null) {
					throw new IllegalArgumentException("no static method " + tokens.get(i));
				}
				Class<?>[] types = method.getParameterTypes();
				Object[] values = new Object[types.length];
				for (int p = 0; p < types.length; p++) {
					// If fewer tokens remain than parameters, tokens.get throws and the run fails.
					values[p] = convert(tokens.get(i + 1 + p), types[p]);
				}
				System.out.println("> " + String.join(" ", tokens.subList(i, i + 1 + types.length)));
				Object value = method.invoke(null, values);
				if (method.getReturnType() != void.class) {
					System.out.println("< " + value);
				}
				settle();
				// Skips the name and its arguments, landing on the next method name.
				i += 1 + types.length;
			}
			platformWeb.stop();
		}
	}
}
