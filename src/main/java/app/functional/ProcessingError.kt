/*
 * An Error subclass carrying only a message; catch blocks for Exception miss it.
 */
package app.functional

class ProcessingError(message: String) : Error(message)
