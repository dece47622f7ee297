package com.solrito.commentsoldkit.api

/** A call the server answered with a non-2xx [code]; the message is the server's. */
class CSServiceException(val code: Int, message: String) : Exception(message)
