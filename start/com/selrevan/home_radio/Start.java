package com.selrevan.home_radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import speaker.Speaker;
import tags.TagReader;

/**
 * The app's start under Robolectric, its host: builds App and Main from the manifest, runs the main looper in
 * real time and prints what the screen shows whenever it changes (the windows from the bottom up: tabs, list
 * rows, player fields, dialogs, popups), with toasts and the intents that the app starts. It reads a user's
 * actions from standard input, one a line:
 *   tap TEXT     tap the view or list row showing TEXT (topmost window first)
 *   hold TEXT    long-press that list row
 *   type HINT=TEXT  enter TEXT into the edit field whose hint is HINT (=TEXT: into any field shown)
 *   link URL     follow a link in the open web page (the station listing or the image search)
 *   pick FILE    answer the file chooser that the app opened with FILE
 *   seek N       drag the topmost seek bar shown to N, in its own units
 *   home         the device's Home key (the app's HomeScreen starts when it is the home screen)
 *   return       back to the app after home
 *   network TYPE the host's active network becomes wifi, ethernet, mobile or none, and the host says so
 *   back | key up | key down | key longup | key longdown | wait SECONDS | quit
 * Usage: ./start.sh [SECONDS], which ends after SECONDS when given, else at "quit" or the end of input.
 */
public class Start {
	public static void main(String[] args) {
		String secs = args.length > 0 ? args[0] : "0";
		System.setProperty("start.seconds", secs);
		for (Failure f : new JUnitCore().run(Run.class).getFailures()) {
			System.out.println("stopped: " + f.getTrace());
		}
		System.exit(0);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = TagReader.class)
	public static class Run {
		private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
		private ActivityController<Main> ctl;
		private Activity main;
		private final long t0 = real();

