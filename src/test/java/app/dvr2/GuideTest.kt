package app.dvr2

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obsatec.mobile.tv.viginet.R
import guide.GuideUpdater
import org.junit.Test
import testing.AppTest

class GuideTest : AppTest() {
    @Test
    fun explore() {
        println("test now=" + System.currentTimeMillis() + " isToday(now)=" + android.text.format.DateUtils.isToday(System.currentTimeMillis()) + " icu=" + android.icu.util.Calendar.getInstance().timeInMillis + " juc=" + java.util.Calendar.getInstance().timeInMillis + " bp=" + org.threeten.bp.Instant.now() + " tz=" + java.util.TimeZone.getDefault().id)
        val main = startLoggedIn()
        println("work " + androidx.work.WorkManager.getInstance(main).getWorkInfosForUniqueWork("DailyWorker").get())
        main.selectNavigationItem(R.id.navigation_guide)
        val timeline = main.findViewById<RecyclerView>(R.id.recyclerTimeline)
        waitFor("rows") { (timeline.adapter?.itemCount ?: 0) >= 6 }
        waitFor("programs") { (timeline.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<RecyclerView>(R.id.mGuideChild)?.adapter?.itemCount ?: 0) > 0 }
        println("work " + androidx.work.WorkManager.getInstance(main).getWorkInfosForUniqueWork("DailyWorker").get())
        val row = timeline.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.mGuideChild)
        println("row items " + row.adapter?.itemCount + " tv_time=" + main.findViewById<TextView>(R.id.tv_time).text)
        val header = main.findViewById<RecyclerView>(R.id.recyclerToolbar)
        println("header items " + header.adapter?.itemCount + " first visible child text " + (header.getChildAt(0)?.findViewById<TextView>(R.id.mTimeTV)?.text))
    }
}
