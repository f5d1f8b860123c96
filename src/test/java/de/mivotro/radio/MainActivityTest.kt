package de.mivotro.radio

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = Station.reset()

    @Test
    fun opensOnLiveWithItsCardsAndReopensTheLastTab() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = first.get()
        val cards = activity.findViewById<LinearLayout>(R.id.contentContainer)
        assertEquals("Live", activity.findViewById<TextView>(R.id.sectionTitle).text.toString())
        assertEquals("MivoTro Radio", activity.findViewById<TextView>(R.id.heroTitle).text.toString())
        assertEquals(3, cards.childCount)
        assertEquals(listOf("Gerade läuft", "Unser Manifest", "Unsere Geschichte"), (0..2).map { texts(cards.getChildAt(it))[0] })

        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_support
        first.pause().stop().destroy()

        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Support", second.findViewById<TextView>(R.id.sectionTitle).text.toString())
    }
}