		@Test
		public void run() throws Exception {
			Speaker.install();
			Thread reader = new Thread(() -> {
				try (BufferedReader br = new BufferedReader(new InputStreamReader(System.in))) {
					for (String l; (l = br.readLine()) != null; ) input.add(l.trim());
				} catch (Exception ignored) {
				}
				input.add("eof");
			});
			reader.setDaemon(true);
			reader.start();
			Environment.getExternalStorageDirectory().mkdirs(); // the device's storage, and YouTube on it
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.setApplicationIcon("com.google.android.youtube", new android.graphics.drawable.ColorDrawable());
			main = (ctl = Robolectric.buildActivity(Main.class).setup()).get();
			long end = Long.parseLong(System.getProperty("start.seconds")) * 1000;
			String shown = "";
			int shownToasts = 0;
			long last = real(), waitUntil = 0;
			while (end == 0 || real() - t0 < end) {
				long now = real();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
				last = now;
				String screen = screen();
				if (!screen.equals(shown)) print(shown = screen);
				List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
				for (; shownToasts < toasts.size(); shownToasts++) print("toast: " + text(toasts.get(shownToasts)));
				for (Intent in; (in = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
					print("started: " + in.getAction() + " " + (in.getData() != null ? in.getData() : "")
							+ (in.getExtras() != null ? " " + in.getExtras() : ""));
				if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
					print("the app has ended its process (start it again)");
					break;
				}
				String cmd = null;
				if (now < waitUntil) Thread.sleep(50);
				else cmd = input.poll(50, TimeUnit.MILLISECONDS);
				if (cmd == null) continue;
				if (cmd.equals("quit") || cmd.equals("eof") && end == 0) break;
				if (cmd.startsWith("wait ")) waitUntil = now + (long) (Double.parseDouble(cmd.substring(5)) * 1000);
				else if (!cmd.isEmpty() && !cmd.equals("eof")) {
					print("> " + cmd);
					try {
						act(cmd);
					} catch (RuntimeException e) {
						print("could not: " + e);
					}
					if (main.isFinishing()) {
						print("the app has closed");
						break;
					}
				}
			}
		}

		private static String text(Toast t) throws ReflectiveOperationException {
			Field f = ShadowToast.class.getDeclaredField("text");
			f.setAccessible(true);
			return (String) f.get(Shadow.extract(t));
		}

		/** Real time: under Robolectric System.currentTimeMillis() gives the looper's clock */
		private static long real() {
			return java.time.Instant.now().toEpochMilli();
		}

		private void print(String s) {
			System.out.printf(Locale.US, "[%6.1fs] %s%n", (real() - t0) / 1000.0, s);
		}

		private void act(String cmd) {
			String arg = cmd.indexOf(' ') == -1 ? "" : cmd.substring(cmd.indexOf(' ') + 1);
			switch (cmd.split(" ")[0]) {
				case "tap":
				case "hold":
					if (!touch(arg, cmd.startsWith("hold"))) print("nothing shows " + arg);
					break;
				case "type":
					String[] kv = arg.split("=", 2);
					for (View v : views(roots()))
						if (v instanceof EditText && (kv[0].isEmpty() || kv[0].equals(String.valueOf(((EditText) v).getHint()))))
							((EditText) v).setText(kv[1]);
					break;
				case "link":
					for (View v : views(roots()))
						if (v instanceof WebView)
							shadowOf((WebView) v).getWebViewClient().shouldOverrideUrlLoading((WebView) v, arg);
					break;
				case "pick":
					Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
					shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(arg))));
					break;
				case "back": // to the window on top: a popup or dialog closes, else the app goes back
					List<View> rs = roots();
					View top = rs.get(rs.size() - 1);
					if (top == main.getWindow().getDecorView()) main.onBackPressed();
					else for (int a : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
						top.dispatchKeyEvent(new KeyEvent(a, KeyEvent.KEYCODE_BACK));
					break;
				case "key":
					int code = arg.endsWith("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN;
					long t = SystemClock.uptimeMillis();
					KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0);
					main.dispatchKeyEvent(down);
					if (arg.startsWith("long"))
						main.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 500, 1, KeyEvent.FLAG_LONG_PRESS));
					main.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_UP, code, 0));
					break;
				case "seek": // as a finger: start of touch, progress from the user, end of touch
					SeekBar bar = null;
					for (View v : views(roots())) if (v instanceof SeekBar) bar = (SeekBar) v;
					if (bar == null) {
						print("no seek bar shows");
						break;
					}
					ReflectionHelpers.callInstanceMethod(bar, "onStartTrackingTouch");
					ReflectionHelpers.callInstanceMethod(bar, "setProgressInternal", ClassParameter.from(int.class, Integer.parseInt(arg)),
							ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
					ReflectionHelpers.callInstanceMethod(bar, "onStopTrackingTouch");
					break;
				case "home": // the app leaves the screen; then the host starts its home screen, as a launcher would
					ctl.pause().stop();
					main.getWindow().getDecorView().setVisibility(View.INVISIBLE);
					Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
					ResolveInfo ri = main.getPackageManager().resolveActivity(home, 0);
					if (ri == null || !ri.activityInfo.name.equals(HomeScreen.class.getName())) break;
					ActivityController<HomeScreen> hs = Robolectric.buildActivity(HomeScreen.class, home).create(); // it finishes there
					Intent started = shadowOf(hs.get()).getNextStartedActivity();
					hs.destroy();
					print("started: " + started.getComponent().getShortClassName());
					if (!started.getComponent().getClassName().equals(Main.class.getName())) break;
					// what it started is carried out: Main comes back, as on return
				case "return":
					ctl.restart().resume().visible();
					break;
				case "network":
					ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
					Integer type = Map.of("wifi", ConnectivityManager.TYPE_WIFI, "ethernet", ConnectivityManager.TYPE_ETHERNET,
							"mobile", ConnectivityManager.TYPE_MOBILE).get(arg);
					if (type == null && !arg.equals("none")) {
						print("unknown: " + cmd);
						break;
					}
					if (type == null) shadowOf(cm).clearAllNetworks();
					else shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
							type, 0, true, NetworkInfo.State.CONNECTED));
					main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
					break;
				default:
					print("unknown: " + cmd);
			}
		}

		/** Taps or long-presses the topmost view or list row that shows text */
		private boolean touch(String text, boolean hold) {
			List<View> roots = roots();
			for (int r = roots.size(); --r >= 0; ) {
				for (View v : views(List.of(roots.get(r)))) {
					if (v instanceof AdapterView) {
						AdapterView<?> av = (AdapterView<?>) v;
						for (int i = 0; i < av.getCount(); i++) {
							View row = av.getAdapter().getView(i, null, av);
							if (!shows(row, text)) continue;
							if (hold) av.getOnItemLongClickListener().onItemLongClick(av, row, i, av.getItemIdAtPosition(i));
							else av.performItemClick(row, i, av.getItemIdAtPosition(i));
							return true;
						}
					} else if (shows(v, text) && !(v instanceof ViewGroup)) {
						// the touch goes to the view, or to the first clickable view around it
						while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
						if (v.isClickable() && v.isEnabled()) return hold ? v.performLongClick() : v.performClick();
					}
				}
			}
			return false;
		}

		/** Whether v or a view in it shows text, or has it as its description */
		private static boolean shows(View v, String text) {
			for (View c : views(List.of(v)))
				if (c instanceof TextView && text.equalsIgnoreCase(((TextView) c).getText().toString())
						|| text.equalsIgnoreCase(String.valueOf(c.getContentDescription()))) return true;
			return false;
		}

		/** The windows from the bottom up: the activity, then dialogs and popups */
		@SuppressWarnings("unchecked")
		private List<View> roots() {
			try {
				Field f = WindowManagerGlobal.class.getDeclaredField("mViews");
				f.setAccessible(true);
				return new ArrayList<>((List<View>) f.get(WindowManagerGlobal.getInstance()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		private static List<View> views(List<View> roots) {
			List<View> all = new ArrayList<>();
			for (View v : roots) collect(v, all);
			return all;
		}

		private static void collect(View v, List<View> all) {
			if (v.getVisibility() != View.VISIBLE) return;
			all.add(v);
			if (v instanceof ViewGroup && !(v instanceof AdapterView))
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), all);
		}

		private String screen() {
			StringBuilder sb = new StringBuilder();
			for (View root : roots()) {
				sb.append("\n  ----");
				dump(root, sb, "\n  ");
			}
			return sb.toString();
		}

		/** A horizontal row of views on one line, anything else one line a view; a list a line a row */
		private void dump(View v, StringBuilder sb, String nl) {
			if (v.getVisibility() != View.VISIBLE) return;
			if (v instanceof AdapterView) {
				AdapterView<?> av = (AdapterView<?>) v;
				for (int i = 0; i < av.getCount(); i++) {
					View row = av.getAdapter().getView(i, null, av);
					String l = line(row);
					boolean on = row.isActivated() || av instanceof ListView && ((ListView) av).isItemChecked(i);
					if (!l.isEmpty()) sb.append(nl).append(on ? "> " : "- ").append(l);
				}
			} else if (v instanceof ViewGroup && !(v instanceof WebView)) {
				ViewGroup g = (ViewGroup) v;
				if (g instanceof LinearLayout && ((LinearLayout) g).getOrientation() == LinearLayout.HORIZONTAL) {
					String l = line(g);
					if (!l.isEmpty()) sb.append(nl).append(l);
				} else {
					for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb, nl);
				}
			} else {
				String l = line(v);
				if (!l.isEmpty()) sb.append(nl).append(l);
			}
		}

		/** What a view and the views in it show, on one line */
		private static String line(View v) {
			StringBuilder sb = new StringBuilder();
			for (View c : views(List.of(v))) {
				String s = null;
				if (c instanceof CompoundButton) s = ((CompoundButton) c).isChecked() ? "[on]" : "[off]";
				else if (c instanceof Button) s = "[" + ((Button) c).getText() + (c.isActivated() ? "*" : "") + (c.isEnabled() ? "" : " off") + "]";
				else if (c instanceof EditText) s = ((EditText) c).getHint() + ": " + ((EditText) c).getText();
				else if (c instanceof TextView && ((TextView) c).length() > 0) s = ((TextView) c).getText() + (c.getAlpha() < 0.5f ? " (dim)" : "");
				else if (c instanceof ImageButton && c.getContentDescription() != null) s = "[" + c.getContentDescription() + "]";
				else if (c instanceof SeekBar) s = "(" + ((SeekBar) c).getProgress() + "/" + ((SeekBar) c).getMax() + ")";
				else if (c instanceof RatingBar) s = "*" + ((RatingBar) c).getRating();
				else if (c instanceof ProgressBar) s = "(busy)";
				else if (c instanceof WebView) s = "(web page " + ((WebView) c).getUrl() + ")";
				else if (c instanceof ImageView && ((ImageView) c).getDrawable() instanceof BitmapDrawable) {
					BitmapDrawable d = (BitmapDrawable) ((ImageView) c).getDrawable();
					if (d.getBitmap() != null) s = "(image " + d.getBitmap().getWidth() + "x" + d.getBitmap().getHeight() + ")";
				}
				if (s != null) sb.append(sb.length() == 0 ? "" : "  ").append(s);
			}
			return sb.toString();
		}
	}
}
