package it.luis.yachtconnect;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on the Robolectric host as its launcher does: the router stand-in answers on
 * 127.0.0.1:80 and the emulated Wi-Fi points at this machine. Prints the texts on screen and
 * writes target/screen.png; with -Dpassword=... it answers the router password dialog first, with
 * -Ddrawer it opens the drawer.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = launch().get();
		String password = System.getProperty("password", "");
		if (!password.isEmpty()) {
			answer(AlertDialog.BUTTON_POSITIVE, R.id.wifi_password, password);
			waitFor(() -> ((TextView) main.findViewById(R.id.webboat_status)).length() > 0 || dialog() != null);
		}
		if (System.getProperty("drawer") != null) {
			((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		}
		waitFor(() -> true);
		System.out.println("== screen ==");
		print(main.getWindow().getDecorView());
		if (dialog() != null) {
			System.out.println("== dialog ==");
			print(dialog().getWindow().getDecorView());
		}
		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== picture: target/screen.png ==");
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
		}
	}
}
