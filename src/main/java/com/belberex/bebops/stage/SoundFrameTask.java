/*
 * While primaryIndex is not -1, each tick advances the sound manager's cursor, wrapping past 284
 * back to 1, and every fifth tick resets it from the playback position before reporting it to any
 * listener.
 */
package com.belberex.bebops.stage;

import java.util.TimerTask;

class SoundFrameTask extends TimerTask {
	final MPSoundManager parent;
	
	SoundFrameTask(MPSoundManager soundManager){
		parent = soundManager;
	}
	
	@Override
	public void run() {
		
		if(parent.primaryIndex != -1){
			parent.cursor++;
			
			if(parent.cursor > 284){
				parent.cursor = 1;
			}
				parent.slot++;
				
				if(parent.slot == 5){
									
					float pos = parent.getPosition();
					
					// Halfway through the duration gives 142; position 0 gives 0, which is clamped
					// to 1.
					parent.cursor = (int)Math.ceil(284 * pos / parent.duration);
		
					if(parent.cursor < 1){
						parent.cursor = 1;
					}
					
					
					parent.slot = 0;
			}
			
			if(parent.listener != null){
				parent.listener.onSoundFrameTick(parent.cursor);
			}
	
		}		
	}
	
}
