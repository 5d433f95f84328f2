/*
 * Shares the currently selected program through ServiceLocator, so any instance reads and writes
 * the same value.
 */
package app.dvr

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obsatec.streaming.model.ProgramDetails
import repository.ServiceLocator

class SelectedProgramViewModel : EventViewModel() {

    private val programData by lazy { MutableLiveData<ProgramDetails>() }

    /**
     * Returned from ServiceLocator, not from programData, so setSelectedProgram changes are seen
     * here.
     */
    val selectedProgram: LiveData<ProgramDetails>
        get() = ServiceLocator.getInstance().getSelectedProgram()

    fun setSelectedProgram(program: ProgramDetails) {
        ServiceLocator.getInstance().setSelectedProgram(program)
    }

    companion object {
        private val TAG = SelectedProgramViewModel::class.simpleName
    }
}
