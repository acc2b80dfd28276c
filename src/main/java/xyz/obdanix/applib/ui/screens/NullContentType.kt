/*
 * Content-type function that ignores its item and always yields null.
 */
package xyz.obdanix.applib.ui.screens

val NullContentType: (Any?) -> Nothing? = { null }
