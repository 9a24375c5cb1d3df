/*
 * Checks the first run. The splash screen is built and the main looper is advanced two seconds so
 * its delayed work runs. Then the splash must be finishing, and the IntroActivity obtained through
 * next must show Premium.
 */
package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertTrue;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.shownText;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import pe.zenlelia.geotaxi.taxista.ui.IntroActivity;
import pe.zenlelia.geotaxi.taxista.ui.SplashActivity;

@RunWith(AppTestRunner.class)
public class StartTest {

	@Test
	public void freshInstallGoesFromSplashToIntro() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(splash.isFinishing());
		IntroActivity intro = next(IntroActivity.class);
		assertTrue(shownText(intro).contains("Premium"));
	}
}
