/*
 * Car app entry service whose host validator accepts a connection from any car host, and whose
 * every session is a new AndroidAutoSession.
 */
package com.vellara.musichub.android_auto

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/**
 * The entry point the car host binds to; each connection gets an AndroidAutoSession.
 */
class AndroidAutoCarAppService : CarAppService() {
    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = AndroidAutoSession()
}
