/*
 * Loads one module's directory tree. The constructor creates rootDir with the given name and id,
 * getContent requests getdirofmodule for that id, and fromJson passes the output to
 * rootDir.fromJson. That call fills the root's child directories and channels, keeping its name
 * and id when the output lacks them.
 */
package com.dorvaza.entity;

import android.content.Context;
import android.widget.Toast;

import com.dorvaza.network.HttpExe;
import com.dorvaza.network.NetOperationLoader;

import org.json.JSONException;
import org.json.JSONObject;

public class DirTreeEntity extends AbstractBaseEntity {

	public DirInfo rootDir;

	public DirTreeEntity(String rootname, String rootid) {
		super();
		rootDir = new DirInfo();
		rootDir.name = rootname;
		rootDir.id = rootid;
		isNeedCookie = true;
	}

	@Override
	public void fromJson(String json) {

		// A null body or the literal "null" leaves errno at -99 and rootDir unchanged.
		if (json != null && !json.equals("null")) {
			JSONObject j;
			try {
				j = new JSONObject(json);
				errno = j.getInt("errno");
				output = j.getString("output");
				// getString turns an object-valued output into its JSON text, which is the form
				// rootDir.fromJson parses.
				rootDir.fromJson(output);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean printError(Context context) {
		if (!super.printError(context)) {
			Toast.makeText(context, "获取目录失败：" + errno + "," + output,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return false;
	}

	@Override
	public void getContent(HttpExe httpExe) {
		String url = NetOperationLoader.urlroot + "api/getdirofmodule&module="
				+ rootDir.id;
		super._getContent(httpExe, url);
	}

}
