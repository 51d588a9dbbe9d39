/*
 * Names the three top-level tabs: Vpn, Locations and Account.
 */
package com.zenvato.app.ui

enum class Tab { Vpn, Locations, Account }
