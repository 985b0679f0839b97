package com.dorvaza.player;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

public class PlayerLoader {
	private static String type = "rtsp";
	private static String plc = "1";

	public static void startLivePlay(Context context, String name,
			String code) {

	}

	public static void startRtspPlay(Context context, String playurl,
			String name, String code) {
		if (playurl.startsWith("rtsp://"))
			PVPlayerStart(context, name, code, playurl.replace("\r\n", ""));
		else
			Toast.makeText(context, "视频链接格式错误", Toast.LENGTH_SHORT).show();

	}

	public static void PVPlayerStart(Context context, String name,
			String code, String playurl) {
		Intent intent = new Intent();
		intent.setClass(context, PlayView1.class);

		Bundle bundle = new Bundle();
		// These keys must match the ones PlayView1.onCreate reads.
		bundle.putString("playuri", playurl);
		bundle.putString("name", name);
		bundle.putString("code", code);
		intent.putExtras(bundle);

		context.startActivity(intent);

	}
}
