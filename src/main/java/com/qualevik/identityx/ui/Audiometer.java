/*
 * Drives a 30-bar audio level meter from a queue of audio buffers, using a Handler on the thread
 * that created the object. start posts a message that begins a loop: each update takes one buffer,
 * turns its loudness into a bar count, then steps through the bars one per message, showing or
 * hiding each. After the last bar it schedules the next update 20 ms later. stop resets the level,
 * hides every bar and removes pending update and step messages. The bar views come either from
 * numbered layout views in the constructor or from clones made by fillBarsFromTemplates.
 */
package com.qualevik.identityx.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.qualevik.identityx.api.platform.Audio;

import java.util.concurrent.LinkedBlockingQueue;

public class Audiometer {

	protected LinkedBlockingQueue<Audio.AudioBuffer> queue;
	private static final int NUMBER_OF_LEVELS = 3;
	private static final int LOW_NUM = 4;
	private static final int MID_NUM = 8;
	private static final int HIGH_NUM = 18;
	private static final int BAR_CHUNK = 33;
	/**
	 * 4 + 8 + 18 = 30 bars. Index 0 is the first low bar and index 29 the last high bar.
	 */
	private static final int NUMBER_OF_BARS = LOW_NUM + MID_NUM + HIGH_NUM;
	private static final int MAX_RANGE = 5000;

	private static final int SAMPLE_RATE = 16000;
	/**
	 * 16000 / 4 = 4000. Sample magnitudes at or below this count as silence in getLevel.
	 */
	private static final int SILENCE_THRESHOLD = SAMPLE_RATE / 4;
	
	private ImageView[] imageViews = new ImageView[NUMBER_OF_BARS];

	private int lastLevel = 0;

	final int MSG_START_TIMER = 0;
	final int MSG_STOP_TIMER = 1;
	final int MSG_UPDATE_TIMER = 2;	
	final int MSG_DO_INBETWEEN = 3;
    final int REFRESH_RATE = 20;
	
