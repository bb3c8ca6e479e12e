package com.norronix.workspace.ui.factory.elements

import com.norronix.workspace.model.ElementInfo

/**
 * Enum ElementType
 * The different Elements can be added in the screen.
 */
enum class ElementType ( vararg strings: String) {
    /**
     * Has no extensions, so isType is always false for it.
     */
    UNKNOWN,
    /**
     * endsWith is case-sensitive, so uppercase is listed here. Every other type matches lowercase
     * names only.
     */
    PDF(*arrayOf("pdf", "PDF")),
    TEXT(*arrayOf("txt")),
    URL(*arrayOf("url")),
    MP4(*arrayOf("mp4")),
    MARKER(*arrayOf("marker")),
    IMAGE(*arrayOf("jpg","jpeg","png","gif","svg")),
    MAGOCAST(*arrayOf("magocast"));


    private val types: Array<out String> = strings

    /**
     * isType Checks if the type of the element, based on the extension of the name added is a supported ElementType
     * @param element - ElementInfo model with element information
     * @return  true if the name ends with one of this type's extensions
     */
    fun isType(element: ElementInfo) = types.any {
        // Plain suffix match with no dot, so "notpdf" counts as PDF. A null name never matches.
        element.name != null && element.name!!.endsWith(it)
    }
}
