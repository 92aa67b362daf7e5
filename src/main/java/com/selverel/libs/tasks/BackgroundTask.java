/*
 * Connects the lib's AsyncTask hooks to both sets of names. The final doInBackground2 always calls
 * doInBackground, which calls runInBackground by default. onPostExecute calls onFinished. A
 * subclass overrides whichever name it likes, and both sets reach the same code.
 */
package com.selverel.libs.tasks;

import com.selverel.libs.threading.AsyncTask;

/**
 * A task whose work runs off the main thread while onPreExecute and the result callback run on
 * the main looper. Two sets of names reach the same steps: doInBackground or runInBackground for
 * the work, onPostExecute or onFinished for the result, execute or start to run it in the
 * background, runNow or runWithin to run it on the calling thread. Cancelling a task also
 * cancels the tasks running within it.
 */
public abstract class BackgroundTask extends AsyncTask<Void, Object> {

	/**
	 * Set by setParent or runWithin, and read only by runNow.
	 */
	BackgroundTask parent;

	protected Object doInBackground() {
		return runInBackground();
	}

	protected Object runInBackground() {
		// A subclass that overrides neither work method yields null.
		return null;
	}

	@Override
	protected final Object doInBackground2() {
		return doInBackground();
	}

	@Override
	protected void onPostExecute(Object result) {
		onFinished(result);
	}

	protected void onFinished(Object result) {
	}

	public BackgroundTask execute() {
		// Returns this, so a task can be built and started in one expression.
		executeDefault();
		return this;
	}

	public BackgroundTask start() {
		return execute();
	}

	/**
	 * The task that this one runs within when runNow is called: cancelling it cancels this one.
	 */
	public void setParent(BackgroundTask parent) {
		this.parent = parent;
	}

	/**
	 * Runs the work on the calling thread and returns its result, or null when cancelled.
	 */
	public Object runNow() {
		// A set parent decides which of the two ways the work starts. Either way, the result comes
		// from awaitResult, the same call getResult makes.
		if (parent != null)
			runAfter(parent);
		else
			executeOn(null);

		return awaitResult();
	}

	public Object runWithin(BackgroundTask parent) {
		setParent(parent);
		return runNow();
	}

	public Object getResult() {
		return awaitResult();
	}
}
