/*
 * Tree node for the directory and channel hierarchy: each node owns lists of child directories and
 * channels. getDirInfo and getChaInfo search depth-first through childDir, skipping any child
 * whose id is listed in the current node's skipModule. The insert methods locate the target node
 * by id before attaching. toJsonObject, fromJson and creatTree convert the tree to and from JSON
 * using "dir" and "channel" arrays.
 */
package com.dorvaza.entity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirInfo {
	public static String TYPE_File = "LocalFile";
	/**
	 * Used both as the JSON key of the channel array read by ChannelGPSEntity and as a module id
	 * that LoginEntity compares against.
	 */
	public static String TYPE_CHA = "Channel";
	public String pId;
	public String id;
	public String name;
	public int dirNum = 0;
	public int chaNum = 0;
	public String icoId = null;
	public String phy;

	public ArrayList<ChaInfo> childCha = new ArrayList<ChaInfo>();
	public ArrayList<DirInfo> childDir = new ArrayList<DirInfo>();
	/**
	 * Each node consults only its own list while looping over its children. A nested search uses
	 * the child's list, so an id added on the root hides that root child's subtree but not same-id
	 * directories deeper down.
	 */
	public ArrayList<String> skipModule = new ArrayList<String>();

	/**
	 * 插在父目录下
	 */
	public boolean insertDir(DirInfo dir) {
		// The parent is found by pId. A null pId makes getDirInfo return this node, so the
		// directory is attached directly here.
		DirInfo idir = getDirInfo(dir.pId);
		if (idir != null) {

			for (DirInfo odir : idir.childDir) {
				// On a duplicate id, only the existing child's child lists and counts are
				// replaced, while its name, icoId and other fields stay. The existing object
				// remains in the tree, so references to it still hold.
				if (odir.id.equals(dir.id)) {
					odir.childCha = dir.childCha;
					odir.chaNum = dir.chaNum;

					odir.childDir = dir.childDir;
					odir.dirNum = dir.dirNum;
					return true;
				}
			}

			idir.childDir.add(dir);

			return true;
		} else {
			return false;
		}
	}

	public boolean insertCha(String id, ChaInfo cha) {
		DirInfo dir = getDirInfo(id);
		if (dir != null) {
			dir.insertCha(cha);
			return true;
		} else {
			return false;
		}
	}

	public boolean insertCha(ChaInfo cha) {
		return childCha.add(cha);
	}

	public boolean insertCha(ArrayList<ChaInfo> chalist) {
		return childCha.addAll(chalist);
	}

	public boolean insertCha(String id, ArrayList<ChaInfo> chalist) {
		DirInfo dir = getDirInfo(id);
		if (dir != null) {
			dir.insertCha(chalist);
			return true;
		} else {
			return false;
		}
	}

	public DirInfo getDirInfo(String id) {
		// A null id returns this node. Otherwise the node's own id is never matched: each direct
		// child is compared first, then its subtree is searched before the next sibling.
		if (id != null) {
			for (DirInfo d : childDir) {
				if (d.id.equals(id))
					return d;
				else {
					if (!skipModule.contains(d.id)) {
						d = d.getDirInfo(id);
						if (d != null)
							return d;
					}
				}
			}
		} else {
			return this;
		}
		return null;
	}

	/**
	 * This node's channels are checked before any child directory. Unlike getDirInfo, a null id
	 * returns null.
	 */
	public ChaInfo getChaInfo(String id) {
		if (id != null) {
			for (ChaInfo ci : childCha) {
				if (id.equals(ci.id)) {
					return ci;
				}
			}
			for (DirInfo d : childDir) {
				if (!skipModule.contains(d.id)) {
					ChaInfo ci = d.getChaInfo(id);
					if (ci != null)
						return ci;
				}
			}
		}

		return null;
	}

	public void addToSkipModule(String moduleid) {
		skipModule.add(moduleid);
	}

	@Override
	public DirInfo clone() {
		DirInfo dir = new DirInfo();
		dir.chaNum = this.chaNum;
		dir.name = this.name;
		dir.dirNum = this.dirNum;
		dir.id = this.id;
		dir.pId = this.pId;
		dir.skipModule = new ArrayList<String>(skipModule);
		dir.childCha = new ArrayList<ChaInfo>(childCha);
		dir.childDir = new ArrayList<DirInfo>(childDir);
		dir.phy = phy;
		dir.icoId = icoId;
		return dir;
	}

	public JSONObject toJsonObject() {
		JSONObject dir = new JSONObject();
		try {
			dir.put("chaNum", chaNum);
			dir.put("dirNum", dirNum);
			dir.put("id", id);
			dir.put("pId", pId);
			// Empty lists are left out, and fromJson reads "dir" and "channel" only when present,
			// so empty nodes round-trip. icoId, phy and skipModule are not written.
			if(!childCha.isEmpty()){
				JSONArray acha = new JSONArray();
				for(ChaInfo ci: childCha){
					acha.put(ci.toJsonObject());
				}
				dir.put("channel", acha);
			}
			if(!childDir.isEmpty()){
				JSONArray adir = new JSONArray();
				for(DirInfo dirc: childDir){
					adir.put(dirc.toJsonObject());
				}
				dir.put("dir", adir);
			}
			dir.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dir;
	}
	public boolean fromJson(String json){
		if(json!=null){
			try {
				JSONObject o = new JSONObject(json);
				if(o.has("dir")){
					JSONArray lds = o.getJSONArray("dir");
					// childDir is replaced, while the channels below are appended to whatever
					// childCha already holds.
					this.childDir = creatTree(lds);
				}
				if(o.has("channel")){
					JSONArray c = o.getJSONArray("channel");
					for(int i=0;i<c.length();i++){
						ChaInfo ci = new ChaInfo();
						String sci = c.getString(i);
						ci.fromJson(sci);
						childCha.add(ci);
					}
				}
				chaNum = o.optInt("chaNum");
				String na = o.optString("name");
				// optString returns "" for an absent key, so a reply without name, id or pId keeps
				// the values already set, such as the root name and id given to DirTreeEntity.
				if(!na.equals("")){
					this.name = na;
				}
				String id= o.optString("id");
				if(!id.equals("")){
					this.id = id;
				}
				String pi = o.optString("pId");
				if(!pi.equals("")){
					this.pId = pi;
				}
				dirNum = o.optInt("dirNum", 0);
				chaNum = o.optInt("chaNum", 0);
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			
		}
		return false;
		
	}
	/**
	 * Reads only directory fields and nested "dir" arrays; a "channel" array on a nested entry is
	 * ignored. On a JSONException, the directories parsed so far are returned.
	 */
	public ArrayList<DirInfo> creatTree(JSONArray js) {
		ArrayList<DirInfo> dlist = new ArrayList<DirInfo>();
		try {
			for (int i = 0; i < js.length(); i++) {
				JSONObject d = js.getJSONObject(i);
				DirInfo dir = new DirInfo();
				dir.name = d.optString("name");
				dir.id = d.optString("id");
				dir.pId = d.optString("pId",this.id);
				dir.dirNum = d.optInt("dirNum", 0);
				dir.chaNum = d.optInt("chaNum", 0);
				if (d.has("dir")) {
					JSONArray lds = d.getJSONArray("dir");
					dir.childDir = creatTree(lds);
				}
				dlist.add(dir);
			}
			return dlist;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dlist;
	}
}
