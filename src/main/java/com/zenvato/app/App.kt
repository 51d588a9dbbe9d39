package com.zenvato.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.zenvato.app.data.Api
import com.zenvato.app.data.Prefs
import com.zenvato.app.notify.Notifier
import com.zenvato.app.vpn.VpnController

class App : Application() {
    lateinit var prefs: Prefs
        private set
    lateinit var vpn: VpnController
        private set
    lateinit var state: AppState
        private set
    lateinit var api: Api
        private set

    // Treated as online when the connectivity check itself fails.
    private fun online(): Boolean = try {
        val cm = getSystemService(ConnectivityManager::class.java)
        // No active network or no capabilities yields null, which compares unequal to true, so
        // that case counts as offline.
        cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    } catch (e: Exception) { true }

    override fun onCreate() {
        super.onCreate()
        // Prefs must exist before AppState, which receives it and reads the token through it.
        prefs = Prefs(this)
        vpn = VpnController(this)
        // The token lambda runs on every request, so a token saved after startup is picked up
        // without rebuilding Api.
        // The system property api.base points a run at another backend (this machine's stub server).
        api = Api(System.getProperty("api.base") ?: BuildConfig.API_BASE) { prefs.token }
        state = AppState(prefs, api, vpn, ::online)
        Notifier.createChannel(this)
        Notifier.schedule(this)
    }
}
