/*
 * An Exception subclass that carries only a message and adds no state.
 */
package app.ui.error

class ImageException (message: String) : Exception(message)
