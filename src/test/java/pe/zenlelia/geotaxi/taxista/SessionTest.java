package pe.zenlelia.geotaxi.taxista;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.click;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.next;
import static pe.zenlelia.geotaxi.taxista.AppTestSupport.waitUntil;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pe.zenlelia.geotaxi.taxista.model.User;
import pe.zenlelia.geotaxi.taxista.ui.LoginActivity;
import pe.zenlelia.geotaxi.taxista.ui.PrincipalActivity;
import pe.zenlelia.geotaxi.taxista.util.Util;

@RunWith(AppTestRunner.class)
public class SessionTest {

	@Before
	public void backend() {
		standin.Backend.start();
		standin.Backend.reset();
		AppTestSupport.grantPermissions();
	}

	static LoginActivity typeCredentials(String login, String password) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.edtUser)).setText(login);
		((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
		return screen;
	}

	@Test
	public void loginWithOneUnitOpensPrincipalAsThatDriver() {
		LoginActivity screen = typeCredentials("jperez", "clave123");
		click(screen, "Ingresar");
		waitUntil(screen::isFinishing);
		next(PrincipalActivity.class);
		User user = Util.getLoggedUser(screen);
		assertEquals("jperez", user.getLogin());
		assertEquals(101, user.getLstUnits().get(0).getId());
		assertTrue(Util.getSharedPreferencesValue(screen, "LAST_LOGIN_CONTENT", "LAST_LOGIN").equals("jperez"));
	}
}
