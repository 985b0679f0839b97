/*
 * Shows the channels that have a position on a map. onCreate builds the map, adds the marker
 * overlay and a hidden balloon, then asks the server for channel positions through APICaller. The
 * reply reaches dataHandler on the main thread, and showChannels fills the overlay and the bounds
 * and then fits the map. A marker tap opens the balloon, a balloon tap plays. Search opens the
 * balloon of the first channel whose name matches. The marker index is the shared key: the overlay
 * items, located and the balloon's index are aligned.
 */
package com.dorvaza.pem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.dorvaza.contentframe.IActivityOperation;
import com.dorvaza.entity.ChaInfo;
import com.dorvaza.entity.ChannelGPSEntity;
import com.dorvaza.entity.DirInfo;
import com.dorvaza.map.MapListView;
import com.dorvaza.map.MyBounds;
import com.dorvaza.map.PemOverlayItem;
import com.dorvaza.map.PopView;
import com.dorvaza.network.APICaller;
import com.dorvaza.network.NetSDKCaller;
import com.dorvaza.player.PEMPlayView;

import java.util.ArrayList;

/**
 * Map tool: the located channels as markers, a balloon for the tapped one, a tap on the balloon
 * plays it with the located channels as the play list.
 */
public class MapListActivity extends Activity implements IActivityOperation {

	private static final String TITLE = "地图";
	private MapListView mapListView;
	private MapView mapView;
	private PopView popView;
	private ChaOverlay overlay;
	/**
	 * Grows to enclose every located point; footer button 1 centres and zooms the map on it.
	 */
	private MyBounds bounds = new MyBounds();
	/**
	 * Item i of located is overlay item i, and play uses the balloon index into this list;
	 * showChannels keeps the two aligned by adding to both in one loop.
	 */
	private ArrayList<ChaInfo> located = new ArrayList<ChaInfo>();
	private UserBaseInfo mUserBaseInfo;

	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress bar stops whether the request succeeded or not.
			mapListView.stopProgressBar();
			ChannelGPSEntity cge = (ChannelGPSEntity) msg.obj;
			if (cge.errno == 0) {
				showChannels(cge.channels);
			} else {
				cge.printError(MapListActivity.this);
			}
		}
	};

	/**
	 * Item i of the overlay is located.get(i).
	 */
	private class ChaOverlay extends ItemizedOverlay<PemOverlayItem> {
		private ArrayList<PemOverlayItem> items = new ArrayList<PemOverlayItem>();

		public ChaOverlay(Drawable marker) {
			super(marker);
		}

		public void setItems(ArrayList<PemOverlayItem> list) {
			items = list;
			// populate must follow every change so ItemizedOverlay rebuilds its items through size
			// and createItem.
			populate();
		}

		@Override
		protected PemOverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		@Override
		protected boolean onTap(int index) {
			showPop(index);
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.requestFeature(Window.FEATURE_NO_TITLE);
		mUserBaseInfo = (UserBaseInfo) getApplication();

		mapListView = new MapListView(this, TITLE);
		mapListView.setOperation(this);
		setContentView(mapListView);

		mapView = (MapView) mapListView.findViewById(R.id.bmapsView);
		Drawable marker = getResources().getDrawable(R.drawable.marker_red);
		overlay = new ChaOverlay(marker);
		mapView.getOverlays().add(overlay);
		// The balloon stands on top of the marker.
		popView = new PopView(this);
		popView.setVisibility(View.GONE);
		popView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				play(popView.getIndex());
			}
		});
		mapView.addView(popView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, null, marker.getIntrinsicHeight()));
		getGPS();
	}

	private void getGPS() {
		mapListView.startProgressBar();
		Message msg = Message.obtain(dataHandler);
		ChannelGPSEntity cge = new ChannelGPSEntity();
		// Asks for the positions of channels.
		cge.type = DirInfo.TYPE_CHA;
		msg.obj = cge;
		APICaller caller = new APICaller(mUserBaseInfo.mNetOperationLoader);
		caller.execute(msg);
	}

	private void showChannels(ArrayList<ChaInfo> channels) {
		ArrayList<PemOverlayItem> items = new ArrayList<PemOverlayItem>();
		for (ChaInfo ci : channels) {
			if (ci.isLocate()) {
				// Degrees become microdegrees for GeoPoint: 39.915 gives 39915000.
				int lat = (int) (ci.lat * 1e6);
				int lng = (int) (ci.lng * 1e6);
				items.add(new PemOverlayItem(new GeoPoint(lat, lng), ci.name, ci.id));
				bounds.insert(lat, lng);
				// Channels without a position are skipped, so located and items keep the same
				// order.
				located.add(ci);
			}
		}
		overlay.setItems(items);
		// Reuses the locate action to fit the map to the new markers.
		onFooterButton1();
	}

	private void showPop(int index) {
		PemOverlayItem item = overlay.getItem(index);
		popView.setTitle(item.getTitle());
		popView.setmId(item.getSnippet());
		popView.setIndex(index);
		MapView.LayoutParams lp = (MapView.LayoutParams) popView.getLayoutParams();
		// Moves the balloon to the tapped marker; updateViewLayout applies the new point.
		lp.point = item.getPoint();
		popView.setVisibility(View.VISIBLE);
		mapView.updateViewLayout(popView, lp);
		mapView.getController().animateTo(item.getPoint());
	}

	private void play(int index) {
		DirInfo di = new DirInfo();
		di.name = TITLE;
		// The play list is the located channels, so the overlay index picks the same channel in
		// the player.
		di.childCha = located;
		mUserBaseInfo.playList = di;
		mUserBaseInfo.index = index;
		// Playback goes through NetSDKCaller.
		mUserBaseInfo.setPlayCaller(NetSDKCaller.class);
		Intent intent = new Intent();
		intent.setClass(this, PEMPlayView.class);
		startActivity(intent);
	}

	private void search(String key) {
		for (int i = 0; i < located.size(); i++) {
			// The first match wins; the test is a case-sensitive substring, so an empty key
			// matches the first located channel.
			if (located.get(i).name.contains(key)) {
				showPop(i);
				return;
			}
		}
		Toast.makeText(this, "没有找到：" + key, Toast.LENGTH_SHORT).show();
	}

	/** Locate: the map shows every located channel. */
	@Override
	public void onFooterButton1() {
		mapView.getController().setCenter(new GeoPoint(bounds.centerX(), bounds.centerY()));
		mapView.getController().zoomToSpan(bounds.getLatSpanE6(), bounds.getLonSpanE6());
	}

	/** Search: asks for a name. */
	@Override
	public void onFooterButton2() {
		final EditText input = new EditText(this);
		input.setHint(R.string.searchhint);
		new AlertDialog.Builder(this)
		.setView(input)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The search runs only on the confirm button; cancel just dismisses the dialog.
				search(input.getText().toString());
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.show();
	}

	@Override
	public void onBackButton() {
		finish();
	}

	@Override
	public void onHeadButton2() {
	}

	@Override
	public void onFooterButton3() {
	}

	@Override
	public void onFooterButton4() {
	}
}
