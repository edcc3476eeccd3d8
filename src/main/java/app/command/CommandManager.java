package app.command;

import android.os.Process;
import android.util.Log;

import app.device.GlobalLogHolder;
import app.logging.LogWrapper;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The proxy class used to manage a variety of asynchronous commands.
 *
 * It runs commands on a fixed pool of five threads and allows requestIds to be cancelled when
 * in-flight.
 */
public class CommandManager {
    public static final boolean LOG_ENABLED = true;

    // Keep a reference to all pending requestIds so that they can be checked, monitored and cancelled.
    private final HashMap<String, Future<?>> pendingCommands = new HashMap<>();

    private final LogWrapper log = LogWrapper.forName(getClass().getName());

    private final ExecutorService executor;

    /**
     * Create a new CommandManager with its own thread pool.
     *
     */
    public CommandManager() {
        log.trace("constructor");
        Log.d(CommandManager.class.getSimpleName(),"constructor");
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Cancel a command using its token. If the requestId is not pending, nothing happens.
     *
     * @param requestId the requestId token to identify the pending asynchronous requestId.
     */
    public void cancelCommand(final String requestId) {
        synchronized (pendingCommands) {
            final Future<?> task = pendingCommands.get(requestId);
            if (task != null) {
                task.cancel(true);
                pendingCommands.remove(requestId);
            }
        }
    }

    public ExecutorService getExecutorService(){
        return executor;
    }
    /**
     * Method to request the current pending status of a request. Use this to query the
     * pending/running state before trying to interact with it asynchronously or perhaps from
     * different views or to find out if there is an in-flight request before starting a new
     * asynchronous process.
     *
     * @param requestId The requestId token to identify the pending asynchronous requestId.
     * @return true if the requestId is pending/running, otherwise false.
     */
    public boolean isPending(String requestId) {
        synchronized (pendingCommands) {
            if (pendingCommands.containsKey(requestId)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Enqueue a new command for execution and keep a reference to the asynchronous task.
     * <p>
     * If the command does not post any result, a failure result is posted for it once it has run.
     *
     * @param command the command to execute asynchronously.
     * @return the requestId of the command, for tracking a Future for an in-flight request.
     */
    public String startCommand(final Command command) {
        final String requestId = command.getRequestId();
        GlobalLogHolder.stopGlobalLog();
        log.trace("startCommand,requestId:"+requestId+", command.class:"+command.getClass().getName());
        final FutureTask<?> task = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {

                    log.trace("before run command,requestId:"+command.getRequestId()+", command.class:"+command.getClass().getName());
                    command.run();
                    log.trace("after run command,requestId:"+command.getRequestId()+", command.class:"+command.getClass().getName());

                } catch (Throwable t) {
                    t.printStackTrace();
                    log.logError("Throwable in submit task",t);

                } finally {
                    if (command != null) {
                        if (!command.getListener().isResultPosted()) {
                            log.trace("class "+command.getClass().getName()+" didn't send any result");
                            log.trace("RESULT_FAILURE sent manually");
                            command.getListener().postFailure(
                                    requestId, null, Command.ErrorType.ERROR_UNKNOWN);
                        }
                    }
                    synchronized (pendingCommands) {
                        if (pendingCommands.get(requestId) != null) {
                            pendingCommands.remove(requestId);
                        }
                    }

                    try {
                        boolean isIdleNow = GlobalLogHolder.getGlobalLog().isIdleNow();
                        if (!isIdleNow) {

                            GlobalLogHolder.startGlobalLog();

                        }
                    }catch (NoSuchMethodError e){
                        log.logError("no such method error EspressoIdlingResource.getIdlingResource().isIdleNow:",e);

                    }

                }


            }
        }, null);

        // Kept before it runs, so the finally block above always finds it to remove.
        synchronized (pendingCommands) {
            pendingCommands.put(requestId, task);
        }
        executor.execute(task);

        return requestId;
    }
}
