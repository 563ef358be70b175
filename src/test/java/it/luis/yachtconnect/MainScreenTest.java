package it.luis.yachtconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MainScreenTest extends AppTestBase {

	@Test
	public void startShowsToolbarDrawerAndWeBBoat() throws Exception {
		MainActivity main = launch().get();
		waitFor(() -> true);
		assertEquals(View.VISIBLE, main.findViewById(R.id.toolbarIcon).getVisibility());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("WEBBOAT") instanceof webBoat);
		ListView list = (ListView) main.findViewById(R.id.drawer_list);
		assertEquals(5, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("WeBBoat", ((TextView) first.findViewById(R.id.drawer_list_image_text)).getText().toString());
		assertTrue(dialog() != null);
	}
}
