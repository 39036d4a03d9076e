// Stand-in for the AdWhirl ad service's AdWhirlTargeting, which is not rebuilt here: the targeting
// values that ArtFun sets go to no ad network.
package com.adwhirl;

public class AdWhirlTargeting
{
	public enum Gender { MALE }

	public static void setAge(int age) { }

	public static void setGender(Gender gender) { }

	public static void setKeywords(String keywords) { }

	public static void setPostalCode(String postalCode) { }

	public static void setTestMode(boolean testMode) { }
}
