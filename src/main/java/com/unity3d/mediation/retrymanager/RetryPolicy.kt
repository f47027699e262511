package com.unity3d.mediation.retrymanager

/**
 * How often a failed request is retried; [maxRetries] is shared by every policy.
 */
class RetryPolicy {
    companion object {
        /**
         * Volatile, so a new value is seen at once by every thread and every policy.
         */
        @Volatile
        var maxRetries = 3
    }
}
