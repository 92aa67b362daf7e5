/*
 * Gives each thread a stack of release levels, and popping a level closes the Closeables
 * registered in it, tying cleanup to a block of work. push() opens a level and returns its index,
 * register() adds a handle to the top level, and popTo(n) closes every level at index n or above,
 * newest first. runInPool and wrap bracket a Runnable with push and popTo, and PoolScope does the
 * same for code that closes it on its own thread.
 */
package com.selverel.libs.threading;

import java.io.Closeable;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;

public class AutoReleasePool
{
    static ThreadLocal<PoolStack> threadStack = new ThreadLocal<>();

    private static PoolStack currentStack()
    {
        // Made lazily once per thread, so handles registered on one thread go only into that
        // thread's stack.
        PoolStack pool = threadStack.get();
        if (pool == null)
        {
            threadStack.set(new PoolStack());
            pool = threadStack.get();
        }
        return pool;
    }

    public static int push()
    {
        return currentStack().push();
    }

    public static void popTo(int level)
    {
        currentStack().popTo(level);
    }

    public static void register(Closeable handle)
    {
        currentStack().register(handle);
    }

    public static void runInPool(Runnable runnable)
    {
        int level = push();
        try
        {
            runnable.run();
        } finally
        {
            popTo(level);
        }
    }

    public static Runnable wrap(final Runnable runnable)
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                runInPool(runnable);
            }
        };
    }

    public static PoolScope newPool()
    {
        return new PoolScope();
    }

    static class PoolStack implements java.io.Closeable
    {
        LinkedList<ClosingList> pools = new LinkedList<>();

        ClosingList top()
        {
            // Registering with no open level opens level 0 implicitly, which only popTo(0) or
            // close() releases.
            if (pools.size() == 0)
            {
                push();
            }

            return pools.get(pools.size()-1);
        }

        public void register(Closeable handle)
        {
            top().add(handle);
        }

        public int push()
        {
            // Example: the first push on an empty stack returns 0 and the next returns 1, so
            // popTo(1) closes only the second level.
            int level = pools.size();
            pools.add(new ClosingList());

            return level;
        }

        public void popTo(int level)
        {
            while(pools.size() > level)
            {
                ClosingList list = pools.remove(pools.size()-1);
                // closeQuietly swallows IOExceptions, so one failing handle does not stop the rest
                // from closing.
                IOUtils.closeQuietly(list);
            }
        }

        @Override
        public void close()
        {
            popTo(0);
        }
    }

    static class ClosingList implements java.io.Closeable
    {
        LinkedList<Closeable> closeables = new LinkedList<Closeable>();

        public void add(Closeable closeable)
        {
            closeables.add(closeable);
        }

        @Override
        public void close()
        {
            // Handles close in reverse order of registration.
            while(!closeables.isEmpty())
            {
                Closeable handle = closeables.removeLast();
                IOUtils.closeQuietly(handle);
            }
        }
    }

    public static class PoolScope implements java.io.Closeable, Runnable
    {
        boolean open = true;
        Throwable creationError;
        int level;
        Thread owner;

        public PoolScope()
        {
            // The throw and catch capture the stack trace of where the scope was made; it becomes
            // the cause of the errors close and finalize raise.
            try
            {
                throw new RuntimeException("AutoClose pool created");
            } catch(RuntimeException e)
            {
                creationError = e;
            }

            level = push();
            owner = Thread.currentThread();
        }

        @Override
        public void close()
        {
            if (!open)
                return;

            // popTo acts on the calling thread's stack, so closing from another thread would pop
            // the wrong stack; it throws instead.
            if (!owner.equals(Thread.currentThread()))
            {
                throw new RuntimeException("Pool should not be used on other threads", creationError);
            }

            popTo(level);
            open = false;
        }

        @Override
        public void finalize() throws Throwable
        {
            if (open)
                throw new RuntimeException("You forgot to close an autorelease pool", creationError);
            close();
            super.finalize();
        }

        @Override
        public void run()
        {
            // As a Runnable the scope can be handed over as a callback that closes it when run.
            close();
        }
    }
}
