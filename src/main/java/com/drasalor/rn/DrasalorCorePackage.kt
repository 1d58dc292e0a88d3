/*
 * Registers this package's native parts with React Native: three view managers and eight native
 * modules. getModule builds a module from its name, and the info provider declares the same names.
 * A name that appears in only one of the two would be either unknown or impossible to construct.
 */
package com.drasalor.rn

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class DrasalorCorePackage : BaseReactPackage() {
  /**
   * Builds new manager instances on every call.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(DrasalorGlassViewManager(), DrasalorScrollHostManager(), DrasalorScanViewManager())

  /**
   * Each call constructs a new module for a known name. Any other name yields null, meaning this
   * package does not supply it.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    when (name) {
      "DrasalorCore" -> DrasalorCoreModule(reactContext)
      "DrasalorUpdater" -> DrasalorUpdaterModule(reactContext)
      "DrasalorDownloads" -> DrasalorDownloadsModule(reactContext)
      "DrasalorBundle" -> DrasalorBundleModule(reactContext)
      "DrasalorShareInbox" -> DrasalorShareInboxModule(reactContext)
      "DrasalorScan" -> DrasalorScanModule(reactContext)
      "DrasalorMedia" -> DrasalorMediaModule(reactContext)
      // This key uses the module's NAME constant, the same value its getName returns, so the two
      // cannot drift apart.
      DrasalorDictateModule.NAME -> DrasalorDictateModule(reactContext)
      else -> null
    }

  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    // Keys must equal the names handled in getModule. Each entry pairs that name with the class
    // name and leaves every boolean flag false.
    mapOf(
      "DrasalorCore" to ReactModuleInfo("DrasalorCore", DrasalorCoreModule::class.java.name, false, false, false, false),
      "DrasalorUpdater" to ReactModuleInfo("DrasalorUpdater", DrasalorUpdaterModule::class.java.name, false, false, false, false),
      "DrasalorDownloads" to ReactModuleInfo("DrasalorDownloads", DrasalorDownloadsModule::class.java.name, false, false, false, false),
      "DrasalorBundle" to ReactModuleInfo("DrasalorBundle", DrasalorBundleModule::class.java.name, false, false, false, false),
      "DrasalorShareInbox" to ReactModuleInfo("DrasalorShareInbox", DrasalorShareInboxModule::class.java.name, false, false, false, false),
      "DrasalorScan" to ReactModuleInfo("DrasalorScan", DrasalorScanModule::class.java.name, false, false, false, false),
      "DrasalorMedia" to ReactModuleInfo("DrasalorMedia", DrasalorMediaModule::class.java.name, false, false, false, false),
      DrasalorDictateModule.NAME to ReactModuleInfo(DrasalorDictateModule.NAME, DrasalorDictateModule::class.java.name, false, false, false, false),
    )
  }
}
