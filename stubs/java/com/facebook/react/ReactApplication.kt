// Stand-in for React Native's ReactApplication (com.facebook.react): the application that owns the
// ReactHost.
package com.facebook.react

interface ReactApplication {
  val reactHost: ReactHost
}
