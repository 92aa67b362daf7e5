/*
 * Keeps listeners in a copy-on-write list without duplicates, and calls each one in turn on send.
 * toInt helps listeners read numeric arguments, whether boxed numbers or text.
 */
package com.selverel.libs.signal;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each signal that is sent through it to every listener, in the order they registered.
 * A signal is an id such as "onPause" with its sender and arguments; listeners pick the ones they
 * want.
 */
public class SignalManager {

	public interface SignalListener {
		void onSignal(Object sender, Comparable<?> signal, Object[] args);
	}

	/**
	 * send walks a snapshot, so a listener may register during a send without an error. The new
	 * listener only gets later signals.
	 */
	final CopyOnWriteArrayList<SignalListener> listeners = new CopyOnWriteArrayList<SignalListener>();

	public void register(SignalListener listener) {
		// A listener already present by equals is ignored, so it is never called twice for one
		// signal.
		listeners.addIfAbsent(listener);
	}

	public void addListener(SignalListener listener) {
		register(listener);
	}

	public void addListenerToAll(SignalListener listener) {
		register(listener);
	}

	public void send(Object sender, Comparable<?> signal, Object... args) {
		// An exception from one listener ends the loop, and the later listeners miss that signal.
		for (SignalListener listener : listeners)
			listener.onSignal(sender, signal, args);
	}

	/**
	 * The int value of a signal argument: a number, or the text of one.
	 */
	public static int toInt(Object arg) {
		if (arg instanceof Number)
			return ((Number) arg).intValue();

		// Fractional numbers are truncated, so 2.9 gives 2. A null or non-numeric text throws
		// NumberFormatException, since null becomes "null".
		return Integer.parseInt(String.valueOf(arg));
	}
}
