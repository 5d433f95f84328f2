/*
 * Fragment whose only work is inflating the login_fragment layout; it keeps no state and adds no
 * behaviour of its own.
 */
package com.obsatec.mobile.tv.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.obsatec.mobile.tv.viginet.R

class LoginFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
