package com.media.zatashima.studio.video.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs Tasks on a shared scheduled pool. Tasks with a tag or a group are tracked in tasks; access
 * is synchronized on the class.
 */
public final class TaskExecutor {
    /**
     * The pool is a ScheduledExecutorService, which lets schedule2 accept a delay above zero.
     */
    public static final Executor EXECUTOR = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2);
    private static final List<Task> tasks = new ArrayList<Task>();
    private static final ThreadLocal<String> currentTag = new ThreadLocal<>();
    private static final Executor defaultExecutor;

    /**
     * Cancels all Tasks whose tag match the specified tag.
     * Also removes the Task from the group: if the group
     * contains other Tasks, they will be executed.
     */
    public static synchronized void cancelByTag(String tag, boolean mayInterruptIfRunning) {
        // Walking backwards lets tasks.remove(i) drop an entry without skipping the next one. tag
        // must not be null.
        for (int i = tasks.size() - 1; i >= 0; --i) {
            Task task = tasks.get(i);
            if (tag.equals(task.tag)) {
                if (task.future != null) {
                    // Marking a started task as executed and finishing it at once releases its
                    // group for the next task. run() then returns without doing work.
                    task.future.cancel(mayInterruptIfRunning);
                    if (!task.executed.getAndSet(true)) {
                        task.finish();
                    }
                } else if (!task.queued) {
                    tasks.remove(i);
                }
            }
        }
    }

    private static Future<?> schedule2(Runnable r, long delay) {
        Future<?> future = null;
        if (delay > 0) {
            if (defaultExecutor instanceof ScheduledExecutorService) {
                future = ((ScheduledExecutorService) defaultExecutor).schedule(r, delay, TimeUnit.MILLISECONDS);
            } else {
                throw new IllegalArgumentException("The executor set does not support scheduling");
            }
        } else if (defaultExecutor instanceof ExecutorService) {
            future = ((ExecutorService) defaultExecutor).submit(r);
        } else {
            // A plain Executor gives no Future, so such a task cannot be cancelled later.
            defaultExecutor.execute(r);
        }
        return future;
    }

    public static synchronized void submit2(Task task) {
        final Future<?> future;
        // Only one task per group is on the executor at a time; later ones wait in tasks with no
        // future until finish() submits them.
        if (task.group != null && hasQueuedGroup(task.group)) {
            future = null;
        } else {
            task.queued = true;
            future = schedule2(task, task.delay);
        }
        // Untagged, ungrouped tasks are not tracked. A task that already ran is not added. run()
        // can finish while this lock is held, because finish() waits for it.
        if ((task.tag != null || task.group != null) && !task.executed.get()) {
            task.future = future;
            tasks.add(task);
        }
    }

    private static boolean hasQueuedGroup(String group) {
        for (Task task : tasks) {
            if (task.queued && group.equals(task.group)) {
                return true;
            }
        }
        return false;
    }

    private static Task removeByGroup(String group) {
        for (int i = 0, size = tasks.size(); i < size; ++i) {
            Task queuedTask = tasks.get(i);
            if (group.equals(queuedTask.group)) {
                // remove the task from the list of executing/scheduled
                return tasks.remove(i);
            }
        }
        return null;
    }

    private TaskExecutor() {
    }

    /**
     * A Task encapsulates a Runnable, and can easily be cancelled using
     * its tag.
     */
    public static abstract class Task implements Runnable {
        private String tag;
        private long delay;
        private long scheduledTime;
        private String group;
        private final AtomicBoolean executed = new AtomicBoolean();
        private boolean queued;
        private Future<?> future;

        public abstract void doWork();

        /**
         * @param tag   a tag for the Task. Multiple tasks can have the same tag.
         * @param delay the delay, specified in milliseconds, after which the Task
         *              will be executed.
         * @param group An optional String that can be used to group Tasks.
         *              Only the first scheduled Task in the group will be executed.
         *              When the Task finishes, the next one scheduled in the group, if
         *              any, will be executed automatically.
         */
        public Task(String tag, long delay, String group) {
            if (!"".equals(tag)) {
                this.tag = tag;
            }

            if (delay > 0) {
                this.delay = delay;
                scheduledTime = System.currentTimeMillis() + delay;
            }

            if (!"".equals(group)) {
                this.group = group;
            }
        }

        @Override
        public void run() {
            // The flag makes run() do work at most once, even after cancelByTag has marked it.
            if (executed.getAndSet(true)) {
                return;
            }

            try {
                // This stores the group, not the tag, for the running thread; finish() clears it.
                currentTag.set(group);
                doWork();
            } finally {
                finish();
            }
        }

        private void finish() {
            if (tag != null || group != null) {
                currentTag.set(null);
                synchronized (TaskExecutor.class) {
                    tasks.remove(this);
                    if (group != null) {
                        // remove the task from the list and execute the next items in the same group (if any)
                        Task queuedTask = removeByGroup(group);
                        if (queuedTask != null) {
                            if (queuedTask.delay != 0) {
                                // A nonzero delay becomes the time left until this task's
                                // scheduledTime, never below 0. A task with no delay stays
                                // immediate.
                                queuedTask.delay = Math.max(0, scheduledTime - System.currentTimeMillis());
                            }
                            submit2(queuedTask);
                        }
                    }
                }
            }
        }
    }

    static {
        // Runs after EXECUTOR is set, because static initializers run in textual order.
        defaultExecutor = EXECUTOR;
    }
}
