/*
 * Callbacks a frame view uses to pass its footer, header and back button presses to its host.
 */
package com.dorvaza.contentframe;

public interface IActivityOperation
{
	public void onFooterButton1();
	public void onFooterButton2();
	public void onFooterButton3();
	public void onFooterButton4();
	public void onHeadButton2();
	public void onBackButton();
}
