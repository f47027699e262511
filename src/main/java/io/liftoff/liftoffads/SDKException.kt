package io.liftoff.liftoffads

import io.liftoff.proto.HawkerOuterClass.SDKError

/**
 * A failure that carries the [SDKError] that tells its reason.
 */
class SDKException(val error: SDKError, cause: Throwable?) : Exception(error.message, cause)

/**
 * The failure of [reason], described by [message], caused by [cause] when given.
 */
fun with(reason: SDKError.Reason, message: String, cause: Throwable? = null): Throwable =
    SDKException(error = SDKError.newBuilder().setReason(reason).setMessage(message).build(), cause = cause)
