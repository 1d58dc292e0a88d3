// Stand-in for React Native's DeviceEventManagerModule: the event emitter JS module interface.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }
}
