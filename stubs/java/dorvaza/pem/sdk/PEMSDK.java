// Stand-in for the camera device SDK (a native device library). It asks the device server at ip:port
// over HTTP (/sdk/login, cfg, play, ptz, logout; see pemstub.StubServer), makes RGB_565 test frames
// that move over time and with PTZ, records them to a file (header "RCF1", width, height, then
// frames) and plays such files back. Listeners are called from the SDK's own threads.
package dorvaza.pem.sdk;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.net.URL;
import java.net.URLEncoder;

public class PEMSDK {
	public interface OnFrameUpdateListener {
		void onFrameUpdate(PEMSDK pemsdk, byte[] data);
	}

	public interface OnCompletionListener {
		void onCompletion(PEMSDK pemsdk);
	}

	public interface OnErrorListener {
		void onError(PEMSDK pemsdk, int what, Exception exception);
	}

	public interface OnPreparedListener {
		void onPrepared(PEMSDK pemsdk);
	}

	public interface OnVideoSizeChangedListener {
		void onRectUpdate(PEMSDK pemsdk, int w, int h);
	}

	public enum PTZCommand {
		CMD_UP(0), CMD_DOWN(1), CMD_LEFT(2), CMD_RIGHT(3), CMD_ZOOM(4), CMD_VIEW(5),
		PARAM_DEFAULT_ZOOM_IN(1), PARAM_DEFAULT_ZOOM_OUT(2), PARAM_DEFAULT_SPEED(4), PARAM_DEFAULT_STOP(0);

		private final int value;

		PTZCommand(int value) {
			this.value = value;
		}

		public int toInt() {
			return value;
		}
	}

	private static final byte[] MAGIC = { 'R', 'C', 'F', '1' };
	private OnFrameUpdateListener mFrame;
	private OnCompletionListener mCompletion;
	private OnErrorListener mError;
	private OnPreparedListener mPrepared;
	private OnVideoSizeChangedListener mSize;
	private volatile int mLastError;
	private volatile int mState;
	private int mCacheTime;
	private String mBase, mToken, mDev, mCha;
	private volatile int mX, mY, mZoom;
	private volatile int mSpeed;
	private volatile Thread mThread;
	private DataOutputStream mRecord;
	private final Object mRecLock = new Object();

	public void setOnFrameUpdateListener(OnFrameUpdateListener l) {
		mFrame = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		mCompletion = l;
	}

