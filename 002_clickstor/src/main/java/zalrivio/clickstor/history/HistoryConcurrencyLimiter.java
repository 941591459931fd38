/*
 * Limits concurrent history requests with two semaphores. executionSlots bounds the requests that
 * are running and queueSlots bounds the requests waiting for a running slot. preHandle takes an
 * execution permit before the handler runs and afterCompletion gives it back. Gauges report the
 * active and queued counts, and counters track rejections and queue timeouts.
 */
package zalrivio.clickstor.history;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.HandlerInterceptor;

final class HistoryConcurrencyLimiter implements HandlerInterceptor {
    private final Semaphore executionSlots;
    private final Semaphore queueSlots;
    private final int timeoutSeconds;
    private final Counter rejected;
    private final Counter queueTimeouts;

    HistoryConcurrencyLimiter(int maximumConcurrent, int maximumQueued, int timeoutSeconds, MeterRegistry meterRegistry) {
        if (maximumConcurrent < 1) throw new IllegalArgumentException("max-concurrent-queries must be positive");
        if (maximumQueued < 0) throw new IllegalArgumentException("max-queued-queries must be nonnegative");
        if (timeoutSeconds < 1) throw new IllegalArgumentException("queue-timeout-seconds must be positive");
        // The semaphore is fair, so waiting requests get execution slots in arrival order.
        this.executionSlots = new Semaphore(maximumConcurrent, true);
        // When maximumQueued is 0 nobody can wait, so any request that arrives while all execution
        // slots are busy is rejected at once.
        this.queueSlots = new Semaphore(maximumQueued);
        this.timeoutSeconds = timeoutSeconds;
        // Each gauge reports maximum minus available permits. For example, 10 slots with 7
        // available reports 3 active.
        meterRegistry.gauge("clickstor.history.active", executionSlots, slots -> maximumConcurrent - slots.availablePermits());
        meterRegistry.gauge("clickstor.history.queued", queueSlots, slots -> maximumQueued - slots.availablePermits());
        this.rejected = meterRegistry.counter("clickstor.history.rejected");
        this.queueTimeouts = meterRegistry.counter("clickstor.history.queue.timeouts");
    }

    @Override public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        try {
            // Fast path. A timed tryAcquire with zero timeout respects the semaphore's fairness,
            // so it does not jump ahead of requests already waiting.
            if (executionSlots.tryAcquire(0, TimeUnit.SECONDS)) return true;
            // A queue permit is needed only to wait. If none is left, the request gets 503 without
            // blocking.
            if (!queueSlots.tryAcquire()) {
                rejected.increment();
                throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "History request queue is full.");
            }
            try {
                // The queue permit is held only for the wait; the finally block returns it whether
                // or not an execution permit was obtained.
                if (executionSlots.tryAcquire(timeoutSeconds, TimeUnit.SECONDS)) return true;
                queueTimeouts.increment();
                throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "History request queue timed out.");
            } finally {
                queueSlots.release();
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that the blocking acquire cleared before turning the
            // interrupt into a 503.
            Thread.currentThread().interrupt();
            throw new ResponseStatusException(HttpStatus.SERVICE_UNAVAILABLE, "History request interrupted.", exception);
        }
    }

    @Override public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception exception) {
        // Spring calls afterCompletion only when preHandle returned true, so every release matches
        // an acquired execution permit.
        executionSlots.release();
    }
}
