/*
 * An exception that carries only a message string and adds no fields.
 */
package uniffi.drasalor_core

public class InternalException(message: String) : Exception(message)
