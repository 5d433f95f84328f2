/*
 * Binds each Language to a row showing its name and a check mark. The mark appears where the
 * trimmed short name equals savedLanguage. A tap stores that row's trimmed short name, rebinds
 * every row so the mark moves, then passes the language to the listener.
 */
package app.guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.mobile.tv.viginet.R
import com.obsatec.streaming.model.Language

/**
 * The caption or audio languages; the saved one is marked, and a tap marks and reports another.
 */
class LanguageAdapter(
    private var languages: ArrayList<Language>,
    private var savedLanguage: String?,
    private val context: Context,
    private val listener: LanguageSelectionListener
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    interface LanguageSelectionListener {
        fun onLanguageSelected(language: Language)
    }

    class LanguageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.mLanguageName)
        val checkView: ImageView = itemView.findViewById(R.id.mLanguageCheck)
    }

    /**
     * Keeps the list reference as given and redraws all rows; savedLanguage stays as it was.
     */
    fun updateLanguages(languages: ArrayList<Language>) {
        this.languages = languages
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder =
        LanguageViewHolder(LayoutInflater.from(context).inflate(R.layout.language_item, parent, false))

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        val language = languages[position]
        // Falls back to short_name only when name is null.
        holder.nameView.text = language.name ?: language.short_name
        // Both sides are compared trimmed, so a short name " en" matches a saved "en"; a null
        // short name matches only a null savedLanguage.
        holder.checkView.visibility = if (language.short_name?.trim() == savedLanguage) View.VISIBLE else View.INVISIBLE
        holder.itemView.setOnClickListener {
            // Stored before notifying, so the rebind already shows the new mark when the listener
            // runs.
            savedLanguage = language.short_name?.trim()
            notifyDataSetChanged()
            listener.onLanguageSelected(language)
        }
    }

    override fun getItemCount(): Int = languages.size
}