	public void setOnErrorListener(OnErrorListener l) {
		mError = l;
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		mPrepared = l;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {
		mSize = l;
	}

	/** State: 0 idle, 30 logged in, 40 playing. */
	public void init() {
		mLastError = 0;
	}

	public void release() {
		stop();
		stopPlayFile();
		logout();
	}

	public void setCacheTime(int ms) {
		mCacheTime = ms;
	}

	public int getLastError() {
		return mLastError;
	}

	public int getState() {
		return mState;
	}

	public synchronized void login(String ip, short port, String user, String password) {
		if (mToken != null)
			logout();
		mBase = "http://" + ip + ":" + (port & 0xffff) + "/sdk/";
		String[] r = ask("login?user=" + enc(user) + "&pwd=" + enc(password));
		if (r != null) {
			mToken = r[1];
			mState = 30;
		}
	}

	public synchronized void logout() {
		stop();
		if (mToken != null)
			ask("logout?t=" + mToken);
		mToken = null;
		mState = 0;
	}

	/** The logged-in account's devices as JSON (DevName and one object per channel), or null. */
	public synchronized byte[] getCfg() {
		String[] r = mToken == null ? fail(-100) : ask("cfg?t=" + mToken);
		try {
			return r == null ? null : r[1].getBytes("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized void play(String device, String channel, boolean audio) {
		stop();
		String[] r = mToken == null ? fail(-100) : ask("play?t=" + mToken + "&dev=" + enc(device) + "&cha=" + enc(channel));
		if (r == null) {
			error(null);
			return;
		}
		mDev = device;
		mCha = channel;
		mX = mY = mZoom = 0;
		String[] wh = r[1].split(" ");
		start(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), null);
		mState = 40;
	}

	public synchronized void stop() {
		halt();
		recordStop();
		if (mState == 40)
			mState = 30;
	}

	public synchronized void sendPTZCommand(PTZCommand cmd, int param) {
		if (mState != 40) {
			fail(-1005);
			return;
		}
		String[] r = ask("ptz?t=" + mToken + "&dev=" + enc(mDev) + "&cha=" + enc(mCha) + "&cmd=" + cmd.toInt() + "&param=" + param);
		if (r != null) {
			String[] p = r[1].split(" ");
			mX = Integer.parseInt(p[0]);
			mY = Integer.parseInt(p[1]);
			mZoom = Integer.parseInt(p[2]);
		}
	}

	/** Bytes per second handed to the frame listener during the last second. */
	public int getNetSpeed() {
		return mThread == null ? 0 : mSpeed;
	}

	public synchronized void recordStart(String path) {
		synchronized (mRecLock) {
			if (mState != 40 || mRecord != null) {
				fail(mRecord != null ? -611 : -1005);
				error(null);
				return;
			}
			try {
				DataOutputStream o = new DataOutputStream(new FileOutputStream(path));
				o.write(MAGIC);
				o.writeInt(mW);
				o.writeInt(mH);
				mRecord = o;
				mLastError = 0;
			} catch (IOException e) {
				fail(-612);
				error(e);
			}
		}
	}

	public void recordStop() {
		synchronized (mRecLock) {
			if (mRecord != null) {
				try {
					mRecord.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mRecord = null;
			}
		}
	}

	public synchronized void startPlayFile(String path, boolean audio) {
		stop();
		stopPlayFile();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
			byte[] m = new byte[4];
			in.readFully(m);
			if (!new String(m, "ISO-8859-1").equals(new String(MAGIC, "ISO-8859-1"))) {
				in.close();
				throw new IOException("not a recording: " + path);
			}
			int w = in.readInt(), h = in.readInt();
			mLastError = 0;
			start(w, h, in);
		} catch (IOException e) {
			fail(-612);
			error(e);
		}
	}

	public synchronized void stopPlayFile() {
		halt();
	}

	private int mW, mH;

	/** Starts the frame thread: made frames when in is null, else the frames read from in. */
	private void start(final int w, final int h, final InputStream in) {
		mW = w;
		mH = h;
		mThread = new Thread("PEMSDK-" + (in == null ? "play" : "file")) {
			public void run() {
				boolean done = false;
				long second = 0;
				int bytes = 0;
				try {
					if (in == null) // live video is buffered for the cache time first
						Thread.sleep(Math.max(0, Math.min(mCacheTime, 1000)));
					if (mSize != null)
						mSize.onRectUpdate(PEMSDK.this, w, h);
					if (mPrepared != null)
						mPrepared.onPrepared(PEMSDK.this);
					second = System.currentTimeMillis();
					for (int n = 0; mThread == this; n++) {
						byte[] f = new byte[w * h * 2];
						if (in == null)
							draw(f, w, h, n);
						else if (in.read(f) < f.length) {
							done = true;
							break;
						}
						synchronized (mRecLock) {
							if (mRecord != null && mThread == this)
								mRecord.write(f);
						}
						if (mFrame != null)
							mFrame.onFrameUpdate(PEMSDK.this, f);
						bytes += f.length;
						long now = System.currentTimeMillis();
						if (now - second >= 1000) {
							mSpeed = (int) (bytes * 1000L / (now - second));
							second = now;
							bytes = 0;
						}
						Thread.sleep(100);
					}
				} catch (InterruptedException e) {
					// stopped
				} catch (IOException e) {
					mLastError = in == null ? -611 : -612;
					if (mError != null)
						mError.onError(PEMSDK.this, mLastError, e);
				} finally {
					close(in);
				}
				if (done && mCompletion != null)
					mCompletion.onCompletion(PEMSDK.this);
			}
		};
		mThread.start();
	}

	/** Ends the frame thread and waits for it, unless called from that thread. */
	private void halt() {
		Thread t = mThread;
		mThread = null;
		mSpeed = 0;
		if (t != null && t != Thread.currentThread()) {
			t.interrupt();
			try {
				t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** A checker board whose cells drift right with time, shift with pan/tilt and grow with zoom. */
	private void draw(byte[] f, int w, int h, int n) {
		int cell = Math.max(4, 32 + 8 * mZoom), ox = mX + 4 * n, oy = mY;
		int hue = (mDev + mCha).hashCode();
		for (int y = 0, i = 0; y < h; y++) {
			for (int x = 0; x < w; x++, i += 2) {
				int c = Math.floorMod(Math.floorDiv(x + ox, cell) + Math.floorDiv(y + oy, cell), 2) == 0
						? 0x001F ^ (hue & 0xFFFF) : 0xFFFF - (y * 31 / h << 11);
				f[i] = (byte) c; // RGB_565, little endian as Bitmap.copyPixelsFromBuffer reads it
				f[i + 1] = (byte) (c >> 8);
			}
		}
	}

	/** Asks the device server; answers {code, payload} on code 0, else sets the error and answers null. */
	private String[] ask(String req) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(mBase + req).openConnection();
			c.setConnectTimeout(3000);
			c.setReadTimeout(5000);
			InputStream in = c.getInputStream();
			String s = new String(readAll(in), "UTF-8").trim();
			String[] r = s.split(" ", 2);
			int code = Integer.parseInt(r[0]);
			if (code != 0)
				return fail(code);
			mLastError = 0;
			return new String[] { r[0], r.length > 1 ? r[1] : "" };
		} catch (UnknownHostException e) {
			return fail(-606);
		} catch (IOException e) {
			return fail(-601);
		} catch (RuntimeException e) {
			return fail(-609);
		}
	}

	private String[] fail(int code) {
		mLastError = code;
		if (code == -100 || code == -601 || code == -606)
			mState = 0;
		return null;
	}

	private void error(Exception e) {
		if (mError != null)
			mError.onError(this, mLastError, e);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	private static void close(InputStream in) {
		try {
			if (in != null)
				in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String enc(String s) {
		try {
			return URLEncoder.encode(String.valueOf(s), "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}
}
