// Stand-in for the AdWhirl ad service's AdWhirlManager, which is not rebuilt here: it fetches no ad
// configuration.
package com.adwhirl;

public class AdWhirlManager
{
	public static void setConfigExpireTimeout(long timeout) { }
}
