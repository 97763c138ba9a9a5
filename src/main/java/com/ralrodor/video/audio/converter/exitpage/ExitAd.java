/*
 * Plain record for one exit-screen promotion, filled by parseAds.
 */
package com.ralrodor.video.audio.converter.exitpage;

class ExitAd
{


	String appLink;
	
	
	String appName;

	String localUrl;
	
	String packageName;
	
	String appIcon;

	int version = 0;
	
	
}