	/**
	 * The Handler fields persist between messages. level holds the bar count from the last update,
	 * and index is the next bar a step message will touch.
	 */
	private Handler timerHandler = new Handler() {
		
		int i =0;
		int level = 1;
		int index = 0;
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case MSG_START_TIMER:
					timerHandler.sendEmptyMessage(MSG_UPDATE_TIMER);
					break;
				case MSG_STOP_TIMER:
					// lastLevel is zeroed before setLevel(0), so setLevel takes its forward loop,
					// and level 0 hides every bar.
					lastLevel = 0;
					setLevel(0);
					timerHandler.removeMessages(MSG_DO_INBETWEEN);
					timerHandler.removeMessages(MSG_UPDATE_TIMER);
					break;
				case MSG_UPDATE_TIMER:
					try {
						lastLevel = level;
						// take() blocks the handler's thread until a buffer arrives, so no step or
						// further update runs while the queue is empty.
						Audio.AudioBuffer audio = queue.take();
						
						int rawValue = getLevel(audio.buffer);

						if (rawValue > 0)
						{
							// Worked example: a raw value of 4200 gives (4200 - 4000) / 33 = 6,
							// which the 5..7 branch turns into 6 * 3 + 1 = 19 bars. 4100 gives 3
							// and then 9. Values of 15 and up are kept as computed, and anything
							// from 30 up lights all bars.
							level = (rawValue - SILENCE_THRESHOLD) / BAR_CHUNK;
							if (level >= 2 && level < 5)
							{
								level = level * NUMBER_OF_LEVELS;
							}
							else if (level >= 5 && level <= 7)
							{
								level = (level * NUMBER_OF_LEVELS) + 1;
							}
							else if (level >= 8 && level < 15)
							{
								level = level + 10;
							}
						} 
						else
							level = 1;
						
						// Bars are updated one by one, top down when falling, bottom up when rising
						if (level < lastLevel)
							index = imageViews.length - 1;
						else
							index = 0;
						
						// The walk starts at least 5 ms later and each step follows at least 1 ms
						// after the previous one. A full pass over 30 bars therefore takes at
						// least about 35 ms before the 20 ms refresh delay.
						timerHandler.sendEmptyMessageDelayed(MSG_DO_INBETWEEN, 5);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;

				case MSG_DO_INBETWEEN:
					// Once index runs past either end the walk is finished, pending step messages
					// are dropped, and control returns to an update.
					if (index >= 0 && index < imageViews.length)
					{
						setVisibility(level, index, imageViews[index]);
						if (level < lastLevel)
							index--;
						else
							index++;
						timerHandler.sendEmptyMessageDelayed(MSG_DO_INBETWEEN, 1);
					}
					else
					{
						timerHandler.removeMessages(MSG_DO_INBETWEEN);
						timerHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIMER, REFRESH_RATE);
					}
					break;
					
			}

		};
	};
	
	private ImageView getTemplateImage(String type, Activity activity)
	{
		String id = "bar_" + type;
		int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
		return (ImageView) activity.findViewById(resId);
	}
	
	private ImageView clone(ImageView imageView, Activity activity)
	{
		Drawable drawable = imageView.getDrawable();
		ImageView imageClone = new ImageView(activity);

		imageClone.setImageDrawable(drawable);
		ViewGroup parent = (ViewGroup) imageView.getParent();
		parent.addView(imageClone);
		imageClone.invalidate();
		
		return imageClone;
	}
	
	public void fillBarsFromTemplates(Activity activity, LinkedBlockingQueue<Audio.AudioBuffer> queue) 
	{
		this.queue = queue;

		// Template ids are bar_low, bar_mid and bar_high. Each clone shares its template's
		// Drawable and is appended to the template's parent. The array entries are replaced, so
		// views found by the constructor are no longer driven.
		for(int i=0; i< NUMBER_OF_BARS; i++)
		{
			String type = "";
			int index = 0;
			
			if(i >= LOW_NUM && i < (LOW_NUM + MID_NUM))
			{
				type = "mid";
				index = i - LOW_NUM + 1;
			}
			else if(i>=(LOW_NUM +MID_NUM))
			{
				type = "high";
				index = i - (LOW_NUM + MID_NUM) + 1; 
			}
			else
			{
				type = "low";
				index = i + 1;
			}

			ImageView template = getTemplateImage(type, activity);
			imageViews[i] = clone(template, activity);
		}
		((ViewGroup) imageViews[0].getParent()).invalidate();
		((ViewGroup) imageViews[0].getParent()).refreshDrawableState();
	}
	
	public Audiometer(Activity activity, LinkedBlockingQueue<Audio.AudioBuffer> queue) 
	{
		this.queue = queue;

		for(int i=0; i< NUMBER_OF_BARS; i++)
		{
			String type = "";
			int index = 0;
			
			if(i >= LOW_NUM && i < (LOW_NUM + MID_NUM))
			{
				type = "mid";
				index = i - LOW_NUM + 1;
			}
			else if(i>=(LOW_NUM +MID_NUM))
			{
				type = "high";
				index = i - (LOW_NUM + MID_NUM) + 1; 
			}
			else
			{
				type = "low";
				index = i + 1;
			}

			// Bar i maps to a numbered id within its group: i = 5 gives bar_mid_2, and i = 12
			// gives bar_high_1. getIdentifier returns 0 when no such id exists.
			String id = "bar_" + type + "_" + index;
			int resId = activity.getResources().getIdentifier(id, "id", activity.getPackageName());
			imageViews[i] = (ImageView) activity.findViewById(resId);
		}
	}
	
	public void start() {
		timerHandler.sendEmptyMessage(MSG_START_TIMER);
	}

	public void stop() {
		timerHandler.sendEmptyMessage(MSG_STOP_TIMER);
	}

	/**
	 * Returns the magnitude of the first sample above 4000, not the loudest one, or 0 if none
	 * exceeds it. For {100, -4500, 6000} the result is 4500.
	 */
	private int getLevel(short[] buffer) {
		int cnt = 0;
		int val = 0;
		for (int sample : buffer) {
			cnt++;
			val = Math.abs(sample);
			if (val > SILENCE_THRESHOLD) {
				return val;
			}
		}
		return 0;
	}

	/**
	 * Both branches reach the same end state: bars below currentLevel visible, the rest invisible.
	 * The branch only sets the order in which bars change.
	 */
	public void setLevel(int currentLevel) {
		int index = 0;
		
		if (currentLevel < lastLevel)
		{
			for (int i = imageViews.length-1; i >= 0; i--) 
			{
				setVisibility(currentLevel, i, imageViews[i]);
			}		
		}
		else
		{			
			for(ImageView iv : imageViews)
			{
				setVisibility(currentLevel, index, iv);
				index++;
			}		
		}		
		
		lastLevel = currentLevel;
	}

	private void setVisibility(int currentLevel, int index, ImageView iv)
	{
		// A level of n shows bars 0 to n - 1, so level 0 hides all 30 and any level of 30 or more
		// shows all of them.
		if(index<currentLevel){
			iv.setVisibility(View.VISIBLE);
		}
		else{
			iv.setVisibility(View.INVISIBLE);
		}
	}
	
	private void fadein(ImageView iv){
        // setFillAfter keeps the final alpha after the 7 ms animation ends instead of snapping
        // back.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(7);
        animation.setFillAfter(true);
        iv.startAnimation(animation);         
    }
	
	private void fadeout(ImageView iv){
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(7);
        animation.setFillAfter(true);
        iv.startAnimation(animation);          
    }
}
