// Stand-in for React Native's Hermes runtime factory; there is no JS engine here.
package com.facebook.react.runtime.hermes

class HermesInstance
