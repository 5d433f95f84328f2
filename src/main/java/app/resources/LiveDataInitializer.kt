/*
 * A function object whose every call returns a new, empty MutableLiveData for program details.
 */
package app.resources

import androidx.lifecycle.MutableLiveData
import com.obsatec.streaming.model.ProgramDetails

internal object LiveDataInitializer : () -> MutableLiveData<ProgramDetails> {

    override fun invoke(): MutableLiveData<ProgramDetails> =
        MutableLiveData()
}
