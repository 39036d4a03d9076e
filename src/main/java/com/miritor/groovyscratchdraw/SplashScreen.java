/*
 * Shows the splash layout while a background thread waits up to _splashTime milliseconds, then
 * closes this activity and starts ArtFun; a touch-down ends the wait early.
 */
package com.miritor.groovyscratchdraw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

public class SplashScreen extends Activity {
	
	/**
	 * Wait length in milliseconds.
	 */
	protected int _splashTime = 320;
	private Thread splashThread;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.splash_layout);
		final SplashScreen screen = this;
		
		// Thread for displaying the SplashScreen
		splashThread = new Thread() {
			@Override
			public void run() {
				try {
					// Locks the thread object itself, the monitor onTouchEvent notifies.
					synchronized(this) {
						// Wait given period of time or exit on touch
						wait(_splashTime);
					}
				}
				catch(InterruptedException ex){
					return;
				}
				finally {
					// Runs even after the interrupt return, so ArtFun starts either way.
					finish();
					
					// Run ArtFun
					Intent i = new Intent();
					i.setClass(screen, ArtFun.class);
					startActivity(i);
				}
			}
		};
		splashThread.start();
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			// notifyAll requires holding this monitor.
			synchronized(splashThread) {
				splashThread.notifyAll();
			}
		}
		return true;
	}
}
