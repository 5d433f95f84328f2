package views

import android.content.res.ColorStateList
import android.widget.Button
import androidx.core.widget.TextViewCompat

object ViewTints {
    /** Gives the button's text and icons the colour. */
    fun tintButton(button: Button, color: Int) {
        button.setTextColor(color)
        TextViewCompat.setCompoundDrawableTintList(button, ColorStateList.valueOf(color))
    }
}
