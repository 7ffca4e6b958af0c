/*
 * Plays the default notification sound for new messages, events and payments alike, through one
 * lazily created instance.
 */
package coin.crypto.eon.utils;

import android.media.Ringtone;
import android.media.RingtoneManager;

import coin.crypto.eon.chatClient.ChatApp;

/**
 * Every sound is the default notification sound.
 */
public class SoundManager {

	private static SoundManager _instance;

	public static SoundManager Instance() {
		if (_instance == null) {
			_instance = new SoundManager();
		}
		return _instance;
	}

	public void playNewMessage() {
		play();
	}

	public void playNewEvent() {
		play();
	}

	public void playNewPayment() {
		play();
	}

	private void play() {
		// Looked up on each play, so a change of the system notification sound is picked up next
		// time.
		Ringtone ringtone = RingtoneManager.getRingtone(ChatApp.getApp(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// getRingtone can return null when the sound cannot be loaded; then nothing plays.
		if (ringtone != null) {
			ringtone.play();
		}
	}
}
