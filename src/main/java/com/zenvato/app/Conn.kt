/*
 * Names the connection phases that AppState steps through and the UI observes.
 */
package com.zenvato.app

/**
 * Only Disconnected lets connect start, and stop passes through Disconnecting.
 */
enum class Conn { Disconnected, Connecting, Connected, Disconnecting }
