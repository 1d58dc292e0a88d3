package uniffi.drasalor_core

/**
 * @suppress
 */
public object NoPointer
