package com.dorvaza.pem;

import static org.junit.Assert.*;

import com.dorvaza.entity.LoginEntity;
import com.dorvaza.entity.SidEntity;
import com.dorvaza.network.NetOperationLoader;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** What the tests share: waiting for the app's background work, and a platform login as Login makes it. */
public final class Session {
	/** Runs the main looper until done holds, for 15 s at most. */
	public static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/** getsid, then the MD5 login on the loader's session; the reply holds the user's modules. */
	public static LoginEntity platformLogin(NetOperationLoader loader, String user, String pwd) {
		SidEntity sid = new SidEntity();
		sid.getContent(loader);
		LoginEntity le = new LoginEntity();
		le.username = user;
		le.password = pwd;
		le.rand = sid.rand;
		le.getContent(loader);
		assertEquals(0, le.errno);
		return le;
	}
}
