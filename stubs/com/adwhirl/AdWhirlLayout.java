// Stand-in for the AdWhirl ad service's AdWhirlLayout, which is not rebuilt here: it holds only the
// callback interface that ArtFun implements.
package com.adwhirl;

public class AdWhirlLayout
{
	public interface AdWhirlInterface
	{
		void adWhirlGeneric();
	}
}
