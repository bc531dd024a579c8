// Stand-in for Folia's io.papermc.paper.threadedregions.scheduler.ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    CancelledState cancel();
    ExecutionState getExecutionState();

    /**
     * Folia also has RUNNING states; absent here.
     */
    enum CancelledState { CANCELLED_BY_CALLER, CANCELLED_ALREADY, ALREADY_EXECUTED }
    enum ExecutionState { IDLE, FINISHED, CANCELLED }
}
