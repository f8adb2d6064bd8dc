/*
 * Runs the app's Main activity inside Robolectric as a scripted phone. start resets the app's
 * statics and launches Main. command acts as the user, the system, Orbot or the page engine.
 * settle then runs the paused AsyncTask executor and the main looper in rounds, and state renders
 * the screen. state reports toasts, intents, permission requests and downloads only once, by
 * remembering the last count or request it saw. It also drains the events list that the actions
 * fill. Every page engine action works on whatever WebView Main.hWebView.wv holds at that moment.
 */
package phone;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.internal.view.menu.ContextMenuBuilder;

import info.guardianproject.netcipher.proxy.OrbotHelper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import zenrevan.org.deeproot.Main;
import zenrevan.org.deeproot.R;
import zenrevan.org.deeproot.TabsList;
import zenrevan.org.deeproot.VideoHandler;
import zenrevan.org.deeproot.Widget;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Android phone, with Robolectric as the host. It launches Main and takes one
 * command a line on standard input, printing the screen's state after each; it also plays the
 * page engine's part for the current tab, and the Orbot and I2P apps when they are installed.
 * Run it with stubs/phone [LINK]; tests drive it through command().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	static final String ORBOT = OrbotHelper.ORBOT_PACKAGE_NAME;
	static final String I2P = "net.i2p.android";

	public ActivityController<Main> controller;
	private final Application app = RuntimeEnvironment.getApplication();
	private final PausedExecutorService tasks = new PausedExecutorService();
	private final List<String> events = new ArrayList<String>();
	private final List<String> installed = new ArrayList<String>();
	private final Properties startProperties = (Properties) System.getProperties().clone();
	private int toasts;
	private int downloads;
	private int screenHeight;
	private Dialog keyboardDialog;
	private ShadowActivity.PermissionsRequest permissionAsked;

	public static void main(String[] args) {
		System.setProperty("phone.link", args.length > 0 ? args[0] : "");
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		System.out.println(start(System.getProperty("phone.link", "")));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			if (line.trim().isEmpty()) continue;
			System.out.println("> " + line);
			try {
				System.out.println(command(line.trim()));
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("error: " + e);
			}
		}
	}

	/** Starts the app as a fresh process would, from the launcher or with LINK as the intent's data. */
	public String start(String link) {
		resetProcess();
		shadowOf(Looper.getMainLooper()).idle();
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		controller = Robolectric.buildActivity(Main.class, intent.setClass(app, Main.class)).setup();
		settle();
		return state();
	}

	public Main activity() {
		return controller.get();
	}

	public WebView tab() {
		return Main.hWebView.wv;
	}

	/** Runs one command line and answers with the screen's state after it. */
	public String command(String line) throws Exception {
		String[] w = line.split(" ", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] args = arg.split(" ");
		switch (w[0]) {
			case "show": break;
			case "shot": shot(arg); break;
			case "tap": tap(find(arg)); break;
			case "row": row(args[0], Integer.parseInt(args[1])).performClick(); break;
			case "swipe": swipe(args[0], Integer.parseInt(args[1])); break;
			case "type": type(args[0], arg.substring(args[0].length()).trim()); break;
			case "enter": key(find(arg), KeyEvent.KEYCODE_ENTER); break;
			case "back": back(); break;
			case "long": longPress(args[0], args[1]); break;
			case "open": open(args); break;
			case "widget": widget(); break;
			case "restart": restart(); break;
			case "grant": grant(); break;
			case "install": install(arg); break;
			case "load": load(arg); break;
			case "fetch": events.add("response: " + describe(fetch(arg))); break;
			// Only the old four-argument onReceivedError is called here. Android's engine calls
			// the overload that takes a WebResourceRequest and a WebResourceError, and its default
			// passes main-frame errors on to this one, so an app that overrides only the newer
			// form sees nothing from this command.
			case "fail": client().onReceivedError(tab(), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", tab().getUrl()); break;
			case "ssl": ssl(arg); break;
			case "alert": alert(arg); break;
			case "popup": popup(arg); break;
			case "upload": upload(); break;
			case "pick": pick(arg); break;
			case "fullscreen": fullscreen(); break;
			case "icon": icon(); break;
			case "download": shadowOf(tab()).getDownloadListener().onDownloadStart(arg, "Mozilla/5.0", "", "application/octet-stream", 0); break;
			case "downloaded": downloaded(); break;
			default: throw new IllegalArgumentException("unknown command: " + w[0]);
		}
		settle();
		return state();
	}

	/**
	 * Lets the main looper run what is due and the AsyncTasks run, with time for the app's own
	 * threads to post back.
	 */
	public void settle() {
		for (int i = 0; i < 6; i++) {
			keyboard();
			tasks.runAll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The soft keyboard covers the lower third of the app's window while the input method shows it
	 * there; one opened for a dialog goes away with the dialog.
	 */
	private void keyboard() {
		Display display = ShadowDisplay.getDefaultDisplay();
		if (screenHeight == 0) screenHeight = display.getHeight();
		if (keyboardDialog != null && !keyboardDialog.isShowing()) {
			keyboardDialog = null;
			hideKeyboard();
		}
		boolean shown = keyboardShown() && dialog() == null;
		// Shrinks the default display itself to two thirds of its first height. On Android the
		// keyboard leaves the display's size alone and only the app's window is resized or panned,
		// so display metrics read during this time differ from a device.
		int visible = shown ? screenHeight * 2 / 3 : screenHeight;
		if (display.getHeight() != visible) {
			shadowOf(display).setHeight(visible);
			activity().getWindow().getDecorView().requestLayout();
		}
	}

	private InputMethodManager imm() {
		return (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	private boolean keyboardShown() {
		return shadowOf(imm()).isSoftInputVisible();
	}

	private void hideKeyboard() {
		imm().hideSoftInputFromWindow(activity().getWindow().getDecorView().getWindowToken(), 0);
	}

	static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// ---- the screen

	public String state() {
		StringBuilder s = new StringBuilder();
		Main a = activity();
		s.append("url bar: ").append(((TextView) a.findViewById(R.id.search)).getText());
		if (a.findViewById(R.id.search).hasFocus()) s.append("  (focused)");
		s.append("\ntabs: ").append(((TextView) a.findViewById(R.id.tabs)).getText());
		Object grade = a.findViewById(R.id.rating).getTag();
		s.append("   grade: ").append(grade == null ? "none" : entry((Integer) grade).replace("rating_", "").toUpperCase());
		View proxy = a.findViewById(R.id.proxyStatus);
		s.append("   proxy: ").append(proxy.getVisibility() == View.VISIBLE ? name(proxy.getBackground()).replace("check1", "") : "off");
		if (a.findViewById(R.id.progressBar).isShown()) s.append("   progress: ").append(((ProgressBar) a.findViewById(R.id.progressBar)).getProgress());
		s.append("\npage: ").append(tab().getUrl()).append(" \"").append(tab().getTitle()).append("\"");
		if (Main.hWebView.incognitos.contains(tab())) s.append(" (incognito)");
		String http = System.getProperty("http.proxyHost", ""), socks = System.getProperty("socksProxyHost", "");
		if (!http.isEmpty() || !socks.isEmpty())
			s.append("\nnetwork: http proxy ").append(http.isEmpty() ? "-" : http + ":" + System.getProperty("http.proxyPort")).append(", socks proxy ").append(socks.isEmpty() ? "-" : socks + ":" + System.getProperty("socksProxyPort"));
		if (a.findViewById(R.id.tabsView).isShown())
			s.append("\npanel: tabs, ").append(Main.hWebView.incog ? "incognito" : "normal").append(" page").append(rows(R.id.tabsList));
		else if (a.findViewById(R.id.hbView).isShown())
			s.append("\npanel: ").append(((TextView) a.findViewById(R.id.hbTitle)).getText()).append(rows(R.id.hbList));
		else if (a.findViewById(R.id.parentCustomView).isShown())
			s.append("\npanel: full-screen video");
		else if (a.findViewById(R.id.resultList).isShown())
			s.append("\nsuggestions:").append(rows(R.id.resultList));
		Dialog d = dialog();
		if (d != null) s.append("\ndialog:").append(views(d.getWindow().getDecorView(), "\n  "));
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			s.append("\ntoast: ").append(toast());
		}
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (i.getComponent() == null || !i.getComponent().getPackageName().equals(app.getPackageName()))
				s.append("\nintent to another app: ").append(describe(i));
		}
		ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
		if (asked != null && asked != permissionAsked) {
			permissionAsked = asked;
			s.append("\npermission asked: ").append(Arrays.toString(asked.requestedPermissions));
		}
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		if (shadowOf(downloads).getRequestCount() > this.downloads) {
			this.downloads = shadowOf(downloads).getRequestCount();
			ShadowDownloadManager.ShadowRequest r = Shadow.extract(shadowOf(downloads).getRequest(this.downloads - 1));
			s.append("\ndownload manager: ").append(r.getUri()).append(" -> ").append(r.getDestination());
		}
		for (String e : events) s.append("\n").append(e);
		events.clear();
		return s.toString();
	}

	/** The text of the last toast the app showed, or null. */
	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	private String rows(int id) {
		RecyclerView list = activity().findViewById(id);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			RecyclerView.ViewHolder h = list.getChildViewHolder(list.getChildAt(i));
			s.append("\n  ").append(h.getAdapterPosition()).append(":").append(views(h.itemView, " "));
			if (id == R.id.tabsList && TabsList.wvs.get(h.getAdapterPosition()) == tab()) s.append("  (current)");
		}
		int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
		if (count > list.getChildCount()) s.append("\n  (").append(count).append(" rows in all)");
		return s.toString();
	}

	/** The texts, images and switches that a view tree shows, with their ids. */
	private String views(View v, String sep) {
		if (!v.isShown()) return "";
		String id = v.getId() > 0 ? entry(v.getId()) : null;
		StringBuilder s = new StringBuilder();
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (id != null || t.length() > 0) s.append(sep).append(id == null ? "" : "[" + id + "] ").append(v instanceof EditText ? "\"" + t + "\"" : t);
			if (v instanceof Checkable) s.append(((Checkable) v).isChecked() ? " (on)" : " (off)");
		} else if (v instanceof ImageView) {
			String src = name(((ImageView) v).getDrawable()), back = name(v.getBackground());
			String img = back == null || back.equals("transparent") ? src : src == null ? back : src + " on " + back;
			if (img != null) s.append(sep).append(id == null ? "" : "[" + id + "] ").append(img);
		}
		if (v instanceof ViewGroup && !(v instanceof WebView))
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(views(((ViewGroup) v).getChildAt(i), sep));
		return s.toString();
	}

	/** The app's own resource name for an id, or null. */
	private String entry(int id) {
		try {
			return app.getResources().getResourcePackageName(id).equals(app.getPackageName()) ? app.getResources().getResourceEntryName(id) : null;
		} catch (Exception e) {
			return null;
		}
	}

	private String name(Drawable d) {
		if (d == null) return null;
		int id = shadowOf(d).getCreatedFromResId();
		return id > 0 ? entry(id) : "picture";
	}

	private String describe(Intent i) {
		StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
		if (i.getData() != null) s.append(" ").append(i.getData());
		if (i.getType() != null) s.append(" type ").append(i.getType());
		if (i.getExtras() != null)
			for (String k : i.getExtras().keySet()) {
				Object v = i.getExtras().get(k);
				s.append("\n  ").append(k).append(" = ").append(v instanceof Intent ? describe((Intent) v) : v instanceof String[] ? Arrays.toString((String[]) v) : v);
			}
		return s.toString();
	}

	private String describe(WebResourceResponse r) throws Exception {
		if (r == null) return "null (the app leaves the request to the page engine)";
		String body = body(r);
		return r.getMimeType() + ", " + body.getBytes("UTF-8").length + " bytes\n" + body;
	}

	/** What the page engine reads from a response the app gave it. */
	public static String body(WebResourceResponse r) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = r.getData();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public void shot(String file) throws Exception {
		View root = activity().getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.BLACK);
		root.draw(c);
		Dialog d = dialog();
		if (d != null) {
			View dv = d.getWindow().getDecorView();
			View content = ((ViewGroup) dv.findViewById(android.R.id.content)).getChildAt(0);
			int x = (d.getWindow().getAttributes().gravity & Gravity.RIGHT) == Gravity.RIGHT ? root.getWidth() - content.getWidth() : (root.getWidth() - content.getWidth()) / 2;
			int y = (d.getWindow().getAttributes().gravity & Gravity.TOP) == Gravity.TOP ? 0 : (root.getHeight() - content.getHeight()) / 2;
			c.translate(x, y);
			content.draw(c);
		}
		FileOutputStream out = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		events.add("screenshot: " + new File(file).getAbsolutePath());
	}

	// ---- the user's hands

	/** A view by its id name, in the open dialog first. */
	public View find(String id) {
		int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
		if (res == 0) throw new IllegalArgumentException("no view id " + id);
		Dialog d = dialog();
		View v = d != null ? d.findViewById(res) : null;
		if (v == null) v = activity().findViewById(res);
		if (v == null || !v.isShown()) throw new IllegalArgumentException(id + " is not on the screen");
		return v;
	}

	public void tap(View v) {
		if (v instanceof EditText) {
			v.requestFocus();
			keyboardDialog = dialog();
			imm().showSoftInput(v, 0);
		} else {
			v.performClick();
		}
	}

	public void type(String id, String text) {
		EditText field = (EditText) find(id);
		tap(field);
		settle();
		field.setText(text);
		field.setSelection(text.length());
	}

	private void key(View v, int code) {
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** The row at adapter position n of a list, scrolled onto the screen. */
	public View row(String list, int n) {
		RecyclerView rv = (RecyclerView) find(list);
		rv.scrollToPosition(n);
		settle();
		RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(n);
		if (h == null) throw new IllegalArgumentException(list + " has no row " + n);
		return h.itemView;
	}

	/** A finger drags the row off to the right. */
	public void swipe(String list, int n) {
		View item = row(list, n);
		RecyclerView rv = (RecyclerView) item.getParent();
		int[] at = new int[2];
		item.getLocationInWindow(at);
		int[] origin = new int[2];
		rv.getLocationInWindow(origin);
		float x = at[0] - origin[0] + item.getWidth() / 4f, y = at[1] - origin[1] + item.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			rv.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * item.getWidth() / 10f, y, 0));
		rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + item.getWidth(), y, 0));
		settle();
	}

	/** Back closes the soft keyboard first, then the open dialog, and only then reaches the app. */
	public void back() {
		Dialog d = dialog();
		if (keyboardShown()) hideKeyboard();
		else if (d != null) d.onBackPressed();
		else activity().onBackPressed();
	}

	public void longPress(String kind, String url) {
		int type = kind.equals("image") ? WebView.HitTestResult.IMAGE_TYPE : kind.equals("link") ? WebView.HitTestResult.SRC_ANCHOR_TYPE : WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
		shadowOf(tab()).setHitTestResult(ShadowWebView.createHitTestResult(type, url));
		tab().createContextMenu(new ContextMenuBuilder(activity()));
	}

	/** A link handed over by another app (open LINK), or a video link through VideoHandler. */
	public void open(String[] args) {
		boolean video = args[0].equals("video");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(args[video ? 1 : 0]));
		if (video) {
			Robolectric.buildActivity(VideoHandler.class, view.setClass(app, VideoHandler.class)).setup();
			deliver(shadowOf(app).getNextStartedActivity());
		} else {
			deliver(view.setClass(app, Main.class));
		}
	}

	/** The system hands an intent for Main to the running, single-task Main. */
	private void deliver(Intent intent) {
		if (intent == null || !intent.getComponent().getClassName().equals(Main.class.getName()))
			throw new IllegalStateException("nothing was started for Main: " + intent);
		controller.newIntent(intent);
	}

	/** The home screen places the widget, then the user taps it. */
	public void widget() throws Exception {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id = shadowOf(manager).createWidget(Widget.class, R.layout.widget);
		shadowOf(manager).getViewFor(id).performClick();
		settle();
		deliver(shadowOf(app).getNextStartedActivity());
	}

	/** The user leaves the app, the system ends its process, and the user starts it again. */
	public void restart() {
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		controller.pause().stop().destroy();
		start("");
	}

	/** Everything the app process holds dies with it; storage and installed apps stay. */
	private void resetProcess() {
		System.setProperties((Properties) startProperties.clone());
		// Android's runtime names itself to the web in http.agent.
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")");
		try {
			for (Class<?> c : appClasses()) {
				// Only the app package's own classes, with R and its nested classes left out, lose
				// their statics. A real process end would also drop the statics of every library,
				// but here only NetCipher's OrbotHelper singleton is reset besides these.
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
					f.setAccessible(true);
					// Unlike a fresh process, a static List keeps its object and is only emptied,
					// and other non-final statics become null, false or 0 instead of their
					// declared initial values. Static final fields, including final lists, keep
					// whatever they hold.
					if (f.get(null) instanceof List) ((List<?>) f.get(null)).clear();
					else if (!f.getType().isPrimitive()) f.set(null, null);
					else if (f.getType() == boolean.class) f.set(null, false);
					else f.set(null, 0);
				}
			}
			field(OrbotHelper.class, "instance").set(null, null);
			for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
				if (!(w.broadcastReceiver instanceof Orbot)) app.unregisterReceiver(w.broadcastReceiver);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		if (installed.contains(ORBOT)) OrbotHelper.get(app).skipOrbotValidation();
	}

	private List<Class<?>> appClasses() throws Exception {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		collect(new File(Main.class.getResource("Main.class").toURI()).getParentFile(), "zenrevan.org.deeproot", classes);
		return classes;
	}

	private void collect(File dir, String pkg, List<Class<?>> classes) throws ClassNotFoundException {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) collect(f, pkg + "." + f.getName(), classes);
			else if (f.getName().endsWith(".class") && !f.getName().startsWith("R$") && !f.getName().equals("R.class"))
				classes.add(Class.forName(pkg + "." + f.getName().replace(".class", ""), false, Main.class.getClassLoader()));
		}
	}

	/** The storage permission dialog: the user allows it. */
	public void grant() {
		ShadowActivity.PermissionsRequest asked = shadowOf(activity()).getLastRequestedPermission();
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		activity().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
	}

	/** Installs the Orbot or I2P app's stand-in. */
	public void install(String which) {
		String pkg = which.equals("orbot") ? ORBOT : which.equals("i2p") ? I2P : which;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		installed.add(pkg);
		if (pkg.equals(ORBOT)) {
			// This Orbot is not signed by the Tor Project, so NetCipher is told not to check it.
			OrbotHelper.get(app).skipOrbotValidation();
			app.registerReceiver(new Orbot(), new IntentFilter(OrbotHelper.ACTION_START));
		}
		events.add("installed: " + pkg);
	}

	/**
	 * Orbot's part: a start request runs Tor, if it isn't running, and is answered with the status
	 * broadcasts, starting, then on. Tor is microsocks on Orbot's SOCKS port, run where NetCipher
	 * looks for Orbot's Tor; it outlives the app's process and ends with the phone.
	 */
	static class Orbot extends BroadcastReceiver {
		private static Process tor;

		@Override
		public void onReceive(Context context, Intent intent) {
			File bin = new File(context.getFilesDir().getParentFile().getParentFile(), ORBOT + "/app_bin/tor");
			try {
				if (tor == null || !tor.isAlive() || !bin.exists()) {
					if (tor != null) tor.destroyForcibly().waitFor();
					bin.getParentFile().mkdirs();
					Files.copy(Paths.get("/usr/bin/microsocks"), bin.toPath(), StandardCopyOption.REPLACE_EXISTING);
					bin.setExecutable(true);
					tor = new ProcessBuilder(bin.getPath(), "-i", "127.0.0.1", "-p", "" + OrbotHelper.DEFAULT_PROXY_SOCKS_PORT).start();
					Runtime.getRuntime().addShutdownHook(new Thread(tor::destroy));
					Thread.sleep(200);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String to = intent.getStringExtra(OrbotHelper.EXTRA_PACKAGE_NAME);
			context.sendBroadcast(status(OrbotHelper.STATUS_STARTING, to));
			context.sendBroadcast(status(OrbotHelper.STATUS_ON, to)
					.putExtra(OrbotHelper.EXTRA_PROXY_PORT_SOCKS, OrbotHelper.DEFAULT_PROXY_SOCKS_PORT)
					.putExtra(OrbotHelper.EXTRA_PROXY_PORT_HTTP, OrbotHelper.DEFAULT_PROXY_HTTP_PORT));
		}

		private Intent status(String status, String to) {
			Intent i = new Intent(OrbotHelper.ACTION_STATUS).putExtra(OrbotHelper.EXTRA_STATUS, status);
			return to == null ? i : i.setPackage(to);
		}
	}

	// ---- the page engine's part, for the current tab

	private WebViewClient client() {
		return shadowOf(tab()).getWebViewClient();
	}

	private WebChromeClient chrome() {
		return shadowOf(tab()).getWebChromeClient();
	}

	/** The engine asks the app for a request, as its network thread does. */
	public WebResourceResponse fetch(final String url) throws Exception {
		final WebView view = tab();
		final WebViewClient client = client();
		final WebResourceResponse[] answer = new WebResourceResponse[1];
		final Exception[] failure = new Exception[1];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					answer[0] = client.shouldInterceptRequest(view, request(url));
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		});
		thread.start();
		thread.join();
		if (failure[0] != null) throw failure[0];
		return answer[0];
	}

	public static WebResourceRequest request(final String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			// Every request reports isForMainFrame false, a GET with no headers and no gesture.
			// This includes the page fetch in load, which Android's engine would mark as a
			// main-frame request with the browser's headers.
			public boolean isForMainFrame() { return false; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return new java.util.HashMap<String, String>(); }
		};
	}

	/** The current tab's page finishes loading; its title is TITLE, or the served page's own. */
	public void load(String title) throws Exception {
		WebView view = tab();
		String url = view.getUrl();
		WebResourceResponse page = fetch(url);
		if (page != null) {
			String body = describe(page);
			Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(body);
			if (title.isEmpty() && m.find()) title = m.group(1);
			events.add("page served by the app: " + body.substring(0, body.indexOf('\n')));
		}
		client().onPageStarted(view, url, null);
		chrome().onProgressChanged(view, 60);
		settle();
		if (!title.isEmpty()) Shadow.<PageEngine>extract(view).titles.put(url, title);
		if (view.copyBackForwardList().getCurrentItem() == null || !url.equals(view.copyBackForwardList().getCurrentItem().getUrl()))
			shadowOf(view).pushEntryToHistory(url);
		chrome().onProgressChanged(view, 100);
		client().onPageFinished(view, url);
	}

	/** The site's certificate is untrusted, or with "expired", out of date. */
	public void ssl(String kind) {
		String url = tab().getUrl();
		SslCertificate cert = new SslCertificate("self-signed", "self-signed", new Date(), new Date());
		client().onReceivedSslError(tab(), new SslErrorHandler() {
			@Override
			public void proceed() {
				events.add("page engine: the app proceeds despite the certificate");
			}

			@Override
			public void cancel() {
				events.add("page engine: the app cancels the load");
			}
		}, new SslError(kind.equals("expired") ? SslError.SSL_EXPIRED : SslError.SSL_UNTRUSTED, cert, url));
	}

	public void alert(String text) {
		chrome().onJsAlert(tab(), tab().getUrl(), text, new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				events.add("page engine: the alert is answered");
			}
		}));
	}

	/** The page opens a new window on a link to URL; without one, its script opens it. */
	public void popup(String url) {
		final WebView opener = tab();
		shadowOf(opener).setHitTestResult(url.isEmpty() ? ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null)
				: ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, url));
		Message msg = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				WebView window = ((WebView.WebViewTransport) m.obj).getWebView();
				events.add("page engine: the new window is handed to the page, " + (window == opener ? "the same tab" : "a new tab on " + window.getUrl()));
			}
		}.obtainMessage();
		msg.obj = opener.new WebViewTransport();
		chrome().onCreateWindow(opener, false, true, msg);
	}

	public void upload() {
		chrome().onShowFileChooser(tab(), new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				events.add("page engine: the page's file chooser gets " + Arrays.toString(value));
			}
		}, null);
	}

	/** The system's file picker answers the app's chooser request: a file, or cancel. */
	public void pick(String file) {
		Intent asked = shadowOf(activity()).getNextStartedActivityForResult().intent;
		if (file.equals("cancel"))
			shadowOf(activity()).receiveResult(asked, Activity.RESULT_CANCELED, null);
		else
			shadowOf(activity()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file).getAbsoluteFile())));
	}

	public void fullscreen() {
		chrome().getVideoLoadingProgressView();
		View video = new View(activity());
		video.setBackgroundColor(Color.DKGRAY);
		chrome().onShowCustomView(video, new WebChromeClient.CustomViewCallback() {
			@Override
			public void onCustomViewHidden() {
				events.add("page engine: the video leaves full screen");
			}
		});
	}

	public void icon() {
		Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.rgb(255, 140, 0));
		shadowOf(tab()).setFavicon(icon);
		chrome().onReceivedIcon(tab(), icon);
	}

	/** The download manager finishes the last download it was given. */
	public void downloaded() {
		DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = shadowOf(manager).getRequestCount() - 1;
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
	}

	/** The page engine's view of a tab: the titles of the pages it has loaded. */
	@Implements(WebView.class)
	public static class PageEngine extends ShadowWebView {
		Map<String, String> titles = new java.util.HashMap<String, String>();

		@Implementation
		protected String getTitle() {
			return titles.containsKey(getUrl()) ? titles.get(getUrl()) : super.getTitle();
		}

		@RealObject
		WebView view;

		/** A page takes the place that its tab is laid out in. */
		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return view.new PrivateAccess().super_setFrame(left, top, right, bottom);
		}

		/**
		 * Gives a new main-looper Handler on every call, even for a view that is not attached.
		 * Android's View.getHandler returns the attached window's handler and null for a detached
		 * view.
		 */
		@Implementation
		protected Handler getHandler() {
			return new Handler(Looper.getMainLooper());
		}

		/**
		 * Only the url key is filled, from the hit test result set by longPress or popup, and the
		 * message is never sent to its target. Android's WebView also fills title and src,
		 * dispatches the message, and returns at once on a null message, where this throws.
		 */
		@Implementation
		protected void requestFocusNodeHref(Message msg) {
			msg.getData().putString("url", getHitTestResult() == null ? null : getHitTestResult().getExtra());
		}
	}

	/**
	 * Android keeps the legacy external storage of apps that target API 28, where any folder of the
	 * shared storage is a download destination.
	 */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorage extends ShadowDownloadManager.ShadowRequest {
		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) throws Exception {
			File dir = new File(Environment.getExternalStorageDirectory(), dirType);
			// The result of mkdirs is ignored. Android's Request throws IllegalStateException when
			// the public directory cannot be created or exists as a non-directory, while here the
			// destination is set regardless.
			dir.mkdirs();
			setDestinationFromBase(dir, subPath);
			return (DownloadManager.Request) field(ShadowDownloadManager.ShadowRequest.class, "realObject").get(this);
		}
	}
}
