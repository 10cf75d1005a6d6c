/*
 * A page header is either a text title or a logo that carries no data.
 */
package com.pelrerex.coolmath.models

sealed class PageHeader {
    class Text(val title: String): PageHeader()
    class Logo(): PageHeader()
}
