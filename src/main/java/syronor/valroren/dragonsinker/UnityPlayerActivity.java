/*
 * Empty subclass of UnityPlayerNativeActivity that adds no behaviour.
 */
package syronor.valroren.dragonsinker;

public class UnityPlayerActivity 
	extends 
		UnityPlayerNativeActivity
	{
	}
