/*
 * Starts the StubServer and the Login activity, then prints a tree of the visible views that have
 * app resource ids, with their text, and saves a portrait screenshot of the login screen; it
 * asserts nothing.
 */
package com.dorvaza.pem;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start here: the stand-in server from stubs/, then the launcher activity Login in
 * Robolectric. Prints what the login screen holds and saves target/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		pemstub.StubServer.start();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		View root = login.getWindow().getDecorView();
		print(root, "");
		File f = Session.portraitShot(login, "login.png");
		System.out.println("screenshot: " + f.getAbsolutePath());
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// Only ids in the app's resource range (package 0x7f) have entry names to print. Views
		// without one are not printed but are still walked into.
		if (v.getId() != View.NO_ID && v.getId() > 0x7f000000)
			System.out.println(indent + v.getClass().getSimpleName() + " "
					+ v.getResources().getResourceEntryName(v.getId()) + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
