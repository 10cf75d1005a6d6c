package com.pelrerex.coolmath

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Before
    fun setUp() = TestHost.prepare()

    @Test
    fun menuActivityShowsTheHomePage() {
        val activity = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<RecyclerView>(R.id.gameList)
        list.measure(0, 0); list.layout(0, 0, 1080, 5000)
        val texts = mutableListOf<String>()
        for (i in 0 until list.childCount) collect(list.getChildAt(i), texts)
        println(texts)
        assertTrue(texts.contains("NEW GAMES"))
    }

    private fun collect(v: android.view.View, out: MutableList<String>) {
        if (v is TextView && v.isShown) out.add(v.text.toString())
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), out)
    }
}
