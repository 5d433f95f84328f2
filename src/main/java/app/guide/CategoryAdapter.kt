/*
 * Shows a list of category names as buttons in a RecyclerView and reports a tapped name to an
 * OnCategoryClickListener. Each view holder inflates dvr_category_item, and a click on its button
 * goes back through the adapter's selectCategory to the listener, passing the text the button
 * currently shows rather than a list position.
 */
package app.guide

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.mobile.tv.viginet.R

class CategoryAdapter(
    private val context: Context?,
    data: ArrayList<String>,
    private val listener: OnCategoryClickListener,
) :
    RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {
    /**
     * This refers to the constructor's list itself, not a copy, so later changes the caller makes
     * to that list show up once the RecyclerView rebinds rows.
     */
    private var items: MutableList<String> = data

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): CategoryViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.dvr_category_item, parent, false)
        return CategoryViewHolder(view, this)
    }

    override fun onBindViewHolder(
        holder: CategoryViewHolder,
        position: Int,
    ) {
        holder.bindCategory(items[position])
    }

    /**
     * Passes the clicked category name to the listener
     *
     * @param name
     */

    fun selectCategory(name: String) {
        listener.onCategoryClick(name)
    }

    interface OnCategoryClickListener {
        fun onCategoryClick(name: String)
    }

    class CategoryViewHolder(
        itemView: View,
        private val adapter: CategoryAdapter,
    ) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The cast throws if the view with this id in the layout is not a Button.
         */
        private val button = itemView.findViewById<View>(R.id.mCategoryButton) as Button

        init {
            // The listener is set once per holder, so recycling a holder only changes its text
            // through bindCategory.
            button.setOnClickListener(this)
        }

        /**
         * Shows the category name
         *
         * @param name
         */

        fun bindCategory(name: String) {
            button.text = name
        }

        override fun onClick(v: View?) {
            // The reported name is whatever bindCategory last set, so two rows with equal names
            // report the same value.
            adapter.selectCategory(button.text.toString())
        }
    }
}
