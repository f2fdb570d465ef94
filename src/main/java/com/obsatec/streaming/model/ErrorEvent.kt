/*
 * Carries a fixed error code and a replaceable message; a null or omitted message becomes empty.
 */
package com.obsatec.streaming.model

class ErrorEvent @JvmOverloads constructor(private val mErrorCode: Int, errorMessage: String? = null) {
    private var mErrorMessage: String = errorMessage ?: ""
    fun getCode(): Int = mErrorCode
    fun getMessage(): String = mErrorMessage
    fun setMessage(msg: String) { mErrorMessage = msg }
}
