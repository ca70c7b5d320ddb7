/* Stand-in for the BLE SDK's command sets, one per device family (see protocol.*). */
package com.soltavex.support.ble.rover

import com.soltavex.support.ble.protocol.bike.BLCommand
import com.soltavex.support.ble.protocol.carport.CarportCommand
import com.soltavex.support.ble.protocol.hj.HJCommand
import com.soltavex.support.ble.protocol.keybox.KeyboxCommand
import com.soltavex.support.ble.protocol.nb.NbCommand
import com.soltavex.support.ble.protocol.scooter.ScooterCommand

object CommandManager {
    private val carport = CarportCommand()
    private val keybox = KeyboxCommand()
    private val hj = HJCommand()
    private val scooter = ScooterCommand()
    val nbCommand = NbCommand()
    val blCommand = BLCommand()

    fun getCarportCommand() = carport

    fun getKeyboxCommand() = keybox

    fun getHjCommand() = hj

    fun getScooterCommand() = scooter
}
