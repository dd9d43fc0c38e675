/*
 * Plays up to nine looping audio tracks in step, each slot holding one MediaPlayer, a volume and
 * an active flag. One playing slot is primary: its position is what newly prepared or resumed
 * players seek to, and adding the first sound schedules a SoundFrameTask with this manager every
 * 66 ms. Loading goes prepareAsync, then onPrepared seeks to the shared position, then
 * onSeekComplete starts playback, so play and resumerAll start a player only by seeking it. An
 * index of -1 means no slot in play, stop, setVolume and getVolume.
 */
package com.belberex.bebops.stage;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

public class MPSoundManager {
	
	public MediaPlayer[] players;
	public float[] volumes;
	private boolean[] active;
	/**
	 * Cancelled and set to null when the primary is removed with no replacement; a cancelled Timer
	 * cannot schedule again, so addSound creates a new one.
	 */
	private Timer timer;
	int cursor;
	int slot;
	/**
	 * -1 before any sound is added, or after the primary was removed without a playing
	 * replacement.
	 */
	int primaryIndex;
	/**
	 * Primary position saved by pauseAll and returned by getPosition while the primary is not
	 * playing.
	 */
	int pausedPosition;
	float duration;
	MPSoundManagerListener listener;

	public MPSoundManager(MPSoundManagerListener listener){
		this.players = new MediaPlayer[9];
		this.volumes = new float[9];
		this.active = new boolean[9];
		this.cursor = 0;
		this.slot = 0;
		this.primaryIndex = -1;
		this.listener = listener;
		
		for(int i =0; i< 9; i++){
			MediaPlayer mp = new MediaPlayer();
			mp.setLooping(true);
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// duration is shared, so it holds the length of whichever player prepared
					// last.
					duration = mp.getDuration();
					mp.seekTo(getPosition());
				}
			});
			mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					mp.setLooping(true);
					// Every seek ends here, so seeking a prepared player also starts it.
					mp.start();
				}
			});

			players[i] = mp;
		}
		
		timer = new Timer();
	}
	
	public void changeSound(File file, int index){
		this.handOverPrimary(index);
		// stop resets the player, which lets it accept a new data source.
		this.stop(index);
		active[index] = true;
		
		try {
			players[index].setDataSource(file.getAbsolutePath());
			players[index].prepareAsync();
		} catch (IOException e) {
			// The slot has no data source, so resumerAll must not seek it.
			active[index] = false;
			e.printStackTrace();
		}
	}
	
	public void changeSound(AssetFileDescriptor afd, int index) {
		this.handOverPrimary(index);
		this.stop(index);
		active[index] = true;
		
		try {
			players[index].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			players[index].prepareAsync();
		} catch (IOException e) {
			active[index] = false;
			e.printStackTrace();
		}
	}
	
	public void addSound(File file, int index){

		try {
			active[index] = true;
			
			players[index].setDataSource(file.getAbsolutePath());
			players[index].prepareAsync();
			// New slots start at volume 0.7, also recorded in volumes so getVolume reports it.
			players[index].setVolume(0.7f, 0.7f);
			volumes[index] = 0.7f;

			// Only a sound added while there is no primary becomes primary and starts the frame
			// task.
			if(primaryIndex == -1){
				primaryIndex = index;
				SoundFrameTask sft = new SoundFrameTask(this);
				
				if(timer == null){
					timer = new Timer();
				}
				
				timer.scheduleAtFixedRate(sft, 0, 66);
			}
		} catch (IOException e) {
			active[index] = false;
			e.printStackTrace();
		}
	}
	
	public void addSound(AssetFileDescriptor afd, int index){

		try {
			active[index] = true;

			players[index].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			players[index].prepareAsync();
			players[index].setVolume(0.7f, 0.7f);
			volumes[index] = 0.7f;

			if(primaryIndex == -1){
				primaryIndex = index;
				SoundFrameTask sft = new SoundFrameTask(this);

				if(timer == null){
					timer = new Timer();
				}

				timer.scheduleAtFixedRate(sft, 0, 66);
			}
		} catch (IOException e) {
			active[index] = false;
			e.printStackTrace();
		}
	}

	/**
	 * Before a player is reloaded, another playing player becomes primary, so the reloaded one
	 * starts at that player's position rather than at its own, stopped one.
	 */
	private void handOverPrimary(int index){
		// The loop stops once primaryIndex changes, so the lowest-indexed other player that is
		// playing takes over; if none is playing, primaryIndex stays index.
		for(int i = 0; primaryIndex == index && i < 9; i++){
			if(i != index && players[i].isPlaying()){
				primaryIndex = i;
			}
		}
	}

	public void removeSound(int index){
		this.stop(index);
		
		this.handOverPrimary(index);
		
		// No playing player took over, so the frame task stops and the next addSound restarts it.
		if(primaryIndex == index){
			timer.cancel();
			timer = null;
			primaryIndex = -1;
		}
	}
	
	public void play(int index){
		if(index != -1){
			players[index].seekTo(getPosition());
		}
	}

	public void stop(int index){
		if(index != -1){
			active[index] = false;
			players[index].stop();
			players[index].reset();
		}
	}
	
	public void stopAll(){
		for(int i = 0; i<9; i++){
			this.stop(i);
		}
	}
	
	public void destroy(){
		if(timer != null){
			timer.cancel();			
		}
		for(int i = 0; i<9; i++){
			players[i].release();
		}
	}
	
	public void resumerAll(){

		// The primary is sought first; inactive slots, whose players were reset, are skipped.
		this.play(primaryIndex);
		
		for(int i =0; i<9; i++){
			if(active[i]){
				if(i != primaryIndex){
					this.play(i);
				}
			}
		}
		pausedPosition = 0;
	}

	public void pauseAll(){
		// Saved before pausing, because once the primary stops playing getPosition returns
		// pausedPosition rather than the live position.
		pausedPosition = getPosition();
		for(int i = 0; i<9; i++){
			if(players != null && players[i] != null){
				if(players[i].isPlaying() ){
					players[i].pause();
				}	
			}
		}
	}
	
	public void setVolume(float volume, int index){
		if(index != -1){
			this.volumes[index] = volume;
			players[index].setVolume(volume, volume);
		}
	}
	
	public float getVolume(int index){
		if(index == -1){
			return 0;
		}
		
		return this.volumes[index];
	}

	public int getPosition(){
		if(primaryIndex != -1){
			// While the primary is not playing, the position pauseAll held (0 outside a pause), so
			// resumerAll seeks every player to where it paused. Returns 0 when there is no primary.
			return players[primaryIndex].isPlaying() ? players[primaryIndex].getCurrentPosition() : pausedPosition;
		}

		return 0;
	}
	
	public int getDuration(){
		// Reports 0 while the primary is not playing, unlike the duration field cached in
		// onPrepared.
		return players[primaryIndex].isPlaying() ? players[primaryIndex].getDuration() : 0;
	}
	
	public interface MPSoundManagerListener{
		public void onSoundFrameTick(int position);
	}
}
