/*
 * Walks the app screen by screen under Robolectric. start builds the splash screen, then keeps
 * asking following for whatever activity the last one started. Each one is built with its intent
 * and handed to show, which prints its text and saves a PNG of its decor view. The walk ends at
 * the first wait in which no activity is started. With a login set, the loop also presses Premium
 * wherever that button exists and submits the login form once.
 */
package pe.zenlelia.geotaxi.taxista;

import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import pe.zenlelia.geotaxi.taxista.ui.SplashActivity;

/**
 * The start: `mvn -B test -Dtest=StartApp` brings up the stand-in backend, launches the app's
 * launcher screen under Robolectric as Android would, follows each screen it opens and prints what
 * it shows (a screenshot of each goes to target/screens/). With -Dlogin=... -Dpassword=... it goes
 * on from the Intro screen to "Premium", logs in with them and follows where the login leads.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		standin.Backend.start();
		AppTestSupport.grantPermissions();
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		show(screen);
		String login = System.getProperty("login");
		String password = System.getProperty("password");
		while ((screen = following()) != null) {
			show(screen);
			if (login != null && screen.findViewById(R.id.btnPremium) != null) {
				screen.findViewById(R.id.btnPremium).performClick();
			} else if (login != null && screen.findViewById(R.id.edtUser) != null) {
				((EditText) screen.findViewById(R.id.edtUser)).setText(login);
				((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
				AppTestSupport.click(screen, screen.getString(R.string.login_ingresar));
				// Cleared after one try, so a login form shown again, as after a refused login, is
				// only printed, and Premium is no longer pressed either.
				login = null;
			}
		}
	}

	/** Waits for the screen the app opens next; null once it opens none within the wait. */
	private static Activity following() throws Exception {
		Intent[] next = new Intent[1];
		try {
			// getNextStartedActivity takes the intent off the queue, so the array keeps it past
			// the lambda; the AssertionError caught below means nothing was started within the
			// wait.
			waitUntil(() -> (next[0] = shadowOf(AppTestSupport.app()).getNextStartedActivity()) != null);
		} catch (AssertionError none) {
			return null;
		}
		Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, next[0]).setup().get();
	}

	private static void show(Activity screen) throws Exception {
		String name = screen.getClass().getSimpleName();
		System.out.println("=== " + name + " ===");
		System.out.print(shownText(screen));
		View root = screen.getWindow().getDecorView();
		// A view that has not been laid out has zero size, which createBitmap rejects, so such
		// screens are printed without a screenshot.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File dir = new File("target/screens");
			dir.mkdirs();
			try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("(screenshot: target/screens/" + name + ".png)");
		}
	}
}
