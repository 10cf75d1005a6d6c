// Stand-in for the members of Anko (org.jetbrains.anko), no longer served, that the app uses. The
// properties can only be assigned.
package org.jetbrains.anko

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * These getters throw UnsupportedOperationException here, where Anko's own getters throw
 * AnkoException.
 */
private fun writeOnly(): Nothing = throw UnsupportedOperationException("This property can only be assigned")

var View.backgroundColorResource: Int
    get() = writeOnly()
    set(colorId) = setBackgroundColor(ContextCompat.getColor(context, colorId))

var View.backgroundResource: Int
    get() = writeOnly()
    set(resourceId) = setBackgroundResource(resourceId)

var ImageView.imageResource: Int
    get() = writeOnly()
    set(resourceId) = setImageResource(resourceId)

var TextView.textColor: Int
    get() = writeOnly()
    set(color) = setTextColor(color)

@JvmName("setBackgroundColorResourceOf")
fun View.setBackgroundColorResource(colorId: Int) = setBackgroundColor(ContextCompat.getColor(context, colorId))

fun TextView.setTextColorResource(colorId: Int) = setTextColor(ContextCompat.getColor(context, colorId))
