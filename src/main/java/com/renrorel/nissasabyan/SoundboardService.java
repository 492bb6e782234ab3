/*
 * Specialises AudioService for the soundboard by returning player type 1, media type 2 and a set
 * of soundboard action strings, and by routing each incoming start intent to an inherited playback
 * method according to its action. Audio focus is requested lazily before playback, and a play
 * request while already playing seeks to the start before the base class handles it. Once the
 * player is prepared, the state is set to Playing and the notification is updated before the
 * player starts. Most lifecycle hooks are left empty.
 */
package com.renrorel.nissasabyan;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	final int getPlayerType() {
	    return 1;
	}

	@Override
	final int getMediaType() {
	    return 2;
	}

	@Override
	public final String getPlayAction() {
	    return "com.renrorel.nissasabyan.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
	    return "com.renrorel.nissasabyan.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
	    return "com.renrorel.nissasabyan.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
	    return "com.renrorel.nissasabyan.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
	    return "com.renrorel.nissasabyan.soundboard.action.REWIND";
	}

	@Override
	final void updateAudioState() {
	    // Focus is requested only when not already Focused and a focus helper exists; the state
	    // changes only if the request succeeds, so a failed request leaves it as before and the
	    // next call tries again.
	    if (audioState != AudioService.AudioFocus.Focused && audioFocus != null && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
	        audioState = AudioService.AudioFocus.Focused;
	    }
	}

	@Override
	final void startPlayback(Intent intent) {
	    // restart from the beginning when already playing
	    if (playbackState == AudioService.PlaybackState.Playing && player != null && player.supportsAction(PlayerControls.PlaybackAction.SEEK_TO)) {
	        player.seekTo(0);
	    }
	    // Runs whether or not the seek happened, so a play request while stopped or paused starts
	    // normally, and one while playing restarts from 0 when the player supports seeking.
	    super.startPlayback(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
	    return new ServiceBinder<SoundboardService>(this);
	}

	/**
	 * Source changes, stop, completion, release, track updates and pause need no extra work for
	 * the soundboard, so these overrides are empty.
	 */
	@Override
	protected final void onSourceChanged(String source) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
	    setPlaybackState(AudioService.PlaybackState.Playing);
	    // The text is the current title followed by the localized playing string in parentheses,
	    // for example a title "Bell" gives "Bell (<playing string>)".
	    updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
	    // The state and notification are set before the player starts, so both already show
	    // Playing when audio begins.
	    startPlayer();
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void onPlaybackReleased() {
	}

	@Override
	protected final void onUpdateTrack(String source, long current) {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // A null intent or an action matching none of the branches does nothing; each known action
	    // calls exactly one inherited method.
	    if (intent != null) {
	        String action = intent.getAction();
	        if ("com.renrorel.nissasabyan.soundboard.action.PLAY".equals(action)) {
	            startPlayback(intent);
	        } else if ("com.renrorel.nissasabyan.soundboard.action.PAUSE".equals(action)) {
	            pausePlayback(true);
	        } else if ("com.renrorel.nissasabyan.soundboard.action.SKIP".equals(action)) {
	            skipTrack();
	        } else if ("com.renrorel.nissasabyan.soundboard.action.STOP".equals(action)) {
	            stopPlayback();
	        } else if ("com.renrorel.nissasabyan.soundboard.action.REWIND".equals(action)) {
	            rewindTrack();
	        } else if ("com.renrorel.nissasabyan.soundboard.action.URL".equals(action)) {
	            playFromUrl(intent);
	        } else if ("com.renrorel.nissasabyan.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
	            pauseIfPlaying();
	        } else if ("com.renrorel.nissasabyan.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
	            playIfPaused(intent);
	        }
	    }
	    // With START_NOT_STICKY the system does not recreate the service after killing it unless
	    // new start intents are pending.
	    return START_NOT_STICKY;
	}

}
