/*
 * Runs doInBackground inside a FutureTask on the given executor and, when the FutureTask
 * completes, posts a Runnable to a Handler on the main Looper that calls onPostExecute.
 * executeOnExecutor builds the Handler and FutureTask and submits it. cancel sets a volatile flag
 * and cancels the FutureTask. The flag is checked again inside the posted Runnable, so a cancel
 * that lands after the work finished but before delivery still suppresses onPostExecute.
 */
package com.fenvenia.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on an executor and hands its result to onPostExecute on the main thread,
 * through a Handler on the main Looper. A task cancelled before its result is delivered gets no
 * onPostExecute.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	/**
	 * Daemon threads, so idle pool threads never keep the process from ending.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
		// Starts at 1, so the first pool thread is named "AsyncTask #1" and the next "AsyncTask
		// #2". It is atomic because the pool may create threads from several threads at once.
		private final AtomicInteger mCount = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * Volatile because cancel may run on any thread, while the flag is read on pool threads
	 * (inside subclasses' doInBackground) and on the main thread.
	 */
	private volatile boolean mCancelled;
	private FutureTask<Result> mFuture;
	/** Kept for the task's lifetime, as the platform's AsyncTask keeps them, so the params and what they reference stay reachable until onPostExecute. */
	private Params[] mParams;

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
		// Bound to the main Looper whatever thread calls executeOnExecutor, so onPostExecute
		// always runs on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		mParams = params;

		mFuture = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				final Result result;
				try {
					// done() runs only after the FutureTask has finished, so get() returns at
					// once; a cancelled FutureTask throws CancellationException here and nothing
					// is posted.
					result = get();
				} catch (CancellationException e) {
					return;
				} catch (InterruptedException e) {
					return;
				} catch (ExecutionException e) {
					// A throw from doInBackground surfaces on the executor's thread, wrapped, and
					// no onPostExecute follows.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Checked here on the main thread because cancel may come between the
						// FutureTask finishing and this Runnable running.
						if (!isCancelled()) {
							onPostExecute(result);
						}
					}
				});
			}
		};

		exec.execute(mFuture);

		return this;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Marks the task cancelled; with mayInterruptIfRunning a running doInBackground is interrupted.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		mCancelled = true;
		// Before executeOnExecutor mFuture is null, so only the flag is set and true is returned;
		// if the task is executed later, doInBackground still runs but onPostExecute is skipped
		// because the flag stays set.
		return mFuture == null || mFuture.cancel(mayInterruptIfRunning);
	}
}
