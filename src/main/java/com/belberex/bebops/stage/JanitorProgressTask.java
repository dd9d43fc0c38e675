/*
 * Timer task that turns the JanitorManager player's position into a frame number scaled to 289,
 * redraws the janitor only for frames 1 through 288, then notifies any listener.
 */
package com.belberex.bebops.stage;

import java.util.TimerTask;

class JanitorProgressTask extends TimerTask {
	final JanitorManager parent;
	
	JanitorProgressTask(JanitorManager janitorManager){
		parent = janitorManager;
	}
	
	@Override
	public void run() {
		float pos = parent.player.getCurrentPosition();
		float dur =  parent.player.getDuration();
		
		parent.frame = (int)Math.ceil(pos  * 289 / dur);
		
		if (parent.frame > 0 && parent.frame < 289){
			parent.updateImageJanitor(parent.frame);
		}
		
		if(parent.listener != null){
			parent.listener.onSoundFrameTick();
		}
		
		
	}
	
}
