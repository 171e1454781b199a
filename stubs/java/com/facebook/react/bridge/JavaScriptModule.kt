// Stand-in for React Native's JavaScriptModule (com.facebook.react.bridge): an interface whose
// calls go to JavaScript.
package com.facebook.react.bridge

interface JavaScriptModule
