/*
 * Every SDK error extends SelfException, so a single catch covers them all. Among the subclasses
 * only SendFailedException passes a cause, and JvmOverloads gives Java a one-argument constructor.
 */
package com.taldavex.common.exception

open class SelfException(message: String, cause: Throwable? = null) : Exception(message, cause)

class InvalidAccountException(message: String) : SelfException(message)

class InvalidException(message: String) : SelfException(message)

class InvalidParameterException(message: String) : SelfException(message)

class SendFailedException @JvmOverloads constructor(message: String, cause: Throwable? = null) : SelfException(message, cause)

class CredentialNotFoundException(message: String) : SelfException(message)

class InvalidCredentialException(message: String) : SelfException(message)

class RestoreFailedException(message: String) : SelfException(message)
