/*
 * Exception that carries a numeric code alongside its message text.
 */
package xyz.obdanix.applib.data

class ApiException(val code: Int, message: String) : Exception(message)
