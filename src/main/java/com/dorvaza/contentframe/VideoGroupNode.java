/*
 * Plain holder for a group's name, its parent's name and lists of its child group names, channel
 * names and channel codes.
 */
package com.dorvaza.contentframe;

import java.util.ArrayList;

public class VideoGroupNode {
	public String GroupName = null;
	public String ParentGroupName = null;

	public ArrayList<String> ChildChannelName = new ArrayList<String>();
	public ArrayList<String> ChildGroupName = new ArrayList<String>();
	public ArrayList<String> ChildChannelCode =new ArrayList<String>();
}
