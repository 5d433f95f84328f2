/*
 * Exposes channel, selected-channel and program LiveData and forwards channel and program
 * selection to the ServiceLocator singleton, keeping no state of its own. As a lifecycle observer,
 * it asks the locator to refresh on each ON_RESUME of the lifecycle it observes.
 */
package com.obsatec.streaming.viewmodels

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData
import androidx.lifecycle.OnLifecycleEvent
import app.dvr.EventViewModel
import com.obsatec.streaming.model.ProgramDetails
import com.obsatec.streaming.model.VmxChannel
import repository.ServiceLocator

class HomeViewModel : EventViewModel(), LifecycleObserver {
    companion object {
        private val TAG = HomeViewModel::class.simpleName
    }

    private fun refreshData() {
        ServiceLocator.getInstance().refresh()
    }

    /**
     * Each read fetches the locator's LiveData again instead of caching it, so callers get
     * whatever that instance holds at the time.
     */
    val channels : LiveData<ArrayList<VmxChannel>> get() {
        return ServiceLocator.getInstance().channels
    }

    val selectedChannel : LiveData<VmxChannel> get() {
        return ServiceLocator.getInstance().selectedChannel
    }

    val programs: LiveData<LinkedHashMap<Long, ProgramDetails>> get() =  ServiceLocator.getInstance().programs

    fun selectProgram(selectedProgram: ProgramDetails) {
        ServiceLocator.getInstance().selectProgram(selectedProgram)
    }

    fun selectChannel(channel: VmxChannel) {
        ServiceLocator.getInstance().selectChannel(channel)
    }

    /**
     * Fires only after this object has been added as an observer of some lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onLifeCycleResume() {
        refreshData()
    }
}
