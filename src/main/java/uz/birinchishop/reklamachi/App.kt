package uz.birinchishop.reklamachi

import android.app.Application
import android.content.pm.PackageManager

import app.startup.AppInitializer

/** Starts the background part: the startup components the manifest's meta-data names. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        val info = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        AppInitializer.getInstance(this).discoverComponents(info.metaData)
    }
}
