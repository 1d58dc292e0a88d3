// Stand-in for React Native's Fabric ComponentFactory: keeps the registries registered with it.
package com.facebook.react.fabric

class ComponentFactory {
  val registries = mutableListOf<Any>()
}
