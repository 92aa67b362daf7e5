/*
 * Runs doInBackground2 once through a FutureTask, on a given executor, on the default
 * SerialExecutor, or inline on the caller's thread. The result and any progress go to the main
 * thread through one static handler, which calls finish and onProgressUpdate there. Status moves
 * to RUNNING in executeOn and to FINISHED in finish. Off the UI thread, onPreExecute is posted to
 * the main thread and the caller blocks until it returns. Tasks started with runAfter become
 * children of a parent, and cancel marks the whole child tree cancelled and cancels the direct
 * children's futures.
 */
package com.selverel.libs.threading;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.selverel.libs.bitmap.ThreadUtils;

import com.selverel.libs.executor.SerialExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AsyncTask<Progress, Result>
{
    private static final String LOG_TAG = "BasicTask";
    static final String TAG = "BasicTask";

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    private static final MainHandler handler = new MainHandler();

    private volatile Status status = Status.PENDING;
    /**
     * What isCancelled reports; set by markCancelled, apart from the future's own cancelled state.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean();
    /**
     * Set once call() begins, so done() can tell whether call() already delivered a result.
     */
    private final AtomicBoolean workerStarted = new AtomicBoolean();

    private AsyncTask<?, ?> parent = null;
    private List<AsyncTask<?, ?>> children = new ArrayList<AsyncTask<?, ?>>();

    private boolean usePriority = true;
    /**
     * Passed to android.os.Process.setThreadPriority when the worker starts, where larger values
     * mean lower priority; inline runs skip it.
     */
    private int priority = 10;
    boolean runPreExecute = true;
    /**
     * When false, finish runs on the worker thread and skips onPostExecute, so only the status
     * changes.
     */
    boolean handlerDelivery = true;

    /**
     * Calling this loads the class, which builds the static main-thread handler.
     */
    public static void initLooper()
    {
        handler.getLooper();
    }

    private abstract static class WorkerCallable<Result> implements Callable<Result> {}

    private final WorkerCallable<Result> worker = new WorkerCallable<Result>()
    {
       @Override
       public Result call() throws Exception
       {
           workerStarted.set(true);

           if (usePriority)
           {
               android.os.Process.setThreadPriority(priority);
           }

           Log.d(LOG_TAG, "BasicTask worker started");

           // If the cancel flag is already set, doInBackground2 is skipped and null is delivered;
           // the result is sent from here, not from done().
           return isCancelled() ? dispatchResult(null) : dispatchResult(doInBackground2());
       }
    };

    private final FutureTask<Result> future = new FutureTask<Result>(worker)
    {
        @Override
        protected void done()
        {
            try
            {
                final Result result = get();
                // postResult delivers only when the worker never ran, so a result is not sent both
                // here and from call().
                postResult(result);
            }
            catch(InterruptedException e1)
            {
                Log.w(LOG_TAG, e1);
            }
            catch(ExecutionException e11)
            {
                // An exception from doInBackground2 resurfaces, with its cause, on the thread that
                // completed the future.
                throw new RuntimeException("An error occured while executing doInBackground()", e11.getCause());
            }
            catch(CancellationException e12) // cancelled
            {
                // Example: the task is cancelled before the executor runs it, so get throws
                // CancellationException, workerStarted is still false, and finish(null) is
                // delivered.
                postResult(null);
            }
            // Once finished, the task leaves its parent's list so the parent's cancel no longer
            // reaches it.
            if (parent != null)
                parent.removeChild(AsyncTask.this);
        }
    };

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public int getPriority()
    {
        return priority;
    }

    protected void setRunPreExecute(boolean runPreExecute)
    {
        this.runPreExecute = runPreExecute;
    }

    protected void setHandlerDelivery(boolean handlerDelivery)
    {
        this.handlerDelivery = handlerDelivery;
    }

    private void postResult(Result result)
    {
        if (!workerStarted.get()) // task interrupted before starting
        {
            dispatchResult(result);
        }
    }

    private Result dispatchResult(Result result)
    {
        if (!handlerDelivery)
        {
            finish(result);
        }
        else
            handler.obtainMessage(MESSAGE_POST_RESULT, new TaskMessage<>(this, result)).sendToTarget();

        return result;
    }

    public final Status getStatus()
    {
        return status;
    }

    protected abstract Result doInBackground2();
    protected void onPreExecute() { }
    protected void onPostExecute(Result result) { }
    protected void onProgressUpdate(Progress... progress) { }
    protected void onCancelled() { }

    public final boolean isCancelled()
    {
        return cancelRequested.get();
    }

    /**
     * Sets the flag on this task and every descendant, each under its own children lock; futures
     * are not touched here.
     */
    protected void markCancelled()
    {
        cancelRequested.set(true);

        synchronized (children)
        {
            for (AsyncTask<?,?> child : children)
            {
                child.markCancelled();
            }
        }
    }

    protected boolean cancelFuture(boolean mayInterruptIfRunning)
    {
        // onCancelled runs on the calling thread and only when this call did the cancelling, so a
        // finished or already cancelled task does not get it.
        final boolean cancelled = future.cancel(mayInterruptIfRunning);
        if (cancelled)
        {
            onCancelled();
        }
        return cancelled;
    }

    public final boolean cancel(boolean mayInterruptIfRunning)
    {
        synchronized (children)
        {
            markCancelled();
            // A cancelled child's done() calls removeChild on this list under the same reentrant
            // monitor, so iterating the list itself would throw ConcurrentModificationException; a
            // copy is used. Only direct children's futures are cancelled, though the flag reaches
            // all descendants.
            for (AsyncTask<?,?> child : new ArrayList<AsyncTask<?, ?>>(children))
            {
                child.cancelFuture(mayInterruptIfRunning);
            }
        }
        return cancelFuture(mayInterruptIfRunning);
    }

    public final Result get3() throws InterruptedException, ExecutionException
    {
        return future.get();
    }

    /**
     * For callers that know the task is done: throws if the future is unfinished, returns null for
     * a cancelled task, and wraps a doInBackground2 exception in a RuntimeException.
     */
    public Result awaitResult()
    {
        // don't block on our parents, block on our future only
        if (!future.isDone())
        {
            throw new RuntimeException("tasks future must be finished before doing getSubed");
        }

        Result result = null;

        while (true)
        {
            try
            {
                result = future.get();
            } catch (InterruptedException e)
            {
                e.printStackTrace();
                if (!future.isCancelled()) // retry unless cancelled
                {
                    continue;
                }
            } catch (ExecutionException e)
            {
                e.printStackTrace();
                throw new RuntimeException("should not happen", e);
            } catch (CancellationException e) { }

            return result;
        }
    }

    public final Result getWithTimeout(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
    {
        return future.get(timeout, unit);
    }

    public final AsyncTask<Progress, Result> executeDefault()
    {
        return executeOn(SerialExecutor.EXECUTOR);
    }

    public final AsyncTask<Progress, Result> executeOn(Executor executor)
    {
        // A task runs once: a second call throws whether the first is still running or finished.
        switch(status)
        {
            case RUNNING:
                throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
            case FINISHED:
                throw new IllegalStateException("Cannot execute task:" + " the task has already been executed " + "(a task can be executed only once)");
            case PENDING:
                break;
        }

        status = Status.RUNNING;

        Exception onPreExecuteError = null;


        // On the UI thread, or with onPreExecute turned off, it runs inline or not at all;
        // otherwise it is posted to the main thread.
        if (ThreadUtils.isOnUiThread() || !runPreExecute)
        {
            if (runPreExecute)
                onPreExecute();
        }
        else
        {
            // onPreExecute must run on the main thread, wait for it
            FutureTask<Boolean> onPreExecuteFuture = new FutureTask<>(new Callable<Boolean>()
            {
                @Override
                public Boolean call() throws Exception
                {
                    onPreExecute();
                    return null;
                }
            });

            ThreadUtils.getMainHandler().post(onPreExecuteFuture);

            try
            {
                // Keeps waiting through interrupts unless the task was cancelled meanwhile; then
                // execution goes on without waiting.
                while (true)
                {
                    try
                    {
                        onPreExecuteFuture.get();
                    }
                    catch(InterruptedException iE)
                    {
                        if (isCancelled())
                            break;
                        else
                            continue;
                    }
                    break;
                }
            } catch (ExecutionException e)
            {
                // An onPreExecute failure aborts by exception unless the task is cancelled; then
                // the future still runs, and call() delivers null.
                onPreExecuteError = isCancelled() ? null : e;
            }

            if (onPreExecuteError != null)
            {
                throw new RuntimeException("exception thrown in onPreExecute", onPreExecuteError);
            }
        }

        // With no executor the future runs on this thread before executeOn returns, and thread
        // priority is left alone.
        if (executor == null) // execute right away
        {
            usePriority = false; // run on current thread
            future.run();
        }
        else
        {
            executor.execute(future);
        }

        return this;
    }

    public void runAfter(AsyncTask<?, ?> parent)
    {
        // The task is registered as a child before the check. If the parent is already cancelled,
        // this task's future is cancelled first and done() delivers null, so it is not run.
        parent.addChild(this);
        if (parent.isCancelled())
        {
            cancel(true);
            if (status != Status.PENDING)
                return;
        }

        // executeOn also runs onPreExecute first, posting it to the main thread when this is not
        // the UI thread.
        executeOn(null); // run on current thread
    }

    private void addChild(AsyncTask<?, ?> child)
    {
        synchronized (children)
        {
            child.parent = this;
            children.add(child);
        }
    }

    private void removeChild(AsyncTask<?, ?> task)
    {
        synchronized (children)
        {
            children.remove(task);
        }
    }

    protected final void publishProgress(Progress... values)
    {
        // Progress after cancellation is dropped; otherwise onProgressUpdate receives the values
        // on the main thread.
        if (!isCancelled())
        {
            handler.obtainMessage(MESSAGE_POST_PROGRESS, new TaskMessage<Progress>(this, values)).sendToTarget();
        }
    }

    private void finish(Result result)
    {
        if (handlerDelivery)
        {
            onPostExecute(result);
        }
        // Status becomes FINISHED only here, so getStatus reports RUNNING until the result message
        // is handled.
        status = Status.FINISHED;
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED;
    }

    private static class TaskMessage<Data>
    {
        final AsyncTask task;
        final Data[] data;

        /**
         * Varargs wrap a single result in a one-element array, which handleMessage reads back as
         * data[0]; progress keeps the whole array.
         */
        TaskMessage(AsyncTask task, Data... data)
        {
            this.task = task;
            this.data = data;
        }
    }

    private static class MainHandler extends Handler
    {
        public MainHandler()
        {
            // Bound to the main looper whatever thread loads the class.
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked"})
        @Override
        public void handleMessage(Message msg)
        {
            TaskMessage message = (TaskMessage) msg.obj;
            switch (msg.what)
            {
                case MESSAGE_POST_RESULT:
                    message.task.finish(message.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    message.task.onProgressUpdate(message.data);
                    break;
            }
        }
    }
}
