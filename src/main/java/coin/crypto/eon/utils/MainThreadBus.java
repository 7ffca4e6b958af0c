package coin.crypto.eon.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Posts from other threads are handed to the main thread; posts on the main thread are delivered
 * at once.
 */
public class MainThreadBus extends Bus {

	private final Handler _handler = new Handler(Looper.getMainLooper());

	@Override
	public void post(final Object event) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			super.post(event);
		} else {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					MainThreadBus.super.post(event);
				}
			});
		}
	}
}
